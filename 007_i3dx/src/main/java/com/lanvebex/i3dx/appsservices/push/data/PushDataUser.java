/*
 * Collects one person's profile, licence roles and flags into a string-keyed map so the record can
 * be pushed to a platform as JSON or logged as text. Callers build the object with a database
 * connection, then fill it through the setters, the licence and role adders, setUID and
 * setAnonymised. The last few of these read the connection, the feature settings and the passport
 * service. json() and toString() then read back only the keys that were set. Setters ignore null
 * strings and negative integers, so getters return null or -1 for anything never stored. Because
 * setUID may look the user up by login, the login has to be stored before it runs.
 */
package com.lanvebex.i3dx.appsservices.push.data;

import com.lanvebex.i3dx.appsmodel.licenses.License;
import com.lanvebex.i3dx.appsmodel.licenses.LicenseUtil;
import com.lanvebex.i3dx.appsmodel.matrix.MQLException;
import com.lanvebex.i3dx.appsmodel.matrix.Matrix;
import com.lanvebex.i3dx.appsmodel.matrix.mql.factory.BusinessObjectFactory;
import com.lanvebex.i3dx.appsmodel.model.ComputingEnvironment;
import com.lanvebex.i3dx.appsmodel.model.IsRemoved;
import com.lanvebex.i3dx.appsmodel.model.Person;
import com.lanvebex.i3dx.appsmodel.model.util.ProductUtil;
import com.lanvebex.i3dx.appsmodel.repository.FactoryRepository;
import com.lanvebex.i3dx.appsmodel.repository.mql.FeatureRepositoryImpl;
import com.lanvebex.i3dx.appsmodel.util.EnvPropertyUtil;
import com.lanvebex.i3dx.appsservices.DSPassportServicesREST;
import com.lanvebex.i3dx.appsservices.PersonServices;
import com.lanvebex.i3dx.appsservices.roles.UserRoleServices;
import com.lanvebex.i3dx.appsservices.util.CASUtil;
import com.lanvebex.i3dx.appsservices.util.CASUtil.Attribute;

import jakarta.json.Json;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObjectBuilder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import matrix.util.MatrixException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Each instance wraps one Person, whose name is the fallback id and the starting point for the
 * database lookups in setAnonymised.
 */
public class PushDataUser {
	
	/**
	 * Never null after construction; getId returns its name, which the constructor requires to be
	 * non-empty.
	 */
	private Person person;
	private String platform;
	/**
	 * Holds every optional value under a fixed key: strings, boxed integers for state, active,
	 * role and anonymised, a PushDataRoles list under roles and a String list under custom_roles.
	 * The code in this class only adds keys and never removes one.
	 */
	private Map<String, Object> attributes;
	/**
	 * Database connection used by setUID, addRoles, setAnonymised, json and the
	 * set...FirstNameAndLastName methods; it stays null when the detailed-check constructor path
	 * is taken.
	 */
	private Matrix m;
	
	/**
	 * Fixed at construction; setUID reads it together with the passport UUID feature to decide
	 * whether to fetch a UUID instead of using the one given.
	 */
	boolean pending;
	
	/**
	 * Starts false and changes only through setForce; nothing in this class reads it besides
	 * isForce.
	 */
	boolean force;
	
	/**
	 * Delegates with the detailed-check and pending flags both false, so the given connection is
	 * kept, or a new admin one is opened when it is null.
	 */
	public PushDataUser(Matrix m, Person person, String platform, boolean withDetailedCheck) throws Exception
	{
		this(m, person, platform, false, false);
		
	}
	
	public PushDataUser(Matrix m, Person person, String platform) throws Exception
	{
		this(m, person, platform, false, false);
		
	}
	
	/**
	 * With withDetailedCheck true no connection is opened and m stays null, so setAnonymised does
	 * nothing and json treats the environment as not cloud.
	 */
	public PushDataUser(Person person, String platform, boolean withDetailedCheck) throws Exception
	{
		this(null, person, platform, withDetailedCheck, false);
	}
	
