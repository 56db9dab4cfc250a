/*
 * Userfact records one user action: its kind, optional free-text user data, an optional origin
 * time, and an ordered list of events added through addEvent. A static helper turns a relation
 * path and its from-IDs, together with their direction and side lists, into one bracketed text
 * string.
 */
package com.lanvebex.i3dx.changelog;

import com.lanvebex.i3dx.PLM_ID;
import com.lanvebex.i3dx.changelog.event.Event;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import matrix.util.MatrixException;

public class Userfact {
	private List<Event> listOfEvents;
	private UserFactType type;
	private String userData;
	private Date originated;

	public enum UserFactType {
		MODIFY, SPLIT, REPLACE, MOVERELATIONPATH, DELETERELATIONPATH, MODIFYAPPLICABILITY
	}

	public Userfact(UserFactType type) {
		this.listOfEvents = new LinkedList<Event>();
		this.type = type;
		this.userData = null;
		this.originated = null;
	}

	/**
	 * Package-private constructor; the public constructor leaves originated null.
	 */
	Userfact(UserFactType type, Date originated) {
		this(type);
		this.originated = originated;
	}

	public void addEvent(Event event) {
		this.listOfEvents.add(event);
	}

	/**
	 * Returns the internal list itself, so changes made by the caller change this object's events.
	 */
	public final List<Event> getListOfEvents() {
		return listOfEvents;
	}

	public final UserFactType getType() {
		return type;
	}

	public final String getUserData() {
		return userData;
	}

	public final void setUserData(String userData) {
		this.userData = userData;
	}

	public final Date getOriginated() {
		return originated;
	}

	/**
	 * Always throws; callers must use the four-list overload.
	 */
	@Deprecated
	public static String marshallRelationPath(List<PLM_ID> relationPath, List<PLM_ID> fromPID) {
		throw new RuntimeException("Deprecated marshaling method. Maintained for compilation compatibility");
	}

	public static String marshallRelationPath(List<PLM_ID> relationPath, List<PLM_ID> fromPID,
			List<String> relationPathDirection, List<String> fromPIDSide) throws MatrixException {
		StringBuffer sb = new StringBuffer();
		// Each ID list must match its string list in size, or MatrixException is thrown before any
		// text is built.
		if (relationPath.size() != relationPathDirection.size() || fromPID.size() != fromPIDSide.size()) {
			throw new MatrixException("Relation Path and their respective From lists do not have the same size");
		}

		// Example: path [A], from [B], directions [d], sides [s] give
		// PLMIDv1([A]);PLMIDv1([B]);[d];[s]. Empty lists give empty brackets.
		sb.append("PLMIDv1([");
		for (int i = 0; i < relationPath.size(); i++) {
			if (i != 0) {
				sb.append(",");
			}
			sb.append(relationPath.get(i).toString());
		}
		sb.append("]);PLMIDv1([");
		for (int i = 0; i < fromPID.size(); i++) {
			if (i != 0) {
				sb.append(",");
			}
			sb.append(fromPID.get(i).toString());
		}
		sb.append("]);[");
		for (int i = 0; i < relationPathDirection.size(); i++) {
			if (i != 0) {
				sb.append(",");
			}
			sb.append(relationPathDirection.get(i));
		}
		sb.append("];[");
		for (int i = 0; i < fromPIDSide.size(); i++) {
			if (i != 0) {
				sb.append(",");
			}
			sb.append(fromPIDSide.get(i));
		}
		sb.append("]");
		return sb.toString();
	}
}
