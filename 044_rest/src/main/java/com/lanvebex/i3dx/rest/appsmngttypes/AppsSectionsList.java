package com.lanvebex.i3dx.rest.appsmngttypes;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Root element AppsSectionsList holding one repeated sectionList element per section.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "sectionList" })
@XmlRootElement(name = "AppsSectionsList")
public class AppsSectionsList {

	@XmlElement(required = true)
	protected List<AppsSections> sectionList;

	/**
	 * Gets de la propriété sectionList.
	 * 
	 * <p>
	 * Cet accesseur de la propriété renvoie l'objet rélévé : live. Par conséquent on peut ajouter de nouveaux éléments à la liste existante.
	 * 
	 * <pre>
	 * getSectionList().add(newItem);
	 * </pre>
	 * 
	 * 
	 * <p>
	 * Ces methodes pour la propriété: <CODE>sectionList</CODE>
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
	 * Objet de la listes assignable des objets de type {@link AppsSections }
	 * 
	 * 
	 */
	public List<AppsSections> getSectionList() {
		// Creating the list lazily means getSectionList never returns null, even when the XML had
		// no sectionList elements; repeated calls return the same instance.
		if (sectionList == null) {
			sectionList = new ArrayList<AppsSections>();
		}
		return this.sectionList;
	}

}
