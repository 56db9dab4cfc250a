package com.lanvebex.i3dx.appsservices.ticket;

import com.lanvebex.i3dx.appsmodel.AppsMngtConstants;
import com.lanvebex.i3dx.appsmodel.matrix.MQLException;
import com.lanvebex.i3dx.appsmodel.matrix.Matrix;
import com.lanvebex.i3dx.appsmodel.matrix.mql.factory.BusinessObjectFactory;
import com.lanvebex.i3dx.appsmodel.model.ComputingEnvironment;
import com.lanvebex.i3dx.appsmodel.model.HasMembers;
import com.lanvebex.i3dx.appsmodel.model.ProbeSynchroInfos;
import com.lanvebex.i3dx.appsmodel.model.Push;
import com.lanvebex.i3dx.appsmodel.model.Service;
import com.lanvebex.i3dx.appsmodel.model.util.PushUtil;
import com.lanvebex.i3dx.appsmodel.model.util.ServiceUtil;
import com.lanvebex.i3dx.appsmodel.util.EnvPropertyUtil;
import com.lanvebex.i3dx.appsmodel.util.Util;
import com.lanvebex.i3dx.appsservices.FirstManagerServices;
import com.lanvebex.i3dx.appsservices.compassServices.CompassServices;
import com.lanvebex.i3dx.appsservices.platform.PlatformServices;
import com.lanvebex.i3dx.appsservices.probes.SynchroProbeServices;
import com.lanvebex.i3dx.appsservices.push.data.PushDataRoles;
import com.lanvebex.i3dx.appsservices.util.CASUtil;
import com.lanvebex.i3dx.appsservices.util.URLUtil;
import com.lanvebex.i3dx.config.configuration.service.MarketPlaceServiceConfig;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonReader;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import matrix.util.MatrixException;

import org.apache.http.client.config.RequestConfig;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.LaxRedirectStrategy;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Thread class used to send ticket to all concerned services
 */
public class TicketPushRequestSender extends Thread {

	private static final Logger logger = LoggerFactory.getLogger(TicketPushRequestSender.class);

	/** ENOVIA Matrix */
	private Matrix matrix;
	/** Ticket to push */
	private TicketPushData data;
	/** List of URL to perform request */
	private Map<String, String> urls;
	/** List of state according to urls field */
	private Map<String, String> states;
	/** Maximum number of tries */
	private int maxTries;
	/** Delay between two tries */
	private int retryDelay;
	/** Global status of the ticket push request */
	private RESULT status;
	/** Retry handler if a retry is needed according to result of execution */
	private TicketPushRequestRetryHandler retryHandler;
	/** Retry strategy to determine if retry is needed or not */
	private TicketPushRequestServiceUnavailableRetryStrategy serviceUnavailableRetryStrategy;

	/** if true, the callback sets the platform membership and refreshes Compass instead of consuming the platform ticket */
	private boolean light;

	public enum RESULT {
		/** Push request not started yet or in progress */
		NOT_STARTED,
		/** Something wrong with update of Push object in My Apps */
		FAILED_MYAPPS,
		/** Callback call has failed */
		FAILED_CALLBACK,
		/** Push on one or more services has failed */
		FAILED_SERVICES,
		/** When user cannot consume ticket because it is already consuming it (concurrency issue) */
		FAILED_TICKET_LOCKED,
		/** Push request successful */
		SUCCESS,
		/** Sending in progress - other process started request and still running */
		PENDING
	};

	/**
	 * @return the status of the ticket push request
	 */
	public RESULT getStatus() {
		return status;
	}

