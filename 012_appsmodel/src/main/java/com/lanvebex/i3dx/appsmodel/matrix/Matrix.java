/*
 * Wraps one database Context held in a mutable field and runs every operation through it, covering
 * admin login, context push and pop, transaction control, and reading and writing business
 * objects, relationships and admin objects. Each data operation validates its input, builds an
 * MQLStatement with a fresh MQLFactory, runs it through MQLCommand, and turns MatrixException
 * (plus IOException on streamed reads) into MQLException after logging. Existence checks count any
 * non-null, non-empty text result as found. Fetches parse streamed output with MQLParserBus or
 * MQLParserRelationship and copy data into the caller's object only when exactly one match comes
 * back. None of the write methods begin or commit a transaction, so callers wrap them with the
 * transaction helpers themselves.
 */
package com.lanvebex.i3dx.appsmodel.matrix;

import com.lanvebex.i3dx.appsmodel.matrix.mql.factory.MQLFactory;
import com.lanvebex.i3dx.appsmodel.matrix.mql.factory.MQLSelect;
import com.lanvebex.i3dx.appsmodel.matrix.mql.factory.MQLStatement;
import com.lanvebex.i3dx.appsmodel.matrix.mql.factory.MQLWhere;
import com.lanvebex.i3dx.appsmodel.matrix.mql.parsers.MQLParserBus;
import com.lanvebex.i3dx.appsmodel.matrix.mql.parsers.MQLParserRelationship;
import com.lanvebex.i3dx.appsmodel.model.HasMembers;
import com.lanvebex.i3dx.appsmodel.util.EnvPropertyUtil;
import com.lanvebex.i3dx.appsmodel.util.PCS;
import com.calnera.apps.domain.util.ContextUtil;
import com.calnera.apps.domain.util.FrameworkException;
import com.calnera.apps.domain.util.PropertyUtil;

import java.io.IOException;
import java.io.Reader;
import java.util.List;
import java.util.Locale;

import matrix.db.Context;
import matrix.db.Environment;
import matrix.util.MatrixException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Instances are stateful: every method reads the context field at call time, so setContext or
 * authenticateAsDBAdmin changes the session used by all later calls on the same object.
 */
public class Matrix {

    /**
     * Many methods call LoggerFactory.getLogger(Matrix.class) again instead of using this field;
     * both resolve to the same logger name, so output lands in one category.
     */
    private static final Logger logger = LoggerFactory.getLogger(Matrix.class);

    /**
     * Compared with the current user in isAuthenticatedAsDSAdmin's non-on-premise branch, and used
     * as the user part of the login built in authenticateAsDBAdmin.
     */
    private static final String CLOUD_USER = "ENOVIA_CLOUD";
    /**
     * Appended after CLOUD_USER with a double @ separator, so the login passed to resetContext is
     * CLOUD_USER + "@@" + MYAPPS_TENANT.
     */
    private static final String MYAPPS_TENANT = "MYAPPSAdminOID";
    /**
     * One of the two user names isAuthenticatedAsDSAdmin accepts when the environment is
     * on-premise.
     */
    private static final String ONPREMISE_USER = "VPLMAdminUser";

    /**
     * The session every MQL statement runs against; setContext and authenticateAsDBAdmin replace
     * it, and nothing in this class closes or disconnects it.
     */
    private Context context;

    public Matrix() {
        // Starts from Context.NULL_CONTEXT rather than null, so methods such as getUser
        // dereference an object; a usable session still has to come from setContext or
        // authenticateAsDBAdmin.
        context = Context.NULL_CONTEXT;
    }

