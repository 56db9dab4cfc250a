/*
 * Translates user facts and their events between the public Userfact and Event types and the
 * library IPUserfact and IPEvent types, in both directions. The outbound path goes from
 * convertPublicUserfacts to convertPublicUserfact, then convertPublicEvents and
 * convertPublicEvent. It maps each user-fact type and each event subclass to a fixed name string.
 * The return path, convertToPublicUserfact and convertToPublicEvent, maps those same names back
 * and throws on any other. Identifiers are copied between PLM_ID and PLMID by the two convertPLMID
 * overloads, which pass null through, and the class keeps no state.
 */
package com.lanvebex.i3dx.changelog;

import com.lanvebex.i3dx.PLM_ID;
import com.lanvebex.i3dx.changelog.event.CreateEvent;
import com.lanvebex.i3dx.changelog.event.DeleteEvent;
import com.lanvebex.i3dx.changelog.event.Event;
import com.lanvebex.i3dx.changelog.event.UpdateEvent;
import com.calnera.plmql.cmd.PLMID;
import com.calnera.plmql.cmd.history.IPEvent;
import com.calnera.plmql.cmd.history.IPUserfact;

import java.util.ArrayList;
import java.util.List;

import matrix.util.MatrixException;
import matrix.util.UUID;

public class IPConversionServices {
	/**
	 * Conversion between Public Userfact and a IPUserfact
	 */
	protected static IPUserfact convertPublicUserfact(Userfact iUserfact)
			throws MatrixException {
		// A null entry stops the whole conversion in convertPublicUserfacts, since this exception
		// leaves its loop.
		if (iUserfact == null) {
			throw new MatrixException("Userfact cannot be null");
		}
		// Events are converted first because the user fact's id is taken from the first converted
		// event.
		List<IPEvent> stlExpectedEvents = convertPublicEvents(iUserfact
				.getListOfEvents());
		// These names must match the strings convertToPublicUserfact tests, or a logged fact could
		// not be converted back.
		String sUfName = null;
		if (iUserfact.getType() == Userfact.UserFactType.REPLACE) {
			sUfName = "REPLACE";
		} else if (iUserfact.getType() == Userfact.UserFactType.MODIFY) {
			sUfName = "MODIFY";
		} else if (iUserfact.getType() == Userfact.UserFactType.SPLIT) {
			sUfName = "SPLIT";
		} else if (iUserfact.getType() == Userfact.UserFactType.MOVERELATIONPATH) {
			sUfName = "MOVERELATIONPATH";
		} else if (iUserfact.getType() == Userfact.UserFactType.DELETERELATIONPATH) {
			sUfName = "DELETERELATIONPATH";
		} else if (iUserfact.getType() == Userfact.UserFactType.MODIFYAPPLICABILITY) {
			sUfName = "MODIFYAPPLICABILITY";
		} else {
			throw new MatrixException("Userfact type is not coherent");
		}
		// generate UF, its id is taken from the first event
		IPUserfact oUF = new IPUserfact(sUfName);
		// An empty event list makes get(0) throw IndexOutOfBoundsException, so each Userfact needs
		// at least one event. The id is the fresh UUID made in convertPublicEvent, so it changes
		// on every conversion.
		oUF.setId((stlExpectedEvents.get(0)).getEventId());

		oUF.setUserData(iUserfact.getUserData());
		// add event into UF
		for (IPEvent aEvent : stlExpectedEvents) {
			oUF.addEvent(aEvent);
		}
		return oUF;
	}

	protected static List<IPUserfact> convertPublicUserfacts(
			List<Userfact> iStlUserfacts) throws MatrixException {
		if (iStlUserfacts == null) {
			throw new MatrixException("Userfact list cannot be null");
		}
		List<IPUserfact> stlIPUserfacts = new ArrayList<>();
		// The output keeps the input order, one IPUserfact for each Userfact.
		for (int i = 0; i < iStlUserfacts.size(); i++) {
			IPUserfact oIPUF = convertPublicUserfact(iStlUserfacts.get(i));
			stlIPUserfacts.add(oIPUF);
		}
		return stlIPUserfacts;
	}

	/**
	 * Conversion between Public Events and a IPEvents
	 */
	protected static IPEvent convertPublicEvent(Event iEvent)
			throws MatrixException {
		// checking if Event is initialized
		if (iEvent == null) {
			throw new MatrixException("Event cannot be null");
		}
		String sOperationName = null;
		// Tests run as Create, then Delete, then Update, and the first match sets the name that
		// convertToPublicEvent later reads.
		if (iEvent instanceof CreateEvent) {
			sOperationName = "Create";
		} else if (iEvent instanceof DeleteEvent) {
			sOperationName = "Delete";
		} else if (iEvent instanceof UpdateEvent) {
			sOperationName = "Update";
		} else
			throw new MatrixException("Specialized event must be used");
		// A new UUID hex string is made for each conversion, so converting the same Event twice
		// gives two different event ids.
		String sEventId = UUID.getNewUUIDHEXString();
		final PLMID oTarget = convertPLMID(iEvent.getCompPLMID());
		IPEvent aEvent = new IPEvent(sEventId, oTarget, sOperationName);
		aEvent.setOwnerId(convertPLMID(iEvent.getOwnerPLMID()));

		// Only create events carry a derived-from id; on the other events it is never set here.
		if (iEvent instanceof CreateEvent)
			aEvent.setDerivedFromId(convertPLMID(((CreateEvent) iEvent)
					.getCreatedFrom()));
		aEvent.setActionId(convertPLMID(iEvent.getActionPLMID()));
		// HACK special case of instanceclass is placed in InData
		final PLMID oInstanceOfPlmidOrNull = convertPLMID(iEvent
				.getInstanceOfPLMID());
		// The instance-of id is stored in PLMQL form as in-data under the key CompInstanceOf, and
		// only when it is present.
		if (null != oInstanceOfPlmidOrNull) {
			aEvent.addInDataAsStream("CompInstanceOf", oInstanceOfPlmidOrNull
					.toPLMQLFormat());
		}
		return aEvent;
	}

