/*
 * Exercises the person and organisation services against objects built through the Kernel, then
 * reads the results back with Kernel selects and the services' own getters. Helpers create
 * companies and image-holding persons, and each test builds the tree it needs, such as parents,
 * departments, members, projects or security contexts. Each test uses names of its own, and
 * searches such as "Page*" match by name, so names must stay apart. Two tests set a system
 * property and clear it in a finally block so that the setting does not reach later tests.
 */
package com.lanvebex.i3dx.pno.businessservices;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.calnera.apps.common.Company;
import com.calnera.apps.common.Department;
import com.calnera.apps.common.Organization;
import com.calnera.apps.domain.DomainConstants;
import com.calnera.apps.domain.Image;
import com.calnera.apps.domain.util.MapList;
import com.calnera.vplm.posbusinessmodel.PeopleConstants;
import com.calnera.vplm.posbusinessmodel.Project;
import com.calnera.vplm.posbusinessmodel.SecurityContext;

import matrix.db.BusinessObjectWithSelectList;
import matrix.db.Context;
import matrix.db.Kernel;
import matrix.util.StringList;

/** The person and organisation services on the kernel stand-in. */
class BusinessServicesTest {

    /**
     * JUnit makes a new instance for each test, so each test gets its own "creator" context. The
     * Kernel data behind it is reached through Kernel.get() in every test.
     */
    private final Context ctx = new Context("", "creator", "");

    /** A person whose image holder holds the given image names ("|" between them, none when empty). */
    private static PersonServices personWithImages(Context ctx, String name, String images) throws Exception {
        // The person is created first, then an image holder object whose "Image Names" attribute
        // holds the names. The holder is connected to the person with the image-holder
        // relationship, which is how getImageInfo and setImage reach it.
        PersonServices p = new PersonServices();
        p.createObject(ctx, "Person", name, "-", "Person", "vplm");
        // The raw Kernel object is wrapped as an Image only so that setAttributeValue and
        // getObjectId can be used on it.
        Image holder = new Image(Kernel.get().createObject(ctx, DomainConstants.TYPE_IMAGE_HOLDER, name, "",
                DomainConstants.POLICY_IMAGE_HOLDER, "vplm").id);
        holder.setAttributeValue(ctx, "Image Names", images);
        // The direction matters: the person is the from side and the holder the to side of the
        // image-holder relationship.
        Kernel.get().connect(ctx, DomainConstants.RELATIONSHIP_IMAGE_HOLDER, Kernel.get().object(p.getObjectId()),
                Kernel.get().object(holder.getObjectId()));
        return p;
    }

    /**
     * An empty parent makes a top-level company. The name is also stored as the "Title" attribute.
     */
    private static Company company(Context ctx, String name, String parent) throws Exception {
        return OrganizationServices.createCompany(ctx, name, "d", parent, ServiceConstants.TYPE_COMPANY, Map.of("Title", name));
    }

    @Test
    void createPersonMakesAnEmployeeWithProductsAndSecurityContext() throws Exception {
        Company acme = company(ctx, "Acme", "");
        Project space = new Project();
        space.createObject(ctx, "Project", "Space1", "", "Project", "vplm");
        space.setAttributeValue(ctx, "Title", "Space One");
        SecurityContext sc = new SecurityContext();
        sc.createObject(ctx, ServiceConstants.TYPE_SECURITY_CONTEXT, "Reader.Acme.Space1", "", "SC", "vplm");
        // This link from the security context to the project is what SELECT_SC_PROJECT_TITLE later
        // follows to read "Space One".
        Kernel.get().connect(ctx, PeopleConstants.RELATIONSHIP_SECURITY_CONTEXT_PROJECT,
                Kernel.get().object(sc.getObjectId()), Kernel.get().object(space.getObjectId()));

        PersonServices.createPerson(ctx, "jdoe", "John", "Doe", "j@acme.test", "1 Road", "123",
                new String[] { "CSV", "IFW" }, new ArrayList<>(List.of(sc)), acme, true);

        // The find is expected to return exactly one match; get(0) fails the test if the person
        // was not created.
        Kernel.Bus p = Kernel.get().find("Person", "jdoe", "-", "").get(0);
        assertEquals("Active", p.state);
        assertEquals("jdoe", p.owner);
        assertEquals("John", p.attributes.get("First Name"));
        assertEquals(List.of(acme.getObjectId()), Kernel.get().select(p, PersonServices.SELECT_COMPANY_EMPLOYMENT_PID));
        assertEquals(List.of("Space One"), Kernel.get().select(p, PersonServices.SELECT_SC_PROJECT_TITLE));
        assertEquals(java.util.Set.of("CSV", "IFW"), Kernel.get().adminList("person", "jdoe", "product"));
        assertTrue(Kernel.get().adminList("command", "vplm::ENOVIA_CollaborativeSpace_Create", "user").contains("jdoe"));
        // Connecting as jdoe only succeeds if createPerson also made a login user of that name.
        new Context("", "jdoe", "").connect();
        // Creating a second person with the name jdoe must throw, even with empty details and no
        // products.
        assertThrows(Exception.class, () -> PersonServices.createPerson(ctx, "jdoe", "J", "D", "", "", "",
                new String[0], new ArrayList<>(), acme, false));
    }

