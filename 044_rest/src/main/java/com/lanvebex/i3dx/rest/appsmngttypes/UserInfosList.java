package com.lanvebex.i3dx.rest.appsmngttypes;

import java.util.ArrayList;
import java.util.List;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

/**
 * Wrapper type whose only content is a repeated user element.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "UserInfosList", propOrder = { "user" })
public class UserInfosList {

	@XmlElement(required = true)
	protected List<UserInfos> user;

	/**
	 * Gets de la propriété user.
	 * 
	 * <p>
	 * Cet accesseur de la propriété renvoie l'objet rélévé : live. Par conséquent on peut ajouter de nouveaux éléments à la liste existante.
	 * 
	 * <pre>
	 * getUser().add(newItem);
	 * </pre>
	 * 
	 * 
	 * <p>
	 * Ces methodes pour la propriété: <CODE>user</CODE>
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
	 * Objet de la listes assignable des objets de type {@link UserInfos }
	 * 
	 * 
	 */
	public List<UserInfos> getUser() {
		// Lazily created so getUser never returns null; repeated calls return the same list.
		if (user == null) {
			user = new ArrayList<UserInfos>();
		}
		return this.user;
	}

}
