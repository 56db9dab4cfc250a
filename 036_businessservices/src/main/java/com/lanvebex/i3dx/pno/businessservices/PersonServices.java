package com.lanvebex.i3dx.pno.businessservices;

import com.calnera.apps.common.Company;
import com.calnera.apps.common.Person;
import com.calnera.apps.common.util.DocumentUtil;
import com.calnera.apps.common.util.ImageManagerImageInfo;
import com.calnera.apps.common.util.ImageManagerUtil;
import com.calnera.apps.domain.DomainConstants;
import com.calnera.apps.domain.Image;
import com.calnera.apps.domain.util.EnoviaResourceBundle;
import com.calnera.apps.domain.util.FrameworkException;
import com.calnera.apps.domain.util.MqlUtil;
import com.calnera.apps.domain.util.PropertyUtil;
import com.calnera.vplm.posbusinessmodel.PeopleConstants;
import com.calnera.vplm.posbusinessmodel.PeopleUtil;
import com.calnera.vplm.posbusinessmodel.Project;
import com.calnera.vplm.posbusinessmodel.SecurityContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import matrix.db.Context;
import matrix.db.JPO;
import matrix.util.StringList;

/**
 * Stores available services for managing Person objects
 */
public class PersonServices extends Project {
    private static final long serialVersionUID = -1235313225465290424L;

    /**
     * This selects the Employment Type attribute for the Person.
     */
    public static String SELECT_GET_EMPLOYMENT_TYPE_PERSON = "to[" + RELATIONSHIP_EMPLOYEE + "].attribute[Employment Type].value";
    
    /**
     * This selects the Project name to which the Person is assigned.
     */
    public static String SELECT_SC_PROJECT_NAME = "from[" + PeopleConstants.RELATIONSHIP_ASSIGNED_SECURITY_CONTEXT + "].to" 
            + ".from[" + PeopleConstants.RELATIONSHIP_SECURITY_CONTEXT_PROJECT + "]" 
            + ".to.name";

    /**
     * This selects the Project Title to which the Person is assigned.
     */
    public static String SELECT_SC_PROJECT_TITLE = "from[" + PeopleConstants.RELATIONSHIP_ASSIGNED_SECURITY_CONTEXT + "].to" 
            + ".from[" + PeopleConstants.RELATIONSHIP_SECURITY_CONTEXT_PROJECT + "]"
            + ".to.attribute[" + Project.ATTRIBUTE_TITLE + "].value";

    /**
     * This selects the Organization name to which the Person is assigned.
     */
    public static String SELECT_SC_ORGANIZATION_NAME = "from[" + PeopleConstants.RELATIONSHIP_ASSIGNED_SECURITY_CONTEXT + "].to" 
            + ".from[" + PeopleConstants.RELATIONSHIP_SECURITY_CONTEXT_ORGANIZATION + "]"
            + ".to.name";

    /**
     * This selects the Organization Title to which the Person is assigned.
     */
    public static String SELECT_SC_ORGANIZATION_TITLE = "from[" + PeopleConstants.RELATIONSHIP_ASSIGNED_SECURITY_CONTEXT + "].to" 
            + ".from[" + PeopleConstants.RELATIONSHIP_SECURITY_CONTEXT_ORGANIZATION + "]"
            + ".to.attribute[" + Project.ATTRIBUTE_TITLE + "].value";
    
    /**
     * This selects the Role Name to which the Person is assigned.
     */
    public static String SELECT_SC_ROLE_NAME = "from[" + PeopleConstants.RELATIONSHIP_ASSIGNED_SECURITY_CONTEXT + "].to" 
            + ".from[" + PeopleConstants.RELATIONSHIP_SECURITY_CONTEXT_ROLE + "]" 
            + ".to.name";

    /**
     * This selects the Project Physical ID to which the Person is assigned.
     */
    public static String SELECT_SC_PROJECT_PID = "from[" + PeopleConstants.RELATIONSHIP_ASSIGNED_SECURITY_CONTEXT + "].to" 
            + ".from[" + PeopleConstants.RELATIONSHIP_SECURITY_CONTEXT_PROJECT + "]"
            + ".to.physicalid";

    /**
     * This selects the Organization Physical ID to which the Person is assigned.
     */
    public static String SELECT_SC_ORGANIZATION_PID = "from[" + PeopleConstants.RELATIONSHIP_ASSIGNED_SECURITY_CONTEXT + "].to" 
            + ".from[" + PeopleConstants.RELATIONSHIP_SECURITY_CONTEXT_ORGANIZATION + "]"
            + ".to.physicalid";
    
    /**
     * This selects the Role Physical ID to which the Person is assigned.
     */
    public static String SELECT_SC_ROLE_PID = "from[" + PeopleConstants.RELATIONSHIP_ASSIGNED_SECURITY_CONTEXT + "].to" 
            + ".from[" + PeopleConstants.RELATIONSHIP_SECURITY_CONTEXT_ROLE + "]" 
            + ".to.physicalid";