    @Test
    void organisationsAreCreatedUnderTheirParent() throws Exception {
        Company host = company(ctx, "Host", "");
        Company sub = company(ctx, "Sub", "Host");
        // The fifth argument is the parent's type. Here the parent "Sub" is a company, while in
        // the potential-parents test the department "PPChild" gets TYPE_DEPARTMENT for its parent
        // "PPTop".
        Department dep = OrganizationServices.createDepartment(ctx, "Dep", null, "Sub", ServiceConstants.TYPE_COMPANY, Map.of());
        assertEquals("Host", sub.getInfo(ctx, OrganizationServices.SELECT_PARENT_COMPANY));
        assertEquals("Sub", dep.getInfo(ctx, OrganizationServices.SELECT_PARENT_DEPARTMENT));
        assertEquals("Active", dep.getInfo(ctx, DomainConstants.SELECT_CURRENT));
        assertEquals(sub.getObjectId(), OrganizationServices.getOrganizationParent(ctx, dep).getObjectId());
        // A company created with an empty parent has no organisation parent, so the call gives
        // null rather than throwing.
        assertNull(OrganizationServices.getOrganizationParent(ctx, host));
        Exception e = assertThrows(Exception.class, () -> OrganizationServices.createBusinessUnit(ctx, "BU", null,
                "Nowhere", ServiceConstants.TYPE_COMPANY, Map.of()));
        assertEquals("Parent organization not found.", e.getMessage());
        // Only organisation types are accepted for the search; passing "Person" gives the exact
        // message checked below.
        e = assertThrows(Exception.class, () -> OrganizationServices.searchOrganization(ctx, "Host", "Person"));
        assertEquals("Type not valid. Person given.", e.getMessage());
    }

    @Test
    void organisationNamesAreCheckedForUseAndBadCharacters() throws Exception {
        company(ctx, "Used", "");
        assertTrue(OrganizationServices.isOrganizationNameAlreadyUsed(ctx, "Used"));
        assertFalse(OrganizationServices.isOrganizationNameAlreadyUsed(ctx, "Unused"));
        // A semicolon counts as a bad character, while spaces and hyphens do not.
        assertTrue(OrganizationServices.organizationNameHasBadChars("a;b"));
        assertFalse(OrganizationServices.organizationNameHasBadChars("a b-c"));
    }

    @Test
    void updateParentMovesTheOrganisationOnce() throws Exception {
        company(ctx, "P1", "");
        company(ctx, "P2", "");
        Department dep = OrganizationServices.createDepartment(ctx, "Mover", null, "P1", ServiceConstants.TYPE_COMPANY, Map.of());
        Organization p1 = OrganizationServices.getOrganizationParent(ctx, dep);
        Organization p2 = OrganizationServices.searchOrganization(ctx, "P2", ServiceConstants.TYPE_COMPANY);
        // updateOrganizationParent returns the new parent.
        assertEquals(p2, OrganizationServices.updateOrganizationParent(ctx, dep, p1, p2));
        // The select returns exactly ["P2"], so the link to P1 was removed and not merely joined
        // by a second one.
        assertEquals(List.of("P2"), Kernel.get().select(Kernel.get().object(dep.getObjectId()), OrganizationServices.SELECT_PARENT_DEPARTMENT));
        // Passing the same organisation as both old and new parent still returns it.
        assertEquals(p2, OrganizationServices.updateOrganizationParent(ctx, dep, p2, p2));
    }

