/*
 * Relationship repository that passes exists, fetch, update, connect and disconnect straight to
 * the Matrix given at construction and lets any MQLException reach the caller. Its
 * getApplicableRoleOn overloads only build ApplicableRoleOnImpl objects in memory, without
 * touching storage.
 */
package com.lanvebex.i3dx.appsmodel.repository.mql;

import com.lanvebex.i3dx.appsmodel.matrix.IRelationship;
import com.lanvebex.i3dx.appsmodel.matrix.MQLException;
import com.lanvebex.i3dx.appsmodel.matrix.Matrix;
import com.lanvebex.i3dx.appsmodel.model.ComputingEnvironment;
import com.lanvebex.i3dx.appsmodel.repository.ApplicableRoleOn;
import com.lanvebex.i3dx.appsmodel.repository.RelationshipRepository;
import com.lanvebex.i3dx.appsmodel.repository.UserRole;

public class RelationshipRepositoryImpl implements RelationshipRepository {

  /**
   * Set once by the constructor and never checked; a null Matrix shows up as a
   * NullPointerException at the first forwarded call.
   */
  private Matrix matrix;

  public RelationshipRepositoryImpl(Matrix matrix) {
    this.matrix = matrix;
  }

  @Override
  public boolean exists(IRelationship relationship) throws MQLException {
    return matrix.exists(relationship);
  }

  @Override
  public void fetch(IRelationship relationship) throws MQLException {
    matrix.fetch(relationship);
  }

  @Override
  public void update(IRelationship relationship) throws MQLException {
    matrix.update(relationship);
  }

  @Override
  public void connect(IRelationship relationship) throws MQLException {
    matrix.connect(relationship);
  }

  @Override
  public void disconnect(IRelationship relationship) throws MQLException {
    matrix.disconnect(relationship);
  }

  /**
   * Only constructs the object; nothing is read or written here, even though MQLException is
   * declared.
   */
  @Override
  public ApplicableRoleOn getApplicableRoleOn(UserRole userRole, ComputingEnvironment computingEnvironment) throws MQLException {
    return new ApplicableRoleOnImpl(userRole, computingEnvironment);
  }

  @Override
  public ApplicableRoleOn getApplicableRoleOn(final IRelationship relationship) {
    return new ApplicableRoleOnImpl(relationship);
  }

  @Override
  public ApplicableRoleOn getApplicableRoleOn() {
    // Returns a new, empty instance on each call for the caller to fill in.
    return new ApplicableRoleOnImpl();
  }
}
