package com.lanvebex.i3dx.appsdrivers.matrix.mql;

import java.util.HashMap;
import java.util.Map;

public class MQLObject {
	private Map<String, Object> _attributes;

	/**
	 * Keys start with Class.toString(), e.g. "class ...MQLObject_NAME". Column names given as
	 * plain attribute keys cannot collide with them.
	 */
	private static final String ADMIN_TYPE_KEY = MQLObject.class + "_ADMIN_TYPE";
	private static final String BO_TYPE_KEY = MQLObject.class + "_BO_TYPE";
	private static final String NAME_KEY = MQLObject.class + "_NAME";
	private static final String REVISION_KEY = MQLObject.class + "_REVISION";

	/**
	 * Constructeur
	 */
	public MQLObject(String adminType, String name) {
		this();
		_attributes.put(ADMIN_TYPE_KEY, adminType);
		_attributes.put(NAME_KEY, name);
	}
	/**
	 * Constructeur
	 */
	public MQLObject(String boType, String name, String revision) {
		this();
		_attributes.put(ADMIN_TYPE_KEY, "businessobject");
		_attributes.put(BO_TYPE_KEY, boType);
		_attributes.put(NAME_KEY, name);
		_attributes.put(REVISION_KEY, revision);
	}
	/**
	 * Constructeur
	 */
	public MQLObject() {
		_attributes = new HashMap<String, Object>();
	}

	public void setAttribute(String key, Object value) {
		_attributes.put(key, value);
	}
	/**
	 * Renvoie un objet.</br>
	 * A caster dans le type attendu selon le type de l' {@link MQLStatement} executé.
	 */
	public Object getAttribute(String key) {
		 // Returns null for an absent key. A "list" column holds a List and a "string" column
		 // holds a String.
		 return _attributes.get(key);
	}
	/**
	 * Recuperation du nom du {@link BusinessObject} 
	 */
	public String getName() {
		return (String)_attributes.get(NAME_KEY);
	}
	/**
	 * Recuperation du type du {@link BusinessObject}
	 */
	public String getBOType() {
		return (String)_attributes.get(BO_TYPE_KEY);
	}
	/**
	 * Affiche la liste des attributs
	 */
	public String dump() {
		String d = "";
		for (Map.Entry<String, Object> e : _attributes.entrySet()) {
			// Entry order follows the HashMap and is unspecified.
			d += e.getKey() + " : " + e.getValue() + "\n";
		}
		return d;
	}
	/**
	 * Verifie si l'objet a un attribut;
	 */
	public boolean hasAttribute(String key) {
		return _attributes.containsKey(key);
	}
	/**
	 * Getter with cast
	 */
	public String getAttributeAs(String key, Class<String> cast) {
		// Throws ClassCastException when the stored value is not a String, for example a list
		// column.
		return cast.cast(getAttribute(key));
	}

	
}