    /**
     * This selects the preferred Project name.
     */
    public static String SELECT_SC_PREFERRED_PROJECT_NAME = "from[" + PeopleConstants.RELATIONSHIP_SECURITY_CONTEXT_PROJECT + "]" 
            + ".to.name";

    /**
     * This selects the preferred Project physical ID.
     */
    public static String SELECT_SC_PREFERRED_PROJECT_PID = "from[" + PeopleConstants.RELATIONSHIP_SECURITY_CONTEXT_PROJECT + "]" 
            + ".to.physicalid";

    /**
     * This selects the preferred Project Title.
     */
    public static String SELECT_SC_PREFERRED_PROJECT_TITLE = "from[" + PeopleConstants.RELATIONSHIP_SECURITY_CONTEXT_PROJECT + "]" 
            + ".to.attribute[" + Project.ATTRIBUTE_TITLE + "].value";
    
    /**
     * This selects the preferred Organization name.
     */
    public static String SELECT_SC_PREFERRED_ORGANIZATION_NAME = "from[" + PeopleConstants.RELATIONSHIP_SECURITY_CONTEXT_ORGANIZATION + "]" 
            + ".to.name";
    
    /**
     * This selects the preferred Organization Title.
     */
    public static String SELECT_SC_PREFERRED_ORGANIZATION_TITLE = "from[" + PeopleConstants.RELATIONSHIP_SECURITY_CONTEXT_ORGANIZATION 
        + "].to.attribute[" + Project.ATTRIBUTE_TITLE + "].value";

    /**
     * This selects the preferred Organization Physical ID.
     */
    public static String SELECT_SC_PREFERRED_ORGANIZATION_PID = "from[" + PeopleConstants.RELATIONSHIP_SECURITY_CONTEXT_ORGANIZATION + "]" 
            + ".to.physicalid";
    
    /**
     * This selects the preferred Role name.
     */
    public static String SELECT_SC_PREFERRED_ROLE_NAME = "from[" + PeopleConstants.RELATIONSHIP_SECURITY_CONTEXT_ROLE + "]" 
            + ".to.name";

    /**
     * This selects the preferred Role Physical ID.
     */
    public static String SELECT_SC_PREFERRED_ROLE_PID = "from[" + PeopleConstants.RELATIONSHIP_SECURITY_CONTEXT_ROLE + "]" 
            + ".to.physicalid";

    /**
     * This selects the Person involved Company Physical ID.
     */
    public static String SELECT_COMPANY_EMPLOYMENT_PID = "to[" + RELATIONSHIP_EMPLOYEE + "].from.physicalid";

    /**
     * This selects the Person involved Company Title.
     */
    public static String SELECT_COMPANY_EMPLOYMENT_TITLE = "to[" + RELATIONSHIP_EMPLOYEE + "].from.attribute[" + Project.ATTRIBUTE_TITLE + "].value";


    /**
     * Create a new person.
     */
    public static void createPerson(
            Context context,
            String name,
            String firstname,
            String lastname,
            String email,
            String address,
            String phoneNumber,
            String[] allowedApplicationNames,
            ArrayList<SecurityContext> securityContexts,
            Company company,
            boolean put_online) throws Exception {

        // The vault is read from the company so that the admin person and the Person business
        // object are created in the same vault as their employer.
        company.open(context);
        String vault = company.getVault();
        company.close(context);
        
        // The admin person has to exist before the business object is created and owned under the
        // same name, and before products and security contexts are granted to it by name.
        PeopleUtil.createAdminPerson(context, name, vault);
        
        Person person = new Person();
        person.createAndConnect(context,
                DomainConstants.TYPE_PERSON, 
                name,
                "-",
                DomainConstants.POLICY_PERSON,
                vault,
                DomainConstants.RELATIONSHIP_EMPLOYEE,
                company,
                true);
        // Ownership is given to the new person, so the person owns their own record rather than
        // the user who ran the creation.
        person.setOwner(context, name);
       
        // When put_online is false the person stays in the initial state of the person policy.
        // When it is true, promote moves it exactly one state forward.
        if (put_online)
        person.promote(context);
        
        // The attribute writes come after the connect and the optional promote, so they act on the
        // final object. The object is opened, updated and closed here as one unit.
        person.open(context);
        person.setAttributeValue(context, Person.ATTRIBUTE_FIRST_NAME,firstname);
        person.setAttributeValue(context, Person.ATTRIBUTE_LAST_NAME,lastname);
        person.setAttributeValue(context, Person.ATTRIBUTE_EMAIL_ADDRESS,email);
        person.setAttributeValue(context, Person.ATTRIBUTE_ADDRESS,address);
        person.setAttributeValue(context, Person.ATTRIBUTE_WORK_PHONE_NUMBER,phoneNumber);
        person.update(context);
        person.close(context);
        
        // One MQL call is made per application name, so a failure partway leaves earlier products
        // granted. A null array throws here, after the person has already been created.
        for (int i = 0; i < allowedApplicationNames.length; i++)
            MqlUtil.mqlCommand(context, "modify person $1 add product $2", new String[]{name, allowedApplicationNames[i]});
        
        // Every created person is added as a user of this command, whatever applications or
        // security contexts were passed.
        MqlUtil.mqlCommand(context, "modify command $1 add user $2", new String[]{"vplm::ENOVIA_CollaborativeSpace_Create", name});
        // An empty list leaves the person without any security context assignment. Each context is
        // assigned on its own, so a failure partway leaves some contexts assigned.
        for (SecurityContext security_context : securityContexts)
            security_context.assignPersons(context, new StringList(name));
        
    }

