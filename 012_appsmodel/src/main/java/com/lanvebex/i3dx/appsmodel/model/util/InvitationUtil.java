package com.lanvebex.i3dx.appsmodel.model.util;

import com.lanvebex.i3dx.appsmodel.matrix.IBusinessObject;
import com.lanvebex.i3dx.appsmodel.matrix.MQLCommand;
import com.lanvebex.i3dx.appsmodel.matrix.MQLException;
import com.lanvebex.i3dx.appsmodel.matrix.Matrix;
import com.lanvebex.i3dx.appsmodel.matrix.mql.factory.MQLFactory;
import com.lanvebex.i3dx.appsmodel.matrix.mql.factory.MQLStatement;
import com.lanvebex.i3dx.appsmodel.matrix.mql.factory.MQLWhere;
import com.lanvebex.i3dx.appsmodel.matrix.mql.parsers.MQLParserBus;
import com.lanvebex.i3dx.appsmodel.model.ComputingEnvironment;
import com.lanvebex.i3dx.appsmodel.model.Invitation;
import com.lanvebex.i3dx.appsmodel.model.Person;
import com.lanvebex.i3dx.appsmodel.repository.mql.FeatureRepositoryImpl;
import com.lanvebex.i3dx.appsmodel.util.MatrixUtil;

import java.io.Reader;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;

import matrix.util.MatrixException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Useful methods for {@link Invitation}
 */
public class InvitationUtil {

    /**
     * Fetch non consumed invitation object with no manager.
     */
    public static Invitation fetchNonConsumed(Matrix matrix, Person invitee, ComputingEnvironment environment) throws MatrixException, MQLException {
        // Passes a null manager, so the manager condition is left out and an invitation from any
        // manager matches; only the INVITATION type is searched.
        return fetchNonConsumed(matrix, null, invitee, environment, false);
    }

    public static Invitation fetchNonConsumedForUser(Matrix matrix, Person invitee, ComputingEnvironment environment, boolean isReplacement) throws MatrixException, MQLException {
        // Same query as the three-argument overload, but the caller chooses between the
        // REPLACEMENT and INVITATION types.
        return fetchNonConsumed(matrix, null, invitee, environment, isReplacement);
    }

    /**
     * Fetch non-consumed invitation object for user.
     *
     * @param matrix      the context to access to the database
     * @param manager     the manager to fetch it
     * @param invitee     the invitee to fetch for
     * @param environment the computing environment to fetch it
     * @return the invitation for this user and env found, else <code>null</code>
     * @see #fetchNonConsumed(Matrix, Person, Person, ComputingEnvironment, boolean)
     */
    public static Invitation fetchNonConsumed(Matrix matrix, Person manager, Person invitee, ComputingEnvironment environment) throws MatrixException, MQLException {
        // Always searches the INVITATION type, never REPLACEMENT.
        return fetchNonConsumed(matrix, manager, invitee, environment, false);
    }

