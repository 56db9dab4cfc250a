package com.lanvebex.i3dx.appsmodel.repository;

import com.lanvebex.i3dx.appsmodel.matrix.IRelationship;
import com.lanvebex.i3dx.appsmodel.matrix.MQLException;
import com.lanvebex.i3dx.appsmodel.model.ComputingEnvironment;

/**
 * Interface to query and update the {@link IRelationship} relationships. <br>
 */
public interface RelationshipRepository {

  /**
   * Tells if the provided {@link IRelationship relationship} exists
   *
   * @param relationship to test
   * @return true if the relationship exists, false otherwise
   */
  public boolean exists(
      /* inout */ IRelationship relationship)
      throws MQLException;

  /**
   * Fetches the data ID, targets type , attributes and connected business objects for a
   * relationship. The method is bi-directional, if a business object type is provided, then a
   * business object ID is returned
   *
   * @param relationship to populate
   */
  public void fetch(
      /* inout */ IRelationship relationship)
      throws MQLException;

  /**
   * Create a new relationship into ENOVIA.
   *
   * @param relationship
   */
  public void connect(
      /* in */ IRelationship relationship)
      throws MQLException;

  /**
   * Disconnect an existing relationship from ENOVIA.
   *
   * @param relationship
   */
  public void disconnect(
      /* in */ IRelationship relationship)
      throws MQLException;

  /**
   * Update the relationship attributes but not the neighbors
   *
   * @param relationship to update
   */
  public void update(
      /* in */ IRelationship relationship)
      throws MQLException;

  /**
   * Find the entries specifying the given role restrictions
   *
   * @param role to consider
   * @param computingEnvironment to consider
   * @return The found role details
   * @throws MQLException
   */
  public ApplicableRoleOn getApplicableRoleOn(
      /* in */ UserRole role,
      /* in */ ComputingEnvironment computingEnvironment)
      throws MQLException;

  /* ************************************************* */
  /* Specialized Append functions for optimization */
  /* ************************************************* */

  /**
   * Load the applicable role for the given relationship
   *
   * @param relationship to consider
   * @return the applicable role
   */
  public ApplicableRoleOn getApplicableRoleOn(
      /* in */ IRelationship relationship);

  /**
   * Generic loader to fetch the applicable roles on the matrix.
   *
   * @return A walkthrough structure on the applicable roles information
   */
  public ApplicableRoleOn getApplicableRoleOn();
}
