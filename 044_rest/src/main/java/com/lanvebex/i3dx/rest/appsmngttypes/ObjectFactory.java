package com.lanvebex.i3dx.rest.appsmngttypes;

import jakarta.xml.bind.JAXBElement;
import jakarta.xml.bind.annotation.XmlElementDecl;
import jakarta.xml.bind.annotation.XmlRegistry;

import javax.xml.namespace.QName;

/**
 * This object contains factory methods for each Java content interface and Java
 * element interface generated in the com.lanvebex.i3dx.rest.appsmngttypes package. <p>
 * An ObjectFactory allows you to programatically construct new instances of the Java representation for XML content. The Java
 * representation of XML content can consist of schema derived interfaces and classes representing the binding of schema type definitions, element declarations and
 * model groups. Factory methods for each of these are provided in this class.
 *
 */
@XmlRegistry
@SuppressWarnings("all")
public class ObjectFactory {

	private final static QName _Process_QNAME = new QName("http://www.3ds.com/ds6w/AppsMngt", "Process");
	private final static QName _ProcessList_QNAME = new QName("http://www.3ds.com/ds6w/AppsMngt", "ProcessList");
	private final static QName _RoleRequest_QNAME = new QName("http://www.3ds.com/ds6w/AppsMngt", "RoleRequest");
	private final static QName _RoleRequestList_QNAME = new QName("http://www.3ds.com/ds6w/AppsMngt", "RoleRequestList");
	private final static QName _RoleRequestUpdate_QNAME = new QName("http://www.3ds.com/ds6w/AppsMngt", "RoleRequestUpdate");
	private final static QName _User_QNAME = new QName("http://www.3ds.com/ds6w/AppsMngt", "User");
	private final static QName _UserList_QNAME = new QName("http://www.3ds.com/ds6w/AppsMngt", "UserList");
	private final static QName _Platform_QNAME = new QName("http://www.3ds.com/ds6w/AppsMngt", "Platform");
	/**
	 * PlatformLegal has its own QName but its factory method wraps a Platform value, not a
	 * PlatformLegal, so this element name carries Platform content.
	 */
	private final static QName _PlatformLegal_QNAME = new QName("http://www.3ds.com/ds6w/AppsMngt", "PlatformLegal");
	private final static QName _PlatformList_QNAME = new QName("http://www.3ds.com/ds6w/AppsMngt", "PlatformList");
	private final static QName _Service_QNAME = new QName("http://www.3ds.com/ds6w/AppsMngt", "Service");
	private final static QName _CustomApplication2_QNAME = new QName("http://www.3ds.com/ds6w/AppsMngt", "CustomApplication2");
	private final static QName _Tags_QNAME = new QName("http://www.3ds.com/ds6w/AppsMngt", "Tags");

	/**
	 * Create a new ObjectFactory that can be used to create new instances of schema derived classes for package:
	 * com.lanvebex.i3dx.rest.appsmngttypes
	 *
	 */
	public ObjectFactory() {
		// JAXB instantiates the registry through this public no-argument constructor, so it must
		// stay public and parameterless.
		super();
	}

	/**
	 * Create an instance of {@link CStorageList }
	 *
	 */
	public CStorageList createCStorageList() {
		// The no-argument create methods only return new empty instances; lists inside them are
		// still created lazily by their getters.
		return new CStorageList();
	}

	/**
	 * Create an instance of {@link CStorage }
	 *
	 */
	public CStorage createCStorage() {
		return new CStorage();
	}

	/**
	 * Create an instance of {@link RoleAgreementList }
	 *
	 */
	public RoleAgreementList createRoleAgreementList() {
		return new RoleAgreementList();
	}

	/**
	 * Create an instance of {@link Role }
	 *
	 */
	public Role createRole() {
		return new Role();
	}

	/**
	 * Create an instance of {@link RoleList }
	 *
	 */
	public RoleList createRoleList() {
		return new RoleList();
	}

	/**
	 * Create an instance of {@link Agreement }
	 *
	 */
	public Agreement createAgreement() {
		return new Agreement();
	}

	/**
	 * Create an instance of {@link Status }
	 *
	 */
	public Status createStatus() {
		return new Status();
	}

	/**
	 * Create an instance of {@link CustomApplicationUI }
	 *
	 */
	public CustomApplicationUI createCustomApplicationUI() {
		return new CustomApplicationUI();
	}

