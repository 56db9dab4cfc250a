/*
 * Reports a tenant's disk quota and disk usage, and computes disk quotas for tenants from their
 * license counts. getDiskInfo gets the quota from a DiskQuotasServices built without persisting
 * its cache, sends a diskUsage request on a JMS queue, waits for the reply, and turns the outcome
 * into a map of strings. DiskQuotasServices multiplies each license total by a per-trigram quota
 * read from StrDef.xml for the current deployment kind, converted from GB to bytes. It also keeps
 * an iteration counter in the disk-quotas cache, reset once a day, which getAllDiskQuotas uses as
 * the page of platforms to process. clearCommunication closes the cached MOM producer and
 * subscriber.
 */
package com.lanvebex.i3dx.appsservices.disk;

import com.lanvebex.i3dx.appsmodel.cache.Cache;
import com.lanvebex.i3dx.appsmodel.licenses.DSLSApi;
import com.lanvebex.i3dx.appsmodel.licenses.DSLSException;
import com.lanvebex.i3dx.appsmodel.licenses.DSLSLicense;
import com.lanvebex.i3dx.appsmodel.licenses.License;
import com.lanvebex.i3dx.appsmodel.matrix.Matrix;
import com.lanvebex.i3dx.appsmodel.model.ComputingEnvironment;
import com.lanvebex.i3dx.appsmodel.model.util.ComputingEnvironmentUtil;
import com.lanvebex.i3dx.appsmodel.repository.CacheManager;
import com.lanvebex.i3dx.appsmodel.repository.CacheManagerRepository;
import com.lanvebex.i3dx.appsmodel.repository.FactoryRepository;
import com.lanvebex.i3dx.appsmodel.util.EnvPropertyUtil;
import com.lanvebex.i3dx.appsmodel.util.FileLoader;
import com.lanvebex.i3dx.appsmodel.util.PCS;
import com.lanvebex.i3dx.appsservices.dsls.DSLSServices;
import com.lanvebex.i3dx.client.notifications.nomatrix.MessagingUtil;
import com.lanvebex.infra.cloud.cloudmom.CloudMOM;
import com.lanvebex.infra.cloud.cloudmom.MOMException;

