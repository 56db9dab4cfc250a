/*
 * Reads and writes audit events through a repository obtained for the Matrix context. Reading runs
 * four steps in a fixed order, each timed by a PCS lap: fetch raw DTOs with the filters, hydrate
 * them into displayable events, search and sort them, then enrich the kept events with admin user
 * and message content. Saving checks an incoming JSON event and a payload map, builds an
 * AuditEventDTO from them and stores it. When the context has no active transaction, saving opens
 * a read/write transaction and commits it itself. fetchUser turns a person id into a display name.
 */
package com.lanvebex.i3dx.appsservices;

import com.lanvebex.i3dx.appsmodel.matrix.MQLException;
import com.lanvebex.i3dx.appsmodel.matrix.Matrix;
import com.lanvebex.i3dx.appsmodel.matrix.mql.factory.BusinessObjectFactory;
import com.lanvebex.i3dx.appsmodel.model.Person;
import com.lanvebex.i3dx.appsmodel.model.util.AuditEventDTO;
import com.lanvebex.i3dx.appsmodel.model.util.AuditEventUtil;
import com.lanvebex.i3dx.appsmodel.model.util.PersonUtil;
import com.lanvebex.i3dx.appsmodel.repository.FactoryRepository;
import com.lanvebex.i3dx.appsmodel.repository.IAuditEventRepository;
import com.lanvebex.i3dx.appsmodel.util.PCS;
import com.lanvebex.i3dx.appsmodel.util.Util;
import com.lanvebex.i3dx.appsservices.dto.AuditEventsV2;
import com.lanvebex.i3dx.appsservices.util.AuditEventType;
import com.lanvebex.i3dx.appsservices.util.AuditEventsHelper;
import com.lanvebex.i3dx.appsservices.util.DateFormatter;
import com.lanvebex.i3dx.appsservices.util.NLSCatalog;

import jakarta.json.JsonObject;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import matrix.db.Context;
import matrix.util.MatrixException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * Methods to Read/Write AuditEvents and to deal with AuditEvents
 *
 */
public class AuditEventServices {

	private static final Logger _LOG = LoggerFactory.getLogger(AuditEventServices.class);

	/**
	 * Returns a collection of AuditEventsV2 object mapped from db objects based on
	 * provided filters and service (web application) context
	 * 
	 * @param filters
	 * @param context
	 * @param dateFormatter
	 * @throws IOException
	 * @throws MQLException
	 * @throws MatrixException
	 */
	public AuditEventsV2 getAuditEvents(Map<AuditEventUtil.AuditEventFilter, Object> filters, Context context, DateFormatter dateFormatter) throws MQLException, IOException, MatrixException {

		if (_LOG.isDebugEnabled()) {

			_LOG.debug("AuditEventServices.getAuditEvents");
			AuditEventUtil.dumpFilter(filters);

		}

		// Each lap records the time under its label; the last lap is chained with log(), so the
		// timings are written out only after every step has run.
		PCS pcs = new PCS("AuditEventServices.getAuditEvents");

		Matrix mx = new Matrix(context);
		// get raw audit trail from db
		List<AuditEventDTO> auditEventDTOs = getAuditEventRepository(context).getEvents(filters);
		_LOG.debug("Count after reposi : {}", auditEventDTOs.size());
		pcs.lap("Data retrieved in data base");

		AuditEventsHelper auditEventHelper = new AuditEventsHelper();
		// hydrate DTO objects to model objects
		AuditEventsV2 auditEvents = auditEventHelper.hydrate(auditEventDTOs, filters, mx, dateFormatter);
		pcs.lap("Hydrate db event to displayable event");
		_LOG.debug("Count after hydrate : {}, size is {}", auditEvents.getCount(), auditEvents.getEvents().size());

		// searchAndSort gets the raw DTOs as well as the hydrated events. Its result, not the full
		// hydrated set, is what gets enriched and returned, so the count logged after hydrate can
		// differ from the final one.
		AuditEventsV2 auditEventsSearch = auditEventHelper.searchAndSort(auditEvents, filters, auditEventDTOs);
		_LOG.debug("Count after search : {}, size is {}", auditEventsSearch.getCount(), auditEventsSearch.getEvents().size());
		pcs.lap("Apply search order pagination");
		// Enrich hydrated fields as admin user and message content
		auditEvents = auditEventHelper.hydratePersonAndMessageContent(auditEventDTOs, auditEventsSearch, mx);

		pcs.lap("Apply hydrate on admin info and message content").log();

		return auditEvents;

	}