	/**
	 * Rejects a null person or one whose name is empty, because that name is the record's id.
	 */
	private PushDataUser(Matrix m, Person person, String platform, boolean withDetailedCheck, boolean pending) throws Exception
	{
		if( person==null || person.getName().isEmpty() ) {
			throw new Exception("Cannot create PushDataUser with null id");
		}
		this.person=person;
		this.platform=platform;
		this.pending=pending;
		this.attributes=new HashMap<>();
		this.force=false;
		
		// Only this branch assigns the connection; a new Matrix authenticated as database admin is
		// created when the caller passed none.
		if( !withDetailedCheck )
		{
			if( m==null )
			{
				m=new Matrix();
				m.authenticateAsDBAdmin();
			}
			this.m=m;
		}
	}
	
	public boolean isForce() {
		return force;
	}

	public void setForce(boolean force) {
		this.force = force;
	}

	public boolean isPending()
	{
		return this.pending;
	}
	
	public String getId()
	{
		return person.getName();
	}
	
	public Person getPerson()
	{
		return this.person;
	}
	
	/**
	 * Stores a uid only when the feature repository reports user UID synchronisation as active;
	 * otherwise nothing is stored and getUID keeps returning null.
	 */
	public void setUID(String uid, Map<Attribute,String> profileUser) throws MQLException
	{
		if( FactoryRepository.getInstance().getFeatureRepository(m).isUserUIDSynchroActivated() )
		{
			// The given uid is replaced by a passport UUID when the passport UUID feature is
			// active for a pending user, or when uid is null or empty; otherwise it is stored as
			// given.
			if( (FeatureRepositoryImpl.isPassportUuidActivated(m) && this.pending) || uid==null || uid.isEmpty() )
			{
				{
					// A non-empty uuid in the supplied profile is used first, which avoids a call
					// to the passport service.
					if( profileUser == null || !profileUser.containsKey(Attribute.uuid) || profileUser.getOrDefault(Attribute.uuid, "").isEmpty() )
					{
						// Falls back to asking the passport service for the user's details by
						// login, so setLogin must have run before. A missing or empty uuid in the
						// answer raises MQLException and leaves uid unset. For example, uid ""
						// with no profile and a service answer whose uuid is "" throws instead of
						// storing "".
						DSPassportServicesREST dp=new DSPassportServicesREST(m, new ComputingEnvironment(this.platform));
						Map<CASUtil.Attribute, String> profil = dp.getUserDetails(this.getLogin());
						if( profil==null || !profil.containsKey(Attribute.uuid) || profil.getOrDefault(Attribute.uuid, "").isEmpty() )
						{
							throw new MQLException("Passport UUID error");
						}
						this.attributes.put("uid", profil.get(Attribute.uuid));
					} else {
						this.attributes.put("uid", profileUser.get(Attribute.uuid));
					}
				}
			} else {
				this.attributes.put("uid", uid);
			}
		}
	}
	
	public void setUID(String uid) throws MQLException
	{
		setUID(uid, null);
	}
	
	public String getUID()
	{
		if( this.attributes.containsKey("uid") )
		{
			return (String) this.attributes.get("uid");
		}
		return null;
	}
	
	public void setFirstname(String firstname)
	{
		if( firstname!=null )
		{
			this.attributes.put("firstname", firstname);
		}
	}
	
	public String getFirstname()
	{
		if( this.attributes.containsKey("firstname") )
		{
			return (String) this.attributes.get("firstname");
		}
		return null;
	}
	
	public void setLogin(String login)
	{
		if( login!=null )
		{
			this.attributes.put("login", login);
		}
	}
	
	public String getLogin()
	{
		if( this.attributes.containsKey("login") )
		{
			return (String) this.attributes.get("login");
		}
		return null;
	}
	
	public void setLastame(String lastname)
	{
		if( lastname!=null )
		{
			this.attributes.put("lastname", lastname);
		}
	}
	
