package com.lanvebex.i3dx.rest.appsmngttypes;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

/**
 * <p>Classe Java pour EnvironmentServices complex type.
 * 
 * <p>Le fragment de schéma suivant indique le contenu attendu figurant dans cette classe.
 * 
 * <pre>{@code
 * <complexType name="EnvironmentServices">
 *   <complexContent>
 *     <restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       <sequence>
 *         <element name="id" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         <element name="displayName" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         <element name="swym" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         <element name="cstorage" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         <element name="search" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         <element name="hpc" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         <element name="tagger" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         <element name="passport" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         <element name="rtc" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         <element name="design" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         <element name="onepart" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         <element name="drive" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         <element name="dashboard" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         <element name="enoviav5" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         <element name="enoviav4" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         <element name="e3dbom" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         <element name="spacontentoptimizer" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *       </sequence>
 *     </restriction>
 *   </complexContent>
 * </complexType>
 * }</pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "EnvironmentServices", propOrder = {
    "id",
    "displayName",
    "swym",
    "cstorage",
    "search",
    "hpc",
    "tagger",
    "passport",
    "rtc",
    "design",
    "onepart",
    "drive",
    "dashboard",
    "enoviav5",
    "enoviav4",
    "e3Dbom",
    "spacontentoptimizer"
})
public class EnvironmentServices {

    // All seventeen strings are required and must follow the propOrder sequence, so adding a field
    // means changing that list too.
    @XmlElement(required = true)
    protected String id;
    @XmlElement(required = true)
    protected String displayName;
    @XmlElement(required = true)
    protected String swym;
    @XmlElement(required = true)
    protected String cstorage;
    @XmlElement(required = true)
    protected String search;
    @XmlElement(required = true)
    protected String hpc;
    @XmlElement(required = true)
    protected String tagger;
    @XmlElement(required = true)
    protected String passport;
    @XmlElement(required = true)
    protected String rtc;
    @XmlElement(required = true)
    protected String design;
    @XmlElement(required = true)
    protected String onepart;
    @XmlElement(required = true)
    protected String drive;
    @XmlElement(required = true)
    protected String dashboard;
    @XmlElement(required = true)
    protected String enoviav5;
    @XmlElement(required = true)
    protected String enoviav4;
    // The field is named e3Dbom, but the element name is e3dbom; propOrder uses the field name and
    // the XML uses the element name.
    @XmlElement(name = "e3dbom", required = true)
    protected String e3Dbom;
    @XmlElement(required = true)
    protected String spacontentoptimizer;

    /**
     * Obtient la valeur de la propriété id.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getId() {
        return id;
    }

    /**
     * Définit la valeur de la propriété id.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setId(String value) {
        this.id = value;
    }

    /**
     * Obtient la valeur de la propriété displayName.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getDisplayName() {
        return displayName;
    }

    /**
     * Définit la valeur de la propriété displayName.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setDisplayName(String value) {
        this.displayName = value;
    }

    /**
     * Obtient la valeur de la propriété swym.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getSwym() {
        return swym;
    }

    /**
     * Définit la valeur de la propriété swym.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setSwym(String value) {
        this.swym = value;
    }

    /**
     * Obtient la valeur de la propriété cstorage.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getCstorage() {
        return cstorage;
    }

    /**
     * Définit la valeur de la propriété cstorage.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setCstorage(String value) {
        this.cstorage = value;
    }

    /**
     * Obtient la valeur de la propriété search.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getSearch() {
        return search;
    }

    /**
     * Définit la valeur de la propriété search.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setSearch(String value) {
        this.search = value;
    }

    /**
     * Obtient la valeur de la propriété hpc.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getHpc() {
        return hpc;
    }

    /**
     * Définit la valeur de la propriété hpc.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setHpc(String value) {
        this.hpc = value;
    }

    /**
     * Obtient la valeur de la propriété tagger.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getTagger() {
        return tagger;
    }

    /**
     * Définit la valeur de la propriété tagger.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setTagger(String value) {
        this.tagger = value;
    }

    /**
     * Obtient la valeur de la propriété passport.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getPassport() {
        return passport;
    }

    /**
     * Définit la valeur de la propriété passport.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setPassport(String value) {
        this.passport = value;
    }

    /**
     * Obtient la valeur de la propriété rtc.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getRtc() {
        return rtc;
    }

    /**
     * Définit la valeur de la propriété rtc.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setRtc(String value) {
        this.rtc = value;
    }

    /**
     * Obtient la valeur de la propriété design.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getDesign() {
        return design;
    }

    /**
     * Définit la valeur de la propriété design.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setDesign(String value) {
        this.design = value;
    }

    /**
     * Obtient la valeur de la propriété onepart.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getOnepart() {
        return onepart;
    }

    /**
     * Définit la valeur de la propriété onepart.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setOnepart(String value) {
        this.onepart = value;
    }

    /**
     * Obtient la valeur de la propriété drive.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getDrive() {
        return drive;
    }

    /**
     * Définit la valeur de la propriété drive.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setDrive(String value) {
        this.drive = value;
    }

    /**
     * Obtient la valeur de la propriété dashboard.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getDashboard() {
        return dashboard;
    }

    /**
     * Définit la valeur de la propriété dashboard.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setDashboard(String value) {
        this.dashboard = value;
    }

    /**
     * Obtient la valeur de la propriété enoviav5.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getEnoviav5() {
        return enoviav5;
    }

    /**
     * Définit la valeur de la propriété enoviav5.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setEnoviav5(String value) {
        this.enoviav5 = value;
    }

    /**
     * Obtient la valeur de la propriété enoviav4.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getEnoviav4() {
        return enoviav4;
    }

    /**
     * Définit la valeur de la propriété enoviav4.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setEnoviav4(String value) {
        this.enoviav4 = value;
    }

    /**
     * Obtient la valeur de la propriété e3Dbom.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getE3Dbom() {
        return e3Dbom;
    }

    /**
     * Définit la valeur de la propriété e3Dbom.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setE3Dbom(String value) {
        this.e3Dbom = value;
    }

    /**
     * Obtient la valeur de la propriété spacontentoptimizer.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getSpacontentoptimizer() {
        return spacontentoptimizer;
    }

    /**
     * Définit la valeur de la propriété spacontentoptimizer.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setSpacontentoptimizer(String value) {
        this.spacontentoptimizer = value;
    }

}
