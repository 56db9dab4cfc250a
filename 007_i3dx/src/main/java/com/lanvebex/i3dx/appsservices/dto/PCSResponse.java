package com.lanvebex.i3dx.appsservices.dto;

import com.lanvebex.i3dx.appsmodel.util.PCS;

/**
 * Generic DTO for PCS response
 * 
 * 
 */
public class PCSResponse {
    /**
     * PCS module
     */
    protected PCS pcs;
    /**
     * PCS response
     */
    protected Object response;

    /**
     * getter on PCS module
     * @return pcs
     */
    public PCS getPcs() {
        return pcs;
    }

    /**
     * getter on PCS response
     * @return reponse
     */
    public Object getResponse() {
        return response;
    }

    /**
     * Constructor of PCS response
     * @param pPcs
     * @param pResponse
     */
    public PCSResponse(PCS pPcs, Object pResponse) {
        // Both values are kept as given; response is typed Object, so callers cast it to what the
        // PCS call returned.
        pcs = pPcs;
        response = pResponse;
    }
}