	public String getLastname()
	{
		if( this.attributes.containsKey("lastname") )
		{
			return (String) this.attributes.get("lastname");
		}
		return null;
	}
	
	public void setEmail(String email)
	{
		if( email!=null )
		{
			this.attributes.put("email", email);
		}
	}
	
	public String getEmail()
	{
		if( this.attributes.containsKey("email") )
		{
			return (String) this.attributes.get("email");
		}
		return null;
	}
	
	public void setUsingDelegatedAuthentication(String usingDelegatedAuthentication)
	{
		if( usingDelegatedAuthentication != null && !usingDelegatedAuthentication.isEmpty() )
		{
			this.attributes.put("usingDelegatedAuthentication", usingDelegatedAuthentication);
		}
	}
	
	public String getUsingDelegatedAuthentication()
	{
		if( this.attributes.containsKey("usingDelegatedAuthentication") )
		{
			return (String) this.attributes.get("usingDelegatedAuthentication");
		}
		return null;
	}
	
	/**
	 * Negative values are dropped, so -1 can serve as the "not set" result of getState; the same
	 * rule holds for setActive and setRole.
	 */
	public void setState(int state)
	{
		if( state>=0 )
		{
			this.attributes.put("state", state);
		}
	}
	
	/**
	 * The stored value is an Integer, unboxed by the cast.
	 */
	public int getState()
	{
		if( this.attributes.containsKey("state") )
		{
			return (int) this.attributes.get("state");
		}
		return -1;
	}
	
	public void setActive(int active)
	{
		if( active>=0 )
		{
			this.attributes.put("active", active);
		}
	}
	
	public int getActive()
	{
		if( this.attributes.containsKey("active") )
		{
			return (int) this.attributes.get("active");
		}
		return -1;
	}
	
	public void setRole(int role)
	{
		if( role>=0 )
		{
			this.attributes.put("role", role);
		}
	}
	
	public int getRole()
	{
		if( this.attributes.containsKey("role") )
		{
			return (int) this.attributes.get("role");
		}
		return -1;
	}
	
	public void setStatus(String status)
	{
		if( status!=null )
		{
			this.attributes.put("status", status);
		}
	}
	
	public String getStatus()
	{
		if( this.attributes.containsKey("status") )
		{
			return (String) this.attributes.get("status");
		}
		return null;
	}
	
	public void setPlatform(String platform)
	{
		if( platform!=null )
		{
			this.attributes.put("platform", platform);
		}
	}
	
	public String getPlatform()
	{
		if( this.attributes.containsKey("platform") )
		{
			return (String) this.attributes.get("platform");
		}
		return null;
	}
	
	public void setLocation(String location)
	{
		if( location!=null )
		{
			this.attributes.put("location", location);
		}
	}
	
	public String getLocation()
	{
		if( this.attributes.containsKey("location") )
		{
			return (String) this.attributes.get("location");
		}
		return null;
	}
	
	/**
	 * Returns the stored list itself, so adding to it changes what json and toString print.
	 */
	@SuppressWarnings("unchecked")
	public List<PushDataRoles> getRoles()
	{
		if( this.attributes.containsKey("roles") )
		{
			return (List<PushDataRoles>) this.attributes.get("roles");
		}
		return null;
	}
	
	/**
	 * Creates the roles list on first use and appends one entry per call; adding the same licence
	 * twice yields two entries.
	 */
	@SuppressWarnings("unchecked")
	public void addLicense(License license, String customerId) throws MQLException, MatrixException
	{
		if( license!=null )
		{
			List<PushDataRoles> roles=null;
			if( this.attributes.containsKey("roles") )
			{
				roles=(List<PushDataRoles>) this.attributes.get("roles");
			} else {
				roles=new ArrayList<>();
				this.attributes.put("roles",roles);
			}
			roles.add(new PushDataRoles(license.getTrigram(), license.getCasual(), customerId));
		}
	}
	
