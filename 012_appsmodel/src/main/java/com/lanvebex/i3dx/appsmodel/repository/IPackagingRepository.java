package com.lanvebex.i3dx.appsmodel.repository;

import com.lanvebex.i3dx.appsdrivers.matrix.mql.MQLDriverV2;
import com.lanvebex.i3dx.appsmodel.licenses.DSLSException;
import com.lanvebex.i3dx.appsmodel.matrix.admin.Product;

import java.io.IOException;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import matrix.util.MatrixException;

/**
 * Implementations read product data from MQL for the lookup methods and from the injected
 * WACheckPackaging facade for product().
 */
public interface IPackagingRepository {

  /**
   * return true if the product is a platform
   *
   * @param product
   * @return
   * @throws IOException
   * @throws MatrixException
   */
  public abstract boolean isPlatform(String product) throws IOException, MatrixException;

  /**
   * inject the MQLDriver
   *
   * @param driver
   * @return
   */
  public abstract PackagingRepository driver(MQLDriverV2 driver);

  /**
   * returns all products
   *
   * @return
   * @throws IOException
   * @throws MatrixException
   */
  public abstract Map<Product, Product> getProducts() throws IOException, MatrixException;

  /**
   * fetch all roles for the product
   *
   * @param product
   * @return
   * @throws IOException
   * @throws MatrixException
   */
  public abstract Set<Product> getRolesFrom(String product)
      throws IOException, MatrixException;

  /**
   * fetch data about the product
   *
   * @param product
   * @return
   * @throws IOException
   * @throws MatrixException
   */
  public abstract Optional<Product> fetchProduct(String product)
      throws IOException, MatrixException;

  /**
   * returns product using WACheckPackaging
   *
   * @param product
   * @return
   * @throws DSLSException
   */
  public abstract PackagingRepository.PackagingProduct product(String product) throws DSLSException;

  /**
   * Replaces the WACheckPackaging facade used by product() lookups and returns this instance so
   * calls can be chained.
   */
  public abstract IPackagingRepository packaging(IWACheckPackaging waCheckPackaging);



}
