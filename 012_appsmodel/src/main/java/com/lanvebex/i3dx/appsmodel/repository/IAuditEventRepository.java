package com.lanvebex.i3dx.appsmodel.repository;

import com.lanvebex.i3dx.appsdrivers.matrix.mql.MQLDriverV2;
import com.lanvebex.i3dx.appsmodel.matrix.MQLException;
import com.lanvebex.i3dx.appsmodel.matrix.mql.factory.MQLStatement;
import com.lanvebex.i3dx.appsmodel.model.AuditEvent;
import com.lanvebex.i3dx.appsmodel.model.util.AuditEventDTO;
import com.lanvebex.i3dx.appsmodel.model.util.AuditEventUtil;

import java.io.IOException;
import java.io.Reader;
import java.text.ParseException;
import java.util.List;
import java.util.Map;

import matrix.util.MatrixException;

/**
 * Audit events are created, fetched and queried through MQL, with raw statement execution exposed
 * alongside.
 */
public interface IAuditEventRepository extends CrudRepository {
    void setMQLDriver(MQLDriverV2 driver);
    /**
     * Saving may need a date parse, hence the ParseException alongside MQL errors.
     */
    boolean save(AuditEventDTO event) throws MQLException, ParseException;
    boolean fetch(AuditEvent auditEvent) throws MQLException;
    boolean create(AuditEvent auditEvent);
    /**
     * Existence is checked by event name.
     */
    boolean exist(String name) throws MQLException;

    /**
     * Return the list of AuditEventDto corresponding to filter
     * @param filter Filter on AuditEventDto
     * @return audit event list
     * @throws MQLException   exception raised by mql
     * @throws IOException    read error exception
     * @throws MatrixException send mql command exception
     */
    List<AuditEventDTO> getEvents(Map<AuditEventUtil.AuditEventFilter, Object> filter)
            throws MQLException, IOException, MatrixException;

    /**
     * Execute statement
     * @param statement The command to execute
     * @return  reader on the command output
     * @throws MatrixException send mql command exception
     */
    Reader execute(MQLStatement statement) throws MatrixException;

    /**
     * Execute statement
     * @param statement The command to execute
     * @throws MatrixException send mql command exception
     */
    void executeBool(MQLStatement statement) throws MatrixException;
}
