/*
 * Wraps a JMS map message for the MOM. The protected constructor builds a disk-usage request
 * carrying a cluster id and a tenant id, and the public constructors wrap either a new message
 * from a session or a message that was received.
 */
package com.lanvebex.i3dx.appsservices.disk;

import com.lanvebex.infra.cloud.cloudmom.MOMException;
import com.lanvebex.infra.cloud.cloudmom.MomMapMessage;

import jakarta.jms.JMSException;
import jakarta.jms.MapMessage;
import jakarta.jms.Session;

/**
 * Map message requesting the disk usage of a tenant through the MOM
 * 
 */
public class DiskMapMessage extends MomMapMessage {

	public DiskMapMessage(Session session) throws MOMException {
		super(session);		
	}

	/**
	 * Sets requestType as a message property and the two ids as body strings on the message
	 * created through this(session). A JMSException is rethrown as a MOMException that keeps the
	 * cause.
	 */
	protected DiskMapMessage(Session session, String clusterID, String tenantOID) throws MOMException {
		this(session);
		try {
			// Needed to parse the Mom Message
			getMapMessage().setStringProperty("requestType", "diskUsage");		    

			getMapMessage().setString("clusterID", clusterID);		    
			getMapMessage().setString("tenantOID", tenantOID);

		} catch (JMSException e) {		
			throw new MOMException("DiskMapMessage constructor JMSException : " + e.getMessage(), e);
		}
	}

	public DiskMapMessage(MapMessage mapMessage) throws MOMException {
		super(mapMessage);
	}

}
