/*
 * Requests a session for a user over a cloud message queue and records the outcome as a Session
 * object in the Matrix store. run, on its own thread, fetches the queue credentials and registers
 * MOMRequestsListener as receiver. It sends the request with a correlation ID and the receiver's
 * destination as reply-to, then polls once a second for up to 30 minutes. The listener sets the
 * shared recoveredMessage flag when it sees the matching reply and saves the session as ACTIVE or
 * KO; run marks it TIMEOUT if the flag never turns true. Exceptions in either path go to
 * saveSessionKO.
 */
package com.lanvebex.i3dx.appsservices.sna;

import com.lanvebex.i3dx.appsmodel.matrix.MQLException;
import com.lanvebex.i3dx.appsmodel.matrix.Matrix;
import com.lanvebex.i3dx.appsmodel.matrix.mql.factory.BusinessObjectFactory;
import com.lanvebex.i3dx.appsmodel.model.Person;
import com.lanvebex.i3dx.appsmodel.model.Service;
import com.lanvebex.i3dx.appsmodel.model.Session;
import com.lanvebex.i3dx.appsmodel.model.util.SessionUtil;
import com.lanvebex.i3dx.appsmodel.util.EnvPropertyUtil;
import com.lanvebex.i3dx.appsmodel.util.PCS;
import com.lanvebex.i3dx.appsservices.util.StringUtil;
import com.lanvebex.infra.cloud.cloudmom.CloudMOM;
import com.lanvebex.infra.cloud.cloudmom.GetOrCreateSessionActionMessage;
import com.lanvebex.infra.cloud.cloudmom.GetOrCreateSessionResponseMessage;
import com.lanvebex.infra.cloud.cloudmom.MOMException;

import jakarta.jms.JMSException;
import jakarta.jms.MapMessage;
import jakarta.jms.Message;
import jakarta.jms.MessageListener;

import java.util.UUID;

