package com.lanvebex.i3dx.rest.service.pno;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * JAXB finds this registry to build instances of the package's types; every factory method just
 * returns a fresh object with all fields unset.
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * Create a new ObjectFactory that can be used to create new instances of schema derived classes for package: com.lanvebex.i3dx.rest.service.pno
     * 
     */
    public ObjectFactory() {
    }

    /**
     * Create an instance of {@link AccessLists }
     * 
     */
    public AccessLists createAccessLists() {
        // Add a factory method here for each new bound class so that JAXB contexts built from this
        // registry can create it.
        return new AccessLists();
    }

    /**
     * Create an instance of {@link AccessList }
     * 
     */
    public AccessList createAccessList() {
        return new AccessList();
    }

    /**
     * Create an instance of {@link Error }
     * 
     */
    public Error createError() {
        return new Error();
    }

    /**
     * Create an instance of {@link OwnershipVectors }
     * 
     */
    public OwnershipVectors createOwnershipVectors() {
        return new OwnershipVectors();
    }

    /**
     * Create an instance of {@link OwnershipVector }
     * 
     */
    public OwnershipVector createOwnershipVector() {
        return new OwnershipVector();
    }

    /**
     * Create an instance of {@link Owners }
     * 
     */
    public Owners createOwners() {
        return new Owners();
    }

    /**
     * Create an instance of {@link Owner }
     * 
     */
    public Owner createOwner() {
        return new Owner();
    }

    /**
     * Create an instance of {@link Person }
     * 
     */
    public Person createPerson() {
        return new Person();
    }

    /**
     * Create an instance of {@link CollabSpace }
     * 
     */
    public CollabSpace createCollabSpace() {
        return new CollabSpace();
    }

    /**
     * Create an instance of {@link Access }
     * 
     */
    public Access createAccess() {
        return new Access();
    }

    /**
     * Create an instance of {@link BusinessObject }
     * 
     */
    public BusinessObject createBusinessObject() {
        return new BusinessObject();
    }

    /**
     * Create an instance of {@link Organization }
     * 
     */
    public Organization createOrganization() {
        return new Organization();
    }

    /**
     * Create an instance of {@link Ownership }
     * 
     */
    public Ownership createOwnership() {
        return new Ownership();
    }

    /**
     * Create an instance of {@link InheritedPath }
     * 
     */
    public InheritedPath createInheritedPath() {
        return new InheritedPath();
    }

    /**
     * Create an instance of {@link BusinessObjects }
     * 
     */
    public BusinessObjects createBusinessObjects() {
        return new BusinessObjects();
    }
}