	/**
	 * Create an instance of {@link CustomApplicationType }
	 *
	 */
	public CustomApplicationType createCustomApplicationType() {
		return new CustomApplicationType();
	}

	/**
	 * Create an instance of {@link CustomApplicationPlatform }
	 *
	 */
	public CustomApplicationPlatform createCustomApplicationPlatform() {
		return new CustomApplicationPlatform();
	}

	/**
	 * Create an instance of {@link CustomApplicationQuadrant }
	 *
	 */
	public CustomApplicationQuadrant createCustomApplicationQuadrant() {
		return new CustomApplicationQuadrant();
	}

	/**
	 * Create an instance of {@link CustomApplication }
	 *
	 */
	public CustomApplication createCustomApplication() {
		return new CustomApplication();
	}

	/**
	 * Create an instance of {@link ErrorList }
	 *
	 */
	public ErrorList createErrorList() {
		return new ErrorList();
	}

	/**
	 * Create an instance of {@link ErrorType }
	 *
	 */
	public ErrorType createErrorType() {
		return new ErrorType();
	}

	/**
	 * Create an instance of {@link Error }
	 *
	 */
	public Error createError() {
		return new Error();
	}

	/**
	 * Create an instance of {@link UserToS }
	 *
	 */
	public UserToS createUserToS() {
		return new UserToS();
	}

	/**
	 * Create an instance of {@link EnvToS }
	 *
	 */
	public EnvToS createEnvToS() {
		return new EnvToS();
	}

	/**
	 * Create an instance of {@link Tenant }
	 *
	 */
	public Tenant createTenant() {
		return new Tenant();
	}

	/**
	 * Create an instance of {@link FirstAccess }
	 *
	 */
	public FirstAccess createFirstAccess() {
		return new FirstAccess();
	}

	/**
	 * Create an instance of {@link Compass }
	 *
	 */
	public Compass createCompass() {
		return new Compass();
	}

	/**
	 * Create an instance of {@link CompassPreferences }
	 *
	 */
	public CompassPreferences createCompassPreferences() {
		return new CompassPreferences();
	}

	/**
	 * Create an instance of {@link Config }
	 *
	 */
	public Config createConfig() {
		return new Config();
	}

	/**
	 * Create an instance of {@link CompassFavoriteApps }
	 *
	 */
	public CompassFavoriteApps createCompassFavoriteApps() {
		return new CompassFavoriteApps();
	}

	/**
	 * Create an instance of {@link CompassRoleList }
	 *
	 */
	public CompassRoleList createCompassRoleList() {
		return new CompassRoleList();
	}

	/**
	 * Create an instance of {@link CompassSection }
	 *
	 */
	public CompassSection createCompassSection() {
		return new CompassSection();
	}

	/**
	 * Create an instance of {@link CompassSuggestions }
	 *
	 */
	public CompassSuggestions createCompassSuggestions() {
		return new CompassSuggestions();
	}

	/**
	 * Create an instance of {@link CompassServices }
	 *
	 */
	public CompassServices createCompassServices() {
		return new CompassServices();
	}

	/**
	 * Create an instance of {@link CompassWrapper }
	 *
	 */
	public CompassWrapper createCompassWrapper() {
		return new CompassWrapper();
	}

	/**
	 * Create an instance of {@link CompassRich }
	 *
	 */
	public CompassRich createCompassRich() {
		return new CompassRich();
	}

	/**
	 * Create an instance of {@link CompassRichApp }
	 *
	 */
	public CompassRichApp createCompassRichApp() {
		return new CompassRichApp();
	}

	/**
	 * Create an instance of {@link CompassLicenses }
	 *
	 */
	public CompassLicenses createCompassLicenses() {
		return new CompassLicenses();
	}

	/**
	 * Create an instance of {@link CompassLicensesAbout }
	 *
	 */
	public CompassLicensesAbout createCompassLicensesAbout() {
		return new CompassLicensesAbout();
	}

	/**
	 * Create an instance of {@link CompassLicensesEnv }
	 *
	 */
	public CompassLicensesEnv createCompassLicensesEnv() {
		return new CompassLicensesEnv();
	}

	/**
	 * Create an instance of {@link ProfileRoleList }
	 *
	 */
	public ProfileRoleList createProfileRoleList() {
		return new ProfileRoleList();
	}