    /**
     * Fetch non-consumed invitation object for invitation or replacement.
     * <p>
     * This queries the database by platform, invitation type, invitee (and manager if given) for non consumed invitations.
     *
     * @param matrix       the context to access to the database
     * @param manager      the manager to fetch it (may be <code>null</code>)
     * @param invitee      the invitee to fetch for
     * @param environment  the computing environment to fetch it
     * @param isReplacemnt if this is for replacement assets
     * @return the invitation if one is found from filter else <code>null</code>
     * @see #fetchNonConsumedReplacement(Matrix, Person, ComputingEnvironment)
     */
    public static Invitation fetchNonConsumed(Matrix matrix, Person manager, Person invitee, ComputingEnvironment environment, boolean isReplacemnt) throws MatrixException, MQLException {
        // The invitee must not be null: its email and name are read here, before any query runs.
        Logger logger = LoggerFactory.getLogger(InvitationUtil.class);
        logger.debug("Fetch non-consumed invitation object for email {} ({}) by manager {} for platform {}", invitee.getEmailAddress(), invitee.getName(), manager, environment);
        MQLFactory factory = new MQLFactory();
        // Every condition is ANDed, so a match needs the platform, the type, the invitee and, when
        // given, the manager to agree, and the invitation must not be consumed.
        MQLWhere where = factory.where()
                .where(MatrixUtil.attribute("Invitation Action") + " == '" + environment.getName() + "'");
        if (manager != null) {
            where.andWhere(MatrixUtil.attribute("Invitation Manager") + " == '" + manager.getName() + "'");
        }
        if (isReplacemnt)
            where.andWhere(MatrixUtil.attribute("Invitation Type") + " == '" + Invitation.InvitationType.REPLACEMENT + "'");
        else
            where.andWhere(MatrixUtil.attribute("Invitation Type") + " == '" + Invitation.InvitationType.INVITATION + "'");

        // with passport UUID the invitee is matched on its name instead of its email
        if (FeatureRepositoryImpl.isPassportUuidActivated(matrix)) {
            where.andWhere(MatrixUtil.attribute("Invitation Email") + " == '" + invitee.getName() + "'");
        } else {
            where.andWhere(PersonUtil.buildWhereConditionForEmail(matrix, MatrixUtil.attribute("Invitation Email"), invitee.getEmailAddress()));
        }

        where.andWhere(MatrixUtil.attribute("Invitation Consumed") + " == FALSE");
        // Selects the id plus every attribute a blank Invitation declares, so hydrate() can fill
        // each field of the result.
        MQLStatement statement = factory.tempQuery(factory.businessobject("Invitation Notification", "*"))
                .where(where)
                .select(factory.select().add("id")
                        .addAllAttributes(new Invitation("").getAttributes().keySet()))
                .build();
        Reader reader = MQLCommand.executeStreamed(matrix.getContext(), statement);
        MQLParserBus parser = new MQLParserBus();
        parser.parse(reader);
        Set<Invitation> invitations = new HashSet<>();
        for (IBusinessObject businessObject : parser.getResult()) {
            // The object is built from the row and then hydrated from the same row, which copies
            // the selected attributes into it.
            Invitation invitation = new Invitation(businessObject);
            invitation.hydrate(businessObject);
            logger.debug("Found invitation {}", invitation);
            invitations.add(invitation);
        }

        // TODO how to ensure only one?
        if (invitations.size() > 1) {
            // Several matches are only logged; the method still returns one of them.
            logger.warn("There are more that one ({}) non-consumed invitation object for email {} by manager {} for platform {}", invitations.size(), invitee.getEmailAddress(), manager, environment);
        }
        // Iteration order of a HashSet is not the query order, so when several invitations match,
        // which one is returned is not defined by the database.
        if (!invitations.isEmpty()) {
            return invitations.iterator().next();
        } else {
            logger.debug("No invitation found");
            return null;
        }
    }

    /**
     * Matches on the email only, whatever the passport UUID feature says; see
     * fetchAllInvitationsWithManagerPCS1 for the variant that checks it.
     */
    @Deprecated
    public static Set<Invitation> fetchAllInvitationsWithManager(Matrix matrix, String email, boolean forNonConsumedOnly) throws MatrixException, MQLException {
        Logger logger = LoggerFactory.getLogger(InvitationUtil.class);

        MQLFactory factory = new MQLFactory();
        MQLWhere where = factory.where();
        where.where(PersonUtil.buildWhereConditionForEmail(matrix, MatrixUtil.attribute("Invitation Email"), email));
        // When false, consumed and non-consumed invitations are both returned.
        if (forNonConsumedOnly) {
            where.andWhere(MatrixUtil.attribute("Invitation Consumed") + " == 'FALSE'");
        }
        // Only the listed attributes are selected; "id" is not among them.
        MQLStatement statement = factory.tempQuery(factory.businessobject("Invitation Notification", "*"))
                .where(where)
                .select(factory.select().addAttribute("Invitation Manager")
                        .addAttribute("Sent Time")
                        .addAttribute("Invitation Action")
                        .addAttribute("Invitation ID")
                        .addAttribute("Invitation Consumed")
                        .addAttribute("Consumer ID")
                        .addAttribute("Invitation Email")
                        .addAttribute("Invitation Language")
                        .addAttribute("Invitation Text")
                        .addAttribute("Invitation Type")
                ).build();

        Reader reader = MQLCommand.executeStreamed(matrix.getContext(), statement);
        MQLParserBus parser = new MQLParserBus();
        parser.parse(reader);
        Set<Invitation> invitations = new HashSet<>();
        for (IBusinessObject businessObject : parser.getResult()) {
            Invitation invitation = new Invitation(businessObject);
            invitation.hydrate(businessObject);
            logger.debug("Found invitation {}", invitation);
            invitations.add(invitation);
        }
        // An empty set, never null, when nothing matches.
        return invitations;
    }