	/**
	 * Same as the other single-licence adder but passes platform on to the four-argument
	 * PushDataRoles constructor.
	 */
	@SuppressWarnings("unchecked")
	public void addLicense(License license, String customerId, int platform)
	{
		if( license!=null )
		{
			List<PushDataRoles> roles=null;
			if( this.attributes.containsKey("roles") )
			{
				roles=(List<PushDataRoles>) this.attributes.get("roles");
			} else {
				roles=new ArrayList<>();
				this.attributes.put("roles",roles);
			}
			roles.add(new PushDataRoles(license.getTrigram(), license.getCasual(), customerId, platform));
		}
	}
	
	/**
	 * Does nothing for a null or empty collection; each licence becomes an entry tagged with the
	 * given customer id.
	 */
	@SuppressWarnings("unchecked")
	public void addLicense(Collection<License> licences, String customerId) throws MQLException, MatrixException
	{
		if( licences!=null && !licences.isEmpty() )
		{
			List<PushDataRoles> roles=null;
			if( this.attributes.containsKey("roles") )
			{
				roles=(List<PushDataRoles>) this.attributes.get("roles");
			} else {
				roles=new ArrayList<>();
				this.attributes.put("roles",roles);
			}
			for( License l : licences )
			{
				roles.add(new PushDataRoles(l.getTrigram(), l.getCasual(), customerId));
			}
		}
	}
	
	/**
	 * Unlike the overload above, an empty collection still creates an empty roles list, which json
	 * then emits as an empty array. Each entry takes the licence's online instance in place of a
	 * customer id.
	 */
	@SuppressWarnings("unchecked")
	public void addLicense(Collection<License> licences) throws MQLException, MatrixException
	{
		if( licences!=null )
		{
			List<PushDataRoles> roles=null;
			if( this.attributes.containsKey("roles") )
			{
				roles=(List<PushDataRoles>) this.attributes.get("roles");
			} else {
				roles=new ArrayList<>();
				this.attributes.put("roles",roles);
			}
			for( License l : licences )
			{
				roles.add(new PushDataRoles(l.getTrigram(), l.getCasual(), l.getOnlineinstance()));
			}
		}
	}
	
	@SuppressWarnings("unchecked")
	public List<String> getCustomRoles()
	{
		if( this.attributes.containsKey("custom_roles") )
		{
			return (List<String>) this.attributes.get("custom_roles");
		}
		return null;
	}
	
	/**
	 * Stores only trigrams; an empty collection still creates an empty custom_roles list.
	 */
	@SuppressWarnings("unchecked")
	public void addCustomRoles(Collection<License> licences) throws MQLException, MatrixException
	{
		if( licences!=null )
		{
			List<String> roles=null;
			if( this.attributes.containsKey("custom_roles") )
			{
				roles=(List<String>) this.attributes.get("custom_roles");
			} else {
				roles=new ArrayList<>();
				this.attributes.put("custom_roles",roles);
			}
			for( License l : licences )
			{
				roles.add(l.getTrigram());
			}
		}
	}
	
	/**
	 * The synchronizable subset chosen by UserRoleServices for this customer and environment
	 * becomes roles. Custom roles are picked from the full licence collection, not only from that
	 * subset. For example, three licences of which one is synchronizable and another has a
	 * custom-role trigram give one roles entry and one custom_roles entry.
	 */
	public void addRoles(String customerId, ComputingEnvironment platform, Collection<License> licences) throws MQLException, MatrixException
	{
		Logger logger = LoggerFactory.getLogger(PushDataUser.class);
		Set<License> toSend = UserRoleServices.synchronizable(this.m, licences, platform, customerId);
		logger.debug("Synchronizable products are [{}]", LicenseUtil.dumpSet(toSend));
		this.addLicense(toSend);
		
		Set<License> customRoles = licences.stream().filter(l->ProductUtil.isCustomRole(l.getTrigram())).collect(Collectors.toSet());
		logger.debug("Custom roles to synchronize are [{}]", LicenseUtil.dumpSet(customRoles));
		// Skipping the empty case keeps custom_roles absent, so json prints no custom_roles array.
		if( !customRoles.isEmpty() )
		{
			this.addCustomRoles(customRoles);
		}
	}
	