import matrix.util.MatrixException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GetOrCreateSession extends Thread {

	private static final Logger logger = LoggerFactory.getLogger(GetOrCreateSession.class);

	/**
	 * 1000 × 60 × 30 = 1,800,000 ms, compared against elapsed milliseconds in run.
	 */
	public static final double TIME_TO_WAIT = 1000 * 60 * 30; // 30 minutes

	/**
	 * Written by the listener and read by the polling loop in run; volatile makes the listener's
	 * write visible to the loop so it can stop.
	 */
	private volatile Boolean recoveredMessage = Boolean.FALSE;
	private final Matrix matrix;
	private final String userID;
	private final String sessionID;
	private final String serviceName;
	private final String state;
	private final String country;
	private final String tenantID;
	/**
	 * Set in run before the request is sent; the listener accepts only a reply whose JMS
	 * correlation ID equals it.
	 */
	private String correlationID = "";
	private final Person person;

	public GetOrCreateSession(Matrix pMatrix, String userID, String sessionID, String serviceName, String tenantID, String state, String country) throws MatrixException {
		super();
		// Every transaction in this class goes through this Matrix built from
		// pMatrix.cloneContext(), not through pMatrix itself.
		matrix = new Matrix(pMatrix.cloneContext());
		this.userID = userID;
		this.sessionID = sessionID;
		this.serviceName = serviceName;
		this.tenantID = tenantID;
		this.state = state;
		this.country = country;
		// The name of this person is part of the key used by fetchSession and createSession.
		person = BusinessObjectFactory.getInstance().getPerson(matrix.getUser());
	}

	@Override
	public void run() {
		PCS pcs = new PCS("GetOrCreateSession.run");
		logger.debug("getOrCreateSession.run()");
		try {
			String clusterID = EnvPropertyUtil.getClusterID( matrix.getContext() );
			logger.debug("clusterID = "+clusterID);
			pcs.lap("cluster-id");
			
			// Credentials are read in a short read-only transaction, committed before any
			// messaging starts.
			matrix.beginTransactionReadOnly();
			Service momCredentials = new Service("UserBasedService");
			matrix.fetch(momCredentials );
			matrix.commit();
			pcs.lap("fetch-mom-credentials");
			logger.debug("MOM url = " + momCredentials.getUrl());
			logger.debug("MOM factory = " + momCredentials.getVersion());
			logger.debug("MOM user = " + momCredentials.getUser());
			logger.debug("MOM password = ****");

			// Create Subscriber on the response queue
			CloudMOM mom = new CloudMOM( momCredentials.getUrl(), momCredentials.getVersion(), CloudMOM.DestinationType.queue, true,CloudMOM.PcQueues.requests.getFullName(),momCredentials.getUser(), momCredentials.getCredentials() );		
			// The receiver is created first because its destination becomes the request's reply-to
			// address below.
			mom.createQueueReceiver(new MOMRequestsListener());
			pcs.lap("mom-subscriber");
			logger.debug("Destination: " + mom.getDestination());

			// Send message on the request Queue
			CloudMOM momPubclient = new CloudMOM( momCredentials.getUrl(), momCredentials.getVersion(), CloudMOM.DestinationType.queue,CloudMOM.PcQueues.requests.getFullName(), momCredentials.getUser(), momCredentials.getCredentials() );
			momPubclient.createProducer();
			pcs.lap("mom-producer");
			GetOrCreateSessionActionMessage requestMessage;

			requestMessage = GetOrCreateSessionActionMessage.serialize(momPubclient.getSession(), userID, sessionID, serviceName, clusterID, tenantID, state, country);
			// Keeps the correlation ID carried by the serialized message so the listener can match
			// the reply to this request.
			correlationID = requestMessage.getMapMessage().getJMSCorrelationID();
			requestMessage.getMapMessage().setJMSReplyTo(mom.getDestination());
			pcs.lap("message-ready");
			momPubclient.sendMapMessage(requestMessage);
			pcs.lap("send");
			// Only the producer is closed here; the receiver stays open until the wait ends.
			momPubclient.closeAll();
			pcs.lap("close-mom-producer");
			logger.debug("GET /vm close MOM Producer");

			long commandInitTime = System.currentTimeMillis();

			//on attends que le message soit traite par le message listener
			while (System.currentTimeMillis() - commandInitTime < TIME_TO_WAIT && !recoveredMessage) {
				Thread.sleep(1000);
			}
			pcs.lap("response");

			// Timeout path: stores the existing or newly built session in TIMEOUT state within its
			// own read-write transaction.
			if (!recoveredMessage) {
				pcs.comment("timeout: no response");
				logger.debug("GET /vm timeout no message received");
				matrix.beginTransactionReadWrite();
				pcs.lap("transaction");
				Session session = fetchSession();
				pcs.lap("fetch-session");
				if (session == null) {
					session = createSession();
				}

				session.setSessionState(Session.State.TIMEOUT);
				matrix.create(session);
				pcs.lap("save");
				matrix.commit();
				pcs.lap("commit");
			}
			mom.closeAll();
			pcs.lap("close-mom-subscriber");
			logger.debug("GET /vm close MOM Subscriber");
		} catch (JMSException | MOMException | MQLException | MatrixException | InterruptedException e) {
			logger.error("Exception GetOrCreateSession.run() : " + e);
			saveSessionKO(e.getMessage());
		}	
	}

	/**
	 * Listener's role is to process a map message
	 */
	private class MOMRequestsListener implements MessageListener
	{
		@Override
		public void onMessage(Message message)
		{
			PCS pcs = new PCS("MOMRequestsListener.onMessage");
			logger.debug("GET /vm MOMRequestsListener.onMessage()");
			try 
			{
				// Every message is acknowledged first, including non-MapMessages and non-matching
				// replies, which are then dropped without effect.
				message.acknowledge();
				pcs.lap("acknowledge");
				if ( message instanceof MapMessage ) 
				{
					logger.debug("GET /vm start processing of the message (instanceof MapMessage)");
					MapMessage mapMessage = (MapMessage) message;
					logger.debug("mapMessage = "+mapMessage);
					// This transaction opens for every MapMessage and is committed below even when
					// type or correlation ID do not match, in which case nothing is saved.
					matrix.beginTransactionReadWrite();
					pcs.lap("transaction");
					Session session = fetchSession();
					pcs.lap("fetch-session");

					logger.debug("mapMessage.getJMSType() = " + mapMessage.getJMSType() + " et GetOrCreateSessionResponseMessage.class.getName() = " + GetOrCreateSessionResponseMessage.class.getName());
					logger.debug("mapMessage.getJMSCorrelationID() = " + mapMessage.getJMSCorrelationID() + " et correlationID = " + correlationID);

					// A reply must carry the response class name as JMS type and this request's
					// correlation ID.
					if ( mapMessage.getJMSType().equals( GetOrCreateSessionResponseMessage.class.getName() ) && mapMessage.getJMSCorrelationID().equals( correlationID )) {
						// Set before deserializing and saving, so the wait loop in run ends even
						// if saving fails; such a failure is recorded through saveSessionKO
						// instead.
						recoveredMessage = Boolean.TRUE;
						GetOrCreateSessionResponseMessage getOrCreateSessionResponseMessage = GetOrCreateSessionResponseMessage.deserialize(mapMessage);
						pcs.lap("deserialize");

						if (session == null) {
							session = createSession();
						}
						// Success needs a non-empty VMIP not starting with "ko" and an empty or
						// absent error message; VMIP "ko: no capacity" or an empty VMIP gives KO.
						boolean isSuccess = getOrCreateSessionResponseMessage.getVMIP() != null && !getOrCreateSessionResponseMessage.getVMIP().isEmpty() && !getOrCreateSessionResponseMessage.getVMIP().startsWith("ko") 
								&& (getOrCreateSessionResponseMessage.getErrorMessage() == null || getOrCreateSessionResponseMessage.getErrorMessage().isEmpty());
						logger.debug("isSuccess: " + isSuccess);
						if (isSuccess) {
							session.setSessionState(Session.State.ACTIVE);
							session.setVMIP(getOrCreateSessionResponseMessage.getVMIP());
							session.setPodURL(getOrCreateSessionResponseMessage.getPodURL());
							logger.debug("GET /vm response onMessage()= " + getOrCreateSessionResponseMessage.getVMIP());
						} else {
							session.setSessionState(Session.State.KO);
							// On failure the VMIP field holds the error message instead of an
							// address.
							session.setVMIP(getOrCreateSessionResponseMessage.getErrorMessage());
							logger.debug("GET /vm response onMessage()= " + getOrCreateSessionResponseMessage.getErrorMessage());
						}
						pcs.lap("session");
						matrix.create(session);
						pcs.lap("save");
						logger.debug("onMessage() save session");
					}
					matrix.commit();
					pcs.lap("commit").log();
				}
			} catch (MOMException | JMSException | MatrixException | MQLException e)
			{
				logger.error("Exception onMessage() : " + e);
				saveSessionKO(e.getMessage());
			}
		}
	}
	
	/**
	 * Aborts any open transaction first, so a failed path's transaction is discarded before a new
	 * read-write one begins; its own errors are only logged.
	 */
	private void saveSessionKO(String errorMessage) {
		logger.debug("saveSessionKO");
		try {
			matrix.abortIfActive();
			matrix.beginTransactionReadWrite();
			Session session = fetchSession();
			if (session == null) {
				logger.debug("saveSessionKO session is null");
				session = createSession();
			}
			session.setSessionState(Session.State.KO);
			// The "ko: " prefix is the same marker the listener's success test rejects.
			session.setVMIP("ko: " + errorMessage);
			matrix.create(session);
			matrix.commit();
		} catch (MatrixException | MQLException e) {
			logger.error("Exception saveSessionKO : " + e);
		}
	}

	/**
	 * Builds an unsaved session with a random UUID; an empty tenantID with state "CA" and country
	 * "US" gives platform ID "CA/US", the same key fetchSession searches by.
	 */
	private Session createSession() {
		Session session = new Session( UUID.randomUUID().toString() );
		if (StringUtil.isEmpty(tenantID)) {
			session.setPlatformID(state + "/" + country);
		} else {
			session.setPlatformID(tenantID);
		}
		session.setSessionID(sessionID);
		session.setServiceName(serviceName);
		session.setSessionUser(person.getName());
		return session;
	}

	/**
	 * Callers treat a null result as no stored session and create one.
	 */
	private Session fetchSession() throws MQLException, MatrixException {
		Session session;
		if (StringUtil.isEmpty(tenantID)) {
			session = SessionUtil.fetchSession(matrix, person.getName(), sessionID, state + "/" + country, serviceName);
		} else {
			session = SessionUtil.fetchSession(matrix, person.getName(), sessionID, tenantID, serviceName);
		}
		return session;
	}
}