    /**
     * Same search as fetchAllInvitationsWithManager, but with passport UUID the invitee is matched
     * on its name instead of its email, and all attributes are selected.
     */
    public static Set<Invitation> fetchAllInvitationsWithManagerPCS1(Matrix matrix, Person invitee, boolean forNonConsumedOnly) throws MatrixException, MQLException {
        Logger logger = LoggerFactory.getLogger(InvitationUtil.class);

        MQLFactory factory = new MQLFactory();
        MQLWhere where;
        if (FeatureRepositoryImpl.isPassportUuidActivated(matrix)) {
            where = factory.where().where(MatrixUtil.attribute("Invitation Email") + " == '" + invitee.getName() + "'");
        } else {
            where = factory.where()
                    .where(PersonUtil.buildWhereConditionForEmail(matrix, MatrixUtil.attribute("Invitation Email"), invitee.getEmailAddress()));

        }

        if (forNonConsumedOnly) {
            where.andWhere(MatrixUtil.attribute("Invitation Consumed") + " == 'FALSE'");
        }
        MQLStatement statement = factory.tempQuery(factory.businessobject("Invitation Notification", "*"))
                .where(where)
                .select(factory.select().addAllAttributes())
                .build();

        Reader reader = MQLCommand.executeStreamed(matrix.getContext(), statement);
        MQLParserBus parser = new MQLParserBus();
        parser.parse(reader);
        Set<Invitation> invitations = new HashSet<>();
        for (IBusinessObject businessObject : parser.getResult()) {
            Invitation invitation = new Invitation(businessObject);
            invitation.hydrate(businessObject);
            logger.debug("Found invitation {}", invitation);
            invitations.add(invitation);
        }
        return invitations;
    }

    /**
     * Fetch consumed invitation for user
     *
     * @param matrix      the context to access to the database
     * @param user        the invitee who consumed this invitation
     * @param environment the computing environment to fetch it
     * @return the invitation for this user and env consumed (the first one ordered by creation date if several found), else <code>null</code>
     */
    public static Invitation fetchConsumed(Matrix matrix, Person user, ComputingEnvironment environment) throws MatrixException, MQLException {
        Logger logger = LoggerFactory.getLogger(InvitationUtil.class);
        logger.debug("Fetch latest consumed invitation object by user {} for platform {}", user, environment);
        MQLFactory factory = new MQLFactory();
        // Matches the consumer by user name, not by invitation email, so this finds what the user
        // consumed even if the invitation was sent to another address.
        MQLStatement statement = factory.tempQuery(factory.businessobject("Invitation Notification", "*"))
                .where(factory.where()
                        .where(MatrixUtil.attribute("Invitation Action") + " == '" + environment.getName() + "'")
                        .andWhere(MatrixUtil.attribute("Consumer ID") + " == '" + user.getName() + "'")
                        .andWhere(MatrixUtil.attribute("Invitation Consumed") + " == TRUE")
                )
                .orderby("originated.generic")
                .select(factory.select().add("id")
                        .addAllAttributes(new Invitation("").getAttributes().keySet()))
                .build();
        Reader reader = MQLCommand.executeStreamed(matrix.getContext(), statement);
        MQLParserBus parser = new MQLParserBus();
        parser.parse(reader);
        Iterator<IBusinessObject> iterator = parser.getResult().iterator();
        if (iterator.hasNext()) {
            IBusinessObject businessObject = iterator.next();
            Invitation invitation = new Invitation(businessObject);
            invitation.hydrate(businessObject);
            logger.debug("Found invitation {}", invitation);
            return invitation;
        } else {
            logger.debug("No consumed invitation found");
            return null;
        }
    }