	/**
	 * Stores 1 or 0 under anonymised from the IsRemoved record of the person in the given
	 * environment; without a connection it returns before storing anything.
	 */
	public void setAnonymised(String platform)
	{
		if( this.m==null )
		{
			return;
		}
		ComputingEnvironment ce = new ComputingEnvironment(platform);
		Person p=BusinessObjectFactory.getInstance().getPerson(this.getId());
		try {
			// When no person with this id exists, the lookup moves to the stored email on that
			// platform, so setEmail should run first.
			if( !this.m.exists(p) )
			{
				// let's search by email
				p=PersonServices.fetchByEmailAndByPlatform(this.m, this.getEmail(), ce);
			}
		} catch (Exception e) {
			// A failing lookup leaves anonymised unset, so json omits it.
			return;
		}
		IsRemoved ir=new IsRemoved(p, ce);
		try {
			// A missing person, environment or IsRemoved record counts as not anonymised and
			// stores 0; an MQLException stores nothing.
			if( p!=null && this.m.exists(ce) && this.m.exists(ir) )
			{
				this.m.fetch(ir);
				this.attributes.put("anonymised", ir.isAnonymized()?1:0);
			} else {
				this.attributes.put("anonymised", 0);
			}
		} catch (MQLException e) {
		}
	}
	
	/**
	 * Writes the same anonymised key as setAnonymised; negative values are ignored.
	 */
	public void setAnonymized(int anonymized)
	{
		if( anonymized>=0 )
		{
			this.attributes.put("anonymised", anonymized);	
		}
	}
	
	public int getAnonymized()
	{
		if( this.attributes.containsKey("anonymised") )
		{
			return (int) this.attributes.get("anonymised");
		}
		return -1;
	}

	
	public void setAddress(String address)
	{
		if( address!=null )
		{
			this.attributes.put("address", address);
		}
	}
	
	public String getAddress()
	{
		if( this.attributes.containsKey("address") )
		{
			return (String) this.attributes.get("address");
		}
		return null;
	}
	
	public void setCity(String city)
	{
		if( city!=null )
		{
			this.attributes.put("city", city);
		}
	}
	
	public String getCity()
	{
		if( this.attributes.containsKey("city") )
		{
			return (String) this.attributes.get("city");
		}
		return null;
	}
	
	public void setZip(String zip)
	{
		if( zip!=null )
		{
			this.attributes.put("zip", zip);
		}
	}
	
	public String getZip()
	{
		if( this.attributes.containsKey("zip") )
		{
			return (String) this.attributes.get("zip");
		}
		return null;
	}
	
	public void setTelephone(String telephone)
	{
		if( telephone!=null )
		{
			this.attributes.put("telephone", telephone);
		}
	}
	
	public String getTelephone()
	{
		if( this.attributes.containsKey("telephone") )
		{
			return (String) this.attributes.get("telephone");
		}
		return null;
	}
	
	public void setCountry(String country)
	{
		if( country!=null )
		{
			this.attributes.put("country", country);
		}
	}
	
	public String getCountry()
	{
		if( this.attributes.containsKey("country") )
		{
			return (String) this.attributes.get("country");
		}
		return null;
	}
	
	public void setCompany(String company)
	{
		if( company!=null )
		{
			this.attributes.put("company", company);
		}
	}
	
	public String getCompany()
	{
		if( this.attributes.containsKey("company") )
		{
			return (String) this.attributes.get("company");
		}
		return null;
	}
	
	public void setProfileCompany(String profileCompany)
	{
		if( profileCompany!=null )
		{
			this.attributes.put("profilecompany", profileCompany);
		}
	}
	
	public String getProfileCompany()
	{
		if( this.attributes.containsKey("profilecompany") )
		{
			return (String) this.attributes.get("profilecompany");
		}
		return null;
	}
	
	public void setLanguage(String language)
	{
		if( language!=null )
		{
			this.attributes.put("language", language);
		}
	}
	