	/**
	 * Create an instance of {@link ProfileRole }
	 *
	 */
	public ProfileRole createProfileRole() {
		return new ProfileRole();
	}

	/**
	 * Create an instance of {@link CustomApplicationsList }
	 *
	 */
	public CustomApplicationsList createCustomApplicationsList() {
		return new CustomApplicationsList();
	}

	/**
	 * Create an instance of {@link CustomApplicationElement }
	 *
	 */
	public CustomApplicationElement createCustomApplicationElement() {
		return new CustomApplicationElement();
	}

	/**
	 * Create an instance of {@link TicketWrap }
	 *
	 */
	public TicketWrap createTicketWrap() {
		return new TicketWrap();
	}

	/**
	 * Create an instance of {@link Startup }
	 *
	 */
	public Startup createStartup() {
		return new Startup();
	}

	/**
	 * Create an instance of {@link LegalData }
	 *
	 */
	public LegalData createLegalData() {
		return new LegalData();
	}

	/**
	 * Create an instance of {@link Service }
	 *
	 */
	public Service createService() {
		return new Service();
	}

	/**
	 * Create an instance of {@link ServiceWithEnabled }
	 *
	 */
	public ServiceWithEnabled createServiceWithEnabled() {
		return new ServiceWithEnabled();
	}

	/**
	 * Create an instance of {@link StartupRoles }
	 *
	 */
	public StartupRoles createStartupRoles() {
		return new StartupRoles();
	}

	/**
	 * Create an instance of {@link LegalDataUI }
	 *
	 */
	public LegalDataUI createLegalDataUI() {
		return new LegalDataUI();
	}

	/**
	 * Create an instance of {@link SelfExpDataUI }
	 *
	 */
	public SelfExpDataUI createSelfExpDataUI() {
		return new SelfExpDataUI();
	}

	/**
	 * Create an instance of {@link SelfExpAgreement }
	 *
	 */
	public SelfExpAgreement createSelfExpAgreement() {
		return new SelfExpAgreement();
	}

	/**
	 * Create an instance of {@link EnvironmentsServices }
	 *
	 */
	public EnvironmentsServices createEnvironmentsServices() {
		return new EnvironmentsServices();
	}

	/**
	 * Create an instance of {@link EnvironmentServices }
	 *
	 */
	public EnvironmentServices createEnvironmentServices() {
		return new EnvironmentServices();
	}

	/**
	 * Create an instance of {@link ManagedPlatformList }
	 *
	 */
	public ManagedPlatformList createManagedPlatformList() {
		return new ManagedPlatformList();
	}

	/**
	 * Create an instance of {@link ManagedPlatform }
	 *
	 */
	public ManagedPlatform createManagedPlatform() {
		return new ManagedPlatform();
	}

	/**
	 * Create an instance of {@link PlatformFolder }
	 *
	 */
	public PlatformFolder createPlatformFolder() {
		return new PlatformFolder();
	}

	/**
	 * Create an instance of {@link MassiveSynchroCreate }
	 *
	 */
	public MassiveSynchroCreate createMassiveSynchroCreate() {
		return new MassiveSynchroCreate();
	}

	/**
	 * Create an instance of {@link MassiveSynchroList }
	 *
	 */
	public MassiveSynchroList createMassiveSynchroList() {
		return new MassiveSynchroList();
	}

	/**
	 * Create an instance of {@link MassiveSynchroListEntry }
	 *
	 */
	public MassiveSynchroListEntry createMassiveSynchroListEntry() {
		return new MassiveSynchroListEntry();
	}

	/**
	 * Create an instance of {@link CoupleIDName }
	 *
	 */
	public CoupleIDName createCoupleIDName() {
		return new CoupleIDName();
	}

	/**
	 * Create an instance of {@link MassiveSynchroDetail }
	 *
	 */
	public MassiveSynchroDetail createMassiveSynchroDetail() {
		return new MassiveSynchroDetail();
	}

	/**
	 * Create an instance of {@link User }
	 *
	 */
	public User createUser() {
		return new User();
	}

	/**
	 * Create an instance of {@link MassiveSynchoUser }
	 *
	 */
	public MassiveSynchoUser createMassiveSynchoUser() {
		return new MassiveSynchoUser();
	}

