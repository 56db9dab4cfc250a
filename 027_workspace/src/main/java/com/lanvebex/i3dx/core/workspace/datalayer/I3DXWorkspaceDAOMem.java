/*
 * Keeps workspace projections of content states in an HSQLDB in-memory database, with one row for
 * each pair of workspace id and content id. The constructor opens the connection and rebuilds the
 * table. The insert, update and delete methods write rows keyed by workspace id and content id,
 * and the three read methods turn matching rows back into projection objects. Every method goes
 * through the single connection field, so init must have succeeded before any of them is called,
 * and shutdown ends the database for all of them.
 */
package com.lanvebex.i3dx.core.workspace.datalayer;

import com.lanvebex.i3dx.core.contenttracker.model.I3DXContentStateProjection;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.StringJoiner;

import matrix.db.Context;
import matrix.util.MatrixException;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

public class I3DXWorkspaceDAOMem implements I3DXWorkspaceDAO {

	private static final XLogger LOGGER = XLoggerFactory.getXLogger(I3DXWorkspaceDAOMem.class);

	private Connection connection;


	/**
	 * Runs init on construction, which drops and recreates the table before the instance is
	 * usable.
	 */
	I3DXWorkspaceDAOMem() {

		if (this.connection == null) {
			init();
		}

	}


	private void init() {
		LOGGER.info("Initializing I3DXWorkspaceDAOMem");
		try {
			// Loads the HSQLDB driver class so that DriverManager can open jdbc:hsqldb URLs.
			Class.forName("org.hsqldb.jdbc.JDBCDriver");
			// ":mem:" means in-memory
			connection = DriverManager.getConnection("jdbc:hsqldb:mem:workspace_db", "SA", "");
			// drop everything
			connection.createStatement().execute("DROP SCHEMA PUBLIC CASCADE");
			// Contents workspaces
			String sWorkspaceTable = "create table WorkspaceProjection (" +
					"WorkspaceId varchar(32), " +
					"ProjectionId varchar(32) PRIMARY KEY, " +
					"Status int, " +
					"ContentReference varchar(32), " +
					"StateId varchar(32), " +
					"ContentId varchar(32), " +
					"ModuleId varchar(32), " +
					"RepoId varchar(32), " +
					"Kind int, " +
					"UNIQUE (WorkspaceId, ContentId))";

			// The UNIQUE pair lets (WorkspaceId, ContentId) match at most one row, which the
			// update and delete methods rely on. ProjectionId is the primary key, so an insert
			// with a repeated projection id, or a second row for the same content in one
			// workspace, fails with an SQLException. A named in-memory database is shared within
			// the process and the schema is dropped first, so building another instance erases the
			// rows written through earlier ones.
			connection.createStatement().executeUpdate(sWorkspaceTable);
		} catch (Exception e) {
			LOGGER.error("I3DXContentTrackerDAOMem is not correctly initialized", e);
		}

	}


	public void shutdown() {
		LOGGER.info("Shutting down I3DXWorkspaceDAOMem");
		try {
			if (this.connection != null) {
				// SHUTDOWN closes the in-memory database, so every stored projection is gone after
				// this call.
				this.connection.createStatement().execute("SHUTDOWN");
			}
		} catch (Exception e) {
			LOGGER.error("I3DXContentTrackerDAOMem is not correctly shut down", e);
		}
	}


	@Override
	public void insertWorkspaceProjection(Context ctx, String sWorkspaceId, I3DXContentStateProjection oProjection) throws MatrixException {
		try {
			// Values are bound by position, so the nine parameters must follow the column order of
			// the create statement: workspace, projection id, status, reference, state, content,
			// module, repo and kind.
			PreparedStatement oWSProjectionStmt = connection.prepareStatement("insert into WorkspaceProjection values(?,?,?,?,?,?,?,?,?)");
			oWSProjectionStmt.clearParameters();
			oWSProjectionStmt.setString(1, sWorkspaceId);
			oWSProjectionStmt.setString(2, oProjection.getProjectionId());
			// Status, and kind below, are bound as their integer value in text form and land in
			// the int columns.
			oWSProjectionStmt.setString(3, oProjection.getStatusAsInt().toString());
			oWSProjectionStmt.setString(4, oProjection.getContentReference());
			oWSProjectionStmt.setString(5, oProjection.getStateId());
			oWSProjectionStmt.setString(6, oProjection.getContentId());
			oWSProjectionStmt.setString(7, oProjection.getModuleId());
			oWSProjectionStmt.setString(8, oProjection.getRepoId());
			oWSProjectionStmt.setString(9, oProjection.getKindAsInt().toString());
			oWSProjectionStmt.executeUpdate();
		} catch (SQLException e) {
			throw new MatrixException(e);
		}
	}


