/*
 * Builds a Product step by step. The constructor creates the product from a name, and each setter
 * passes one value to it and returns the same builder, so calls can chain. Apps and prerequisites
 * are passed in one at a time. build hands back that same instance, not a copy.
 */
package com.lanvebex.i3dx.appsmodel.matrix.admin.util;

import com.lanvebex.i3dx.appsmodel.matrix.admin.Product;

import java.util.Set;
import java.util.stream.Stream;

/**
 * Product builder
 *
 */
public class ProductBuilder {
  
  /**
   * The single product under construction. Builder calls made after build still change the
   * returned product.
   */
  Product product;
  
  public ProductBuilder(String name) {
    product = new Product(name);
  }
  
  public Product build() {
    return product;
  }

  public ProductBuilder userExperience(boolean userexperience){
	  product.setUserexperience(userexperience);
	  return this;
  }
  
  public ProductBuilder option(boolean option){
	  product.option(option);
	  return this;
  }
  
  public ProductBuilder hide(boolean hide){
	  product.hide(hide);
	  return this;
  }
  
  /**
   * Rich and web client are always set as opposites: true gives rich only, false gives web only.
   */
  public ProductBuilder richClient(boolean rclient){
	  product.setRichClient(rclient);
	  product.setWebClient(!rclient);
	  return this;
  }
  
  public ProductBuilder apps(String[] apps){
	  Stream.of(apps)
	  	.forEach(this::app);
	  return this;
  }
  
  public ProductBuilder prereqs(Stream<Product> prereqs) {
	  prereqs.forEach(this::prereq);
	  return this;
  }
  
  private ProductBuilder prereq(Product prereq) {
	  product.getPrereq().add(prereq);
	  return this;
  }
  
  private ProductBuilder app(String app){
	  product.addDerivative(app);
	  return this;
  }

  public ProductBuilder title(String title) {
    product.setTitle(title);
    return this;
  }

  /**
   * Only true acts: it replaces the prerequisite holder with an empty disjunction. Call it before
   * prereqs, because prerequisites added earlier sit in the holder being replaced. false leaves
   * the current holder as it is.
   */
  public ProductBuilder pereqType(boolean optional){
    if(optional){
      product.setPrereq(ProductDependency.disjunction());
    }
    return this;
  }

  public ProductBuilder dependencies(Set<String> dependencies) {
    product.addDependency(dependencies);
    return this;
  }

  public ProductBuilder serverPart(String part) {
    product.setServerPart(part);
    return this;
  }
}