	/**
	 * Save the audit event into db (persistent backend data repository)
	 * 
	 * @param auditEvent
	 * @param context
	 * @param curUser
	 * @param specificPayload
	 */
	public boolean saveAuditEvent(JsonObject auditEvent, Context context, String curUser, Map<String, String> specificPayload) {

		if (_LOG.isDebugEnabled()) {

			_LOG.debug("AuditEventServices.saveAuditEvent : {}", auditEvent.toString());

		}

		// Validation does not stop at the first problem: each failed check logs an error and
		// clears isValid, so one call reports every missing field. Only a null context returns at
		// once.
		boolean isValid = true;

		// Placeholder shown in log messages when the event name cannot be read.
		String auditType = "empty";

		try {

			auditType = auditEvent.getString("event");

		} catch (Exception e) {

			_LOG.error("Failed to save AuditEvent, caused by missing event type in AuditLog object");

			isValid = false;

		}
		if (null == context) {

			_LOG.error("Failed to save AuditEvent of type {}, caused by missing context in AuditLog object", auditType);

			return false;

		}

		// Stays true if isTransactionActive throws, so no transaction is then begun or committed
		// here. It becomes false only when no transaction was active, which marks that this call
		// opened the transaction and must commit it.
		boolean isTxnActive = true;

		Matrix mx = new Matrix(context);

		try {

			isTxnActive = context.isTransactionActive();

			if (!isTxnActive) {

				_LOG.debug("Context transaction status : {}, beginTransactionReadAndWrite applied", isTxnActive);

				mx.beginTransactionReadWrite();

			}

		}

		catch (Exception e3) {

			_LOG.warn("Failed to check context transaction status : {}", e3);

		}

		AuditEventDTO audit = new AuditEventDTO();

		// Each saved event gets a fresh random UUID as its id.
		String uuid = UUID.randomUUID().toString();

		audit.setEventId(uuid);

		// valueOf throws IllegalArgumentException for a name outside AuditEventType and
		// NullPointerException if "event" is absent; such input marks the event as invalid.
		boolean isSystemAction = false;

		try {

			isSystemAction = AuditEventType.valueOf(auditEvent.getString("event")).isSystemAction();

		} catch (RuntimeException e) {

			_LOG.error("Failed to save AuditEvent of type {}, caused by unknown event type", auditType);

			isValid = false;

		}

		// System actions are credited to a localized label from the i3DXAppsMngt catalog, in the
		// context's locale. Other events need curUser, and a null curUser makes the event invalid.
		if (isSystemAction) {

			NLSCatalog catalog = new NLSCatalog("i3DXAppsMngt", mx.getContext().getLocale());

			audit.setAdminUserTrigram(catalog.getMessage("auditevent.system.action"));

		} else {

			if (null != curUser) {

				audit.setAdminUserTrigram(curUser);

			} else {

				_LOG.error("Failed to save AuditEvent of type {}, caused by missing admin user id : with trigram {}, is system action {}", auditType, curUser, isSystemAction);

				isValid = false;

			}

		}

		try {

			audit.setEventType(auditEvent.getString("event"));

		} catch (NullPointerException e1) {

			_LOG.error("Failed to save AuditEvent, caused by event type not set");

			isValid = false;

		}
		// The tenant value is stored as the platform; a missing tenant makes the event invalid.
		if (auditEvent.containsKey("tenant")) {

			audit.setPlatform(auditEvent.getString("tenant"));

		} else {

			_LOG.error("Failed to save AuditEvent of type {}, caused by missing platform id : {}", auditType);

			isValid = false;

		}

		try {

			// The JSON boolean is stored as the text "true" or "false"; a missing key throws
			// NullPointerException, which marks the event invalid.
			String eventSuccessProperty = Boolean.toString(auditEvent.getBoolean("event_success"));

			audit.setEventSuccess(eventSuccessProperty);

		} catch (NullPointerException e) {

			_LOG.error("Failed to save AuditEvent of type {}, caused by event success not set", auditType);

			isValid = false;

		}

		// assign event time stamp to persist to back-end data source
		audit.setDateTime(AuditEventUtil.getTimesStamp());

		try {
			// get the map data and set into the db entity
			if (AuditEventsHelper.isValidPayload(specificPayload)) {

				// The AuditEventType named in "event" builds the payload, so an unknown type or
				// unusable map data throws and is caught below.
				audit.setPayload(AuditEventType.valueOf(auditEvent.getString("event")).buildPayload(specificPayload));

			} else {

				_LOG.error("Failed to save AuditEvent of type {}, caused by invalid payload : {}", auditType, Util.dump(specificPayload));

				isValid = false;

			}
		} catch (Exception e2) {

			_LOG.error("Failed to save AuditEvent of type {}, caused by missing data to constituate payload : {}", auditType, e2.getMessage());

			isValid = false;

		}
		boolean isSaved = false;

		if (isValid) {

			try {

				isSaved = getAuditEventRepository(context).save(audit);

				if (isSaved || _LOG.isDebugEnabled()) {

					_LOG.debug("Save event {} into DB ", audit.getEventId());

				}

				// Commits only when this call began the transaction; a transaction the caller had
				// open is left for the caller to end.
				if (!isTxnActive) {
					_LOG.debug("Context transaction status was: {}, matrix commit applied", isTxnActive);

					mx.commit();

				}

				return isSaved;

			} catch (MatrixException e) {

				// This failure, like any other in this block, falls through to the commit attempt
				// below, and the method returns false.
				_LOG.warn("Failed to commit transaction : ", e);

			} catch (Exception e) {

				_LOG.error("Failed to save AuditEvent of type {}, caused by missing context or error in AuditEventRepository : {}", auditType, e.getMessage());

			}

		}

		// Reached when the event was invalid or saving failed: a transaction this call opened is
		// still committed rather than left open.
		if (!isTxnActive) {

			_LOG.debug("Context transaction status was: {}, matrix commit applied", isTxnActive);

			try {

				mx.commit();

			} catch (MatrixException e2) {

				_LOG.warn("Failed to commit transaction : ", e2);

			}

		}

		return false;

	}

	/**
	 * Both reading and saving get the repository here, from the FactoryRepository singleton.
	 */
	public IAuditEventRepository getAuditEventRepository(final Context context) {

		return FactoryRepository.getInstance().getAuditEventRepository(context);

	}

	/**
	 * Returns first and last name when the person has a name, otherwise the email address. If the
	 * person cannot be built or fetched, the error is logged and the id comes back unchanged
	 * instead of an exception.
	 */
	public String fetchUser(String idPerson, Matrix mx) {

		String userName = idPerson;

		try {

			Person person = BusinessObjectFactory.getInstance().getPerson(idPerson);

			mx.fetch(person);

			if (PersonUtil.hasName(person)) {

				userName = person.getFirstName() + " " + person.getLastName();

			} else {

				userName = person.getEmailAddress();

			}

		} catch (Exception e) {

			_LOG.error(e.getMessage());

			_LOG.error(Arrays.asList(e.getStackTrace()).toString());

			_LOG.error("Fail to fetch user with id : {}", idPerson);

		}

		return userName;

	}

}
