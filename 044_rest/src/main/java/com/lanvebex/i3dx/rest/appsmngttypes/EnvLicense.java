package com.lanvebex.i3dx.rest.appsmngttypes;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Field access binding; env, licenses and apps are written in that order.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "EnvLicense", propOrder = { "env", "licenses", "apps" })
public class EnvLicense {

	@XmlElement(required = true)
	protected Environment env;
	@XmlElement(required = true)
	protected List<License> licenses;
	@XmlElement(required = true)
	protected List<CustomApplication> apps;

	/**
	 * Obtient la valeur de la propriété env.
	 * 
	 * @return possible object is {@link Environment }
	 * 
	 */
	public Environment getEnv() {
		// May return null, since env is not created on demand like the two lists.
		return env;
	}

	/**
	 * Définit la valeur de la propriété env.
	 * 
	 * @param value allowed object is {@link Environment }
	 * 
	 */
	public void setEnv(Environment value) {
		this.env = value;
	}

	/**
	 * Gets de la propriété licenses.
	 * 
	 * <p>
	 * Cet accesseur de la propriété renvoie l'objet rélévé : live. Par conséquent on peut ajouter de nouveaux éléments à la liste existante.
	 * 
	 * <pre>
	 * getLicenses().add(newItem);
	 * </pre>
	 * 
	 * 
	 * <p>
	 * Ces methodes pour la propriété: <CODE>licenses</CODE>
	 * <ul>
	 * <li>add(...)</li>
	 * <li>remove(...)</li>
	 * <li>iterator(...)</li>
	 * <li>clear(...)</li>
	 * <li>get(...)</li>
	 * <li>...</li>
	 * </ul>
	 * 
	 * <p>
	 * Objet de la listes assignable des objets de type {@link License }
	 * 
	 * 
	 */
	public List<License> getLicenses() {
		// Never returns null; an empty list is created on first call and kept.
		if (licenses == null) {
			licenses = new ArrayList<License>();
		}
		return this.licenses;
	}

	/**
	 * Gets de la propriété apps.
	 * 
	 * <p>
	 * Cet accesseur de la propriété renvoie l'objet rélévé : live. Par conséquent on peut ajouter de nouveaux éléments à la liste existante.
	 * 
	 * <pre>
	 * getApps().add(newItem);
	 * </pre>
	 * 
	 * 
	 * <p>
	 * Ces methodes pour la propriété: <CODE>apps</CODE>
	 * <ul>
	 * <li>add(...)</li>
	 * <li>remove(...)</li>
	 * <li>iterator(...)</li>
	 * <li>clear(...)</li>
	 * <li>get(...)</li>
	 * <li>...</li>
	 * </ul>
	 * 
	 * <p>
	 * Objet de la listes assignable des objets de type {@link CustomApplication }
	 * 
	 * 
	 */
	public List<CustomApplication> getApps() {
		if (apps == null) {
			apps = new ArrayList<CustomApplication>();
		}
		return this.apps;
	}

}