	/**
	 * Create an instance of {@link LastObjectsList }
	 *
	 */
	public LastObjectsList createLastObjectsList() {
		return new LastObjectsList();
	}

	/**
	 * Create an instance of {@link LastObject }
	 *
	 */
	public LastObject createLastObject() {
		return new LastObject();
	}

	/**
	 * Create an instance of {@link InvitationStatus }
	 *
	 */
	public InvitationStatus createInvitationStatus() {
		return new InvitationStatus();
	}

	/**
	 * Create an instance of {@link InvitationStatusEmail }
	 *
	 */
	public InvitationStatusEmail createInvitationStatusEmail() {
		return new InvitationStatusEmail();
	}

	/**
	 * Create an instance of {@link NotificationRoleList }
	 *
	 */
	public NotificationRoleList createNotificationRoleList() {
		return new NotificationRoleList();
	}

	/**
	 * Create an instance of {@link NotificationRoleElement }
	 *
	 */
	public NotificationRoleElement createNotificationRoleElement() {
		return new NotificationRoleElement();
	}

	/**
	 * Create an instance of {@link NotificationUpdate }
	 *
	 */
	public NotificationUpdate createNotificationUpdate() {
		return new NotificationUpdate();
	}

	/**
	 * Create an instance of {@link NotificationRolePerson }
	 *
	 */
	public NotificationRolePerson createNotificationRolePerson() {
		return new NotificationRolePerson();
	}

	/**
	 * Create an instance of {@link RawCustomApplications }
	 *
	 */
	public RawCustomApplications createRawCustomApplications() {
		return new RawCustomApplications();
	}

	/**
	 * Create an instance of {@link RawCustomApplication }
	 *
	 */
	public RawCustomApplication createRawCustomApplication() {
		return new RawCustomApplication();
	}

	/**
	 * Create an instance of {@link Process }
	 *
	 */
	public Process createProcess() {
		// Process here is this package's type, not java.lang.Process, because a same-package class
		// shadows the java.lang import.
		return new Process();
	}

	/**
	 * Create an instance of {@link ProcessList }
	 *
	 */
	public ProcessList createProcessList() {
		return new ProcessList();
	}

	/**
	 * Create an instance of {@link RoleRequest }
	 *
	 */
	public RoleRequest createRoleRequest() {
		return new RoleRequest();
	}

	/**
	 * Create an instance of {@link RoleRequestList }
	 *
	 */
	public RoleRequestList createRoleRequestList() {
		return new RoleRequestList();
	}

	/**
	 * Create an instance of {@link RoleRequestUpdate }
	 *
	 */
	public RoleRequestUpdate createRoleRequestUpdate() {
		return new RoleRequestUpdate();
	}

	/**
	 * Create an instance of {@link UserList }
	 *
	 */
	public UserList createUserList() {
		return new UserList();
	}

	/**
	 * Create an instance of {@link Platform }
	 *
	 */
	public Platform createPlatform() {
		return new Platform();
	}

	/**
	 * Create an instance of {@link PlatformList }
	 *
	 */
	public PlatformList createPlatformList() {
		return new PlatformList();
	}

	/**
	 * Create an instance of {@link CustomApplication2 }
	 *
	 */
	public CustomApplication2 createCustomApplication2() {
		return new CustomApplication2();
	}

	/**
	 * Create an instance of {@link Tags }
	 *
	 */
	public Tags createTags() {
		return new Tags();
	}

	/**
	 * Create an instance of {@link URLperTenant }
	 *
	 */
	public URLperTenant createURLperTenant() {
		return new URLperTenant();
	}

	/**
	 * Create an instance of {@link CatEnv }
	 *
	 */
	public CatEnv createCatEnv() {
		return new CatEnv();
	}

	/**
	 * Create an instance of {@link CatEnvDetails }
	 *
	 */
	public CatEnvDetails createCatEnvDetails() {
		return new CatEnvDetails();
	}

	/**
	 * Create an instance of {@link CatEnvPreferences }
	 *
	 */
	public CatEnvPreferences createCatEnvPreferences() {
		return new CatEnvPreferences();
	}

	/**
	 * Create an instance of {@link Scripts }
	 *
	 */
	public Scripts createScripts() {
		return new Scripts();
	}

	/**
	 * Create an instance of {@link CompassApp }
	 *
	 */
	public CompassApp createCompassApp() {
		return new CompassApp();
	}