	public String getLanguage()
	{
		if( this.attributes.containsKey("language") )
		{
			return (String) this.attributes.get("language");
		}
		return null;
	}
	
	public void setTitle(String title)
	{
		if( title!=null )
		{
			this.attributes.put("title", title);
		}
	}
	
	public String getTitle()
	{
		if( this.attributes.containsKey("title") )
		{
			return (String) this.attributes.get("title");
		}
		return null;
	}
	
	public void setLastupdate(String lastupdate)
	{
		if( lastupdate!=null )
		{
			this.attributes.put("lastupdate", lastupdate);
		}
	}
	
	public String getLastupdate()
	{
		if( this.attributes.containsKey("lastupdate") )
		{
			return (String) this.attributes.get("lastupdate");
		}
		return null;
	}
	
	/**
	 * Builds the push payload, adding each optional key only when its getter reports a value.
	 * usingDelegatedAuthentication and login are not emitted as keys of their own.
	 */
	public JsonObjectBuilder json()
	{
		JsonObjectBuilder ur= Json.createObjectBuilder();
		
		boolean isCloud=false;
		// A failure to read the environment, including a null connection, is treated as not cloud,
		// which drops uid and the lowercasing of the id.
		try {
			isCloud=EnvPropertyUtil.isCloud(this.m.getContext());
		} catch (Exception e1) {
		}
		
		if( this.getState()==0 )
		{
			if( isCloud ) {
				ur.add("id", this.getEmail().toLowerCase());
			} else {
				ur.add("id", this.getEmail());
			}
		} else {
			ur.add("id", this.getLogin()!=null?this.getLogin():this.getId());	
		}
		
		if( isCloud )
		{
			String uid=getUID();
			if( uid!=null )
			{
				ur.add("uid", uid);
			}
		}
		
		String firstname=this.getFirstname();
		if( firstname!=null )
		{
			ur.add("firstname", firstname);
		}
		String lastname=this.getLastname();
		if( lastname!=null )
		{
			ur.add("lastname", lastname);
		}
		String email=this.getEmail();
		if( email!=null )
		{
			ur.add("email", email);
		}
		int state=this.getState();
		if( state>=0 )
		{
			ur.add("state", state);
		}
		int active=this.getActive();
		if( active>=0 )
		{
			ur.add("active", active);
		}
		int role=this.getRole();
		if( role>=0 )
		{
			ur.add("role", role);
		}
		String status=this.getStatus();
		if( status!=null )
		{
			ur.add("status", status);
		}
		String location=this.getLocation();
		if( location!=null )
		{
			ur.add("location", location);
		}
		List<PushDataRoles> roles=this.getRoles();
		if( roles!=null )
		{
			JsonArrayBuilder urr=Json.createArrayBuilder();
			for( PushDataRoles role2 : roles )
			{
				// Each role becomes an object with id, casual, customerid and platform.
				urr.add(Json.createObjectBuilder().add("id", role2.getTrigram()).add("casual", role2.getCasual()).add("customerid", role2.getCustomerid()).add("platform", role2.isPlatform()));
			}
			ur.add("roles", urr);
		}
		List<String> customRoles = this.getCustomRoles();
		if (customRoles != null) {
			JsonArrayBuilder urr=Json.createArrayBuilder();
			for( String customRole : customRoles )
			{
				urr.add(Json.createObjectBuilder().add("id", customRole));
			}
			ur.add("custom_roles", urr);
		}
		String address=this.getAddress();
		if( address!=null )
		{
			ur.add("address", address);
		}
		String city=this.getCity();
		if( city!=null )
		{
			ur.add("city", city);
		}
		String zip=this.getZip();
		if( zip!=null )
		{
			ur.add("zip", zip);
		}
		String telephone=this.getTelephone();
		if( telephone!=null )
		{
			ur.add("telephone", telephone);
		}
		String country=this.getCountry();
		if( country!=null )
		{
			ur.add("country", country);
		}
		String company=this.getCompany();
		if( company!=null )
		{
			ur.add("company", company);
		}
		String profileCompany=this.getProfileCompany();
		if( profileCompany!=null )
		{
			ur.add("profilecompany", profileCompany);
		}
		String language=this.getLanguage();
		if( language!=null )
		{
			ur.add("language", language);
		}
		String title=this.getTitle();
		if( title!=null )
		{
			ur.add("title", title);
		}
		String lastupdate=this.getLastupdate();
		if( lastupdate!=null )
		{
			ur.add("lastupdate", lastupdate);
		}
		int anonymized=this.getAnonymized();
		if( anonymized>=0 )
		{
			// Sent as a string such as "1", unlike state, active and role, which are sent as
			// numbers.
			ur.add("anonymised", Integer.toString(anonymized));
		}
		String platform=this.getPlatform();
		if( platform!=null )
		{
			ur.add("platform", platform);
		}
		
		return ur;
	}

