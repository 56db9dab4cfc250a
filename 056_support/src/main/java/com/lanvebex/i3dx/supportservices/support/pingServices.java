/*
 * Probes four back-end dependencies and gathers their results. PingAllServices calls the database,
 * licensing, service-messaging and platform-messaging probes in that fixed order. It tags each
 * result with an id and puts all four into one data array. Each probe returns a builder with name,
 * code and message, plus a time in milliseconds when its timed call completes. Each probe catches
 * its own expected exception type and turns it into a non-zero code, so one failing dependency
 * does not stop the others. Codes overlap between probes, for example 5 means a construction
 * failure in one messaging probe and a closure failure in the other, so the id is needed to read a
 * code.
 */
package com.lanvebex.i3dx.supportservices.support;

import com.lanvebex.i3dx.appsmodel.licenses.DSLSApi;
import com.lanvebex.i3dx.appsmodel.licenses.DSLSException;
import com.lanvebex.i3dx.appsmodel.matrix.MQLException;
import com.lanvebex.i3dx.appsmodel.matrix.Matrix;
import com.lanvebex.i3dx.appsmodel.matrix.mql.factory.BusinessObjectFactory;

import jakarta.annotation.Resource;
import jakarta.jms.Connection;
import jakarta.jms.ConnectionFactory;
import jakarta.jms.JMSException;
import jakarta.json.Json;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;

import javax.naming.InitialContext;
import javax.naming.NamingException;

