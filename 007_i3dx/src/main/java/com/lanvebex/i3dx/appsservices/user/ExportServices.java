/*
 * Builds CSV exports of a platform's members or roles and tracks their progress through an IExport
 * record (NEW, in progress, done, failed). process checks the record's state, marks it in progress
 * and starts a background thread that runs export on a cloned context inside its own read-write
 * transaction. export fetches rows from the repository, fills in user-only columns from site
 * configuration, the DSPassport 2FA service and DSLS license usage, and writes the file through
 * the FCS repository before saving the final state. After that a notification thread announces the
 * result. Type chooses the repository flavour, cloud or on-premise, and the notification event.
 */
package com.lanvebex.i3dx.appsservices.user;

import com.lanvebex.i3dx.appsmodel.licenses.DSLSApi;
import com.lanvebex.i3dx.appsmodel.licenses.DSLSLicenseUsage;
import com.lanvebex.i3dx.appsmodel.matrix.MQLException;
import com.lanvebex.i3dx.appsmodel.matrix.Matrix;
import com.lanvebex.i3dx.appsmodel.model.ComputingEnvironment;
import com.lanvebex.i3dx.appsmodel.model.util.ComputingEnvironmentUtil;
import com.lanvebex.i3dx.appsmodel.repository.IExport;
import com.lanvebex.i3dx.appsmodel.repository.IExportRepository;
import com.lanvebex.i3dx.appsmodel.repository.IFCSRepository;
import com.lanvebex.i3dx.appsmodel.repository.flattable.ExportRepository;
import com.lanvebex.i3dx.appsmodel.repository.flattable.ExportRepositoryOnPremise;
import com.lanvebex.i3dx.appsmodel.repository.flattable.FCSRepository;
import com.lanvebex.i3dx.appsservices.DSPassportServicesREST;
import com.lanvebex.i3dx.appsservices.dsls.PackagingServices;
import com.lanvebex.i3dx.appsservices.dto.ExportInfosDTO;
import com.lanvebex.i3dx.appsservices.util.DateFormatter;
import com.lanvebex.i3dx.appsservices.util.NLSCatalog;
import com.lanvebex.i3dx.appsservices.util.NotificationThread;
import com.lanvebex.i3dx.config.SitesConfig;

