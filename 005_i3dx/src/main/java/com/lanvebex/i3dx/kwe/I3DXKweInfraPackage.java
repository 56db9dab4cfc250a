package com.lanvebex.i3dx.kwe;

import com.lanvebex.knowledge_itfs.IKweDictionary;
import com.lanvebex.knowledge_itfs.KweAddLibraryAbstract;
import com.lanvebex.knowledge_itfs.KweInterfacesServices;

/***
 * 
 * 
 * KWE interface to register the EKL package at DB level
 *  
 *
 */
public class I3DXKweInfraPackage {
  
  /**
   * Adder registering the EKL libraries
   */
  public static class I3DXKweInfraPackageImpl extends KweAddLibraryAbstract{
    
    @Override
    protected void addInternal(Object library) {
      // Registration is delegated to the static method so it can also be started by hand.
      registerLibraries(library);
    }
  }
  
  /**
   *  Method to launch manually the population of types in Kweverse : 
   * @param library
   * the library passed to the KWE dictionary
   */
  public static void registerLibraries(Object library) {
    
    IKweDictionary kweDictionary = KweInterfacesServices.getKweDictionary();

    try {
      // Only EKLDeclarations is registered; its types are built by the dictionary.
      kweDictionary.addTypesToBuild(library, new Class[]{EKLDeclarations.class});

    } catch (Exception e) {
      // Any failure is reported with this fixed message and the cause is dropped.
      throw new RuntimeException("EKL on Server Functions are not supported");
    }
  }
}
