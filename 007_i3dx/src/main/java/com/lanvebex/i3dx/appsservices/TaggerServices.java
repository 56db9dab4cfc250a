/*
 * Applies data pushed by a tagging source to person records: it creates a missing user and keeps
 * one platform product license per person in line with the pushed roles. License sync reads the
 * person's current product, online instance and casual hour through a streamed MQL list. It then
 * compares by trigram and issues modify-product commands that either remove and re-add the
 * assignment or just add it. Those modifications run between pushContext and popContext, with the
 * pop in a finally block.
 */
package com.lanvebex.i3dx.appsservices;

import com.lanvebex.i3dx.appsmodel.licenses.License;
import com.lanvebex.i3dx.appsmodel.matrix.MQLCommand;
import com.lanvebex.i3dx.appsmodel.matrix.MQLException;
import com.lanvebex.i3dx.appsmodel.matrix.Matrix;
import com.lanvebex.i3dx.appsmodel.matrix.mql.factory.MQLFactory;
import com.lanvebex.i3dx.appsmodel.matrix.mql.factory.MQLStatement;
import com.lanvebex.i3dx.appsmodel.matrix.mql.parsers.MQLParserPersonProduct;
import com.lanvebex.i3dx.appsmodel.model.Person;
import com.lanvebex.i3dx.appsmodel.util.PCS;
import com.lanvebex.i3dx.appsservices.push.data.PushDataRoles;
import com.lanvebex.i3dx.appsservices.push.data.PushDataUser;
import com.calnera.apps.domain.util.FrameworkException;

import java.io.Reader;
import java.util.Set;

import matrix.util.MatrixException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TaggerServices {
    private static final Logger logger = LoggerFactory.getLogger(TaggerServices.class);

    /**
     * Does nothing when the person already exists, so repeated pushes for one username create it
     * once; the "create" lap is logged only on the creation path.
     */
    public static void createUser(Matrix matrix, String username) throws MQLException, FrameworkException {
        PCS pcs = new PCS("tagger-createUser");
        logger.debug("TAGGER -> username : {}", username);
        Person person = new Person(username);
        if (!matrix.exists(person)) {
            pcs.lap("exists");
            logger.debug("person {} does not exist", username);
            PersonServices.createForTagger(matrix, username);
            pcs.lap("create").log();
            logger.debug("user created");
        }
    }

    /**
     * Returns without any change when roles are missing or empty, when no role is a platform one,
     * or when the matching license already has the same casual hour and online instance.
     */
    public static void updateLicenses(Matrix matrix, PushDataUser user) throws MQLException, MatrixException {
        // Nothing to do without roles
        if(user.getRoles() == null || user.getRoles().isEmpty()) {
            return;
        }
        License licenseToAdd = null;
        // Only the first role whose isPlatform value equals 1 is used; any later platform roles in
        // the list are ignored.
        for(PushDataRoles role : user.getRoles()) {
            // We only accept platform role at this step
            if(role.isPlatform() == 1) {
                licenseToAdd = new License(role.getTrigram(), role.getCustomerid(), role.getCasual(), true);
                break;
            }
        }

        if(licenseToAdd == null) return; // We have not found a "platform" role

        MQLFactory factory = new MQLFactory();
        // Lists the person whose name matches the pushed user id and selects the online instance,
        // casual hour and product of each assignment; the parser turns this output into the
        // License set read below.
        MQLStatement mql = factory.list().person().pattern(user.getId()).select(factory.select().add(
                "onlineinstance.casualhour.product")).build();
        Reader result = MQLCommand.executeStreamed(matrix.getContext(), mql);
        MQLParserPersonProduct parser = new MQLParserPersonProduct();
        parser.parse(result);

        Set<License> existingLicenses = parser.getResult().getLicenses();

        try {
            matrix.pushContext();
            boolean exists = false;
            for (License license : existingLicenses) {
                // Check if we have FLP with the same product
                if (license.getTrigram().equals(licenseToAdd.getTrigram())) {
                    exists = true;
                    // Check if we have a different license we have to modify
                    if(licenseToAdd.getCasual() != license.getCasual() || !licenseToAdd.getOnlineinstance().equals(license.getOnlineinstance())) {
                        logger.debug("FLP already exist and have to be updated");
                        logger.debug("license info to remove: {} || {} || {}",  license.getTrigram(),license.getOnlineinstance(), license.getCasual());
                        // A change of casual hours or online instance is applied as a removal of
                        // the old assignment followed by an add of the pushed one; for example, an
                        // existing casual 0 against a pushed casual 8 removes the old instance,
                        // then adds the pushed instance with casualhour "8".
                        MQLCommand.executeBool(matrix.getContext(),factory.modify().product(license.getTrigram()).rem().onlineinstance(license.getOnlineinstance()).person(user.getId()).build());

                        MQLCommand.executeBool(matrix.getContext(),factory.modify().product(licenseToAdd.getTrigram()).add().onlineinstance(licenseToAdd.getOnlineinstance())
                                .casualhour(Integer.toString(licenseToAdd.getCasual())).person(user.getId()).build());
                    }
                    // If we found our licenseToAdd, stop (we do not want to add it again)
                    break;
                }
            }
            // If no licenses with this trigram, create it
            if (!exists) {
                logger.debug("FLP does not exists, create a new one");
                logger.debug("license info to create: {} || {} || {}", licenseToAdd.getTrigram(), licenseToAdd.getOnlineinstance(), licenseToAdd.getCasual());
                MQLCommand.executeBool(matrix.getContext(),factory.modify().product(licenseToAdd.getTrigram()).add().onlineinstance(licenseToAdd.getOnlineinstance())
                        .casualhour(Integer.toString(licenseToAdd.getCasual())).person(user.getId()).build());
            }
        } finally {
            matrix.popContext();
        }
    }

}
