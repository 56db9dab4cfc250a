package com.lanvebex.i3dx.rest.tagentity;

import jakarta.xml.bind.annotation.XmlRegistry;

/**
 * This object contains factory methods for each
 * Java content interface and Java element interface
 * generated in the com.lanvebex.i3dx.rest.tagentity package.
 * <p>An ObjectFactory allows you to programatically
 * construct new instances of the Java representation
 * for XML content. The Java representation of XML
 * content can consist of schema derived interfaces
 * and classes representing the binding of schema
 * type definitions, element declarations and model
 * groups.  Factory methods for each of these are
 * provided in this class.
 *
 */
@XmlRegistry
public class ObjectFactory
{

    /**
     * Create a new ObjectFactory that can be used to create new instances of schema derived classes for package: com.lanvebex.i3dx.rest.tagentity
     *
     */
    public ObjectFactory()
    {
    }

    /**
     * Create an instance of {@link LiteralList }
     *
     */
    public LiteralList createLiteralList()
    {
        // JAXB finds the bound classes through this @XmlRegistry; a new bound type needs its
        // create method here.
        return new LiteralList();
    }

    /**
     * Create an instance of {@link TagList }
     *
     */
    public TagList createTagList()
    {
        return new TagList();
    }

    /**
     * Create an instance of {@link SubjectTags }
     *
     */
    public SubjectTags createSubjectTags()
    {
        return new SubjectTags();
    }

    /**
     * Create an instance of {@link ErrorInfo }
     *
     */
    public ErrorInfo createErrorInfo()
    {
        return new ErrorInfo();
    }

    /**
     * Create an instance of {@link PredicateList }
     *
     */
    public PredicateList createPredicateList()
    {
        return new PredicateList();
    }

    /**
     * Create an instance of {@link PredicateEntity }
     *
     */
    public PredicateEntity createPredicateEntity()
    {
        return new PredicateEntity();
    }

    /**
     * Create an instance of {@link TagCriteriaList }
     *
     */
    public TagCriteriaList createTagCriteriaList()
    {
        return new TagCriteriaList();
    }

    /**
     * Create an instance of {@link TagCriteria }
     *
     */
    public TagCriteria createTagCriteria()
    {
        return new TagCriteria();
    }

    /**
     * Create an instance of {@link InputTagList }
     *
     */
    public InputTagList createInputTagList()
    {
        return new InputTagList();
    }

    /**
     * Create an instance of {@link InputTag }
     *
     */
    public InputTag createInputTag()
    {
        return new InputTag();
    }

    /**
     * Create an instance of {@link LiteralList.Literal }
     *
     */
    public LiteralList.Literal createLiteralListLiteral()
    {
        // The nested class is reached through its outer class, LiteralList.Literal.
        return new LiteralList.Literal();
    }

    /**
     * Create an instance of {@link ETag }
     *
     */
    public ETag createETag()
    {
        return new ETag();
    }

    /**
     * Create an instance of {@link Thing }
     *
     */
    public Thing createThing()
    {
        return new Thing();
    }

    /**
     * Create an instance of {@link ThingCriterion }
     *
     */
    public ThingCriterion createThingCriterion()
    {
        return new ThingCriterion();
    }

    /**
     * Create an instance of {@link LiteralBase }
     *
     */
    public LiteralBase createLiteralBase()
    {
        return new LiteralBase();
    }

    /**
     * Create an instance of {@link Ownership }
     *
     */
    public Ownership createOwnership()
    {
        return new Ownership();
    }

    /**
     * Create an instance of {@link Object }
     *
     */
    public Object createObject()
    {
        // Returns the package's Object type, not java.lang.Object.
        return new Object();
    }

}