import matrix.util.MatrixException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class pingServices {

	@Resource(name="PMSConnectionFactory")
	private ConnectionFactory pmsConnectionFactory;
	private static final Logger logger = LoggerFactory.getLogger(pingServices.class);

	public JsonObjectBuilder PingAllServices(Matrix matrix) throws MatrixException {
		JsonObjectBuilder jsonOutput = Json.createObjectBuilder();
		JsonObject jsonMQL = null;
		JsonObject jsonDSLS = null;
		JsonObject jsonSAAS = null;
    	JsonObject jsonPAAS = null;
		JsonArrayBuilder data = Json.createArrayBuilder();
		JsonObjectBuilder jbMQL = Json.createObjectBuilder();
		JsonObjectBuilder jbDSLS = Json.createObjectBuilder();
		JsonObjectBuilder jbSAAS = Json.createObjectBuilder();
		JsonObjectBuilder jbPAAS = Json.createObjectBuilder();
		jsonOutput.add("name", "pingAllServices");
		// Each id is added before build, since the built JsonObject cannot change and its code is
		// read below.
		jbMQL = PingMQL(matrix);
		jbMQL.add("id", "mql");
		jsonMQL = jbMQL.build();
		logger.debug("content of jsonMQL : {}",jsonMQL);
		jbDSLS = PingDSLS();
		jbDSLS.add("id", "dsls");
		jsonDSLS = jbDSLS.build();
		logger.debug("content of jsonDSLS : {}",jsonDSLS);
		jbSAAS = PingSAAS(matrix);
		jbSAAS.add("id", "saas");
		jsonSAAS = jbSAAS.build();
		logger.debug("content of jsonSAAS : {}",jsonSAAS);
		jbPAAS = pingPAAS();
		jbPAAS.add("id", "paas");
		jsonPAAS = jbPAAS.build();
		logger.debug("content of jsonPAAS : {}",jsonPAAS);
		data.add(jsonMQL);
		data.add(jsonDSLS);
		data.add(jsonSAAS);
		data.add(jsonPAAS);
		jsonOutput.add("data", data);

		// get("code").toString() gives the JSON text of the number, so a zero code compares equal
		// to "0".
		if( (!(jsonMQL.get("code").toString().equals("0")))
				&&   (!(jsonDSLS.get("code").toString().equals("0")))
				&&   (!(jsonSAAS.get("code").toString().equals("0")))
				&&   (!(jsonPAAS.get("code").toString().equals("0")))) {
			jsonOutput.add("code", 1);
		} else {
			jsonOutput.add("code", 0);
		}

		return jsonOutput;
	}//end pingall


	/**
	 * Requests a license with placeholder arguments and reports only how long that call took. A
	 * DSLSException gives code 2 with no time.
	 */
	public static JsonObjectBuilder PingDSLS() throws MatrixException {
		JsonObjectBuilder jsonOutputPingDSLS = Json.createObjectBuilder();
		long timer = 0;
		jsonOutputPingDSLS.add("name","3DCompass Licensing Service");

    	try {
    			timer = System.currentTimeMillis();
    			DSLSApi.getLicense("testPing", "testPing");
    			timer = System.currentTimeMillis() - timer;

    			jsonOutputPingDSLS.add("message", "Success");
                jsonOutputPingDSLS.add("code", 0);
    			jsonOutputPingDSLS.add("time",timer);
    		} catch (DSLSException e) {
    			logger.debug("Error connection API DSLS : {} ",e);
    			jsonOutputPingDSLS.add("message", "Connection to Licensing Service failed");
    			jsonOutputPingDSLS.add("code",2);
    		}
    	return jsonOutputPingDSLS;
	}


    /**
     * Checks that the Person object for the session user exists: code 0 if it does, 2 if not, and
     * both outcomes are timed. An MQLException gives code 3 without a time.
     */
    public static JsonObjectBuilder PingMQL(final Matrix matrix) throws MatrixException {
    	JsonObjectBuilder jsonOutputPingMQL = Json.createObjectBuilder();
    	jsonOutputPingMQL.add("name","3DCompass Database");
    	try {
    		long timerMQL = System.currentTimeMillis();
    			if(!matrix.exists(BusinessObjectFactory.getInstance().getPerson(matrix.getUser()))) {
    				timerMQL = System.currentTimeMillis() - timerMQL;
    				jsonOutputPingMQL.add("time", timerMQL);
    				jsonOutputPingMQL.add("code", 2);
    				jsonOutputPingMQL.add("message", "User does not exist");
				} else {
					timerMQL = System.currentTimeMillis() - timerMQL;
    				jsonOutputPingMQL.add("time", timerMQL);
    				jsonOutputPingMQL.add("code", 0);
    				jsonOutputPingMQL.add("message", "Success");
				}
		} catch (MQLException e) {
			logger.debug("Error connection database : {}",e);
			jsonOutputPingMQL.add("code",3);
			jsonOutputPingMQL.add("message", "Connection to Database failed");
		}
    	return jsonOutputPingMQL;
    }

    /**
     * Looks up MOMConnectionFactory through JNDI, creates a connection, starts it and closes it.
     * Codes are 5 for lookup or creation failure, 6 for start failure, 7 for close failure and 0
     * for success.
     */
    public static JsonObjectBuilder PingSAAS(final Matrix matrix) throws MatrixException {
    	JsonObjectBuilder jsonOutputPingSAAS = Json.createObjectBuilder();
    	long timer2 = 0;
    	Connection connection = null;
    	jsonOutputPingSAAS.add("name", "3DCompass Messaging Service Pipe");


    	logger.debug("init starts");
		try {
			InitialContext jndiContext = new InitialContext();
			ConnectionFactory connectionFactory = (ConnectionFactory) jndiContext
					.lookup("java:comp/env/MOMConnectionFactory");

			connection = connectionFactory.createConnection();
		} catch (JMSException | NamingException e) {
			logger.debug("Error during the construction of object MOMConnectionFactory {}",e);
			jsonOutputPingSAAS.add("code",5);
			// add returns the builder, so the message is added and the same builder returned in
			// one step.
			return jsonOutputPingSAAS.add("message", "Construction of exchange bus failed");
		}

		try {
			// Only start() is timed, so the reported time excludes the lookup, creation and close.
			timer2 = System.currentTimeMillis();
			connection.start();
			logger.debug("connection started");
			timer2 = System.currentTimeMillis() - timer2;
		} catch (JMSException e) {
			logger.debug("Error during the start of connection {}",e);
			jsonOutputPingSAAS.add("code",6);
			return jsonOutputPingSAAS.add("message", "Starting the connection failed");
		}

		// Closing is part of the check: a close failure returns code 7 instead of success.
		try {
            connection.close();
		} catch (JMSException e) {
			logger.debug("Error during the closure of connection : {}",e);
			jsonOutputPingSAAS.add("code", 7);
			return jsonOutputPingSAAS.add("message", "Closure connection failed");
		}

		jsonOutputPingSAAS.add("code", 0);
		jsonOutputPingSAAS.add("message", "Success");
		jsonOutputPingSAAS.add("time",timer2);

    	return jsonOutputPingSAAS;
    }

    /**
     * Follows the same sequence as PingSAAS against PMSConnectionFactory, with codes 3 for lookup
     * or creation, 4 for start and 5 for close. Unlike the other probes it is an instance method,
     * so PingAllServices calls it on the current object.
     */
    public JsonObjectBuilder pingPAAS() {
    	JsonObjectBuilder jsonOutputPingSAAS = Json.createObjectBuilder();
    	long timer2 = 0;
    	Connection connection = null;
    	jsonOutputPingSAAS.add("name", "3DCompass Messaging Platform Pipe");

    	logger.debug("init starts");
    	try {
			InitialContext jndiContext = new InitialContext();
			ConnectionFactory connectionFactory = (ConnectionFactory) jndiContext
					.lookup("java:comp/env/PMSConnectionFactory");

			connection = connectionFactory.createConnection();
		} catch (JMSException | NamingException e) {
			logger.debug("Error during the construction of object PMSConnectionFactory  : {}",e);
			jsonOutputPingSAAS.add("code",3);
			return jsonOutputPingSAAS.add("message", "Construction of exchange bus failed");
		}

		try {
			timer2 = System.currentTimeMillis();
			connection.start();
			timer2 = System.currentTimeMillis() - timer2;
		} catch (JMSException e) {
			logger.debug("Error during the start of connection : {}",e);
			jsonOutputPingSAAS.add("code",4);
			return jsonOutputPingSAAS.add("message", "Starting the connection failed");
		}

		 try {
	            connection.close();
			} catch (JMSException e) {
				logger.debug("Error during the closure of connection : {}",e);
				jsonOutputPingSAAS.add("code",5);
				return jsonOutputPingSAAS.add("message", "Closure connection failed");
			}

		jsonOutputPingSAAS.add("code", 0);
		jsonOutputPingSAAS.add("message", "Success");
		jsonOutputPingSAAS.add("time",timer2);

    	return jsonOutputPingSAAS;
    }

}//end class pingServices
