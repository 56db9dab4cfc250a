/*
 * Shared helpers for JAX-RS resources. authenticate opens a Matrix database connection from the
 * request's Basic credentials and preferred language. It returns null rather than throwing when
 * the header is absent or the connection fails, so callers must check the result. The other two
 * helpers convert between the current time, XML calendars and Dates.
 */
package com.lanvebex.i3dx.rest.service;

import com.lanvebex.i3dx.util.Base64;

import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Request;
import javax.ws.rs.core.UriInfo;
import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

import matrix.util.MatrixException;

public class EnoviaRESTfulService {
    /**
     * The JAX-RS runtime fills these per request, and authenticate needs headers injected before
     * it runs.
     */
    @Context UriInfo uriInfo;
    @Context Request request;
    @Context HttpServletRequest servletReq;
    @Context HttpHeaders headers;
    
    protected static final String MEDIA_TYPE_JAVASCRIPT = "application/javascript";
    
    protected matrix.db.Context authenticate()
    {
        matrix.db.Context context = null;
        List<Locale> locales = headers.getAcceptableLanguages();
        
        Locale contextLocale = new Locale("en-US");
        // The first entry is the most preferred language, since the runtime orders this list by
        // preference.
        if(null != locales && 0 < locales.size())
        {
        	contextLocale = locales.get(0);
        }
        
        List<String> authorizations = headers.getRequestHeader("authorization");
        if(null != authorizations && 0 < authorizations.size())
        {
            String authorization =  authorizations.get(0);
            if(null != authorization)
            {
                // Drops the first six characters, the "Basic " scheme, without checking what they
                // are.
                authorization = authorization.substring("Basic ".length());
                String userNamePassword = new String(Base64.decode(authorization.getBytes()));
                // A limit of 2 splits only at the first colon, so "user:pa:ss" gives password
                // "pa:ss", and no colon leaves an empty password.
                String[] userNamePasswordInfo = userNamePassword.split(":", 2);
                String userName = userNamePasswordInfo[0];
                String password = "";
                if(1 < userNamePasswordInfo.length)
                {
                    password = userNamePasswordInfo[1];
                }
                
                try {
                    context = new matrix.db.Context("");
                    context.setUser(userName);
                    context.setPassword(password);
                    context.setLocale(contextLocale);
                    context.connect();
                }
                catch (MatrixException ex)
                {
                    // A failed connection yields null, just as a missing header does.
                    context = null;
                }
            }
        }
        else// No authorization header: no context is created
        {
            context = null;
        }
        return context;    	    	
    }

    protected XMLGregorianCalendar currentTimestamp() throws DatatypeConfigurationException {
        GregorianCalendar calendar = new GregorianCalendar();
        calendar.setTime(new Date());
        // The calendar carries the JVM's default time zone.
        return DatatypeFactory.newInstance().newXMLGregorianCalendar(calendar);
    }

    protected Date lastModified(XMLGregorianCalendar gregorianCalendar) {
        return gregorianCalendar.toGregorianCalendar().getTime();
    }
}
