/*
 * Holds two static tables that declare callable EKL signatures, one for free functions and one for
 * methods, and bind each to an implementation class by its runtime name. Every row has the same
 * four-slot shape: implementation class name, EKL-visible name, an array of parameter rows, and a
 * return type name. Each parameter row is in turn a triple of strings: name, direction and type.
 * The function rows point at nested classes of EKLFunctionsImplementation, whose executeInternal
 * reads its arguments by position. The order of parameter rows must therefore match the index each
 * implementation reads, as with iArg[0] for the single declared parameter.
 */
package com.lanvebex.i3dx.kwe;

/**
 * Only static data; the tables are typed Object[][] rather than a dedicated row class, so the
 * compiler does not check row shape and every row must keep the slot order by convention.
 */
public class EKLDeclarations {
   /**
    * Function table: ReportUXMessage takes one String and ReportModifiedObjects one List, and both
    * return VoidType, which matches their implementations returning null. The first slot uses
    * Class.getName(), so for these nested classes it yields the binary name with a dollar sign,
    * for example com.lanvebex.i3dx.kwe.EKLFunctionsImplementation$ReportUXMessage. A class rename
    * follows automatically, but the second slot is a separate literal and must be changed by hand.
    * ReportModifiedObjects casts its argument to IKweList, so the List declared here and that cast
    * must stay in step.
    */
   public static Object[][] EKL_FUNCTIONS = {
         {
               EKLFunctionsImplementation.ReportUXMessage.class.getName(),
               "ReportUXMessage",
               new Object[][] {
                                 {
                                       "message", "In", "String"
                                 }
               },
               "VoidType"
         },
         {
               EKLFunctionsImplementation.ReportModifiedObjects.class.getName(),
               "ReportModifiedObjects",
               new Object[][] {
                                 {
                                       "prefixedPhysicalIDs", "In", "List"
                                 }
               },
               "VoidType"
         },
   };

   /**
    * Method table: in every row the first parameter is ThisObject, typed with an object kind
    * (DatabaseObjectType, BusinessType or RelationType), and any further rows are the actual
    * arguments; every direction is In. GetComposees is listed twice with the same implementation
    * class and name, once with ThisObject only and once with an added relationship_type String, so
    * that one class backs both arities. Result types are VoidType for the Add, Remove and Set
    * entries, Boolean for the two predicates, BusinessType for GetFrom, GetTo and GetComposer,
    * List for the collection getters, and ObjectType for GetAttributeValue.
    */
   public static Object[][] EKL_EXTERNAL_METHODS = {
         {
               EKLMethodsImplementation.AddInterface.class.getName(),
               "AddInterface",
               new Object[][] {
                                 {
                                       "ThisObject", "In", "DatabaseObjectType"
                                 },
                                 {
                                       "business_interface", "In", "String"
                                 }
               },
               "VoidType"
         },
         {
               EKLMethodsImplementation.RemoveInterface.class.getName(),
               "RemoveInterface",
               new Object[][] {
                                 {
                                       "ThisObject", "In", "DatabaseObjectType"
                                 },
                                 {
                                       "business_interface", "In", "String"
                                 }
               },
               "VoidType"
         },
         {
               EKLMethodsImplementation.SetPolicy.class.getName(),
               "SetPolicy",
               new Object[][] {
                                 {
                                       "ThisObject", "In", "DatabaseObjectType"
                                 },
                                 {
                                       "policy", "In", "String"
                                 }
               },
               "VoidType"
         },
         {
               EKLMethodsImplementation.GetRelationships.class.getName(),
               "GetRelationships",
               new Object[][] {
                                 {
                                       "ThisObject", "In", "BusinessType"
                                 },
                                 {
                                       "relationship_type", "In", "String"
                                 }
               },
               "List"
         },
         {
               EKLMethodsImplementation.GetFrom.class.getName(),
               "GetFrom",
               new Object[][] {
                                 {
                                       "ThisObject", "In", "RelationType"
                                 }
               },
               "BusinessType"
         },
         {
               EKLMethodsImplementation.GetTo.class.getName(),
               "GetTo",
               new Object[][] {
                                 {
                                       "ThisObject", "In", "RelationType"
                                 }
               },
               "BusinessType"
         },
         {
               EKLMethodsImplementation.IsComposee.class.getName(),
               "IsComposee",
               new Object[][] {
                                 {
                                       "ThisObject", "In", "BusinessType"
                                 }
               },
               "Boolean"
         },
         {
               EKLMethodsImplementation.GetComposer.class.getName(),
               "GetComposer",
               new Object[][] {
                                 {
                                       "ThisObject", "In", "BusinessType"
                                 }
               },
               "BusinessType"
         },
         {
               EKLMethodsImplementation.GetComposees.class.getName(),
               "GetComposees",
               new Object[][] {
                                 {
                                       "ThisObject", "In", "BusinessType"
                                 }
               },
               "List"
         },
         {
               EKLMethodsImplementation.GetComposees.class.getName(),
               "GetComposees",
               new Object[][] {
                                 {
                                       "ThisObject", "In", "BusinessType"
                                 },
                                 {
                                       "relationship_type", "In", "String"
                                 }
               },
               "List"
         },
         {
               EKLMethodsImplementation.GetAttributeValue.class.getName(),
               "GetAttributeValue",
               new Object[][] {
                                 {
                                       "ThisObject", "In", "DatabaseObjectType"
                                 },
                                 {
                                       "attributeName", "In", "String"
                                 }
               },
               "ObjectType"
         },
         {
               EKLMethodsImplementation.SetAttributeValue.class.getName(),
               "SetAttributeValue",
               new Object[][] {
                                 {
                                       "ThisObject", "In", "DatabaseObjectType"
                                 },
                                 {
                                       "attributeName", "In", "String"
                                 },
                                 {
                                       "attributeValue", "In", "ObjectType"
                                 },
               },
               "VoidType"
         },
         {
               EKLMethodsImplementation.HasAttributeProperty.class.getName(),
               "HasAttributeProperty",
               new Object[][] {
                                 {
                                       "ThisObject", "In", "DatabaseObjectType"
                                 },
                                 {
                                       "attributeName", "In", "String"
                                 },
                                 {
                                       "propertyName", "In", "String"
                                 }
               },
               "Boolean"
         }
   };
}
