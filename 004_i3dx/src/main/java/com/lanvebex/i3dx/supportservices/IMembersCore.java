package com.lanvebex.i3dx.supportservices;

import com.lanvebex.i3dx.appsdrivers.matrix.mql.MQLDriverV2;
import com.lanvebex.i3dx.appsdrivers.matrix.mql.MQLObjectV2;
import com.lanvebex.i3dx.appsdrivers.matrix.mql.QueryBuilder;
import com.lanvebex.i3dx.appsmodel.licenses.License;
import com.lanvebex.i3dx.appsmodel.matrix.MQLException;
import com.lanvebex.i3dx.appsmodel.matrix.Matrix;
import com.lanvebex.i3dx.appsmodel.model.ComputingEnvironment;
import com.lanvebex.i3dx.appsmodel.model.HistoryEvent;
import com.lanvebex.i3dx.appsmodel.model.Person;
import com.lanvebex.i3dx.appsmodel.model.Tenant;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import matrix.util.MatrixException;

/**
 * Interface for core of members services
 */
public interface IMembersCore {

    /**
     * Set {@link Matrix} object to execute query or for tenant corners
     * 
     * @param matrix
     */
    public void setMatrix(Matrix matrix);

    /**
     * Return members mapped to their computing environments
     * 
     * @param roles
     * @return
     * @throws MatrixException
     */
    public Map<Person, Set<ComputingEnvironment>> getMembersWithEnvs(String roles) throws MatrixException;

    /**
     * Get member by email
     * 
     * @param email
     * @return
     * @throws Exception
     */
    public Person getMember(String email) throws Exception;

    /**
     * Get licenses given to a member
     * 
     * @param email
     * @return
     * @throws Exception
     */
    public Set<Tenant> getLicensesPerTenantOfMember(String email) throws Exception;

    /**
     * Get tenants where a member is
     * 
     * @param email
     * @return
     * @throws Exception
     */
    public Set<Tenant> getTenantsOfMember(String email) throws Exception;

    /**
     * Get history of member
     * 
     * @param email
     * @return
     * @throws Exception
     */
    public Set<HistoryEvent> getHistoryOfMember(String email) throws Exception;

    /**
     * Execute MQL Driver
     * 
     * @param driver
     * @param queryBuilder
     * @return
     * @throws MatrixException
     */
    public List<MQLObjectV2> execute(final MQLDriverV2 driver, QueryBuilder queryBuilder) throws MatrixException;

    /**
     * Return map {EnvId->set(license)} for this member
     * 
     * @param email
     * @param envs
     * @return HashMap {id_tenant->set(license)}
     * @throws MQLException
     * @throws MatrixException
     */
    public HashMap<String, Set<License>> getMapEnvLicensesOfMember(String email, Set<Tenant> envs) throws MQLException, MatrixException;

    /**
     * Get person by email
     * 
     * @param email
     * @return
     */
    public Person getPerson(String email);

}
