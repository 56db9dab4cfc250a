/*
 * Stand-in for the PLM kernel's matrix.db.Context: a session on the in-memory kernel (see README: stubs/).
 */
package matrix.db;

import matrix.util.MatrixException;

public class Context implements AutoCloseable {

    /** A session that is not signed in; commands run on it as nobody. */
    public static final Context NULL_CONTEXT = new Context("");

    private final String host;
    private String user;
    private String password;
    private String vault;
    private String role;
    private boolean connected;
    private final java.util.Deque<String> pushed = new java.util.LinkedList<>(); // the user may be unset (null)
    Kernel.Transaction transaction;

    public Context(String host) {
        this.host = host;
    }

    public Context(String host, String user, String password) {
        this(host);
        this.user = user;
        this.password = password;
    }

    public String getHost() {
        return host;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getVault() {
        return vault;
    }

    public void setVault(String vault) {
        this.vault = vault;
    }

    public String getRole() {
        return role;
    }

    public void setRole(String role) {
        this.role = role;
    }

    /**
     * Signs the user in: a person of the kernel whose password, when one is set, matches. As the kernel does, when
     * the session carries credentials and the setting MX_PAM_AUTHENTICATE_CLASS names an authentication plug-in, that
     * class, built with (Context, String[]), names the person ("person[@@tenant]") from its
     * authenticate(Context, String[]), args holding MX_PAM_AUTHENTICATE_ARG when set; no password is asked then.
     */
    public void connect() throws MatrixException {
        String plugIn = setting("MX_PAM_AUTHENTICATE_CLASS");
        if (credentials != null && plugIn != null && !vouched) {
            String arg = setting("MX_PAM_AUTHENTICATE_ARG");
            String[] args = arg == null ? new String[0] : new String[] { arg };
            String name;
            try {
                Class<?> c = Class.forName(plugIn.trim());
                Object p = c.getConstructor(Context.class, String[].class).newInstance(this, args);
                name = (String) c.getMethod("authenticate", Context.class, String[].class).invoke(p, this, args);
            } catch (ReflectiveOperationException e) {
                Throwable t = e instanceof java.lang.reflect.InvocationTargetException ? e.getCause() : e;
                throw new MatrixException("Authentication failed: " + t.getMessage());
            }
            vouched = true;
            try {
                resetContext(name, null, null);
            } finally {
                vouched = false;
            }
            return;
        }
        Kernel.get().signIn(user, password, vouched);
        connected = true;
        Kernel.SESSION.set(this);
    }

    /** Signs in the person whom the web tier's sign-in (CAS) vouches for: no password is asked. */
    public void connectVouched() throws MatrixException {
        vouched = true;
        try {
            connect();
        } finally {
            vouched = false;
        }
    }

    /** The HTTP request's credentials (headers, URI, principal) that the web tier hands to the kernel's sign-in. */
    private java.util.Map<String, String> credentials;
    private boolean vouched; // the plug-in named the person

    public java.util.Map<String, String> getCredentials() {
        return credentials;
    }

    public void setCredentials(java.util.Map<String, String> credentials) {
        this.credentials = credentials;
    }

    private static String setting(String name) {
        String v = System.getenv(name);
        return v != null ? v : System.getProperty(name);
    }

    /** Signs the user in with the password held in the first line of the given file. */
    public void connect(String passwordFile) throws MatrixException {
        password = makeFileBasedPassword(passwordFile);
        connect();
    }

    public boolean isConnected() {
        return connected;
    }

    public void shutdown() throws MatrixException {
        if (transaction != null) {
            abort();
        }
        connected = false;
    }

    /** Like the kernel's, close throws no checked exception (MassiveDeleteWorker calls it bare). */
    @Override
    public void close() {
        connected = false;
        if (transaction != null) {
            Kernel.Transaction t = transaction;
            transaction = null;
            t.undo();
        }
    }

    public void disconnect() throws MatrixException {
        shutdown();
    }

    /** Runs the following calls as another person until {@link #popUser()}. */
    public void pushUser(String other) {
        pushed.push(user);
        user = other;
    }

    public void popUser() throws MatrixException {
        if (pushed.isEmpty()) {
            throw new MatrixException("no context pushed");
        }
        user = pushed.pop();
    }

    public void start(boolean update) throws MatrixException {
        if (transaction != null) {
            throw new MatrixException("transaction already active");
        }
        transaction = Kernel.get().begin(update);
    }

    public void commit() throws MatrixException {
        if (transaction == null) {
            throw new MatrixException("no transaction active");
        }
        transaction = null;
    }

    public void abort() throws MatrixException {
        if (transaction == null) {
            throw new MatrixException("no transaction active");
        }
        Kernel.Transaction t = transaction;
        transaction = null;
        t.undo();
    }

    /**
     * historyOff and triggerOff are ignored in this stub, unlike the kernel, which starts the
     * transaction with history and triggers turned off.
     */
    public void start(boolean update, boolean historyOff, boolean triggerOff) throws MatrixException {
        start(update);
    }

    /** True when the session's transaction was ended and no error stopped the commit. */
    public boolean commitWithCheck() throws MatrixException {
        if (transaction == null) {
            return false;
        }
        commit();
        return true;
    }

    /** 0 without a transaction, 1 for a read transaction, 2 for an update transaction. */
    public short getTransactionType() {
        return (short) (transaction == null ? 0 : transaction.update ? 2 : 1);
    }

    /** True for a session of the kernel in this JVM (no host to reach). */
    public boolean isLocal() {
        return host == null || host.isEmpty();
    }

    /** A new session for the same person, with its own transactions. */
    public Context getFrameContext() throws MatrixException {
        Context c = new Context(host, user, password);
        c.vault = vault;
        c.role = role;
        c.connected = connected;
        return c;
    }

    public Context getFrameContext(String name) throws MatrixException {
        return getFrameContext();
    }

    /** The messages (notices, warnings) the kernel left for the client. */
    private final ClientTaskList clientTasks = new ClientTaskList();

    void addClientTask(String reason, String data) {
        clientTasks.add(new ClientTask(reason, data));
    }

    public void updateClientTasks() {
    }

    public ClientTaskList getClientTasks() {
        return clientTasks;
    }

    public void clearClientTasks() {
        clientTasks.clear();
    }

    public Session getSession() {
        return new Session();
    }

    /** The sign-in session behind a context. */
    public class Session {
        public String getSessionId() {
            String id = Integer.toHexString(System.identityHashCode(Context.this));
            Kernel.get().sessions.put(id, new java.lang.ref.WeakReference<>(Context.this)); // for kill trans session
            return id;
        }

        public String getUserName() {
            return user;
        }

        /** The tenant of the context (029's request manager logs it). */
        public String getTenant() {
            return Context.this.getTenant();
        }
    }

    private final java.util.Map<String, String> customData = new java.util.HashMap<>();

    /** Named values the session keeps for its callers. */
    public String getCustomData(String key) {
        return customData.get(key);
    }

    public void setCustomData(String key, String value) {
        customData.put(key, value);
    }

    public void removeFromCustomData(String key) {
        customData.remove(key);
    }

    public boolean isTransactionActive() {
        return transaction != null;
    }

    /** Takes another security context (role) for the session. */
    public void resetRole(String role) throws MatrixException {
        setRole(role);
    }

    public java.util.Locale getLocale() {
        return locale == null ? java.util.Locale.getDefault() : locale; // the JVM's language until set
    }

    private String ceStamp;

    /** The change-event stamp of this session: one id, made on first use, that marks what it logs. */
    public String getCEStamp() {
        if (ceStamp == null) {
            ceStamp = matrix.util.UUID.getNewUUIDHEXString();
        }
        return ceStamp;
    }

    /** The tenant (platform id) this session works for: the i3dx.tenant or TENANT setting unless set (none on premise). */
    private String tenant = System.getProperty("i3dx.tenant",
            System.getProperty("TENANT", System.getenv().getOrDefault("TENANT", "")));

    public boolean isTenant() {
        return !tenant.isEmpty();
    }

    public String getTenant() {
        return tenant;
    }

    public void setTenant(String tenant) {
        this.tenant = tenant;
    }

    /** The kernel's file-based password: the first line of the given file (a missing file is refused). */
    public static String makeFileBasedPassword(String passwordFile) throws MatrixException {
        try {
            java.util.List<String> lines = java.nio.file.Files.readAllLines(java.nio.file.Paths.get(passwordFile));
            return lines.isEmpty() ? "" : lines.get(0).trim();
        } catch (java.io.IOException e) {
            throw new MatrixException("cannot read " + passwordFile + ": " + e.getMessage());
        }
    }

    /**
     * Signs this session in again as another user (a null vault keeps the vault): "person", or
     * "person@@tenant", the tenant's own person when the kernel holds one, else the person on a known tenant.
     */
    public void resetContext(String user, String password, String vault) throws MatrixException {
        int at = user == null ? -1 : user.indexOf("@@");
        Kernel k = Kernel.get();
        this.user = at < 0 || k.person(user) != null ? user : user.substring(0, at);
        if (at >= 0) {
            setTenant(user.substring(at + 2));
            if (k.person(user) == null && !k.tenants.containsKey(getTenant())) {
                throw new MatrixException("Authentication failed: no tenant '" + getTenant() + "'");
            }
        }
        this.password = password;
        if (vault != null) {
            this.vault = vault;
        }
        connect();
    }

    /** The session's language (kept; the stand-in answers in one language). */
    private java.util.Locale locale = java.util.Locale.getDefault();

    public void setLocale(java.util.Locale locale) {
        this.locale = locale;
    }

    /** The application the session declares (kept, not used by the stand-in). */
    private String application;

    public void setApplication(String application) {
        this.application = application;
    }
    // Client information (used by 029's request manager)
    private String ipAddress, clientHost, macAddress;

    public void setIPAddress(String ip) { ipAddress = ip; }
    public void setClientHost(String host) { clientHost = host; }
    public void setMACAddress(String mac) { macAddress = mac; }
}