import java.text.SimpleDateFormat;
import java.util.AbstractMap;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import matrix.db.Context;
import matrix.util.MatrixException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExportServices {
    
    private static final String ON_EXPORT_FINISHED = "com.ds.compass:onExportFinished";
    private static final String ON_EXPORT_ROLES_FINISHED = "com.ds.compass:onExportRolesFinished";
    private static final Logger logger = LoggerFactory.getLogger(ExportServices.class);
    /**
     * Both repositories are shared by the request thread and the export thread; process switches
     * them to the cloned context.
     */
    private IExportRepository repository;
    private IFCSRepository fcs;
    private Type type;
    private Matrix matrix;
    
    /**
     * Each constant pairs an export repository with a notification event; the _OP constants use
     * the on-premise repository and otherwise match their cloud twin.
     */
    public enum Type {
        USER(){
            public IExportRepository getRepository(Context context) {
                return new ExportRepository(context, ExportRepository.Type.USER);
            }
            public String getNotifType() {
                return ON_EXPORT_FINISHED;
            }
            
        }, USER_OP(){
            public IExportRepository getRepository(Context context) {
                return new ExportRepositoryOnPremise(context, ExportRepository.Type.USER);
            }
            public String getNotifType() {
                return ON_EXPORT_FINISHED;
            }
        }, ROLE() {
            public IExportRepository getRepository(Context context) {
                return new ExportRepository(context, ExportRepository.Type.ROLE);
            }
            public String getNotifType() {
                return ON_EXPORT_ROLES_FINISHED;
            }
        }, ROLE_OP() {
            public IExportRepository getRepository(Context context) {
                return new ExportRepositoryOnPremise(context, ExportRepository.Type.ROLE);
            }
            public String getNotifType() {
                return ON_EXPORT_ROLES_FINISHED;
            }
        };
        
        public abstract IExportRepository getRepository(Context context);
        public abstract String getNotifType();
        
        /**
         * Only the on-premise flag decides between the two user flavours; getRole below does the
         * same for roles.
         */
        public static Type getUser(boolean isOpenOnPremiseApplied) {
            Type ret = USER;
                if(isOpenOnPremiseApplied) {
                    ret = USER_OP;
                }
            return ret;
        }

        public static Type getRole(boolean isOpenOnPremiseApplied) {
            Type ret = ROLE;
                if(isOpenOnPremiseApplied) {
                    ret = ROLE_OP;
                }
            return ret;
        }

    }

    public ExportServices(final Context context, final Type type) {
        this.type = type;
        this.matrix = new Matrix(context);
        // The repository flavour is fixed at construction by the type, while FCS storage is the
        // same for every type.
        repository = type.getRepository(context);
        fcs = new FCSRepository(context);
    }

    /*
     * Constructeur sans contexte: ni matrix ni type ne sont positionnés
     */
    public ExportServices(final IExportRepository repository, final IFCSRepository fcs) {
        // With type left null, isUser() is false, so export and processFileName treat the data as
        // roles.
        this.repository = repository;
        this.fcs = fcs;
    }

    /**
     * Lance l'export dans un thread séparé si l'état de l'export le permet.
     * @throws MQLException 
     */
    public ExportInfosDTO process(final String platformId, final Locale locale, final int dateStyle) throws MQLException {
        // Returns right after the background thread is started, so the caller's DTO shows the
        // in-progress state and not the outcome.
        IExport export = repository.getExportInfos(platformId);
        // A record without an id is rejected here together with wrong states and takes the
        // null-returning branch.
        if (export.hasId() && validState(export)) {
            // mise à jour de l'état uniquement si oid de l'export est positionné
            export.setState(IExport.State.EXPORT_IN_PROGESS);
            // If this save fails no thread is started, yet the DTO returned below still carries
            // the in-progress state set in memory.
            if (repository.save(export)) {
                try {
                    // The background thread runs on a cloned context so its transaction is
                    // independent of the request's context.
                    final Context context = matrix.cloneContext();
                    Matrix matrix = new Matrix(context);
                    Thread thread = new Thread(() -> {
                       try {
                           matrix.beginTransactionReadWrite();
                           // The shared repositories are rebound to the cloned context, so any
                           // later use of this service object also goes through that context.
                           repository.setContext(context);
                           fcs.setContext(context);
                          export(context, platformId, export, locale);
                          final DateFormatter formatter = new DateFormatter(locale, dateStyle);
                          // Reads the record back after export to get its last-modified time for
                          // the notification text.
                          final ExportInfosDTO result = getExportInfos(platformId); 
                          final NotificationThread.NotificationThreadSendExportFinished mail = new NotificationThread.NotificationThreadSendExportFinished(matrix, platformId,
                                  matrix.getUser(), export.getFileName(),
                                  formatter.getLong(result.getLastModified()).toString(), type.getNotifType());
                          mail.setName("NotificationThreadSendExportFinished");
                           mail.start();
                           // Commits only after the notification thread has started; any exception
                           // before this marks the record failed through the cloned context.
                           matrix.commitWithCheck();
                       } catch (Exception e) {
                           logger.error("export failed", e);
                           export.setState(IExport.State.EXPORT_FAILED);
                           repository.save(export);
                       }
                    });
                    thread.start();
                } catch (Exception e) {
                    logger.error("export failed", e);
                    export.setState(IExport.State.EXPORT_FAILED);
                    // Failures here happen before the thread starts, so the repository is pointed
                    // back at the request context before saving the failed state.
                    repository.setContext(matrix.getContext());
                    repository.save(export);
                }
            }
            return new ExportInfosDTO(export);
        } else {
            logger.error("Export for tenant {} is not in the right state [{}] expected [NEW]", platformId, export.getState().getValue());
            return null;
        }
    }
    /**
     * 
     * @param export
     * @return
     */
    private boolean validState(IExport export) {
        // A run may start when the record is NEW or EXPORT_FAILED. It may also start when the
        // record is still in progress and its last change is more than one day old. Example:
        // modified at 10:00 on one day, it can be restarted after 10:00 the next day.
        final Calendar now = new GregorianCalendar(); 
        Date dateNow = now.getTime();
        now.setTime(export.getModified());
        now.add(Calendar.DATE, 1);
        Date dateTomorrow = now.getTime();
       
        return  IExport.State.NEW.equals(export.getState()) 
            || IExport.State.EXPORT_FAILED.equals(export.getState())
            || (IExport.State.EXPORT_IN_PROGESS.equals(export.getState()) && dateNow.after(dateTomorrow)); //l'object ne peut etre 24h dans l'état EXPORT_IN_PROGESS

    }

    /**
     * Returns a stateful filter that passes only the first element seen for each key. The seen set
     * lives as long as the returned predicate, so each stream needs its own call.
     */
    public static <T> Predicate<T> distinctByKey(Function<? super T, ?> keyExtractor) {
        Set<Object> seen = ConcurrentHashMap.newKeySet();
        return t -> seen.add(keyExtractor.apply(t));
    }
    
    public void export(Context context, final String platformId, final IExport export, final Locale locale) throws Exception {
        final PackagingServices pkgServices = new PackagingServices();
        final List<String[]> infos = exportValue(context, platformId, locale, pkgServices);
        final NLSCatalog catalog = new NLSCatalog("i3DXAppsMngt", locale);
        
        final Set<String> dsls = pkgServices.platformProducts();
        ComputingEnvironment onlineInstance = ComputingEnvironmentUtil.instanceOFSCE(new Matrix(context),platformId);
        // Keeps only usage entries for products in this platform's packaging and the first entry
        // per user, in the order DSLS returns them. The result maps user to days since last usage;
        // deduplicating first stops toMap from throwing on duplicate users.
        final Map<String, Long> dslsLastUsage = DSLSApi.getUsage(onlineInstance.getOnlineInstance(), null, (String[]) null).stream()
                    .filter(elt -> dsls.contains(elt.getTrigram()))
                    .filter(distinctByKey(DSLSLicenseUsage::getUser))
                    .map(elt -> new AbstractMap.SimpleEntry<String, Long>(elt.getUser(), elt.getNBDaysSinceLastUsage()))
                    .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
        
        // The row streams are lazy, so the per-row enrichment and its remote calls run here during
        // joining, and each row becomes one line.
        final String value =
                (isUser()) ? supplyUserValues(context, infos, catalog, dslsLastUsage, onlineInstance).collect(Collectors.joining("\n"))
                    : supplyRoleValues(infos, catalog).collect(Collectors.joining("\n"));

        // Any previous export file is removed from FCS before a new name is assigned, so only the
        // latest file is kept.
        if (!export.getFileName().isEmpty()) {
            fcs.cleanup(export);
            export.setFileName("");
        }
        export.setFileName(processFileName(platformId));
        // DONE needs both a record id and a successful FCS write; otherwise the record is FAILED
        // and its file name is cleared, and both outcomes are saved.
        if (export.hasId() && fcs.save(export, value)) {
            export.setState(IExport.State.EXPORT_DONE);
        } else {
            export.setState(IExport.State.EXPORT_FAILED);
            export.setFileName("");
        }
        repository.save(export);
    }

    /**
     * 
     * @param context
     * @param platformId
     * @param locale
     * @param pkgServices
     * @return
     * @throws Exception
     */
    public List<String[]> exportValue(Context context, final String platformId, final Locale locale,
            final PackagingServices pkgServices) throws Exception {
        // Computes product prerequisites for the platform; the repository uses this map to build
        // the rows.
        final Map<com.lanvebex.i3dx.appsmodel.matrix.admin.Product, com.lanvebex.i3dx.appsmodel.matrix.admin.Product> products = pkgServices.prerequisite(new Matrix(context), new ComputingEnvironment(platformId));
        return repository.getExport(platformId, locale, products);
    }

    private boolean isUser() {
        return Type.USER.equals(type) || Type.USER_OP.equals(type);
    }

    /**
     * 
     * @param context
     * @param infos
     * @param catalog
     * @param dslsLastUsage
     * @param onlineInstance
     * @return
     * @throws MatrixException 
     */
    private Stream<String> supplyUserValues(Context context, final List<String[]> infos, final NLSCatalog catalog, final Map<String, Long> dslsLastUsage, final ComputingEnvironment onlineInstance) throws MatrixException {
        // DSPassport availability is checked once per export; if it is down, the 2FA column keeps
        // its stored value for every row.
        final DSPassportServicesREST dspsClient = new DSPassportServicesREST(new Matrix(context), onlineInstance);
        final Boolean apiIsUp = dspsClient.isUp();
        Stream<String> ret = infos.stream().map(s -> {
            logger.trace("value of user location: {}", s[11]);
            // Column 11 is the user location, column 13 the 2FA flag, column 14 last connection,
            // column 5 the email used for the 2FA lookup, and column 0 the user key for license
            // usage. A cell equal to its header label marks the header row, which is left
            // unchanged.
            if(s[11] != null && !s[11].isEmpty() && !s[11].equals("User Location")) {
                // The location id is lower-cased, mapped through SitesConfig, and the result is
                // translated through the catalog.
                final String id = s[11].toLowerCase(); 
                final  String value = SitesConfig.get(id);
                s[11] = catalog.getMessage(value);
            }
            if (apiIsUp && !"2-Factor Authentication".equalsIgnoreCase(s[13])) {
                s[13] = String.valueOf(dspsClient.isTwoFA(s[5], DSPassportServicesREST.SearchType.email));
            }
            if ("Last connection".equalsIgnoreCase(s[14])
                || !dslsLastUsage.containsKey(s[0])) {
                // rien a faire
            } else {
                // Days map to a display bucket. Example: 45 days fails the test for 30 but passes
                // the test for 60, so the cell shows "> 30". Exactly 10 days shows "< 10". Users
                // missing from the DSLS map keep their original cell.
                long lastUsage = dslsLastUsage.get(s[0]);
                if (lastUsage <= 10) {
                    s[14] = catalog.getMessage("license.days", new Object[]{"< 10"});
                } else if (lastUsage <= 20) {
                    s[14] = catalog.getMessage("license.days", new Object[]{"< 20"});
                } else if (lastUsage <= 30) {
                    s[14] = catalog.getMessage("license.days", new Object[]{"< 30"});
                } else if (lastUsage <= 60) {
                    s[14] = catalog.getMessage("license.days", new Object[]{"> 30"});
                } else if (lastUsage <= 90) {
                    s[14] = catalog.getMessage("license.days", new Object[]{"> 60"});
                } else if (lastUsage <= 180) {
                    s[14] = catalog.getMessage("license.days", new Object[]{"> 90"});
                } else  if (lastUsage <= 360) {
                    s[14] = catalog.getMessage("license.days", new Object[]{"> 180"});
                } else {
                    s[14] = catalog.getMessage("license.days", new Object[]{"> 360"});
                }
            }
            // Cells are changed in place in the repository's arrays and then joined with ";".
            return Arrays.asList(s).stream().collect(Collectors.joining(";"));
        });
        return ret;
    }

    /**
     * 
     * @param infos
     * @param catalog
     * @return
     */
    private Stream<String> supplyRoleValues(final List<String[]> infos, final NLSCatalog catalog) {
        // Role rows pass through unchanged, each joined with ";".
        Stream<String> ret = infos.stream().map(s -> {
            return Arrays.asList(s).stream().collect(Collectors.joining(";"));
        });
        return ret;
    }

    /**
     * @param platformId
     * @return
     */
    private String processFileName(final String platformId) {
        // The date part is eight digits (day, month, year) with no time, so two exports of the
        // same type on the same day get the same file name.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("ddMMyyyy");
        String typeStr = isUser() ? "Members" : "Roles";
        return String.format("%s_%s_%s.csv", platformId, simpleDateFormat.format(new Date(System.currentTimeMillis())), typeStr);
    }

    public ExportInfosDTO getExportInfos(String platformId) throws MQLException {
        return new ExportInfosDTO(repository.getExportInfos(platformId));
    }

    /**
     * Forces the record back to NEW so process accepts it again, and saves only when the state
     * actually changes.
     */
    public IExport reset(String platformId) throws MQLException {
        IExport export = repository.getExportInfos(platformId);
        if(!IExport.State.NEW.equals(export.getState())) {
            export.setState(IExport.State.NEW);
            repository.save(export);
        }
        return export;
    }
}