	/**
	 * Create an instance of {@link PowerBy }
	 *
	 */
	public PowerBy createPowerBy() {
		return new PowerBy();
	}

	/**
	 * Create an instance of {@link PowerByItem }
	 *
	 */
	public PowerByItem createPowerByItem() {
		return new PowerByItem();
	}

	/**
	 * Create an instance of {@link CompassService }
	 *
	 */
	public CompassService createCompassService() {
		return new CompassService();
	}

	/**
	 * Create an instance of {@link WidgetApp }
	 *
	 */
	public WidgetApp createWidgetApp() {
		return new WidgetApp();
	}

	/**
	 * Create an instance of {@link CompassAppPlatform }
	 *
	 */
	public CompassAppPlatform createCompassAppPlatform() {
		return new CompassAppPlatform();
	}

	/**
	 * Create an instance of {@link CompassAppRemoteit }
	 *
	 */
	public CompassAppRemoteit createCompassAppRemoteit() {
		return new CompassAppRemoteit();
	}

	/**
	 * Create an instance of {@link CompassAppLicenses }
	 *
	 */
	public CompassAppLicenses createCompassAppLicenses() {
		return new CompassAppLicenses();
	}

	/**
	 * Create an instance of {@link CompassRole }
	 *
	 */
	public CompassRole createCompassRole() {
		return new CompassRole();
	}

	/**
	 * Create an instance of {@link CompassRolePlatform }
	 *
	 */
	public CompassRolePlatform createCompassRolePlatform() {
		return new CompassRolePlatform();
	}

	/**
	 * Create an instance of {@link CompassRichAppPlatform }
	 *
	 */
	public CompassRichAppPlatform createCompassRichAppPlatform() {
		return new CompassRichAppPlatform();
	}

	/**
	 * Create an instance of {@link CompassLicensesEntry }
	 *
	 */
	public CompassLicensesEntry createCompassLicensesEntry() {
		return new CompassLicensesEntry();
	}

	/**
	 * Create an instance of {@link GrantLicense }
	 *
	 */
	public GrantLicense createGrantLicense() {
		return new GrantLicense();
	}

	/**
	 * Create an instance of {@link GrantLicenseEnv }
	 *
	 */
	public GrantLicenseEnv createGrantLicenseEnv() {
		return new GrantLicenseEnv();
	}

	/**
	 * Create an instance of {@link GrantLicenseUser }
	 *
	 */
	public GrantLicenseUser createGrantLicenseUser() {
		return new GrantLicenseUser();
	}

	/**
	 * Create an instance of {@link UpdateLicense }
	 *
	 */
	public UpdateLicense createUpdateLicense() {
		return new UpdateLicense();
	}

	/**
	 * Create an instance of {@link UpdateLicenseEnv }
	 *
	 */
	public UpdateLicenseEnv createUpdateLicenseEnv() {
		return new UpdateLicenseEnv();
	}

	/**
	 * Create an instance of {@link UpdateLicenseUser }
	 *
	 */
	public UpdateLicenseUser createUpdateLicenseUser() {
		return new UpdateLicenseUser();
	}

	/**
	 * Create an instance of {@link StartupRolesEntry }
	 *
	 */
	public StartupRolesEntry createStartupRolesEntry() {
		return new StartupRolesEntry();
	}

	/**
	 * Create an instance of {@link Cookies }
	 *
	 */
	public Cookies createCookies() {
		return new Cookies();
	}

	/**
	 * Create an instance of {@link ManagedPlatformAvailability }
	 *
	 */
	public ManagedPlatformAvailability createManagedPlatformAvailability() {
		return new ManagedPlatformAvailability();
	}

	/**
	 * Create an instance of {@link ManagedCompany }
	 *
	 */
	public ManagedCompany createManagedCompany() {
		return new ManagedCompany();
	}

	/**
	 * Create an instance of {@link NotificationRoleDependency }
	 *
	 */
	public NotificationRoleDependency createNotificationRoleDependency() {
		return new NotificationRoleDependency();
	}

	/**
	 * Create an instance of {@link NotificationRoleDependencyElement }
	 *
	 */
	public NotificationRoleDependencyElement createNotificationRoleDependencyElement() {
		return new NotificationRoleDependencyElement();
	}