	@Override
	public void updateWorkspaceProjection(Context ctx, String sWorkspaceId, I3DXContentStateProjection oProjection) throws MatrixException {
		try {
			// Only the reference, status and state id change, while projection id, module, repo
			// and kind keep their inserted values. If no row matches, nothing is updated and no
			// error is raised.
			PreparedStatement oWSProjectionStmt = connection.prepareStatement("update WorkspaceProjection set ContentReference=?, Status=?, StateId=? where " +
					"WorkspaceId=? and ContentId=?");
			oWSProjectionStmt.clearParameters();
			oWSProjectionStmt.setString(1, oProjection.getContentReference());
			oWSProjectionStmt.setString(2, oProjection.getStatusAsInt().toString());
			oWSProjectionStmt.setString(3, oProjection.getStateId());
			oWSProjectionStmt.setString(4, sWorkspaceId);
			oWSProjectionStmt.setString(5, oProjection.getContentId());
			oWSProjectionStmt.executeUpdate();
		} catch (SQLException e) {
			throw new MatrixException(e);
		}
	}


	@Override
	public void deleteWorkspaceProjection(Context ctx, String sWorkspaceId, I3DXContentStateProjection oProjection) throws MatrixException {
		try {
			// Only the content id of the projection is used, and deleting a missing row is not an
			// error.
			PreparedStatement oWSProjectionStmt = connection.prepareStatement("delete from WorkspaceProjection where WorkspaceId=? and ContentId=?");
			oWSProjectionStmt.clearParameters();
			oWSProjectionStmt.setString(1, sWorkspaceId);
			oWSProjectionStmt.setString(2, oProjection.getContentId());
			oWSProjectionStmt.executeUpdate();
		} catch (SQLException e) {
			throw new MatrixException(e);
		}
	}


	@Override
	public List<I3DXContentStateProjection> checkoutWorkspaceProjections(Context ctx, String sWorkspaceId) throws MatrixException {
		try {
			List<I3DXContentStateProjection> oResult = new ArrayList<>();
			// The selected columns are in the order the projection constructor takes them, and
			// they are read back by index in the loop below.
			PreparedStatement oWSProjectionStmt = connection.prepareStatement("select distinct ProjectionId, Status, ContentReference, StateId, ContentId, ModuleId, RepoId, Kind from " +
					"WorkspaceProjection where WorkspaceId=?");
			oWSProjectionStmt.clearParameters();
			oWSProjectionStmt.setString(1, sWorkspaceId);
			ResultSet rs = oWSProjectionStmt.executeQuery();
			while (rs.next()) {
				oResult.add(new I3DXContentStateProjection(rs.getString(1), rs.getInt(2), rs.getString(3), rs.getString(4), rs.getString(5), rs.getString(6), rs.getString(7), rs.getInt(8)));
			}
			return oResult;
		} catch (SQLException e) {
			throw new MatrixException(e);
		}
	}


	@Override
	public List<I3DXContentStateProjection> checkoutChangedWorkspaceProjections(Context ctx, String sWorkspaceId) throws MatrixException {
		try {
			List<I3DXContentStateProjection> oResult = new ArrayList<>();
			PreparedStatement oWSProjectionStmt = connection.prepareStatement("select distinct ProjectionId, Status, ContentReference, StateId, ContentId, ModuleId, RepoId, Kind from " +
					"WorkspaceProjection where WorkspaceId=? and Status!=?");
			oWSProjectionStmt.clearParameters();
			oWSProjectionStmt.setString(1, sWorkspaceId);
			// Rows whose status equals the IDLE value are left out, so only projections with any
			// other status are returned.
			oWSProjectionStmt.setString(2, Integer.toString(I3DXContentStateProjection.Status.IDLE.getValue()));
			ResultSet rs = oWSProjectionStmt.executeQuery();
			while (rs.next()) {
				oResult.add(new I3DXContentStateProjection(rs.getString(1), rs.getInt(2), rs.getString(3), rs.getString(4), rs.getString(5), rs.getString(6), rs.getString(7), rs.getInt(8)));
			}
			return oResult;
		} catch (SQLException e) {
			throw new MatrixException(e);
		}
	}


	@Override
    public List<I3DXContentStateProjection> resolveWorkspaceProjections(Context oCtx, String sWorkspaceId, Collection<String> oContentIds) throws MatrixException {
        try {
            List<I3DXContentStateProjection> oResult = new ArrayList<>();
            StringJoiner inClause = new StringJoiner(",", "(", ")");
            // Adds one placeholder per content id, so for ids [A, B] the query ends with ContentId
            // in (?,?).
            oContentIds.forEach(n -> inClause.add("?"));
			PreparedStatement oWSProjectionStmt = connection.prepareStatement("select distinct ProjectionId, Status, ContentReference, StateId, ContentId, ModuleId, RepoId, Kind from " +
					"WorkspaceProjection where WorkspaceId=? and ContentId in " + inClause.toString());
			oWSProjectionStmt.clearParameters();
			oWSProjectionStmt.setString(1, sWorkspaceId);
            // Parameter 1 holds the workspace, so the ids start at 2. Both loops walk the same
            // collection, so the placeholder count and the bound values match: for [A, B], A goes
            // to 2 and B to 3.
            int n = 2;
            for (String sContentId : oContentIds) {
				oWSProjectionStmt.setString(n, sContentId);
                n++;
            }
			ResultSet rs = oWSProjectionStmt.executeQuery();
            while (rs.next()) {
				oResult.add(new I3DXContentStateProjection(rs.getString(1), rs.getInt(2), rs.getString(3), rs.getString(4), rs.getString(5), rs.getString(6), rs.getString(7), rs.getInt(8)));
            }
            return oResult;
        } catch (SQLException e) {
            throw new MatrixException(e);
        }
    }

}
