package com.lanvebex.i3dx.rest.appsmngttypes;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Wrapper type whose only content is a repeated env element.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ManagedEnvironmentsList", propOrder = { "env" })
public class ManagedEnvironmentsList {

	@XmlElement(required = true)
	protected List<ManagedEnvironment> env;

	/**
	 * Gets de la propriété env.
	 * 
	 * <p>
	 * Cet accesseur de la propriété renvoie l'objet rélévé : live. Par conséquent on peut ajouter de nouveaux éléments à la liste existante.
	 * 
	 * <pre>
	 * getEnv().add(newItem);
	 * </pre>
	 * 
	 * 
	 * <p>
	 * Ces methodes pour la propriété: <CODE>env</CODE>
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
	 * Objet de la listes assignable des objets de type {@link ManagedEnvironment }
	 * 
	 * 
	 */
	public List<ManagedEnvironment> getEnv() {
		// The list is created empty on first call and the same live instance is returned
		// afterwards, so callers never see null.
		if (env == null) {
			env = new ArrayList<ManagedEnvironment>();
		}
		return this.env;
	}

}
