package com.lanvebex.i3dx.rest.appsmngttypes;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>Classe Java pour Config complex type.
 * 
 * <p>Le fragment de schéma suivant indique le contenu attendu figurant dans cette classe.
 * 
 * <pre>{@code
 * <complexType name="Config">
 *   <complexContent>
 *     <restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       <sequence>
 *         <element name="launcherUrl" type="URLperTenant" maxOccurs="unbounded" minOccurs="0"/>
 *         <element name="catEnv" type="CatEnv" maxOccurs="unbounded" minOccurs="0"/>
 *         <element name="catEnvPreferences" type="CatEnvPreferences" maxOccurs="unbounded" minOccurs="0"/>
 *         <element name="scripts" type="Scripts" maxOccurs="unbounded" minOccurs="0"/>
 *         <element name="registryUrl" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *       </sequence>
 *     </restriction>
 *   </complexContent>
 * </complexType>
 * }</pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Config", propOrder = {
    "launcherUrl",
    "catEnv",
    "catEnvPreferences",
    "scripts",
    "registryUrl"
})
public class Config {

    // All four lists are optional in the schema, and a null or empty list writes no elements at
    // all.
    protected List<URLperTenant> launcherUrl;
    protected List<CatEnv> catEnv;
    protected List<CatEnvPreferences> catEnvPreferences;
    protected List<Scripts> scripts;
    // registryUrl is the only required element here, and it comes last in the propOrder sequence.
    @XmlElement(required = true)
    protected String registryUrl;

    /**
     * Gets the value of the launcherUrl property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the launcherUrl property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getLauncherUrl().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link URLperTenant }
     * 
     * 
     */
    public List<URLperTenant> getLauncherUrl() {
        // Lazy creation means the getter never returns null, and an element that was absent shows
        // up as an empty list.
        if (launcherUrl == null) {
            launcherUrl = new ArrayList<URLperTenant>();
        }
        return this.launcherUrl;
    }

    /**
     * Gets the value of the catEnv property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the catEnv property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getCatEnv().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link CatEnv }
     * 
     * 
     */
    public List<CatEnv> getCatEnv() {
        if (catEnv == null) {
            catEnv = new ArrayList<CatEnv>();
        }
        return this.catEnv;
    }

    /**
     * Gets the value of the catEnvPreferences property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the catEnvPreferences property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getCatEnvPreferences().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link CatEnvPreferences }
     * 
     * 
     */
    public List<CatEnvPreferences> getCatEnvPreferences() {
        if (catEnvPreferences == null) {
            catEnvPreferences = new ArrayList<CatEnvPreferences>();
        }
        return this.catEnvPreferences;
    }

    /**
     * Gets the value of the scripts property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the scripts property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getScripts().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link Scripts }
     * 
     * 
     */
    public List<Scripts> getScripts() {
        if (scripts == null) {
            scripts = new ArrayList<Scripts>();
        }
        return this.scripts;
    }

    /**
     * Obtient la valeur de la propriété registryUrl.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getRegistryUrl() {
        return registryUrl;
    }

    /**
     * Définit la valeur de la propriété registryUrl.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setRegistryUrl(String value) {
        this.registryUrl = value;
    }

}
