/*
 * Holds a set of prerequisite products and records whether all of them (conjunction) or any of
 * them (disjunction) are required. The kind is fixed at creation by the two factories. Products
 * live in a hash set, so entries equal by equals collapse into one and iteration order is
 * unspecified. get gives a read-only view, and getSorted gives a fixed order.
 */
package com.lanvebex.i3dx.appsmodel.matrix.admin.util;

import com.lanvebex.i3dx.appsmodel.matrix.admin.Product;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Product Dependency
 *
 */
public final class ProductDependency {
  
  private final boolean isconjunction;
  private final Set<Product> dependencies;

  private ProductDependency(boolean isconjunction) {
    this.isconjunction = isconjunction;
    dependencies = new HashSet<>();
  }

  public static ProductDependency conjunction() {
    return new ProductDependency(true);
  }

  public static ProductDependency disjunction() {
    return new ProductDependency(false);
  }

  public void add(Product p) {
    dependencies.add(p);
  }

  public boolean isEmpty() {
    return dependencies.isEmpty();
  }

  public Collection<Product> get() {
    return Collections.unmodifiableSet(dependencies);
  }

  /**
   * Builds a fresh TreeSet copy. Products the comparator ranks as equal collapse into one, so the
   * result can be smaller than get().
   */
  public SortedSet<Product> getSorted(Comparator<Product> comparator){
    SortedSet<Product> products = new TreeSet<>(comparator);
    products.addAll(dependencies);
    return products;
  }

  public boolean isConjunction() {
    return this.isconjunction;
  }

  public boolean isDisjunction() {
    return !this.isconjunction;
  }
  
  /**
   * Renders a conjunction as, for example, AND[A,B]. A disjunction shows each name with its own
   * prerequisites, as in OR[A:NO_DEP,B:AND[C]]. An empty set gives NO_DEP.
   */
  @Override
  public String toString() {
    if(isEmpty()) return "NO_DEP";
    StringBuilder sb = new StringBuilder();
    if(isconjunction) {
    	sb.append("AND[");
    } else {
    	sb.append("OR[");
    }
    for(Product product: dependencies) {
	    if (isconjunction) {
	      sb.append(product.getName()).append(",");
	    } else {
	      sb.append(product.getName()).append(":").append(product.getPrereq().toString()).append(",");
	    }
    }
    // Each loop pass ends with a comma, so this cuts the separator left after the last product.
    if(sb.lastIndexOf(",") >0){
      sb.setLength(sb.lastIndexOf(","));
    }
    sb.append("]");
    return sb.toString();
  }

}