	/**
	 * Construct a TicketPushRequestSender object
	 * @param context
	 * @param data
	 * @param retryHandler manage retry
	 * @param serviceUnavailableRetryStrategy manage retry if code is greater or equal to 500
	 * @param maxTries number of maximum tries for each service request
	 * @param retryDelay delay between each try
	 * @param light if true, the callback sets the platform membership instead of consuming the platform ticket
	 * @throws MatrixException
	 * @throws MQLException
	 */
	public TicketPushRequestSender(Matrix context, 
					TicketPushData data,
					TicketPushRequestRetryHandler retryHandler,
					TicketPushRequestServiceUnavailableRetryStrategy serviceUnavailableRetryStrategy,
					int maxTries, int retryDelay, boolean light) throws MatrixException, MQLException {
		this.light = light;

		// Clone the context so this thread works with its own context
		try {
			matrix = new Matrix(context.cloneContext());
		}
		catch(MatrixException me) {
			logger.error( "Cannot get frame context to build TicketPushRequestSender", me); //$NON-NLS-1$
			throw me;
		}

		this.data = data;

		this.maxTries = maxTries;
		this.retryDelay = retryDelay;
		urls = new HashMap<String, String>();
		states = new HashMap<String, String>();

		status = RESULT.NOT_STARTED;

		this.retryHandler = retryHandler;
		this.serviceUnavailableRetryStrategy = serviceUnavailableRetryStrategy;

		// Retrieve full set of services
		logger.debug("Fetch Services to Synchronize"); //$NON-NLS-1$

		Set<String> fields = new HashSet<>();
		fields.add("Service URL"); //$NON-NLS-1$
		fields.add("Service PnOSync"); //$NON-NLS-1$
		fields.add("Service Ticket"); //$NON-NLS-1$
		fields.add("Service Name"); //$NON-NLS-1$
		fields.add("Service Key"); //$NON-NLS-1$
		fields.add("Service Roles"); //$NON-NLS-1$

		// Fetch all services
		Set<Service> services = ServiceUtil.fetchSynchroServices(context, this.data.getPlatform(), fields);

		// Complete Map of target URL / states
		logger.debug("Recovered services : {}", ServiceUtil.dumpSet(services)); //$NON-NLS-1$

		// A service is kept once, under the first listed role that matches it, because matched
		// services are dropped from the candidate set before the next role is checked.
		Set<Service> servicesToUse = new HashSet<>();
		// The "licenses" value is a comma-separated list of role names; each service's "Service
		// Roles" value is compared against it in the same format.
		Set<String> roles = Util.csvToSet(this.data.get().get("licenses")); //$NON-NLS-1$
		logger.debug("Role(s) to use : {}", this.data.get().get("licenses")); //$NON-NLS-1$ //$NON-NLS-2$
		Set<Service> removalCandidates = new HashSet<>();
		for (String role : roles) {
			logger.debug("Role : {}", role); //$NON-NLS-1$
			for (Service service : services) {
				logger.debug("Service : {} -> {}", service.getServiceName(), service.getRoles()); //$NON-NLS-1$
				if (Util.csvToSet(service.getRoles()).contains(role)) {
					logger.debug("Add Service {}", service.getServiceName()); //$NON-NLS-1$
					servicesToUse.add(service);
					removalCandidates.add(service);
				}
			}
			if (!removalCandidates.isEmpty()) {
				services.removeAll(removalCandidates);
				removalCandidates.clear();
			}
		}

		for (Service service : servicesToUse) {
			// When a service has no URL of its own, its base URL comes from the environment
			// property named by its key. If the key or that property is empty, the service is
			// skipped.
			if(service.getUrl() == null || service.getUrl().isEmpty()) {
				logger.debug("URL Service is empty or null for service {}", service.getServiceName()); //$NON-NLS-1$
				if(!service.getKey().isEmpty() && !EnvPropertyUtil.getProperty(context.getContext(), service.getKey()).isEmpty()
						) {
					if(service.getServiceName().equals(AppsMngtConstants.ServiceName.IFWE.name()) && service.getKey().equals("MYAPPS_URL")) { //$NON-NLS-1$
						String urlIfwe = EnvPropertyUtil.getProperty(context.getContext(), service.getKey()).replace("myapps", "ifwe").replace("apps", "ifwe"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
						if(urlIfwe.contains(":443/")) { //$NON-NLS-1$
							urlIfwe = urlIfwe.split(":443/")[0]; //$NON-NLS-1$
						}
						addService(service.getServiceName(), 
								URLUtil.addSlashIfNeeded(urlIfwe) + service.getTicketUri(), 
								service.getPnoSync());
					}
					else if(service.getServiceName().equals(AppsMngtConstants.ServiceName.PASSPORT.name()) || service.getServiceName().equals("3DPASSPORT")) { //$NON-NLS-1$
						addService(service.getServiceName(), 
								URLUtil.addSlashIfNeeded(EnvPropertyUtil.getProperty(context.getContext(), service.getKey()).replaceAll("cas/?$", "")) + service.getTicketUri(), //$NON-NLS-1$ //$NON-NLS-2$
								service.getPnoSync()); 
					}
					else {
						addService(service.getServiceName(), 
								URLUtil.addSlashIfNeeded(EnvPropertyUtil.getProperty(context.getContext(), service.getKey())) + service.getTicketUri(), 
								service.getPnoSync());
					}
				}
			}
			else {
				addService(service.getServiceName(), 
						URLUtil.addSlashIfNeeded(service.getUrl()) + service.getTicketUri(), 
						service.getPnoSync());
			}
		}
	}

	public TicketPushRequestSender(Matrix context, 
			TicketPushData data) throws MatrixException, MQLException {
		// Defaults are 3 tries with 3000 ms between them, which match the retry strategy's own
		// no-argument defaults. Light mode is off.
		this(context, data, new TicketPushRequestRetryHandler() ,new TicketPushRequestServiceUnavailableRetryStrategy(),3,3000);
	}

	/**
	 * Construct a TicketPushRequestSender object
	 * @param context
	 * @param data
	 * @param retryHandler manage retry
	 * @param serviceUnavailableRetryStrategy manage retry if code is greater or equal to 500
	 * @param maxTries number of maximum tries for each service request
	 * @param retryDelay delay between each try
	 * @throws MatrixException
	 * @throws MQLException
	 */
	public TicketPushRequestSender(Matrix context, 
			TicketPushData data,
			TicketPushRequestRetryHandler retryHandler,
			TicketPushRequestServiceUnavailableRetryStrategy serviceUnavailableRetryStrategy,
			int maxTries, int retryDelay) throws MatrixException, MQLException {
		this(context, data, retryHandler, serviceUnavailableRetryStrategy, maxTries, retryDelay, false);
	}

	/**
	 *  
	 * Add a service to synchronize.
	 * Services matching the ticket roles are added when the object is created.
	 * 
	 * @param service
	 * @param url
	 * @param setting state of the service ("2" means blocking)
	 */
	public void addService(String service, String url, String setting) {
		// Services with an empty URL or an empty state are never stored, so urls and states always
		// hold the same keys.
		if(url == null || url.isEmpty() || setting == null || setting.isEmpty()) {
			LoggerFactory.getLogger(TicketPushRequestSender.class).debug("Ignore service {} with since given url or state is null or empty", service); //$NON-NLS-1$
		}
		else {
			logger.debug("Add service {} to synchronize", service); //$NON-NLS-1$

			// A later call with the same service name overwrites the earlier URL and state.
			urls.put(service, url);
			states.put(service, setting);
		}
	}

	// Save result of tickets synchro in the Push object
	private boolean record(String platform, Map<String, String> statuses) throws MatrixException, MQLException {
		Logger logger = LoggerFactory.getLogger(TicketPushRequestSender.class);
		logger.debug("Update push object for platform {}", platform); //$NON-NLS-1$

		boolean isOk = false;

		// Update data in MyApps
		if(!statuses.isEmpty()) {
			Push object = new Push(platform);
			matrix.fetch(object);

			logger.debug("Fetched {}", object.dumplight()); //$NON-NLS-1$

			for(Map.Entry<String,String> entry : statuses.entrySet()) {
				String service = entry.getKey();
				String status = entry.getValue();

				object.setService(service, status);

				// Every service in statuses must also have an entry in states, or this line throws
				// a NullPointerException.
				logger.debug("Recording service {} with message '{}' and state {}", service, status, states.get(service).equals("2") ? "BLOCKING" : "NOT BLOCKING"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			}

			// Update the overall status of push
			PushUtil.setPushStatus(object, states);

			object.setEnd(new Date());

			isOk = PushUtil.isOk(object);

			matrix.update(object);

			logger.debug("Updated {}", object.dumplight()); //$NON-NLS-1$
		}
		else {
			logger.warn("status map contains no entries"); //$NON-NLS-1$
		}

		return isOk;
	}

	/**
	 * Consume the platform ticket, or in light mode set the platform membership and refresh Compass
	 * @return true on success
	 */
	private boolean callback() {
		Logger logger = LoggerFactory.getLogger(TicketPushRequestSender.class);

		logger.debug("Callback for platform ticket consumption for platform {} by user {}", data.getPlatform(), data.getId()); //$NON-NLS-1$

		try {
			if(!light) {
				Map<String, String> map = new HashMap<String, String>();
				// "roles" must hold a JSON array of objects that each have an "id". Every role id
				// is mapped to this platform before the ticket is consumed.
				String s_roles = data.get().get("roles"); //$NON-NLS-1$
				JsonReader jsonReader = Json.createReader(new StringReader(s_roles));
				JsonArray roles = jsonReader.readArray();
				jsonReader.close();
				if (roles != null) {
					for (int i = 0; i < roles.size(); i++) {
						map.put(roles.getJsonObject(i).getString("id"), data.getPlatform());
					}
				}
				FirstManagerServices.consumePlatformTicketWithSolidWorks(matrix, data.getPlatform(), data.getUserInfos(), map);

				logger.debug("Successfully consumed platform ticket for platform {} by user {}", data.getPlatform(), data.getId()); //$NON-NLS-1$
			}
			else {
				// In light mode the user becomes an active ADMIN member of the platform, and
				// Compass is then refreshed for that user.
				PlatformServices.setMembership(matrix, 
						new ComputingEnvironment(data.getPlatform()), 
						BusinessObjectFactory.getInstance().getPerson(data.getId()), 
						HasMembers.Role.ADMIN, HasMembers.State.ACTIVE, HasMembers.Visibility.EMPLOYEE, 0, null);

				CompassServices.refresh(matrix,	new ComputingEnvironment(data.getPlatform()), 
						BusinessObjectFactory.getInstance().getPerson(data.getId())); 
			}
			return true;
		} catch (Exception e) {
			logger.error("Exception during platform ticket consumption", e); //$NON-NLS-1$
			logger.error("Failed to consume platform ticket for platform {} by user {}", data.getPlatform(), data.getId()); //$NON-NLS-1$"
			return false;
		}
	}

	@Override
	public void run() {
		Logger logger = LoggerFactory.getLogger(TicketPushRequestSender.class);

		logger.debug("Running TicketPushRequestSender for platform {} for user {}", data.getPlatform(), data.getId()); //$NON-NLS-1$
		logger.debug("Data sent is\n{}", Util.dump(data.get())); //$NON-NLS-1$

		// This first transaction either ends the run early (locked, pending or already OK), or it
		// records a "pending" Push and commits it before any HTTP request is sent.
		try {

			// Create Push object
			matrix.beginTransactionReadWrite();

			String platform = data.getPlatform();
			String user = data.getId();

			String pmpRole = "";
			for (PushDataRoles role : data.getRoles()) {
				if (MarketPlaceServiceConfig.isEMP(role.getTrigram())) {
					logger.debug("PMP role to push : {}", role.getTrigram()); //$NON-NLS-1$
					break;
				}
			}

			Push push = new Push(platform);
			// An existing Push object owned by another user means that user's consumption is in
			// progress, so this run stops with FAILED_TICKET_LOCKED.
			if(PushUtil.fetch(matrix, push)) {
				logger.debug("Push object found for platform {}\n{}", platform, push.dump()); //$NON-NLS-1$

				// If Pushing User is the same as Consuming user, proceed
				// Else, stop the process for ticket consumption - concurrent access issue
				if(!push.getUser().equals(user)) {
					logger.error("User {} cannot consume ticket because it is locked by user {}", user, push.getUser()); //$NON-NLS-1$
					status = RESULT.FAILED_TICKET_LOCKED;
					matrix.abort();

					return;
				}

				String uid = push.getTicketDataUID();
				if(!uid.isEmpty()) {
					data.getUserInfos().put(CASUtil.Attribute.uuid,  uid);
				}

				// When every service already succeeded, no HTTP request is sent and only the
				// callback runs.
				if(PushUtil.isOk(push)) {
					logger.debug("Ticket synchro is already OK for platform {}", platform); //$NON-NLS-1$

					// Synchro status is OK, call callback directly
					logger.error("Global ticket synchro status for platform {} is ok, calling callback", data.getPlatform()); //$NON-NLS-1$

					if(callback()) {
						logger.debug("Callback for platform {} success", data.getPlatform()); //$NON-NLS-1$

						if(matrix.commitWithCheck()) {
							status = RESULT.SUCCESS;
						}
						else {
							logger.error("Commit after callback for platform {} failed", data.getPlatform()); //$NON-NLS-1$
							status = RESULT.FAILED_CALLBACK;
						}

						// The probe KO flag is updated in a separate transaction, after the
						// callback commit.
						ProbeSynchroInfos probeSynchroInfos = new ProbeSynchroInfos();
						matrix.beginTransactionReadWrite();
						matrix.fetch(probeSynchroInfos);
						// On successful callback, clear the user's KO flag
						if(SynchroProbeServices.isUserKO(probeSynchroInfos.getData(), data.getPlatform(), data.getId())) {
							probeSynchroInfos.setData(SynchroProbeServices.remUserKO(probeSynchroInfos.getData(), data.getPlatform(), data.getId()));
							matrix.update(probeSynchroInfos);
						}
						matrix.commitWithCheck();
					}
					else {
						logger.debug("Callback for platform {} failed", data.getPlatform()); //$NON-NLS-1$
						status = RESULT.FAILED_CALLBACK;
						matrix.abort();

						// On failed callback, flag the user as KO
						ProbeSynchroInfos probeSynchroInfos = new ProbeSynchroInfos();
						matrix.beginTransactionReadWrite();
						matrix.fetch(probeSynchroInfos);
						if(!SynchroProbeServices.isUserKO(probeSynchroInfos.getData(), data.getPlatform(), data.getId())) {
							probeSynchroInfos.setData(SynchroProbeServices.addUserKO(probeSynchroInfos.getData(), data.getPlatform(), data.getId()));
							matrix.update(probeSynchroInfos);
						}
						matrix.commitWithCheck();
					}
					return;
				}
				else if(PushUtil.isPending(push)) {
					// Abort operation
					logger.warn("Ticket push request for platform {} is pending", platform); //$NON-NLS-1$

					status = RESULT.PENDING;
					matrix.abort();
					return;
				}

				logger.debug("Ticket synchro has failed services"); //$NON-NLS-1$
				// On a retry after failed services, the earlier ticket data UID is reused.
				data.setUid(uid);
			}
			else {
				logger.debug("No push object for platform {} exist yet", platform); //$NON-NLS-1$
			}

			// Create or update the push object, skipping services already OK
			logger.debug("Set Push object attributes"); //$NON-NLS-1$
			push.setPlatform(platform);
			push.setUser(data.getId());
			push.setStatus("pending"); //$NON-NLS-1$
			push.setStart(new Date());
			// The loop iterates over a copy because entries are removed from urls while it runs.
			Map<String, String> copyUrls = new HashMap<String, String>();
			copyUrls.putAll(urls);
			for(Map.Entry<String, String> entry : copyUrls.entrySet()) {
				String service = entry.getKey();
				// Services that already succeeded are left out of the HTTP phase; only the rest
				// are reset to "pending".
				if(push.getServices().containsKey(service) && PushUtil.isOk(push.getService(service))) {
					logger.debug("Synchro with service {} is already OK", service); //$NON-NLS-1$
					// Already OK, remove url from map
					urls.remove(service);
				}
				else {
					logger.debug("Set status as pending for service {} {}", service, entry.getValue()); //$NON-NLS-1$
					push.setService(service, "pending"); //$NON-NLS-1$
				}
			}
			String datadump = Util.dump(data.get(), true);
			logger.debug("Set data to {}", datadump); //$NON-NLS-1$
			push.setData(datadump);

			matrix.create(push);

			if(matrix.commitWithCheck()) {
				// Continue with synchro
			}
			else {
				logger.error("Unable to commit transaction to prepare database for push for platform {}", platform); //$NON-NLS-1$
				status = RESULT.FAILED_MYAPPS;
				return;
			}
		}
		catch(Exception exe) {
			logger.debug("Unable to prepare database for push", exe); //$NON-NLS-1$
			status = RESULT.FAILED_MYAPPS;
			matrix.abortNoException();
			return;
		}

		logger.debug("Push object created/updated"); //$NON-NLS-1$
		logger.debug("Creation of TicketPushRequest objects"); //$NON-NLS-1$

		List<TicketPushRequest> requests = new ArrayList<TicketPushRequest>();
		// One pooled client with up to 100 connections is shared by every request thread. It is
		// closed only after all those threads have been joined.
		final PoolingHttpClientConnectionManager cm = new PoolingHttpClientConnectionManager();
		cm.setMaxTotal(100);
		try (CloseableHttpClient client = 
				HttpClientBuilder.create()
				.setDefaultRequestConfig(RequestConfig.custom()
						.setConnectTimeout(50000)
						.setSocketTimeout(50000)
						.setConnectionRequestTimeout(50000)
						.build())
				.setConnectionManager(cm)
				.setRedirectStrategy(new LaxRedirectStrategy())
				.setRetryHandler(retryHandler)
				.setServiceUnavailableRetryStrategy(serviceUnavailableRetryStrategy)
				.addInterceptorFirst(new TicketPushRequestInterceptor())
				.build()
				){

			for (Map.Entry<String, String> entry : urls.entrySet()) {
				requests.add(new TicketPushRequest(client, entry.getKey(), entry.getValue(), data, maxTries, retryDelay));
			}

			logger.debug("TicketPushRequest objects created"); //$NON-NLS-1$

			logger.debug("Start all TicketPushRequests"); //$NON-NLS-1$

			for(TicketPushRequest request: requests) {
				logger.debug("Start request {}", request); //$NON-NLS-1$
				request.start();
				logger.debug("Started request {}", request); //$NON-NLS-1$
			}

			logger.debug("All TicketPushRequests started"); //$NON-NLS-1$

			logger.debug("Wait for all TicketPushRequests to terminate"); //$NON-NLS-1$
			// Every request thread is joined before any result is read. An interrupted join
			// records a "ko" status for that request instead of aborting the run.
			for(TicketPushRequest request: requests) {
				try {
					logger.debug("Join request {}", request); //$NON-NLS-1$
					request.join();
					logger.debug("Joined request {}", request); //$NON-NLS-1$
				} catch (InterruptedException e) {
					logger.debug("INTERRUPTED " + request, e); //$NON-NLS-1$

					request.setStatus("ko InterruptedException " + e.getMessage()); //$NON-NLS-1$
				}
			}

			logger.debug("All TicketPushRequests terminated"); //$NON-NLS-1$
			logger.debug("Gather the result of all TicketPushRequests"); //$NON-NLS-1$

			Map<String, String> statuses = new HashMap<String, String>();
			for(TicketPushRequest request : requests) {
				statuses.put(request.getService(), request.getStatus());
			}

			logger.debug("Gathered the result of all TicketPushRequests"); //$NON-NLS-1$
			logger.debug("Update database"); //$NON-NLS-1$


			boolean isOk;
			try {
				matrix.beginTransactionReadWrite();
				isOk = record(data.getPlatform(), statuses);
				if(matrix.commitWithCheck()) {
					// continue
				}
				else {
					logger.error("Unable to commit transaction to record services response in push object"); //$NON-NLS-1$
					status = RESULT.FAILED_MYAPPS;
					return;
				}
			}
			catch(MQLException | MatrixException e) {
				logger.error("Unable to update all push objects", e); //$NON-NLS-1$
				status = RESULT.FAILED_MYAPPS;
				return;
			}

			logger.debug("Database updated"); //$NON-NLS-1$

			// BEGIN Callback section
			if(isOk) {
				logger.debug("Call callback for ticket consumption for platform {}", data.getPlatform()); //$NON-NLS-1$

				try {
					matrix.beginTransactionReadWrite();

					if(callback()) {
						logger.debug("Callback for platform {} success", data.getPlatform()); //$NON-NLS-1$

						if(matrix.commitWithCheck()) {
							status = RESULT.SUCCESS;
						}
						else {
							logger.error("Commit after callback failed"); //$NON-NLS-1$
							status = RESULT.FAILED_CALLBACK;
							return;
						}
					}
					else {
						logger.debug("Callback for platform {} failed", data.getPlatform()); //$NON-NLS-1$
						status = RESULT.FAILED_CALLBACK;
						matrix.abort();
					}
				} catch (MatrixException e) {
					logger.error("Ticket push callback failed", e); //$NON-NLS-1$
					status = RESULT.FAILED_CALLBACK;
					return;
				}
			}
			else {
				logger.error("Global ticket synchro status for platform {} is ko, no callback to call", data.getPlatform()); //$NON-NLS-1$
				status = RESULT.FAILED_SERVICES;
			}
		} 
		catch (IOException e) {
			logger.error("error Closing CloseableHttpClient :", e);
		}

		logger.debug("Done callback"); //$NON-NLS-1$
		logger.debug("Done TicketPushRequestSender"); //$NON-NLS-1$
	}

}
