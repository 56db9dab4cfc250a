/*
 * Resolves the WU platform that serves a given platform and reports it as JSON. checkPlatform
 * returns the platform itself when it is WU, otherwise the environment named in its Linked
 * Environment attribute; Test wraps that result with code 0. Unknown platforms raise RestException
 * with BadRequest and database errors propagate as MQLException, so the JSON never carries an
 * error code.
 */
package com.lanvebex.i3dx.supportservices.support;

import com.lanvebex.i3dx.appsmodel.matrix.MQLException;
import com.lanvebex.i3dx.appsmodel.matrix.Matrix;
import com.lanvebex.i3dx.appsmodel.model.ComputingEnvironment;
import com.lanvebex.i3dx.appsservices.exception.RestException;

import jakarta.json.Json;
import jakarta.json.JsonObjectBuilder;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WuRolesOnTenant {

    private static final Logger logger = LoggerFactory.getLogger(WuRolesOnTenant.class);

    /**
     * Runs the platform checks and answers the WU platform found; failures surface as exceptions.
     */
    public JsonObjectBuilder Test(Matrix mx, String platform) throws RestException, MQLException {
        ComputingEnvironment wuPlatform = this.checkPlatform(mx,platform);
        return Json.createObjectBuilder().add("name", "wuRolesOnWaTenant").add("code", 0).add("platform", platform)
                .add("wuPlatform", wuPlatform.getName());
    }

    /**
     * Two existence checks guard the result: first the input platform, then the linked one when
     * the input is not WU. Example: a non-WU platform A whose Linked Environment is B returns B if
     * B exists, and otherwise raises BadRequest naming B.
     */
    public ComputingEnvironment checkPlatform(Matrix mx, String platform) throws RestException, MQLException {
        ComputingEnvironment LocalPlatform = new ComputingEnvironment(platform);
        if(!mx.exists(LocalPlatform)) {
            logger.error("The platform " + platform   + "was not found.");
            throw new RestException("The platform " + platform  + "was not found.", RestException.errorRest.BadRequest);
        }

        //Security Control
        // if an entity has been set as input
        // * we test if Entity is a WU context if Entity is a linked Environment
        logger.debug("Environment Type : {}",LocalPlatform.getAttribute("Environment Type"));
        logger.debug("Boolean Environment Type : {}",LocalPlatform.isWU());
        ComputingEnvironment LWUplatform;
        if(!LocalPlatform.isWU()) {
            List<String> attributesSelect = new ArrayList<>();
            attributesSelect.add("Linked Environment");
            // Only the Linked Environment attribute is fetched, right before it is read.
            mx.fetch(LocalPlatform, attributesSelect);

            String wuLinkedPlatform = LocalPlatform.getAttribute("Linked Environment");
            logger.debug("------------ : {}",LocalPlatform.getAttribute("Linked Environment"));
            LWUplatform = new ComputingEnvironment(wuLinkedPlatform);

            if(!mx.exists(LWUplatform)) {
                logger.error("The wu platform " + wuLinkedPlatform  + "was not found.");
                throw new RestException("The wu platform " + wuLinkedPlatform + "was not found.", RestException.errorRest.BadRequest);
            }
        } else {
            LWUplatform = LocalPlatform;
        }
        //end security control
        return LWUplatform;
    }
}
