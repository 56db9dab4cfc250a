package com.lanvebex.i3dx.xmql.executeentity;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

/**
 * One function call of an XMQL request:
 * {@code <execute function="name" version="v"><params>...</params></execute>} runs the program
 * stored in the kernel; {@code <execute><content>script</content></execute>} runs the inline
 * script (development mode only).
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "params", "content" })
@XmlRootElement(name = "execute")
public class Execute {

    // With field access this unannotated field still maps to a params element. propOrder puts it
    // before content.
    protected Params params;

    @XmlElement
    protected String content;

    // function and version are attributes. Both are absent when the call carries inline content.
    @XmlAttribute
    protected String function;

    @XmlAttribute
    protected String version;

    public Params getParams() {
        return params;
    }

    public String getContent() {
        return content;
    }

    public String getFunction() {
        return function;
    }

    public String getVersion() {
        return version;
    }
}