	/**
	 * The profile map must not be null. Every missing key becomes an empty string, which the
	 * setters accept, so all eight values are stored afterwards and json emits them even when
	 * empty. The profile's company goes to profilecompany, not company.
	 */
	public void setUserInformation(Map<Attribute, String> profileUser) {
		
		this.setProfileCompany(profileUser.getOrDefault(Attribute.company, ""));
		// Line separators in the address become "<br>"; replaceAll treats the separator as a
		// regular expression.
		this.setAddress(profileUser.containsKey(Attribute.address)?profileUser.get(Attribute.address).replaceAll(System.getProperty("line.separator"),"<br>"):"");
		this.setCity(profileUser.getOrDefault(Attribute.city, ""));
		this.setZip(profileUser.getOrDefault(Attribute.zip, ""));
		this.setTelephone(profileUser.getOrDefault(Attribute.telephone, ""));
		this.setCountry(profileUser.getOrDefault(Attribute.country, ""));
		this.setLanguage(profileUser.getOrDefault(Attribute.language, ""));
		this.setTitle(profileUser.getOrDefault(Attribute.title, ""));
	}
	
	@Override
	public String toString()
	{
		StringBuilder sb=new StringBuilder();
		// The constructor guarantees a non-empty id, and every field appends a trailing comma, so
		// the final trim always finds one to drop.
		sb.append("UserPushData ").append(this.getId()).append(" {");
		String id=this.getId();
		if( id!=null )
		{
			sb.append("id='").append(id).append("',");
		}
		String login=this.getLogin();
		if( login!=null )
		{
			sb.append("login='").append(login).append("',");
		}
		String uid=this.getUID();
		if( uid!=null )
		{
			sb.append("uid='").append(uid).append("',");
		}
		String firstname=this.getFirstname();
		if( firstname!=null )
		{
			sb.append("firstname='").append(firstname).append("',");
		}
		String lastname=this.getLastname();
		if( lastname!=null )
		{
			sb.append("lastname='").append(lastname).append("',");
		}
		String email=this.getEmail();
		if( email!=null )
		{
			sb.append("email='").append(email).append("',");
		}
		String usingDelegatedAuthentication=this.getUsingDelegatedAuthentication();
		if( usingDelegatedAuthentication!=null )
		{
			sb.append("usingDelegatedAuthentication='").append(usingDelegatedAuthentication).append("',");
		}
		int state=this.getState();
		if( state>=0 )
		{
			sb.append("state=").append(state).append(",");
		}
		int active=this.getActive();
		if( active>=0 )
		{
			sb.append("active=").append(active).append(",");
		}
		int role=this.getRole();
		if( role>=0 )
		{
			sb.append("role=").append(role).append(",");
		}
		String status=this.getStatus();
		if( status!=null )
		{
			sb.append("status='").append(status).append("',");
		}
		List<PushDataRoles> roles=this.getRoles();
		if( roles!=null )
		{
			sb.append("roles=[");
			if (!roles.isEmpty()) {
				for( PushDataRoles role2 : roles )
				{
					sb.append("{id='").append(role2.getTrigram()).append("',casual=").append(role2.getCasual()).append(",customerid='").append(role2.getCustomerid()).append("',platform=").append(role2.isPlatform()).append("},");
				}
				// Drops the comma after the last list element; for roles A and B the text
				// "{A},{B}," becomes "{A},{B}" before "]," is added.
				if( sb.lastIndexOf(",")>0 )
				{
					sb.setLength(sb.lastIndexOf(","));
				}
			}
			sb.append("],");
		}
		List<String> customRoles=this.getCustomRoles();
		if( customRoles!=null )
		{
			sb.append("custom_roles=[");
			if (!customRoles.isEmpty()) {
				for( String customRole : customRoles )
				{
					sb.append("{id='").append(customRole).append("'},");
				}
				if( sb.lastIndexOf(",")>0 )
				{
					sb.setLength(sb.lastIndexOf(","));
				}
			}
			sb.append("],");
		}
		String address=this.getAddress();
		if( address!=null )
		{
			sb.append("address='").append(address).append("',");
		}
		String city=this.getCity();
		if( city!=null )
		{
			sb.append("city='").append(city).append("',");
		}
		String zip=this.getZip();
		if( zip!=null )
		{
			sb.append("zip='").append(zip).append("',");
		}
		String telephone=this.getTelephone();
		if( telephone!=null )
		{
			sb.append("telephone='").append(telephone).append("',");
		}
		String country=this.getCountry();
		if( country!=null )
		{
			sb.append("country='").append(country).append("',");
		}
		String company=this.getCompany();
		if( company!=null )
		{
			sb.append("company='").append(company).append("',");
		}
		String profileCompany=this.getProfileCompany();
		if( profileCompany!=null )
		{
			sb.append("profilecompany='").append(profileCompany).append("',");
		}
		String location=this.getLocation();
		if( location!=null )
		{
			sb.append("location='").append(location).append("',");
		}
		String language=this.getLanguage();
		if( language!=null )
		{
			sb.append("language='").append(language).append("',");
		}
		String title=this.getTitle();
		if( title!=null )
		{
			sb.append("title='").append(title).append("',");
		}
		String lastupdate=this.getLastupdate();
		if( lastupdate!=null )
		{
			sb.append("lastupdate='").append(lastupdate).append("',");
		}
		int anonymized=this.getAnonymized();
		if( anonymized>=0 )
		{
			sb.append("anonymised=").append(anonymized).append(",");
		}
		String platform=this.getPlatform();
		if( platform!=null )
		{
			sb.append("platform='").append(platform).append("',");
		}
		// Removes the comma after the last field so the record closes as "...'}".
		if( sb.lastIndexOf(",")>0 )
		{
			sb.setLength(sb.lastIndexOf(","));
		}
		
		sb.append("}");
		return sb.toString();
	}
	
	/**
	 * Login is stored first because setUID may need it to query the passport service.
	 */
	public void setLoginAndUIDAndEmailAndFirstNameAndLastName(Person p) throws MQLException
	{
		this.setLogin(p.getLogin(this.m));
		this.setFirstname(p.getFirstName());
		this.setLastame(p.getLastName());
		this.setEmail(p.getEmailAddress());
		this.setUID(p.getID(this.m));
	}

	public void setLoginAndUIDAndEmailAndFirstNameAndLastName(Person p, Map<Attribute,String> profileUser) throws MQLException
	{
		this.setLogin(p.getLogin(this.m));
		this.setFirstname(p.getFirstName());
		this.setLastame(p.getLastName());
		this.setEmail(p.getEmailAddress());
		this.setUID(p.getID(this.m), profileUser);
		// Only a non-empty delegated authentication value is copied; it then appears in toString
		// but not in json.
		if( profileUser != null && profileUser.containsKey(Attribute.usingDelegatedAuthentication) && !profileUser.getOrDefault(Attribute.usingDelegatedAuthentication,"").isEmpty() )
		{
			this.setUsingDelegatedAuthentication(profileUser.get(Attribute.usingDelegatedAuthentication));
		}
	}
}