    /**
     * Get the locale from consumed invitation.
     *
     * @param matrix      the context to access to the database
     * @param invitee     the invitee to fetch for
     * @param environment the computing environment to fetch it
     * @return the locale from consumed invitation for the same platform.
     * If no consumed invitation found or it has no language return English
     */
    public static Locale getLocaleFromConsumedInvitation(Matrix matrix, Person invitee, ComputingEnvironment environment) throws MatrixException, MQLException {
        Invitation invitation = fetchConsumed(matrix, invitee, environment);
        // getLanguage() must not return null here, since isEmpty() is called on it; an empty value
        // falls back to English.
        if (invitation != null && !invitation.getLanguage().isEmpty()) {
            // The stored value is used as the locale's language, e.g. "fr" gives French.
            return new Locale(invitation.getLanguage());
        }
        return Locale.ENGLISH;
    }

    /**
     * Fetch non-consumed replacement invitation object
     *
     * @param matrix      the context to access to the database
     * @param manager     the manager to fetch it
     * @param environment the computing environment to fetch it
     * @return the invitation found for this manager else <code>null</code> if not found
     */
    public static Invitation fetchNonConsumedReplacement(Matrix matrix, Person manager, ComputingEnvironment environment) throws MatrixException, MQLException {
        Logger logger = LoggerFactory.getLogger(InvitationUtil.class);
        logger.debug("Fetch non-consumed replacement object by manager {} for platform {}", manager, environment);
        MQLFactory factory = new MQLFactory();

        // No invitee condition: any unconsumed REPLACEMENT from this manager on this platform
        // matches.
        MQLStatement statement = factory.tempQuery(factory.businessobject("Invitation Notification", "*"))
                .where(factory.where()
                        .where(MatrixUtil.attribute("Invitation Action") + " == '" + environment.getName() + "'")
                        .andWhere(MatrixUtil.attribute("Invitation Manager") + " == '" + manager.getName() + "'")
                        .andWhere(MatrixUtil.attribute("Invitation Type") + " == '" + Invitation.InvitationType.REPLACEMENT + "'")
                        .andWhere(MatrixUtil.attribute("Invitation Consumed") + " == FALSE")
                )
                .select(factory.select().add("id")
                        .add("originated.generic")
                        .addAllAttributes(new Invitation("").getAttributes().keySet()))
                .build();

        Reader reader = MQLCommand.executeStreamed(matrix.getContext(), statement);
        MQLParserBus parser = new MQLParserBus();
        parser.parse(reader);
        Set<Invitation> invitations = new HashSet<>();
        for (IBusinessObject businessObject : parser.getResult()) {
            Invitation invitation = new Invitation(businessObject);
            invitation.hydrate(businessObject);
            logger.debug("Found invitation {}", invitation);
            invitations.add(invitation);
        }

        // TODO how to ensure only one?
        if (invitations.size() > 1) {
            logger.warn("There are more that one ({}) non-consumed invitation object by manager {} for platform {}", invitations.size(), manager, environment);
        }
        if (!invitations.isEmpty()) {
            // As in fetchNonConsumed, the HashSet decides which of several matches is returned.
            return invitations.iterator().next();
        } else {
            logger.debug("No invitation found");
            return null;
        }
    }


}
