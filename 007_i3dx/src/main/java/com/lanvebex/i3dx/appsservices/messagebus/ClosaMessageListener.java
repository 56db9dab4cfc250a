package com.lanvebex.i3dx.appsservices.messagebus;

import com.lanvebex.i3dx.appsmodel.matrix.MQLException;
import com.lanvebex.i3dx.appsmodel.matrix.Matrix;
import com.lanvebex.i3dx.appsmodel.model.ComputingEnvironment;

import jakarta.jms.BytesMessage;
import jakarta.jms.JMSException;
import jakarta.jms.MapMessage;
import jakarta.jms.Message;
import jakarta.jms.ObjectMessage;
import jakarta.jms.StreamMessage;
import jakarta.jms.TextMessage;
import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonException;
import jakarta.json.JsonObject;
import jakarta.json.JsonReader;

import java.io.StringReader;

import matrix.util.MatrixException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class transfer the message received from on-line API to Matrix database.
 *
 */
public class ClosaMessageListener extends ServiceMessageListener {

	static final Logger logger = LoggerFactory.getLogger(ClosaMessageListener.class);

	public ClosaMessageListener(String topic) {
		super(topic);
	}

	/**
	 * Only a text message is processed; other JMS body types are logged at debug level and
	 * dropped. A failure to read the text or parse the JSON is rethrown unchecked to the JMS
	 * provider.
	 */
	@Override
	public void onMessage(Message msg) {
		if (msg instanceof TextMessage) {
			String message;
			try {
				message = ((TextMessage)msg).getText();
			} catch (JMSException e) {
				throw new RuntimeException(e);
			}
			logger.debug("TextMessage: {}", message);
			// Process message
			if(!message.isEmpty()) {
				// Convert string to JSON
				try (JsonReader jsonReader = Json.createReader(new StringReader(message))) {
					// readObject fails with a JsonException when the body is not a JSON object,
					// for example a bare array.
					JsonObject jsonObject = jsonReader.readObject();

					// Check if we have to extract information
					if(jsonObject.containsKey("novation")) {
						JsonObject jsonObjectNovation = jsonObject.getJsonObject("novation");
						if(jsonObjectNovation.containsKey("onlineInstance")) {
							JsonArray jsonArray = jsonObjectNovation.getJsonArray("onlineInstance");
							
							if(jsonArray != null) {
								for (int i = 0; i < jsonArray.size(); i++) {
									// Each entry must be an object, since getJsonObject casts it;
									// an entry without "id" is skipped without opening a database
									// connection.
									JsonObject onlineInstance = jsonArray.getJsonObject(i);
									// Compulsory fields
									// -----------------
									// id => generate tag3dids
									if(onlineInstance.containsKey("id")) {
										
										// Tag3dids
										String tag3dids = onlineInstance.getString("id");
										
										// Create an object for ORM 
										ComputingEnvironment cenv = new ComputingEnvironment(tag3dids);
										
										// Create transaction with Matrix DB
										Matrix m = new Matrix();
										// A fresh admin connection is opened per instance entry
										// and shut down at the end of that entry, also when an
										// exception escapes.
										m.authenticateAsDBAdmin();
										try {
										
										// agreement
										if(onlineInstance.containsKey("agreement")) {
											JsonObject agreement = onlineInstance.getJsonObject("agreement");
											// All four compulsory agreement keys must be present,
											// otherwise nothing is written for this instance.
											if(isValidJson(agreement)) {
												// Check if computing environment really exists, to avoid to find a node that didn't exist
												if(m.existsAndFetch(cenv)) {
													// Store the closa attributes
													cenv.setAgreementId(agreement.getString("id"));
													// getString throws when a key is present but its
													// value is not a JSON string, so a typed mismatch
													// aborts the whole message.
													cenv.setAgreementCategory(agreement.getString("category"));
													cenv.setAgreementVersion(agreement.getString("version"));
													cenv.setAgreementDate(agreement.getString("date"));
														
													// Optional fields
													if(agreement.containsKey("url"))
														cenv.setAgreementUrl(agreement.getString("url"));
													// url and downloadUrl are optional and leave the
													// stored values untouched when absent.
													if(agreement.containsKey("downloadUrl"))
														cenv.setAgreementDownloadUrl(agreement.getString("downloadUrl"));
													
													// Commit attributes on Matrix database
													m.update(cenv);
												}
											}
										}
										
										} finally {
											// shutdown
											m.getContext().shutdown();
										}
									}
								}
							}
						}
					}
				} catch (JsonException | MatrixException | MQLException e) {
					throw new RuntimeException(e);
				}
			}

		} else if (msg instanceof BytesMessage) {
			logger.debug("BytesMessage");
		} else if (msg instanceof MapMessage) {
			logger.debug("MapMessage");
		} else if (msg instanceof ObjectMessage) {
			logger.debug("ObjectMessage");
		} else if (msg instanceof StreamMessage) {
			logger.debug("StreamMessage");
		}
	}

	/**
	 * Check if json object contains the required keys.
	 * 
	 * @param agreement Json object.
	 * @return true of false
	 */
	private static boolean isValidJson(JsonObject agreement) {
		// Only the presence of the keys is checked, not their types or whether they are empty.
		return	agreement.containsKey("id") &&
				agreement.containsKey("category") &&
				agreement.containsKey("date") &&
				agreement.containsKey("version");
	}

}
