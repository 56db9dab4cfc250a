package com.lanvebex.i3dx.rest.appsmngttypes;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

/**
 * baseApp is required in the schema, while extendedApp is optional and simply stays null when
 * absent.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PowerBy", propOrder = {
    "baseApp",
    "extendedApp"
})
public class PowerBy {

    @XmlElement(required = true)
    protected PowerByItem baseApp;
    // This has no required flag, so null is the normal value when there is no extended app.
    protected PowerByItem extendedApp;

    /**
     * Obtient la valeur de la propriété baseApp.
     *
     * @return

     *     possible object is
     *     {@link PowerByItem }
     *
     */
    public PowerByItem getBaseApp() {
        return baseApp;
    }

    /**
     * Définit la valeur de la propriété baseApp.
     *
     * @param value
     *     allowed object is
     *     {@link PowerByItem }
     *
     */
    public void setBaseApp(PowerByItem value) {
        this.baseApp = value;
    }

    /**
     * Obtient la valeur de la propriété extendedApp.
     *
     * @return

     *     possible object is
     *     {@link PowerByItem }
     *
     */
    public PowerByItem getExtendedApp() {
        return extendedApp;
    }

    /**
     * Définit la valeur de la propriété extendedApp.
     *
     * @param value
     *     allowed object is
     *     {@link PowerByItem }
     *
     */
    public void setExtendedApp(PowerByItem value) {
        this.extendedApp = value;
    }
}