    public Matrix(final Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public void setContext(final Context context) {
        this.context = context;
    }

    /**
     * Logs at info level on every call; isAuthenticatedAsDSAdmin may call this twice, giving two
     * log lines per check.
     */
    public String getUser() {
        final String user = context.getUser();
        logger.info("Matrix user = {}", user);
        return user;
    }

    /**
     * Builds a brand new context and logs it in either by pushing it on-premise or by a file-based
     * password login otherwise. Whatever context was held before is dropped from this object, not
     * restored later.
     */
    public void authenticateAsDBAdmin() throws MatrixException {

        // The field is replaced before any step that can throw, so if a later call fails this
        // object is left holding the new, partly set up context rather than the previous one.
        context = new Context("");
        context.setLocale(new Locale("en-US"));
        context.setRole("");

        // The on-premise check is made with the fresh context. In this branch no credentials are
        // set: the context is pushed through ContextUtil, and nothing in this method pops it.
        if (EnvPropertyUtil.isOnPremisse(context)) {
            ContextUtil.pushContext(context);
        } else {
            final String userAndTenant = CLOUD_USER + "@@" + MYAPPS_TENANT;
            // The password file path is the MATRIXHOME value with ".cldusr" appended directly,
            // with no separator inserted; for example a value of "/opt/home/" yields
            // "/opt/home/.cldusr", while "/opt/home" yields "/opt/home.cldusr".
            final String passwordFile = Environment.getValue(context, "MATRIXHOME") + ".cldusr";
            context.resetContext(userAndTenant, Context.makeFileBasedPassword(passwordFile), null);
            // connect runs only after resetContext has installed the combined user and file-based
            // password.
            context.connect();
        }
    }

    /**
     * Answers by comparing the current context user against fixed names, so its result follows
     * whatever context is held at call time, including one set by authenticateAsDBAdmin.
     */
    public boolean isAuthenticatedAsDSAdmin() throws MatrixException {

        if (EnvPropertyUtil.isOnPremisse(getContext())) {
            // The second candidate is the schema property person_UserAgent, looked up with a
            // separate fresh Context rather than the field; thanks to the short-circuiting ||,
            // that lookup runs only when the user is not ONPREMISE_USER.
            return getUser().equals(ONPREMISE_USER) || getUser().equals(PropertyUtil.getSchemaProperty(new Context(""), "person_UserAgent"));
        } else {
            // Outside on-premise only the exact CLOUD_USER name counts; the tenant suffix used at
            // login is not part of the comparison.
            return getUser().equals(CLOUD_USER);
        }
    }

    /**
     * Each push here is meant to be matched by popContext on the same context; create, update and
     * both delete methods do this in finally blocks. If ContextUtil.pushContext throws, the PCS
     * stop and log step is skipped.
     */
    public void pushContext() throws FrameworkException {
        logger.debug("Push context");
        final PCS pcs = new PCS("matrix-push-context");
        ContextUtil.pushContext(context);
        pcs.stop().log();
    }

    /**
     * Counterpart of pushContext, applied to the same context field; as with the push, a failure
     * skips pcs.stop().log().
     */
    public void popContext() throws FrameworkException {
        logger.debug("Pop context");
        final PCS pcs = new PCS("matrix-pop-context");
        ContextUtil.popContext(context);
        pcs.stop().log();
    }

    public boolean isTransactionActive() throws MatrixException {
        return context.isTransactionActive();
    }

    /**
     * Starts a transaction only if none is active. When one already exists it logs a warning and
     * the current type, then returns normally, so the existing transaction is joined as it is: for
     * example beginTransactionReadWrite during a read-only transaction logs "This is a readonly
     * transaction" and the transaction stays read-only.
     */
    private void beginTransaction(final boolean isTransactionToBeUpdated) throws MatrixException {
        final PCS pcs = new PCS("matrix-transaction-begin");
        // The suffix concatenation yields either "Begin read/write transaction" or "Begin readonly
        // transaction".
        pcs.comment("Begin read" + (isTransactionToBeUpdated ? "/write" : "only") + " transaction");
        logger.debug("Begin read{} transaction", (isTransactionToBeUpdated ? "/write" : "only"));
        if (!context.isTransactionActive()) {
            // The boolean passed to start selects read/write when true and read-only when false.
            context.start(isTransactionToBeUpdated);
            logger.debug("Transaction read{} started", (isTransactionToBeUpdated ? "/write" : "only"));
        } else {
            logger.warn("A transaction is already active");
            final int transactionType = context.getTransactionType();
            // 0 inactive, 1 read-only, 2 read/write, 3 aborting
            switch (transactionType) {
                case 0:
                    logger.debug("This is an inactive transaction");
                    break;
                case 1:
                    logger.debug("This is a readonly transaction");
                    break;
                case 2:
                    logger.debug("This is a read/write transaction");
                    break;
                case 3:
                    logger.debug("This is an aborting transaction");
                    break;
                default:
                    logger.debug("Transaction of unknown type ({})", context.getTransactionType());
                    break;
            }
        }
        // Reached on both branches, so the PCS entry is logged whether a transaction was started
        // or an existing one was found.
        pcs.stop().log();
    }

    /**
     * Thin wrapper that fixes the flag to false; the same already-active rule of beginTransaction
     * applies.
     */
    public void beginTransactionReadOnly() throws MatrixException {
        beginTransaction(false);
    }

    /**
     * Thin wrapper that fixes the flag to true; an already active transaction is reused rather
     * than upgraded.
     */
    public void beginTransactionReadWrite() throws MatrixException {
        beginTransaction(true);
    }

    /**
     * Commits unconditionally; a MatrixException from context.commit propagates and skips the PCS
     * log and the success message.
     */
    public void commit() throws MatrixException {
        logger.debug("Commit transaction");
        final PCS pcs = new PCS("matrix-commit");
        context.commit();
        pcs.stop().log();
        logger.debug("Transaction committed");
    }

    /**
     * Reports a failed commit through the return value instead of an exception; on false it also
     * logs the calling stack so the caller that issued the commit can be found in the log. What to
     * do with the transaction next is left to the caller.
     */
    public boolean commitWithCheck() throws MatrixException {
        logger.debug("Commit transaction with check");
        final PCS pcs = new PCS("matrix-commit-with-check");
        final boolean commitOk = context.commitWithCheck();
        if (commitOk) {
            pcs.stop().log();
            logger.debug("Transaction successfully committed");
            return true;
        } else {
            pcs.stop().log();
            logger.error("Transaction commit failed");
            final StackTraceElement[] stack = Thread.currentThread().getStackTrace();
            // Starting at index 1 skips the first element, which is normally the
            // Thread.getStackTrace frame itself, so the listing begins at commitWithCheck and
            // walks out through its callers.
            for (int i = 1; i < stack.length; ++i) {
                final StackTraceElement callStack = stack[i];
                // Each frame is written in the familiar "\tat Class.method(File:line)" form, one
                // error line per frame, even though no exception object exists here.
                logger.error("\tat " + callStack.getClassName() + "." + callStack.getMethodName() + "(" + callStack.getFileName() + ":" + callStack.getLineNumber() + ")");
            }
            return false;
        }
    }

    /**
     * Aborts unconditionally; any MatrixException propagates and skips the PCS log.
     */
    public void abort() throws MatrixException {
        logger.debug("Abort transaction");
        final PCS pcs = new PCS("matrix-abort");
        context.abort();
        pcs.stop().log();
        logger.debug("Transaction aborted");
    }

    /**
     * Checks first so abort is issued only when a transaction is active, which suits cleanup code
     * that runs whether or not a transaction was started.
     */
    public void abortIfActive() throws MatrixException {
        if (isTransactionActive()) {
            abort();
        }
    }

    /**
     * Only MatrixException is caught and logged; runtime exceptions still escape. When abort
     * fails, the PCS entry is not logged, since stop().log() sits after the call.
     */
    public void abortNoException() {
        logger.debug("Abort transaction, all exception silenced");
        try {
            final PCS pcs = new PCS("matrix-abort-no-exception");
            context.abort();
            pcs.stop().log();
            logger.debug("Transaction aborted, no exception raised");
        } catch (final MatrixException t) {
            logger.error("Abort transaction exception", t);
        }
    }

    /**
     * An object that already has an id is routed to update, so create acts as create-or-modify and
     * skips the triplet, policy and vault checks. Otherwise the checks run in that order and the
     * first missing item is the one reported.
     */
    public void create(final IBusinessObject businessobject) throws MQLException {
        if (businessobject.hasId()) {
            update(businessobject);
        } else {
            if (!businessobject.hasTriplet()) {
                throw new MQLException("Impossible to create a businessobject without triplet {type, name, revision}");
            } else if (!businessobject.hasPolicy()) {
                throw new MQLException("Impossible to create a businessobject without a policy");
            } else if (!businessobject.hasVault()) {
                throw new MQLException("Impossible to create a businessobject without a vault");
            } else {
                final MQLFactory mql = new MQLFactory();
                // The add statement carries the business object reference, its policy, its vault
                // and its full attribute map.
                final MQLStatement command = mql.add().businessobject(mql.businessobject(businessobject)).policy(businessobject.getPolicy()).vault(businessobject.getVault())
                        .attributes(businessobject.getAttributes()).build();

                try {
                    // Only objects whose type is exactly "Person" (case-sensitive) are run with
                    // the context pushed; the same comparison is repeated in finally to decide
                    // whether to pop.
                    if (businessobject.getType().equals("Person")) {
                        pushContext();
                    }
                    MQLCommand.executeBool(context, command);
                } catch (final MatrixException e) {
                    LoggerFactory.getLogger(Matrix.class).error(e.getMessage(), e);
                    // The MatrixException is logged and then kept as the cause of the
                    // MQLException.
                    throw new MQLException("Impossible to create businessobject", e);
                } finally {
                    // The pop runs whether or not the command succeeded. A FrameworkException from
                    // it is wrapped and thrown from finally, which under Java rules replaces any
                    // MQLException already on its way out of the try block.
                    try {
                        if (businessobject.getType().equals("Person")) {
                            popContext();
                        }
                    } catch (final FrameworkException e) {
                        throw new MQLException(e);
                    }
                }
            }
        }
    }

    /**
     * Accepts either an id or a full triplet to identify the object, and throws when neither is
     * present; the Person push and pop follow the same pattern as create.
     */
    public void delete(final IBusinessObject businessobject) throws MQLException {
        if (businessobject.hasId() || businessobject.hasTriplet()) {
            final MQLFactory mql = new MQLFactory();
            final MQLStatement command = mql.delete().businessobject(mql.businessobject(businessobject)).build();

            try {
                if (businessobject.getType().equals("Person")) {
                    pushContext();
                }
                MQLCommand.executeBool(context, command);
            } catch (final MatrixException e) {
                LoggerFactory.getLogger(Matrix.class).error(e.getMessage(), e);
                throw new MQLException("Impossible to delete businessobject", e);
            } finally {
                try {
                    if (businessobject.getType().equals("Person")) {
                        popContext();
                    }
                } catch (final FrameworkException e) {
                    throw new MQLException(e);
                }
            }
        } else {
            throw new MQLException("Impossible to delete a businessobject without id or triplet {type, name, revision}");
        }
    }

    /**
     * Same identification rule and Person handling as delete. The modify statement receives the
     * whole business object for its attributes, whereas create passes getAttributes().
     */
    public void update(final IBusinessObject businessobject) throws MQLException {
        if (businessobject.hasId() || businessobject.hasTriplet()) {
            final MQLFactory mql = new MQLFactory();
            final MQLStatement command = mql.modify().businessobject(mql.businessobject(businessobject)).attributes(businessobject).build();

            try {
                if (businessobject.getType().equals("Person")) {
                    pushContext();
                }
                MQLCommand.executeBool(context, command);
            } catch (final MatrixException e) {
                LoggerFactory.getLogger(Matrix.class).error(e.getMessage(), e);
                throw new MQLException("Impossible to update businessobject", e);
            } finally {
                try {
                    if (businessobject.getType().equals("Person")) {
                        popContext();
                    }
                } catch (final FrameworkException e) {
                    throw new MQLException(e);
                }
            }
        } else {
            throw new MQLException("Impossible to update a businessobject without id or triplet {type, name, revision}");
        }
    }

    /**
     * Identifies the object by triplet only, even when an id is set. A missing triplet yields
     * false after logging an error rather than an exception, so false can mean either not found or
     * not checkable.
     */
    public boolean exists(final IBusinessObject businessobject) throws MQLException {
        if (businessobject.hasTriplet()) {
            final MQLFactory mql = new MQLFactory();
            final MQLStatement command = mql.tempQuery(mql.businessobject(businessobject)).build();
            try {
                final String result = MQLCommand.execute(context, command);
                // The temp query's text output is the only signal: null or empty means not found,
                // and any other text means at least one match.
                return (result != null) ? !result.isEmpty() : false;
            } catch (final MatrixException e) {
                LoggerFactory.getLogger(Matrix.class).error(e.getMessage(), e);
                throw new MQLException("Impossible to check businessobject existence", e);
            }
        } else {
            logger.error("Impossible to check a businessobject existence without triplet {type, name, revision}");
            return false;
        }
    }

    /**
     * Passing null makes the overload select the keys of the object's own attribute map.
     */
    public boolean existsAndFetch(final IBusinessObject businessobject) throws MQLException {
        return existsAndFetch(businessobject, null);
    }

    /**
     * Works like fetch, but a miss returns false instead of throwing and physicalid is not
     * selected. Zero matches return false, one match is copied into the caller's object, and more
     * than one logs every match and throws, leaving the caller's object as it was.
     */
    public boolean existsAndFetch(final IBusinessObject businessobject, List<String> attributes) throws MQLException {
        if (businessobject.hasTriplet()) {
            final MQLFactory mql = new MQLFactory();
            final MQLSelect select = mql.select().add("id").add("current").add("originated.generic").add("modified.generic");
            // Null and empty are treated differently: null falls back to the object's own
            // attribute keys, while an empty list selects no attributes at all.
            if (attributes != null) {
                select.addAllAttributes(attributes);
            } else {
                select.addAllAttributes(businessobject.getAttributes().keySet());
            }
            final MQLStatement command = mql.tempQuery(mql.businessobject(businessobject)).select(select).build();
            // try-with-resources closes the streamed reader after parsing, including when the
            // multiple-match MQLException is thrown from inside the block.
            try (Reader stream = MQLCommand.executeStreamed(context, command)) {
                MQLParserBus parser = new MQLParserBus();
                parser.parse(stream);
                List<IBusinessObject> result = parser.getResult();
                if (result.isEmpty()) {
                    LoggerFactory.getLogger(Matrix.class).debug("No businessobject found for {}", businessobject);
                    return false;
                } else if (result.size() == 1) {
                    businessobject.hydrate(result.get(0));
                    return true;
                } else {
                    LoggerFactory.getLogger(Matrix.class).warn("Multiple businessobjects found for {}", businessobject);
                    for (IBusinessObject i : result) {
                        LoggerFactory.getLogger(Matrix.class).warn("Found {}", i);
                    }
                    throw new MQLException("Multiple business objects found for " + businessobject);
                }
            } catch (MatrixException | IOException e) {
                LoggerFactory.getLogger(Matrix.class).error(e.getMessage(), e);
                throw new MQLException("Impossible to fetch businessobject", e);
            }
        } else {
            logger.error("Impossible to check a businessobject existence without triplet {type, name, revision}");
            return false;
        }
    }

    /**
     * Looks up the to object by type and name only (no revision) and keeps it when it has a
     * relationship of the given type whose from end has the given name; for type R and from name A
     * the clause reads relationship[R].from==A.
     */
    public boolean existsRelationship(final Relationship relationship) throws MQLException {
        if (relationship.hasFromBusinessobject() && relationship.hasToBusinessobject()) {
            final MQLFactory mql = new MQLFactory();
            MQLWhere where = mql.where().where("relationship[" + relationship.getType() + "].from==" + relationship.getFromBusinessobject().getName());
            final MQLStatement command = mql.tempQuery(mql.businessobject(relationship.getToBusinessobject().getType(), relationship.getToBusinessobject().getName())).where(where)
                    .build();
            try {
                final String result = MQLCommand.execute(context, command);
                return (result != null) ? !result.isEmpty() : false;
            } catch (final MatrixException e) {
                LoggerFactory.getLogger(Matrix.class).error(e.getMessage(), e);
                throw new MQLException("Impossible to check relationship existence", e);
            }
        } else {
            logger.error("Impossible to check a businessobject existence without triplet {type, name, revision}");
            return false;
        }
    }

    /**
     * The null-attributes overload; unlike existsAndFetch, a missing object makes this throw
     * rather than return false.
     */
    public void fetch(final IBusinessObject businessobject) throws MQLException {
        fetch(businessobject, null);
    }

    /**
     * Zero matches and multiple matches both throw; only a single match is copied into the
     * caller's object through hydrate. A missing triplet throws instead of returning false.
     */
    public void fetch(final IBusinessObject businessobject, List<String> attributes) throws MQLException {
        if (businessobject.hasTriplet()) {
            final MQLFactory mql = new MQLFactory();
            // Selects physicalid on top of the fields existsAndFetch asks for.
            final MQLSelect select = mql.select().add("id").add("physicalid").add("current").add("originated.generic").add("modified.generic");
            if (attributes != null) {
                select.addAllAttributes(attributes);
            } else {
                select.addAllAttributes(businessobject.getAttributes().keySet());
            }

            final MQLStatement command = mql.tempQuery(mql.businessobject(businessobject)).select(select).build();
            try (Reader stream = MQLCommand.executeStreamed(context, command)) {
                MQLParserBus parser = new MQLParserBus();
                parser.parse(stream);
                List<IBusinessObject> result = parser.getResult();
                if (result.isEmpty()) {
                    LoggerFactory.getLogger(Matrix.class).debug("No businessobject found for {}", businessobject);
                    throw new MQLException("No business object found for " + businessobject);
                } else if (result.size() == 1) {
                    businessobject.hydrate(result.get(0));
                } else {
                    LoggerFactory.getLogger(Matrix.class).warn("Multiple businessobjects found for {}", businessobject);
                    for (IBusinessObject i : result) {
                        LoggerFactory.getLogger(Matrix.class).warn("Found {}", i);
                    }
                    throw new MQLException("Multiple business objects found for " + businessobject);
                }
            } catch (MatrixException | IOException e) {
                LoggerFactory.getLogger(Matrix.class).error(e.getMessage(), e);
                throw new MQLException("Impossible to fetch businessobject", e);
            }
        } else {
            throw new MQLException("Impossible to fetch a businessobject without triplet {type, name, revision}");
        }
    }

    /**
     * Overload that passes a null where clause to the factory.
     */
    public List<IBusinessObject> fetchAll(String type, String name, String revision, MQLSelect select) throws MQLException {
        return fetchAll(type, name, revision, select, null);
    }

    public List<IBusinessObject> fetchAll(String type, String name, String revision, MQLSelect select, MQLWhere where) throws MQLException {
        // Null or empty parts become "*" wildcards; for example fetchAll("Part", null, "", select)
        // queries type Part with any name and any revision.
        final String businessobjectType = (type == null || type.isEmpty()) ? "*" : type;
        final String businessobjectName = (name == null || name.isEmpty()) ? "*" : name;
        final String businessobjectRevision = (revision == null || revision.isEmpty()) ? "*" : revision;
        final MQLFactory mql = new MQLFactory();
        final MQLStatement command = mql.tempQuery(mql.businessobject(businessobjectType, businessobjectName, businessobjectRevision)).where(where).select(select).build();

        try (Reader stream = MQLCommand.executeStreamed(context, command)) {
            MQLParserBus parser = new MQLParserBus();
            parser.parse(stream);
            // Returns the parser's list directly, with no single-match check, so an empty list
            // means nothing matched.
            return parser.getResult();
        } catch (MatrixException | IOException e) {
            LoggerFactory.getLogger(Matrix.class).error(e.getMessage(), e);
            throw new MQLException("Impossible to fetchAll businessobject", e);
        }
    }

    /**
     * An existing id makes this an attribute update through update(IRelationship); otherwise type,
     * from and to are checked in that order. Nothing in this method reads the new connection's id
     * back into the relationship.
     */
    public void connect(final IRelationship relationship) throws MQLException {
        if (relationship.hasId()) {
            update(relationship);
        } else {
            if (!relationship.hasType()) {
                throw new MQLException("Impossible to connect a relationship without relationship type");
            } else if (!relationship.hasFromBusinessobject()) {
                throw new MQLException("Impossible to connect a relationship without from businessobject");
            } else if (!relationship.hasToBusinessobject()) {
                throw new MQLException("Impossible to connect a relationship without to businessobject");
            } else {
                final MQLFactory mql = new MQLFactory();
                final MQLStatement command = mql.connect(mql.businessobject(relationship.getFromBusinessobject())).relationship(relationship.getType())
                        .to(mql.businessobject(relationship.getToBusinessobject())).attributes(relationship.getAttributes()).build();

                try {
                    MQLCommand.executeBool(context, command);
                } catch (final MatrixException e) {
                    LoggerFactory.getLogger(Matrix.class).error(e.getMessage(), e);
                    throw new MQLException("Impossible to create relationship", e);
                }
            }
        }
    }

    /**
     * An id takes precedence; without one, type, from and to must all be present, and the
     * statement names the connection by its two ends and relationship type.
     */
    public void disconnect(final IRelationship relationship) throws MQLException {
        final MQLFactory mql = new MQLFactory();
        MQLStatement command = null;
        if (relationship.hasId()) {
            command = mql.disconnect().connection(relationship.getId()).build();
        } else if ((!relationship.hasType() || !relationship.hasFromBusinessobject() || !relationship.hasToBusinessobject())) {
            throw new MQLException("Impossible to disconnect a relationship without id or triplet {type, from, to}");
        } else {
            command = mql.disconnect().businessobject(mql.businessobject(relationship.getFromBusinessobject())).relationship(relationship.getType())
                    .to(mql.businessobject(relationship.getToBusinessobject())).build();
        }
        try {
            MQLCommand.executeBool(context, command);
        } catch (final MatrixException e) {
            LoggerFactory.getLogger(Matrix.class).error(e.getMessage(), e);
            throw new MQLException("Impossible to disconnect relationship", e);
        }
    }

    /**
     * The id is logged before the check, so a relationship without one logs a null or empty id and
     * then throws.
     */
    public void update(final IRelationship relationship) throws MQLException {
        logger.debug("the id of relationship : {}", relationship.getId());
        if (relationship.hasId()) {
            final MQLFactory mql = new MQLFactory();
            // Only the attributes change; the ends and type of an existing connection are not part
            // of the modify statement.
            final MQLStatement command = mql.modify().connection(relationship.getId()).attributes(relationship.getAttributes()).build();
            try {
                MQLCommand.executeBool(context, command);
                LoggerFactory.getLogger(Matrix.class).debug("update rel ok ");
            } catch (final MatrixException e) {
                LoggerFactory.getLogger(Matrix.class).error(e.getMessage(), e);
                throw new MQLException("Impossible to update relationship", e);
            }
        } else {
            throw new MQLException("Impossible to update a relationship without id");
        }
    }

    /**
     * With expand true it starts at the from object and follows the relationship type outward,
     * keeping a neighbour matching the to object's id or quoted name; with expand false it starts
     * at the to object and follows incoming connections, matching the from object instead. Id is
     * preferred over name on the matched side.
     */
    public boolean exists(final IRelationship relationship, boolean expand) throws MQLException {
        if (relationship.hasFromBusinessobject() && relationship.hasToBusinessobject()) {
            final MQLFactory mql = new MQLFactory();
            final MQLStatement command;
            if (expand) {
                final MQLWhere where;
                if (relationship.getToBusinessobject().hasId()) {
                    where = mql.where().where("id == " + relationship.getToBusinessobject().getId());
                } else {
                    where = mql.where().where("name == \"" + relationship.getToBusinessobject().getName() + "\"");
                }
                command = mql.expand().businessobject(mql.businessobject(relationship.getFromBusinessobject())).from().relationship(relationship.getType())
                        .whereBusinessobject(where).build();
            } else {
                final MQLWhere where;
                if (relationship.getFromBusinessobject().hasId()) {
                    where = mql.where().where("id == " + relationship.getFromBusinessobject().getId());
                } else {
                    where = mql.where().where("name == \"" + relationship.getFromBusinessobject().getName() + "\"");
                }
                command = mql.expand().businessobject(mql.businessobject(relationship.getToBusinessobject())).to().relationship(relationship.getType())
                        .whereBusinessobject(where).build();
            }
            try {
                final String result = MQLCommand.execute(context, command);
                return (result != null) ? !result.isEmpty() : false;
            } catch (final Exception e) {
                logger.error("Impossible to check if a relationship exists", e);
                throw new MQLException("Impossible to check relationship existence", e);
            }
        } else {
            logger.error("Impossible to check if a relationship exists without from and to businessobjects");
            return false;
        }
    }

    /**
     * HasMembers relationships are checked from the to side (expand false); every other
     * relationship is checked from the from side.
     */
    public boolean exists(final IRelationship relationship) throws MQLException {
        if (relationship instanceof HasMembers) {
            return existsFalse(relationship);
        } else {
            return exists(relationship, true);
        }
    }

    /**
     * Wrapper that fixes the direction flag to false; HasMembers relationships reach the
     * two-argument exists through it.
     */
    private boolean existsFalse(final IRelationship relationship) throws MQLException {
        return exists(relationship, false);
    }

    /**
     * Same direction choice as exists(IRelationship, boolean), but the select asks for the
     * connection's id, dates and attributes plus type, name, revision, id, state, dates and
     * attributes of both ends, so hydrate can fill the relationship and both of its objects from
     * one row. Exactly one row is required.
     */
    private void fetch(final IRelationship relationship, boolean expand) throws MQLException {
        if (relationship.hasFromBusinessobject() && relationship.hasToBusinessobject()) {
            final MQLFactory mql = new MQLFactory();
            final MQLStatement command;
            if (expand) {
                final MQLWhere where;
                if (relationship.getToBusinessobject().hasId()) {
                    where = mql.where().where("id == " + relationship.getToBusinessobject().getId());
                } else {
                    where = mql.where().where("name == \"" + relationship.getToBusinessobject().getName() + "\"");
                }
                command = mql.expand().businessobject(mql.businessobject(relationship.getFromBusinessobject())).from().relationship(relationship.getType())
                        .whereBusinessobject(where)
                        .selectRelationship(mql.select().add("id").add("originated.generic").add("modified.generic").addAllAttributes(relationship.getAttributes().keySet())
                                .addFrom("type").addFrom("name").addFrom("revision").addFrom("id").addFrom("current").addFrom("originated.generic").addFrom("modified.generic")
                                .addAllAttributesFrom(relationship.getFromBusinessobject().getAttributes().keySet()).addTo("type").addTo("name").addTo("revision").addTo("id")
                                .addTo("current").addTo("originated.generic").addTo("modified.generic")
                                .addAllAttributesTo(relationship.getToBusinessobject().getAttributes().keySet()))
                        .build();
            } else {
                final MQLWhere where;
                if (relationship.getFromBusinessobject().hasId()) {
                    where = mql.where().where("id == " + relationship.getFromBusinessobject().getId());
                } else {
                    where = mql.where().where("name == \"" + relationship.getFromBusinessobject().getName() + "\"");
                }
                command = mql.expand().businessobject(mql.businessobject(relationship.getToBusinessobject())).to().relationship(relationship.getType())
                        .whereBusinessobject(where)
                        .selectRelationship(mql.select().add("id").add("originated.generic").add("modified.generic").addAllAttributes(relationship.getAttributes().keySet())
                                .addFrom("type").addFrom("name").addFrom("revision").addFrom("id").addFrom("current").addFrom("originated.generic").addFrom("modified.generic")
                                .addAllAttributesFrom(relationship.getFromBusinessobject().getAttributes().keySet()).addTo("type").addTo("name").addTo("revision").addTo("id")
                                .addTo("current").addTo("originated.generic").addTo("modified.generic")
                                .addAllAttributesTo(relationship.getToBusinessobject().getAttributes().keySet()))
                        .build();
            }

            try (Reader stream = MQLCommand.executeStreamed(context, command)) {
                MQLParserRelationship parser = new MQLParserRelationship();
                parser.parse(stream);
                List<IRelationship> result = parser.getResult();
                // Zero or several matching connections both throw; the multiple case logs every
                // match first.
                if (result.isEmpty()) {
                    LoggerFactory.getLogger(Matrix.class).warn("No relationship found for {}", relationship);
                    throw new MQLException("No relationship found for " + relationship);
                } else if (result.size() == 1) {
                    relationship.hydrate(result.get(0));
                } else {
                    LoggerFactory.getLogger(Matrix.class).warn("Multiple relationships found for {}", relationship);
                    for (IRelationship i : result) {
                        LoggerFactory.getLogger(Matrix.class).warn("Found {}", i);
                    }
                    throw new MQLException("Multiple relationships found for " + relationship);
                }
            } catch (MatrixException | IOException e) {
                LoggerFactory.getLogger(Matrix.class).error(e.getMessage(), e);
                throw new MQLException("Impossible to fetch relationship", e);
            }
        } else {
            throw new MQLException("Impossible to fetch a relationship without from and from businessobjects");
        }
    }

    /**
     * Chooses the direction the same way as exists(IRelationship): HasMembers from the to side,
     * everything else from the from side.
     */
    public void fetch(final IRelationship relationship) throws MQLException {
        if (relationship instanceof HasMembers) {
            fetchFalse(relationship);
        } else {
            fetch(relationship, true);
        }
    }

    /**
     * Always looks from the to object along incoming connections and filters on the from object's
     * id or quoted name. The select holds only the connection id, the two dates and the attribute
     * names the caller listed.
     */
    public void fetchHasMembersAttributes(final HasMembers relationship, List<String> attributes) throws MQLException {
        if (relationship.hasFromBusinessobject() && relationship.hasToBusinessobject()) {
            final MQLFactory mql = new MQLFactory();
            final MQLWhere where;
            if (relationship.getFromBusinessobject().hasId()) {
                where = mql.where().where("id == " + relationship.getFromBusinessobject().getId());
            } else {
                where = mql.where().where("name == \"" + relationship.getFromBusinessobject().getName() + "\"");
            }
            final MQLStatement command = mql.expand().businessobject(mql.businessobject(relationship.getToBusinessobject())).to().relationship(relationship.getType())
                    .whereBusinessobject(where).selectRelationship(mql.select().add("id").add("originated.generic").add("modified.generic").addAllAttributes(attributes)).build();

            try (Reader stream = MQLCommand.executeStreamed(context, command)) {
                MQLParserRelationship parser = new MQLParserRelationship();
                parser.parse(stream);
                List<IRelationship> result = parser.getResult();
                if (result.isEmpty()) {
                    LoggerFactory.getLogger(Matrix.class).warn("No relationship found for {}", relationship);
                    throw new MQLException("No relationship found for " + relationship);
                } else if (result.size() == 1) {
                    // The four attributes read below can only come back if the caller included
                    // those names in attributes, since the select holds nothing else besides id
                    // and the two dates.
                    relationship.setId(result.get(0).getId());
                    relationship.getAttributes().hydrate(result.get(0).getAttributes());
                    relationship.setRole(result.get(0).getAttribute("CEnv User Role"));
                    relationship.setVisibility(result.get(0).getAttribute("CEnv User Visibility"));
                    relationship.setUserState(result.get(0).getAttribute("CEnv User State"));
                    relationship.setCookieAcceptedDate(result.get(0).getAttribute("CEnv Cookies Acceptance Date"));
                    // Called last, after the id, attribute map and four setters have all been
                    // applied.
                    relationship.resetUpdatedAttributes();
                } else {
                    LoggerFactory.getLogger(Matrix.class).warn("Multiple relationships found for {}", relationship);
                    for (IRelationship i : result) {
                        LoggerFactory.getLogger(Matrix.class).warn("Found {}", i);
                    }
                    throw new MQLException("Multiple relationships found for " + relationship);
                }
            } catch (MatrixException | IOException e) {
                LoggerFactory.getLogger(Matrix.class).error(e.getMessage(), e);
                throw new MQLException("Impossible to fetch relationship", e);
            }
        } else {
            throw new MQLException("Impossible to fetch a relationship without from and to businessobjects");
        }
    }

    /**
     * Wrapper that fixes the direction flag to false; the public fetch uses it for HasMembers
     * relationships.
     */
    private void fetchFalse(final IRelationship relationship) throws MQLException {
        fetch(relationship, false);
    }

    /**
     * The type is matched case-insensitively against person, product, group, query and set; any
     * other type throws before the context is pushed. Unlike business object deletes, the context
     * is pushed for every admin delete.
     */
    public void delete(final AdminObject adminobject) throws MQLException, FrameworkException {
        if (adminobject.hasType() && adminobject.hasName()) {
            final MQLFactory mql = new MQLFactory();
            MQLStatement command = null;
            if (adminobject.getType().equalsIgnoreCase("person")) {
                command = mql.delete().person(adminobject.getName()).build();
            } else if (adminobject.getType().equalsIgnoreCase("product")) {
                command = mql.delete().product(adminobject.getName()).build();
            } else if (adminobject.getType().equalsIgnoreCase("group")) {
                command = mql.delete().group(adminobject.getName()).build();
            } else if (adminobject.getType().equalsIgnoreCase("query")) {
                command = mql.delete().query(adminobject.getName()).build();
            } else if (adminobject.getType().equalsIgnoreCase("set")) {
                command = mql.delete().set(adminobject.getName()).build();
            } else {
                throw new MQLException("Impossible to delete an admin object of type " + adminobject.getType());
            }

            try {
                pushContext();
                MQLCommand.executeBool(context, command);
            } catch (final MatrixException e) {
                LoggerFactory.getLogger(Matrix.class).error(e.getMessage(), e);
                throw new MQLException("Impossible to delete admin object", e);
            } finally {
                // popContext is not wrapped here, so its FrameworkException escapes directly,
                // which is why this method declares FrameworkException.
                popContext();
            }
        } else {
            throw new MQLException("Impossible to delete an admin object without type and name");
        }
    }

    /**
     * Uses a list statement filtered by the name for the same five admin types as delete. No
     * context push is done, and missing type or name throws rather than returning false.
     */
    public boolean exists(final AdminObject adminobject) throws MQLException {
        if (adminobject.hasType() && adminobject.hasName()) {
            final MQLFactory mql = new MQLFactory();
            MQLStatement command = null;
            if (adminobject.getType().equalsIgnoreCase("person")) {
                command = mql.list().person().pattern(adminobject.getName()).build();
            } else if (adminobject.getType().equalsIgnoreCase("product")) {
                command = mql.list().product().pattern(adminobject.getName()).build();
            } else if (adminobject.getType().equalsIgnoreCase("group")) {
                command = mql.list().group().pattern(adminobject.getName()).build();
            } else if (adminobject.getType().equalsIgnoreCase("query")) {
                command = mql.list().query().pattern(adminobject.getName()).build();
            } else if (adminobject.getType().equalsIgnoreCase("set")) {
                command = mql.list().set().pattern(adminobject.getName()).build();
            } else {
                throw new MQLException("Impossible to check an admin object existence of type " + adminobject.getType());
            }

            try {
                final String result = MQLCommand.execute(context, command);
                // As in the other existence checks, any non-empty listing counts as existing.
                return (result != null) ? !result.isEmpty() : false;
            } catch (final MatrixException e) {
                LoggerFactory.getLogger(Matrix.class).error(e.getMessage(), e);
                throw new MQLException("Impossible to check admin object existence", e);
            }
        } else {
            throw new MQLException("Impossible to check an admin object existence without type and name");
        }
    }

    /**
     * Returns a frame context built from the current session id; the context field itself is not
     * changed.
     */
    public Context cloneContext() throws MatrixException {
        return context.getFrameContext(context.getSession().getSessionId());
    }

}