	// -------------------------------------------------------------------------------------------------------------------------------
    //                                                Person Image Helpers
    // -------------------------------------------------------------------------------------------------------------------------------

    public ImageManagerImageInfo setImage(Context context, String fileName, String mcsURL, String jobTicket) throws FrameworkException {
        // All three arguments must be non-empty. The check runs before any lookup or deletion, so
        // a bad call leaves the current image untouched.
        if(fileName==null || fileName.isEmpty() || jobTicket==null || jobTicket.isEmpty() || mcsURL == null || mcsURL.isEmpty()) {
            throw new FrameworkException("Illegal call of method");
        }
        // The allowed list is lowercased once and then searched as plain text. A substring match
        // passes, so an extension contained in a longer format name is accepted.
        String formats = EnoviaResourceBundle.getProperty(context, "emxComponents.ImageManager.AllowedFormats").toLowerCase();

        // This takes the text after the last dot. For "photo.JPG" it gives "JPG", which is
        // compared as "jpg". A name with no dot yields the whole name, because lastIndexOf returns
        // -1 and the substring starts at 0.
        String fileExtension = fileName.substring(fileName.lastIndexOf(".")+1,fileName.length());
        if(formats.indexOf(fileExtension.toLowerCase())<0) {
            throw new FrameworkException("Invalid name: "+fileExtension);
        }
        // A person holds at most one image here. The same file name returns the current image
        // unchanged, and a different name deletes the old image once the new one passed the check.
        ImageManagerImageInfo image = getImageInfo(context, mcsURL);
        if(image!=null) {
            if(image.getImageName().equals(fileName)) {
                return image;
            } else {
                deleteImageInternal(context, image.getImageName());
            }
        }
        // The keys and the numbered suffixes ("fileName0", "format0" with "noOfFiles" 1) are the
        // request shape read by emxImageManager associateImage, which here always receives one
        // file.
        Map paramMap = new HashMap();
        paramMap.put("objectId", this.getInfo(context, SELECT_ID));
        paramMap.put("fileName0", fileName);
        paramMap.put(DocumentUtil.getJobReceiptParameterName(context), jobTicket);
        paramMap.put("mcsUrl", mcsURL);
        paramMap.put("noOfFiles", "1");
        paramMap.put("format0", FORMAT_GENERIC);
        paramMap.put("type", TYPE_IMAGE_HOLDER);
        paramMap.put("policy",POLICY_IMAGE_HOLDER);
        paramMap.put("parentId", "");
        paramMap.put("objectAction", "image");
        paramMap.put("fcsEnabled", "true");
        paramMap.put("store", PropertyUtil.getSchemaProperty(context,"store_ImageStore"));
        try {
            // The returned map is not used. Any failure is rethrown as FrameworkException, so
            // callers see one exception type.
            Map result = (Map)JPO.invoke(context, "emxImageManager", null, "associateImage", JPO.packArgs(paramMap), Map.class);
        } catch (Exception ex) {
            throw new FrameworkException(ex);
        }
        // The info is read again after association, so the caller gets the image as stored rather
        // than as requested.
        return getImageInfo(context, mcsURL);
    }

    /**
     * This returns null when the person has no image holder, or one with no images. A non-empty MCS
     * URL is required even then.
     */
    public ImageManagerImageInfo getImageInfo(Context context, String mcsURL) throws FrameworkException {
        if(mcsURL==null || mcsURL.isEmpty()) {
            throw new FrameworkException("Illegal call of method");
        }
        Image imageReference = getImageObject(context);
        if(imageReference==null) return null;

        HashMap requestMap = new HashMap();
        requestMap.put("MCSURL", mcsURL);

        try {
            // Only the first entry of the viewer data is returned, and null when the holder has no
            // images. Any failure is wrapped as FrameworkException.
            List images = ImageManagerUtil.getImageViewerData(context, imageReference, requestMap, ImageManagerUtil.defaultThumbnailUrl(context));
            return images.isEmpty() ? null : (ImageManagerImageInfo)images.get(0);
        } catch (Exception ex) {
            throw new FrameworkException(ex);
        }
    }

    /**
     * This assumes an image holder exists. It is only called after getImageInfo found one.
     */
    private void deleteImageInternal(Context context, String fileName) throws FrameworkException {
        Image imageReference = getImageObject(context);
        imageReference.deleteImages(context, new String [] {fileName});
    }
}
