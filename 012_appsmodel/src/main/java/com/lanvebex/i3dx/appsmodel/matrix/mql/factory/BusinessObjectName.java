/*
 * Holds the identity of a business object, either as a single id or as a type, name and revision
 * triplet with an optional vault, and turns it into the pieces a statement needs. fields() and
 * arguments() apply the same test on id, so the field count always equals the size of the argument
 * list. Builders such as MQLAddBus and MQLConnect pass both on together. A non-empty id wins over
 * the triplet even when both are set.
 */
package com.lanvebex.i3dx.appsmodel.matrix.mql.factory;

import com.lanvebex.i3dx.appsmodel.matrix.IBusinessObject;

import java.util.ArrayList;
import java.util.List;

public class BusinessObjectName {

	private String id;
	private String type;
	private String name;
	private String revision;
    private String vault;

	public BusinessObjectName() {
	}

	public BusinessObjectName(final String id) {
		this.id = id;
	}

	public BusinessObjectName(final String type, final String name, final String revision) {
		this.type = type;
		this.name = name;
		this.revision = revision;
	}

    public BusinessObjectName(final String type, final String name, final String revision, final String vault) {
        this.type = type;
        this.name = name;
        this.revision = revision;
        this.vault = vault;
    }

    /**
     * Copies the id and the triplet only when the source reports them, so either part may stay
     * null. The vault is skipped for objects whose type is exactly "Person".
     */
    public BusinessObjectName(final IBusinessObject object) {
        if (object.hasId()) {
            this.setId(object);
        }
        if (object.hasTriplet()) {
            this.setTriplet(object);
        }
        if (object.hasVault() && !object.getType().equals("Person")) {
            this.vault = object.getVault();
        }
    }

	public String getId() {
		return this.id;
	}

	public final BusinessObjectName setId(final String id) {
		this.id = id;
		return this;
	}

	public final BusinessObjectName setId(final IBusinessObject object) {
		this.id = object.getId();
		return this;
	}

	public final String getType() {
		return this.type;
	}

	public final BusinessObjectName setType(final String type) {
		this.type = type;
		return this;
	}

	public final String getName() {
		return this.name;
	}

	public final BusinessObjectName setName(final String name) {
		this.name = name;
		return this;
	}

    public String getVault() {
        return this.vault;
    }

	public final String getRevision() {
		return this.revision;
	}

	public final BusinessObjectName setRevision(final String revision) {
		this.revision = revision;
		return this;
	}

	public final BusinessObjectName setTriplet(final String type, final String name, final String revision) {
		this.type = type;
		this.name = name;
		this.revision = revision;
		return this;
	}

	public final BusinessObjectName setTriplet(final IBusinessObject object) {
		this.type = object.getType();
		this.name = object.getName();
		this.revision = object.getRevision();
		return this;
	}

	public final boolean hasId() {
		return this.id != null && !this.id.isEmpty();
	}

	public final boolean hasType() {
		return this.type != null && !this.type.isEmpty();
	}

	public final boolean hasName() {
		return this.name != null && !this.name.isEmpty();
	}

	public final boolean hasRevision() {
		return this.revision != null && !this.revision.isEmpty();
	}

	/**
	 * True only when all three parts are non-null and non-empty; type "T", name "" and revision
	 * "A" gives false.
	 */
	public final boolean hasTriplet() {
		return this.type != null && !this.type.isEmpty() && this.name != null && !this.name.isEmpty() && this.revision != null && !this.revision.isEmpty();
	}

	/**
	 * Example: an id that is null or "" gives 3, matching the three triplet entries in
	 * arguments(); id "123" gives 1.
	 */
	public int fields() {
		if (this.id == null || this.id.isEmpty()) {
			return 3;
		}
		return 1;
	}

	/**
	 * With no usable id, the list holds type, name and revision in that order, even if some of
	 * them are null; otherwise it holds just the id.
	 */
	public List<String> arguments() {
		final List<String> args = new ArrayList<>();
		if (this.id == null || this.id.isEmpty()) {
			args.add(this.type);
			args.add(this.name);
			args.add(this.revision);
		} else {
			args.add(this.id);
		}
		return args;
	}
}