import jakarta.jms.Connection;
import jakarta.jms.ConnectionFactory;
import jakarta.jms.JMSException;
import jakarta.jms.MapMessage;
import jakarta.jms.Session;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.AbstractMap;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class DiskServices {	

	/**
	 * Queue that getDiskInfo sends its request to through MessagingUtil.sendReceiveQueueMessage,
	 * which returns the reply.
	 */
	public static final String QUEUE_NAME = "usage.metric.requests";
	/**
	 * PROD and SUB are the Cache.cache keys under which clearCommunication looks up the CloudMOM
	 * producer and subscriber.
	 */
	public static final String PROD = "diskProducer";
	public static final String SUB = "diskSubscriber";
	/**
	 * Read as the status property of the reply and also used as a key in the map that getDiskInfo
	 * returns.
	 */
	private static final String STATUS = "status";
	private static final String ERROR_MESSAGE = "errorMessage";
	private static final String ERROR = "ERROR";
	private static final String DISK_CONSUMPTION = "diskConsumption";	
	private static final Logger logger = LoggerFactory.getLogger(DiskServices.class);

	/**
	 * Get the disk quota of the tenant and ask the MOM consumer for its
	 * disk usage, then wait for the response
	 * 
	 * @param matrix
	 *            Matrix context
	 * @param clusterID
	 *            cluster id sent in the request
	 * @param tenantOID
	 *            tenant id sent in the request
	 * @return      Map:
	 * 				- Status : Status of final request
	 * 				- ErrorMessage : if Status <> OK
	 * 				- DiskQuota : in bytes
	 * 				- DiskConsumption
	 */

	@SuppressWarnings("unused")
	public static Map<String, String> getDiskInfo(Matrix matrix, String clusterID, String tenantOID) {

		PCS pcs = new PCS("DiskServices.getDiskInfo");
		logger.debug("--------getDiskInfo-------");		

		MapMessage response;		

		ConnectionFactory cnxF = null;		
		Connection cnx = null;

		Map<String, String> outputParam = new HashMap<>(); 

		try {
			// With the flag false, the constructor aborts instead of committing its cache change,
			// so this call never advances the stored iteration counter.
			DiskQuotasServices diskQuotaService = new DiskQuotasServices(false);

			// getDiskQuota returns 0.0 when the lookup fails or no license trigram matches.
			// String.valueOf turns that into "0.0", which is the exact string tested below.
			String diskQuotaValue =String.valueOf(diskQuotaService.getDiskQuota(ComputingEnvironmentUtil.instanceOFSCE(matrix, tenantOID), diskQuotaService.getQuotasMapping()));
			logger.debug("init starts");	
			
			InitialContext ic = new InitialContext();
			// A failed JNDI lookup is a NamingException and is handled by the catch below.
			cnxF = (ConnectionFactory) ic.lookup("java:comp/env/PMSConnectionFactory");
			cnx = cnxF.createConnection();
			// The connection must be started before a reply can be received on it.
			cnx.start();

			logger.debug("connection started");

			// Create a JMS session
			Session session = cnx.createSession(false, Session.AUTO_ACKNOWLEDGE);

			logger.debug("session created");

			// Create a MapMessage  
			MapMessage jmsmessage = session.createMapMessage();
			// requestType goes in a message property, as in DiskMapMessage, while clusterID and
			// tenantOID go in as body strings.
			jmsmessage.setStringProperty("requestType", "diskUsage");
			jmsmessage.setString("clusterID", clusterID);
			jmsmessage.setString("tenantOID", tenantOID);


			// A null result is reported below as disk.error.mom.receive.
			response = MessagingUtil.sendReceiveQueueMessage(session, jmsmessage, DiskServices.QUEUE_NAME);

			// The connection is closed here; if an exception is thrown before this, the finally
			// block closes it.
			cnx.close();	    

			pcs.lap("message-received");

			// A zero quota takes precedence over any reply. The request has already been sent, but
			// the result is ERROR with both figures set to "0".
			if(diskQuotaValue.equals("0.0"))
			{
				//error => display error msg
				outputParam.put(STATUS, ERROR);
				outputParam.put(ERROR_MESSAGE, "disk.error.quota");
				outputParam.put("diskQuota", "0");
				outputParam.put(DISK_CONSUMPTION, "0");
				pcs.stop().log();
				return outputParam;				
			}

			// Consumption stays "0" unless the reply has status OK and carries a diskConsumption
			// item.
			outputParam.put("diskQuota", diskQuotaValue);	
			outputParam.put(DISK_CONSUMPTION, "0");	
			
			if (response != null) {
				logger.debug("message-received : {} = {} | {} : {}" , DISK_CONSUMPTION, response.getDouble(DISK_CONSUMPTION), "diskQuota", diskQuotaValue);
				//check if the status property exists or not beforehand
				if(response.propertyExists(STATUS)){
					// The status is compared with "OK" case-sensitively. Any other value is copied
					// to the output as it stands.
					if (response.getStringProperty(STATUS).equals("OK")) {

						//check if response has the right items
						if(response.itemExists(DISK_CONSUMPTION))
						{
							outputParam.put(STATUS, response.getStringProperty(STATUS));
							// The double is rendered by String.valueOf, so 1500000000.0 becomes
							// "1.5E9".
							outputParam.put(DISK_CONSUMPTION, String.valueOf(response.getDouble(DISK_CONSUMPTION)));							
						}
						else
						{
							//error => display error msg
							outputParam.put(STATUS, ERROR);
							outputParam.put(ERROR_MESSAGE, "disk.error.consumption");
						}

					} else {
						logger.debug("message-received : {} = {} | {} : {}" , STATUS, response.getStringProperty(STATUS), ERROR_MESSAGE, response.getStringProperty(ERROR_MESSAGE));
						outputParam.put(STATUS, response.getStringProperty(STATUS));
						outputParam.put(ERROR_MESSAGE, "disk.error.mom.status");
					}
				}
				else{
					//error => display error msg
					outputParam.put(STATUS, ERROR);
					outputParam.put(ERROR_MESSAGE, "disk.error.mom.status");
				}
			} else {
				//error => display error msg
				outputParam.put(STATUS, ERROR);
				outputParam.put(ERROR_MESSAGE, "disk.error.mom.receive");
			}

			pcs.stop().log();

		} catch (JMSException | NamingException e) {
			//error => display error msg
			logger.error("Error in getDiskInfo", e);
			// Only JMS and naming failures reach this catch, and the exception text is returned
			// under the key exception. Other runtime exceptions propagate after the finally block
			// runs.
			outputParam.put(STATUS, ERROR);
			outputParam.put(ERROR_MESSAGE, "disk.error.unknown");
			outputParam.put("exception", e.getMessage());
			pcs.stop().log();

		} finally {
			// Runs on every path, so after a normal run close is called a second time. The JMS API
			// allows closing an already closed connection.
			if (cnx != null) {
				try {
					cnx.close();
				} catch (JMSException e) {
					logger.error("Error closing connection in getDiskInfo", e);
				}
			}
		}

		return outputParam;
	}

	/**
	 * Closes the producer and then the subscriber, removing each from the cache, and skips either
	 * one when it is absent. Both steps share one try, so a MOMException from the producer leaves
	 * the subscriber untouched; the exception is logged, not rethrown.
	 */
	public static void clearCommunication()  {
		CloudMOM diskProd;
		try {
			diskProd = (CloudMOM) Cache.cache.get(DiskServices.PROD);
			CloudMOM diskSub = (CloudMOM) Cache.cache.get(DiskServices.SUB);

			if (diskProd != null) {
				diskProd.closeAll();
				Cache.cache.delete(DiskServices.PROD);
			}
			if (diskSub != null) {
				diskSub.closeAll();
				Cache.cache.delete(DiskServices.SUB);
			}
		} catch (MOMException e) {
			logger.error("Error in clearCommunication", e);
		}

	}


    /**
     * Computes disk quotas from license counts using its own DB-admin Matrix. The constructor
     * authenticates, updates the iteration counter in the disk-quotas cache, and loads the quota
     * mapping that getAllDiskQuotas and getAllDiskQuotasV2 read from the field.
     */
    public static class DiskQuotasServices {

	/**
	 * Page size passed to fetchPaginatedPlatforms along with the iteration number.
	 */
	private static final int DEFAULT_BATCH_SIZE = 500;

	private final Matrix m = new Matrix();

	/**
	 * Cache entry whose value holds the iteration counter as a decimal string.
	 */
	private CacheManager cmQuotas = null;

	/**
	 * When false, initCache aborts its transaction, so the incremented iteration exists only in
	 * this instance.
	 */
	private boolean change=false;

	/**
	 * Quota in bytes for each license trigram, or null when reading StrDef.xml failed.
	 */
	private Map<String, Double> quotasMapping;


	public DiskQuotasServices(boolean b) {
	    change=b;
	    // authenticate as DBAdmin
	    try {
		// A failed authentication is only logged, and the instance still goes on to initCache and
		// getQuotasMapping with this Matrix.
		m.authenticateAsDBAdmin();
	    } catch (Exception e) {
		logger.error("Matrix initialisation failed :", e);
	    }

	    // get / create the cache
	    initCache();
	    // get latest disk quotas per role from the xml file
	    quotasMapping = getQuotasMapping();
	}

	/**
	 * Sets the counter to 0 when the cache is missing or expired and otherwise keeps the stored
	 * value, then adds one. For example, a cache modified today that holds 4 becomes 5, while one
	 * modified yesterday is deleted and restarts at 1. Any exception, such as a non-numeric stored
	 * value, is logged and not rethrown.
	 */
	private void initCache() {
	    try {
		m.beginTransactionReadWrite();
		// Disk-QuotasDefault : updated every day
		CacheManagerRepository cmr = FactoryRepository.getInstance().getCacheManagerRepository(m);

		cmQuotas = cmr.getCacheManager("disk-quotas");

		// check cache existence
		if (!cmr.exists(cmQuotas)) {
		    setIteration(0);
		} else {
		    // get cache
		    cmr.fetch(cmQuotas);

		    // check cache expiration
		    if (expired(cmQuotas.getModified())) {
			logger.debug("cache expired : {}", cmQuotas.getModified());
			// delete existing cache
			cmr.delete(cmQuotas);
			cmQuotas.setId(null);
			setIteration(0);
		    }
		}
		
		setIteration(getIteration()+1);
		// commit change in cache
		if(!change) {
		    logger.debug("debug mode, no change");
		    // With change false, the transaction begun above is aborted, so neither the delete nor
		    // the new count is committed.
		    m.abort();
		    return;
		}

		
		cmr.create(cmQuotas);
		logger.debug("cache modified with value : {}", getIteration());
		m.commit();

	    } catch (Exception e) {

		logger.error("disk-quotas cache update failed :", e);

	    }

	}

	/**
	 * Integer.parseInt throws NumberFormatException for a null or non-numeric cached value.
	 */
	private int getIteration() {
	    return Integer.parseInt(cmQuotas.getValue());
	}

	private void setIteration(int i) {
	    cmQuotas.setValue(String.valueOf(i));
	}

	/**
	 * The cache counts as expired when it was last modified before 00:00:01.000 today in the
	 * default time zone. For example, 23:59 yesterday and 00:00:00.500 today are both expired,
	 * while 00:00:02 today is not.
	 */
	private boolean expired(Date modified) {

	    GregorianCalendar gc = new GregorianCalendar();
	    gc.set(Calendar.HOUR_OF_DAY, 0);
	    gc.set(Calendar.MINUTE, 0);
	    gc.set(Calendar.SECOND, 1);
	    gc.set(Calendar.MILLISECOND, 0);
	    Date today0h00 = gc.getTime();
	    logger.debug("cache disk-quotas : {}", modified);
	    logger.debug("today0h00 : {}", today0h00);
	    logger.debug("expired : {}", modified.before(today0h00));
	    return modified.before(today0h00);

	}

	/**
	 * get the disk quotas for a tenant
	 * 
	 * @param provider
	 *                - tenant
	 * @param xmlQuotasValues
	 *                - quota per license trigram
	 * @return - disk quotas for /space : in bytes
	 */

	public Double getDiskQuota(final ComputingEnvironment provider, Map<String, Double> xmlQuotasValues) {
	    // trace
	    logger.trace("Input diskQuota : tenant[{}]", provider);

	    // get quotas
	    Double quotas = 0.0;
	    // Any failure, including a null mapping or a DSLS error, yields 0.0 instead of an
	    // exception, and callers read 0 as no quota.
	    try {
		quotas = getQuotas(provider, xmlQuotasValues);
	    } catch (Exception e) {
		logger.error("Error in getDiskQuota", e);
	    }

	    return quotas;
	}
	
	/**
	 * Uses the same per-trigram computation as getQuotas, but over the license sets from
	 * DSLSServices.storages(), giving one total per key. It reads the quotasMapping field, which
	 * must be non-null here because nothing in this path catches a failed lookup.
	 */
	public Map<String, Double> getAllDiskQuotasV2() {
	    logger.debug("--------getAllDiskQuotasV2-------");
	    DSLSServices dslsService = new DSLSServices();
	    return dslsService.storages()
		.entrySet()
		.stream()
		.map(this::toQuotas)
		.collect(Collectors.toMap(AbstractMap.SimpleEntry::getKey,
                        AbstractMap.SimpleEntry::getValue));
	}

	private AbstractMap.SimpleEntry<String, Double> toQuotas(Map.Entry<String, Set<DSLSLicense>> licenses) {
	    return new AbstractMap.SimpleEntry<>(licenses.getKey(), getQuota(licenses.getValue()));
	}

	/**
	 * Sums each license's total times its trigram quota over the set, so an empty set gives 0.0.
	 */
	private Double getQuota(Set<DSLSLicense> licenses) {
	    return licenses.stream()
		.mapToDouble(this::getQuota)
		.sum();
	}
	
	private Double getQuota(DSLSLicense l) {
	    Double value = 0.0;
	    // A trigram that is absent from the mapping contributes 0. For example, a total of 3 with
	    // a 50 GB quota gives 3 × 5.0E10 = 1.5E11 bytes.
	    Double quota = quotasMapping.get(l.getTrigram());
	    if(quota != null)
		value = l.getTotal()*quota;
	    return value;
	}

	/**
	 * get the disk quotas for all tenants
	 * 
	 * @return - disk quotas for /space for all tenants : in bytes
	 */
	public Map<String, Double> getAllDiskQuotas() {

	    PCS pse = new PCS("DiskServices.getAllDiskQuotas");
	    logger.debug("--------getAllDiskQuotas-------");
	    Map<String, Double> mapOfDiskQuotas = new LinkedHashMap<String, Double>();
	    // fetch one page of platforms, the page being the cache iteration
	    List<ComputingEnvironment> allPlatforms;
	    try {
		pse.lap("begin-getQuotas").log();
		// The current iteration is passed as the page argument, so each committed increment moves
		// this method to the next page. On an exception, the entries gathered so far are returned.
		allPlatforms = ComputingEnvironmentUtil.fetchPaginatedPlatforms(m, getIteration(), DEFAULT_BATCH_SIZE);

		for (ComputingEnvironment p : allPlatforms) {
		    // get disk quotas for the platform
		    Double diskQuota = getDiskQuota(p, quotasMapping);
		    // Only positive quotas are kept, and the LinkedHashMap preserves the order in which
		    // platforms were returned.
		    if (diskQuota > 0) {
			mapOfDiskQuotas.put(p.getName(), diskQuota);
		    } else {
			logger.trace("{} have no quotas - created : {}", p.getName(), p.getCreated());
		    }

		}

		pse.lap("end-getQuotas").log();

	    } catch (Exception e) {
		logger.error("Error in getAllDiskQuotas", e);
	    }
	    return mapOfDiskQuotas;

	}

	/**
	 * Picks the XML child by deployment kind: OP for on-premise, AC for academia, and OC
	 * otherwise. Returns null if these checks or the file read fail.
	 */
	public Map<String, Double> getQuotasMapping() {
	    // get default disk quota per role from xml file (converted from GB
	    // to bytes)
	    Map<String, Double> quotasValues = null;
	    try {
		if (EnvPropertyUtil.isOnPremisse(m.getContext())) {
		    quotasValues = getXMLQuotaValue("OP");
		} else if (EnvPropertyUtil.isAcademia(m.getContext())) {
		    quotasValues = getXMLQuotaValue("AC");
		} else {
		    quotasValues = getXMLQuotaValue("OC");
		}
	    } catch (Exception e) {
		logger.error("Error in getQuotasMapping : ", e);

	    }

	    return quotasValues;

	}

	private Double getQuotas(final ComputingEnvironment provider, Map<String, Double> xmlQuotasValues)
		throws DSLSException {

	    // Each DSLS entry adds its total times the quota for its trigram, and unknown trigrams add
	    // 0, so a tenant with no matching license gets 0.0.
	    Double quotas = DSLSApi.getList(provider.getOnlineInstance(), null).stream().map(dsls -> {
		License license = new License(dsls);
		Double quotaPerDS = xmlQuotasValues.get(license.getTrigram()) == null ? 0.0
			: xmlQuotasValues.get(license.getTrigram());
		int sum = dsls.getTotal();
		return quotaPerDS * sum;
	    }).mapToDouble(Double::doubleValue).sum();

	    logger.trace("Output diskQuota : {} ", quotas);
	    return quotas;
	}

	/**
	 * Maps the name attribute of every role element to the text of its first child named type,
	 * multiplied by 1e9. For example, an OC child holding 50 gives 5.0E10. A role without that
	 * child throws, and a repeated name keeps the last value.
	 */
	private Map<String, Double> getXMLQuotaValue(String type) throws ParserConfigurationException, SAXException,
		IOException, URISyntaxException {

	    Map<String, Double> quotaValues = new HashMap<>();

	    FileLoader fl = new FileLoader("StrDef.xml");
	    File fXmlFile = fl.getFile();
	    DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
	    // no external entities or DTDs
	    dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
	    dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	    dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
	    dbFactory.setExpandEntityReferences(false);
	    DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
	    org.w3c.dom.Document doc = dBuilder.parse(fXmlFile);

	    NodeList nList = doc.getElementsByTagName("role");

	    for (int temp = 0; temp < nList.getLength(); temp++) {

		Node nNode = nList.item(temp);

		// getElementsByTagName returns only elements, so this check just guards the cast below.
		if (nNode.getNodeType() == Node.ELEMENT_NODE) {

		    Element eElement = (Element) nNode;
		    String quotasValue = eElement.getElementsByTagName(type).item(0).getTextContent();
		    // GB to bytes
		    quotaValues.put(eElement.getAttribute("name"), Double.valueOf(quotasValue) * 1000000000);

		}
	    }

	    return quotaValues;

	}

    }
}