	protected static List<IPEvent> convertPublicEvents(
			List<Event> iStlExpectedEvents) throws MatrixException {
		if (iStlExpectedEvents == null) {
			throw new MatrixException("Event list cannot be null");
		}
		List<IPEvent> stlIPEvents = new ArrayList<>();
		for (int i = 0; i < iStlExpectedEvents.size(); i++) {
			IPEvent oIPEvent = convertPublicEvent(iStlExpectedEvents.get(i));
			stlIPEvents.add(oIPEvent);
		}
		return stlIPEvents;
	}

	/**
	 * Copies the four parts of a PLM_ID into a new PLMID. Null gives null, so optional ids such as
	 * the owner or action id stay null.
	 */
	private static PLMID convertPLMID(PLM_ID iInputPLMID) {
		if (iInputPLMID != null) {
			return new PLMID(iInputPLMID.getType(), iInputPLMID
					.getPhysicalID(), iInputPLMID.getLogicalID(), iInputPLMID
					.getMajorID());
		}
		return null;
	}

	/**
	 * The copy goes through the PLMQL string of the PLMID, which the one-string PLM_ID constructor
	 * takes.
	 */
	private static PLM_ID convertPLMID(PLMID iInputPLMID) {
		PLM_ID oPLM_ID = null;
		if (null != iInputPLMID) {
			oPLM_ID = new PLM_ID(iInputPLMID.toPLMQLFormat());
		}
		return oPLM_ID;
	}

	private static Event convertToPublicEvent(IPEvent iEvent)
			throws MatrixException {
		if (null == iEvent) {
			throw new IllegalArgumentException("null input event");
		}
		final String aOperation = iEvent.getOperationName();
		// convert the identifiers carried by the event
		PLM_ID aCompPLMID = convertPLMID(iEvent.getTargetId());
		PLM_ID aDerivedFrom = convertPLMID(iEvent.getDerivedFromId());
		PLM_ID aOwnerPLMID = convertPLMID(iEvent.getOwnerId());
		PLM_ID aActionPLMID = convertPLMID(iEvent.getActionId());
		PLM_ID aInstanceOf = convertPLMID(iEvent.getInstanceOfId());
		Event aPublicEvent = null;
		// Only Create, Update and Delete are accepted, the same names convertPublicEvent writes.
		if ("Create".equals(aOperation)) {
			CreateEvent oCreateEvent = new CreateEvent(aCompPLMID);
			// set created from
			oCreateEvent.setCreatedFrom(aDerivedFrom);
			aPublicEvent = oCreateEvent;
		} else if ("Update".equals(aOperation)) {
			aPublicEvent = new UpdateEvent(aCompPLMID);
		} else if ("Delete".equals(aOperation)) {
			aPublicEvent = new DeleteEvent(aCompPLMID);
		} else {
			throw new MatrixException("conversion of unsupported event type "
					+ aOperation);
		}
		aPublicEvent.setOwnerPLMID(aOwnerPLMID);
		aPublicEvent.setInstanceOfPLMID(aInstanceOf);
		aPublicEvent.setActionPLMID(aActionPLMID);
		return aPublicEvent;
	}

	protected static Userfact convertToPublicUserfact(IPUserfact iUF)
			throws MatrixException {
		if (null == iUF) {
			throw new IllegalArgumentException("null input user fact");
		}
		final String aUFType = iUF.getName();
		Userfact.UserFactType aUserfactType = null;
		if ("REPLACE".equals(aUFType)) {
			aUserfactType = Userfact.UserFactType.REPLACE;
		} else if ("MODIFY".equals(aUFType)) {
			aUserfactType = Userfact.UserFactType.MODIFY;
		} else if ("SPLIT".equals(aUFType)) {
			aUserfactType = Userfact.UserFactType.SPLIT;
		} else if ("MOVERELATIONPATH".equals(aUFType)) {
			aUserfactType = Userfact.UserFactType.MOVERELATIONPATH;
		} else if ("DELETERELATIONPATH".equals(aUFType)) {
			aUserfactType = Userfact.UserFactType.DELETERELATIONPATH;
		} else if ("MODIFYAPPLICABILITY".equals(aUFType)) {
			aUserfactType = Userfact.UserFactType.MODIFYAPPLICABILITY;
		} else {
			throw new MatrixException("conversion of unsupported user fact type " + aUFType);
		}
		// The library fact's originated date becomes the date of the public fact.
		Userfact oUserFact = new Userfact(aUserfactType, iUF.getOriginatedAsDate());
		for (IPEvent aEvent : (List<IPEvent>) (List) iUF.getEvents()) {
			// Events are added in the order getEvents returns them, and an unsupported operation
			// aborts the whole fact.
			oUserFact.addEvent(convertToPublicEvent(aEvent));
		}

		return oUserFact;
	}

	protected static List<Userfact> convertToPublicUserfact(
			                            List<IPUserfact> iStlUserfacts) throws MatrixException {
		if(null == iStlUserfacts){
			throw new IllegalArgumentException("null input user fact list");
		}
		// The list is presized to the input size, and the output keeps the input order.
		List<Userfact> oUserfacts = new ArrayList<>(iStlUserfacts.size());
		for(IPUserfact aUserfact : iStlUserfacts){
			oUserfacts.add(IPConversionServices.convertToPublicUserfact(aUserfact));
		}
		return oUserfacts;
	}

}