    @Test
    void potentialParentsLeaveOutSelfOtherCompaniesAndDescendants() throws Exception {
        String host = Company.getHostCompany(ctx);
        String hostName = new Company(host).getInfo(ctx, "name");
        company(ctx, "Other", "");
        // The tree here is host → PPTop → PPChild, plus host → PPSibling, with "Other" as a
        // separate top-level company. For PPTop, only host and PPSibling may be parents.
        Department top = OrganizationServices.createDepartment(ctx, "PPTop", null, hostName, ServiceConstants.TYPE_COMPANY, Map.of());
        OrganizationServices.createDepartment(ctx, "PPChild", null, "PPTop", ServiceConstants.TYPE_DEPARTMENT, Map.of());
        OrganizationServices.createDepartment(ctx, "PPSibling", null, hostName, ServiceConstants.TYPE_COMPANY, Map.of());
        MapList parents = OrganizationServices.buildPotentialParentList(ctx, top, "", new StringList("name"));
        List<Object> names = new ArrayList<>();
        parents.forEach(m -> names.add(m.get("name")));
        assertTrue(names.contains(hostName) && names.contains("PPSibling"));
        assertFalse(names.contains("PPTop") || names.contains("PPChild") || names.contains("Other"));
        // A filter holding a single quote makes the call throw instead of running the search.
        assertThrows(Exception.class, () -> OrganizationServices.buildPotentialParentList(ctx, top, "x'y", new StringList()));
    }

    @Test
    void organisationPagesHoldFiftySortedByName() throws Exception {
        // The loop creates 52 companies, named Page00 to Page51.
        for (int i = 0; i < 52; i++) {
            company(ctx, String.format("Page%02d", i), "");
        }
        // Pages hold 50 names sorted by name and are numbered from 1. Page 1 takes Page00 to
        // Page49, so page 2 holds only Page50 and Page51.
        BusinessObjectWithSelectList p2 = OrganizationServices.getOrganizationPage(ctx, "Page*", new StringList("name"), "", 2);
        assertEquals(2, p2.size());
        assertEquals("Page51", p2.get(1).getSelectData("name"));
        // Page 0 lies before the first page and gives null.
        assertNull(OrganizationServices.getOrganizationPage(ctx, "Page*", new StringList("name"), "", 0));
    }

    @Test
    void membersAreAddedListedAndRemoved() throws Exception {
        company(ctx, "Club", "");
        Kernel.get().createObject(ctx, "Person", "member1", "-", "Person", "vplm");
        OrganizationServices.addMember(ctx, "Club", "member1");
        MapList members = OrganizationServices.getMembers(ctx, "Club", "*");
        assertEquals("member1", members.get(0).get(DomainConstants.SELECT_NAME));
        // A listed member map also carries the company name select, which shows the member link to
        // "Club".
        assertEquals("Club", members.get(0).get(com.calnera.apps.common.Person.SELECT_COMPANY_NAME));
        OrganizationServices.removeMember(ctx, "Club", "member1");
        // After removal the member list for "Club" is empty, not null.
        assertTrue(OrganizationServices.getMembers(ctx, "Club", "*").isEmpty());
    }

    @Test
    void aReplacementWithAFormatNotAllowedKeepsTheOldImage() throws Exception {
        // Only the jpg and png extensions are allowed while this property is set.
        System.setProperty("emxComponents.ImageManager.AllowedFormats", "jpg,png");
        try {
            PersonServices p = personWithImages(ctx, "imgKeeper", "old.jpg");
            // "new.exe" has an extension outside the list, so setImage throws. The next line shows
            // that the stored name is still "old.jpg".
            assertThrows(Exception.class, () -> p.setImage(ctx, "new.exe", "http://fcs", "ticket"));
            assertEquals("old.jpg", p.getImageInfo(ctx, "http://fcs").getImageName());
        } finally {
            System.clearProperty("emxComponents.ImageManager.AllowedFormats");
        }
    }

    @Test
    void anImageHolderWithoutImagesGivesNoImage() throws Exception {
        // An empty "Image Names" value means the holder names no image, and getImageInfo gives
        // null.
        assertNull(personWithImages(ctx, "imgEmpty", "").getImageInfo(ctx, "http://fcs"));
    }

    @Test
    void solutionNamesTranslateBothWays() {
        assertEquals("Advanced", ServiceConstants.solutionTranslatedIntoExternal("VPM"));
        assertEquals("Team", ServiceConstants.solutionTranslatedIntoInternal("Baseline"));
        // A name with no mapping is returned unchanged.
        assertEquals("Other", ServiceConstants.solutionTranslatedIntoInternal("Other"));
    }
}