	/**
	 * Create an instance of {@link NotificationRoleDependencyOR }
	 *
	 */
	public NotificationRoleDependencyOR createNotificationRoleDependencyOR() {
		return new NotificationRoleDependencyOR();
	}

	/**
	 * Create an instance of {@link ProcessPrereq }
	 *
	 */
	public ProcessPrereq createProcessPrereq() {
		return new ProcessPrereq();
	}

	/**
	 * Create an instance of {@link Application }
	 *
	 */
	public Application createApplication() {
		return new Application();
	}

	/**
	 * Create an instance of {@link UserLegal }
	 *
	 */
	public UserLegal createUserLegal() {
		return new UserLegal();
	}

	/**
	 * Create an instance of {@link Replace }
	 *
	 */
	public Replace createReplace() {
		return new Replace();
	}

	/**
	 * Create an instance of {@link ExportInfos }
	 *
	 */
	public ExportInfos createExportInfos() {
		return new ExportInfos();
	}

	/**
	 * Create an instance of {@link PlatformFeatures }
	 *
	 */
	public PlatformFeatures createPlatformFeatures() {
		return new PlatformFeatures();
	}

	/**
	 * Create an instance of {@link Share }
	 *
	 */
	public Share createShare() {
		return new Share();
	}

	/**
	 * Create an instance of {@link Messaging }
	 *
	 */
	public Messaging createMessaging() {
		return new Messaging();
	}

	/**
	 * Create an instance of {@link PlatformLegal }
	 *
	 */
	public PlatformLegal createPlatformLegal() {
		return new PlatformLegal();
	}

	/**
	 * Create an instance of {@link PlatformAvailability }
	 *
	 */
	public PlatformAvailability createPlatformAvailability() {
		return new PlatformAvailability();
	}

	/**
	 * Create an instance of {@link CoupleIDNameString }
	 *
	 */
	public CoupleIDNameString createCoupleIDNameString() {
		return new CoupleIDNameString();
	}

	/**
	 * Create an instance of {@link CoupleIDNameAvailableString }
	 *
	 */
	public CoupleIDNameAvailableString createCoupleIDNameAvailableString() {
		return new CoupleIDNameAvailableString();
	}

	/**
	 * Create an instance of {@link CoupleIDTagCount }
	 *
	 */
	public CoupleIDTagCount createCoupleIDTagCount() {
		return new CoupleIDTagCount();
	}

	/**
	 * Create an instance of {@link CustomApplicationUI2 }
	 *
	 */
	public CustomApplicationUI2 createCustomApplicationUI2() {
		return new CustomApplicationUI2();
	}

	/**
	 * Create an instance of {@link JAXBElement }{@code <}{@link Process }{@code >}}
	 *
	 */
	@XmlElementDecl(namespace = "http://www.3ds.com/ds6w/AppsMngt", name = "Process")
	public JAXBElement<Process> createProcess(final Process value) {
		// The null scope makes this a global element declaration; the value is wrapped as is, so a
		// null value gives an element holding nil content.
		return new JAXBElement<>(_Process_QNAME, Process.class, null, value);
	}

	/**
	 * Create an instance of {@link JAXBElement }{@code <}{@link ProcessList }{@code >}}
	 *
	 */
	@XmlElementDecl(namespace = "http://www.3ds.com/ds6w/AppsMngt", name = "ProcessList")
	public JAXBElement<ProcessList> createProcessList(final ProcessList value) {
		return new JAXBElement<>(_ProcessList_QNAME, ProcessList.class, null, value);
	}

	/**
	 * Create an instance of {@link JAXBElement }{@code <}{@link RoleRequest }{@code >}}
	 *
	 */
	@XmlElementDecl(namespace = "http://www.3ds.com/ds6w/AppsMngt", name = "RoleRequest")
	public JAXBElement<RoleRequest> createRoleRequest(final RoleRequest value) {
		return new JAXBElement<>(_RoleRequest_QNAME, RoleRequest.class, null, value);
	}

	/**
	 * Create an instance of {@link JAXBElement }{@code <}{@link RoleRequestList }{@code >}}
	 *
	 */
	@XmlElementDecl(namespace = "http://www.3ds.com/ds6w/AppsMngt", name = "RoleRequestList")
	public JAXBElement<RoleRequestList> createRoleRequestList(final RoleRequestList value) {
		return new JAXBElement<>(_RoleRequestList_QNAME, RoleRequestList.class, null, value);
	}

	/**
	 * Create an instance of {@link JAXBElement }{@code <}{@link RoleRequestUpdate }{@code >}}
	 *
	 */
	@XmlElementDecl(namespace = "http://www.3ds.com/ds6w/AppsMngt", name = "RoleRequestUpdate")
	public JAXBElement<RoleRequestUpdate> createRoleRequestUpdate(final RoleRequestUpdate value) {
		return new JAXBElement<>(_RoleRequestUpdate_QNAME, RoleRequestUpdate.class, null, value);
	}

	/**
	 * Create an instance of {@link JAXBElement }{@code <}{@link User }{@code >}}
	 *
	 */
	@XmlElementDecl(namespace = "http://www.3ds.com/ds6w/AppsMngt", name = "User")
	public JAXBElement<User> createUser(final User value) {
		return new JAXBElement<>(_User_QNAME, User.class, null, value);
	}

	/**
	 * Create an instance of {@link JAXBElement }{@code <}{@link UserList }{@code >}}
	 *
	 */
	@XmlElementDecl(namespace = "http://www.3ds.com/ds6w/AppsMngt", name = "UserList")
	public JAXBElement<UserList> createUserList(final UserList value) {
		return new JAXBElement<>(_UserList_QNAME, UserList.class, null, value);
	}

	/**
	 * Create an instance of {@link JAXBElement }{@code <}{@link Platform }{@code >}}
	 *
	 */
	@XmlElementDecl(namespace = "http://www.3ds.com/ds6w/AppsMngt", name = "Platform")
	public JAXBElement<Platform> createPlatform(final Platform value) {
		// This and createPlatformLegal both take a Platform; only the QName differs, so the chosen
		// method decides whether the output root is Platform or PlatformLegal.
		return new JAXBElement<>(_Platform_QNAME, Platform.class, null, value);
	}

	/**
	 * Create an instance of {@link JAXBElement }{@code <}{@link Platform }{@code >}}
	 *
	 */
	@XmlElementDecl(namespace = "http://www.3ds.com/ds6w/AppsMngt", name = "PlatformLegal")
	public JAXBElement<Platform> createPlatformLegal(final Platform value) {
		// The declared type is Platform.class, matching the parameter, so a PlatformLegal instance
		// cannot be passed here.
		return new JAXBElement<>(_PlatformLegal_QNAME, Platform.class, null, value);
	}

	/**
	 * Create an instance of {@link JAXBElement }{@code <}{@link PlatformList }{@code >}}
	 *
	 */
	@XmlElementDecl(namespace = "http://www.3ds.com/ds6w/AppsMngt", name = "PlatformList")
	public JAXBElement<PlatformList> createPlatformList(final PlatformList value) {
		return new JAXBElement<>(_PlatformList_QNAME, PlatformList.class, null, value);
	}

	/**
	 * Create an instance of {@link JAXBElement }{@code <}{@link Service }{@code >}}
	 *
	 */
	@XmlElementDecl(namespace = "http://www.3ds.com/ds6w/AppsMngt", name = "Service")
	public JAXBElement<Service> createService(final Service value) {
		return new JAXBElement<>(_Service_QNAME, Service.class, null, value);
	}

	/**
	 * Create an instance of {@link JAXBElement }{@code <}{@link CustomApplication2 }{@code >}}
	 *
	 */
	@XmlElementDecl(namespace = "http://www.3ds.com/ds6w/AppsMngt", name = "CustomApplication2")
	public JAXBElement<CustomApplication2> createCustomApplication2(final CustomApplication2 value) {
		return new JAXBElement<>(_CustomApplication2_QNAME, CustomApplication2.class, null, value);
	}

	/**
	 * Create an instance of {@link JAXBElement }{@code <}{@link Tags }{@code >}}
	 *
	 */
	@XmlElementDecl(namespace = "http://www.3ds.com/ds6w/AppsMngt", name = "Tags")
	public JAXBElement<Tags> createTags(final Tags value) {
		// Only the types with an @XmlElementDecl method here can be wrapped as JAXBElement roots
		// through this factory; the others rely on their own @XmlRootElement or are used only
		// nested.
		return new JAXBElement<>(_Tags_QNAME, Tags.class, null, value);
	}

}
