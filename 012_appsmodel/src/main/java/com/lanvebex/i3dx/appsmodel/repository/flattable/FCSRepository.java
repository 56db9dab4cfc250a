/*
 * Stores string data as a file on a business object through a two-step FCS exchange. preCheckin
 * asks for a ticket that carries an action URL. FcsClient uploads an in-memory FCSFile to that URL
 * and returns a checkin ticket. Checkin.doIt then attaches the upload to the object named in a
 * BusinessObjectProxy. The export variants attach the file to the tenant's ComputingEnvironment
 * object, looked up with a separate DB-admin Matrix. The BusinessObject variants attach it to the
 * given object. The context field, which setContext can replace, drives the pre-checkin and
 * checkin calls. The save, checkin and cleanup methods log failures and return false.
 */
package com.lanvebex.i3dx.appsmodel.repository.flattable;

import com.lanvebex.i3dx.appsmodel.matrix.BusinessObject;
import com.lanvebex.i3dx.appsmodel.matrix.MQLException;
import com.lanvebex.i3dx.appsmodel.matrix.Matrix;
import com.lanvebex.i3dx.appsmodel.model.ComputingEnvironment;
import com.lanvebex.i3dx.appsmodel.model.util.BusinessObjectUtil;
import com.lanvebex.i3dx.appsmodel.repository.IExport;
import com.lanvebex.i3dx.appsmodel.repository.IFCSRepository;
import com.calnera.client.fcs.FcsClient;
import com.calnera.client.fcs.InputStreamSource_2;
import com.calnera.fcs.mcs.Checkin;
import com.calnera.fcs.mcs.PreCheckin;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import matrix.db.BusinessObjectProxy;
import matrix.db.Context;
import matrix.db.TicketWrapper;
import matrix.util.MatrixException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FCSRepository implements IFCSRepository
{

    /**
     * A single-file source for FcsClient. hasNext is true until next() is called, and reset()
     * makes it true again. Data is held as bytes, so each getInputStream call returns a fresh
     * stream starting at the first byte.
     */
    private class FCSFile implements InputStreamSource_2
    {
        private boolean done = false;

        private String fileName;

        private byte[] data;

        public FCSFile(IExport export, String data)
        {
            this.fileName = export.getFileName();
            // getBytes uses the platform default charset, so the stored bytes and getFileSize
            // depend on that setting.
            this.data = data.getBytes();
        }

        public FCSFile(String fileName, String data)
        {
            this.fileName = fileName;
            this.data = data.getBytes();
        }

        @Override
        public InputStream getInputStream() throws IOException
        {
            return new ByteArrayInputStream(data);
        }

        @Override
        public String getFileName()
        {
            return fileName;
        }

        @Override
        public boolean hasNext()
        {
            return !done;
        }

        @Override
        public String getFormat()
        {
            // The same format string is also passed into the proxy when the file is attached.
            return "generic";
        }

        @Override
        public long getFileSize()
        {
            return data.length;
        }

        @Override
        public void next()
        {
            done = true;
        }

        @Override
        public void reset()
        {
            done = false;
        }

    }

    private static final Logger logger = LoggerFactory.getLogger(FCSRepository.class);

    private Context context;

    public FCSRepository(Context context)
    {
        this.context = context;
    }

    @Override
    public boolean save(IExport export, String data)
    {
        TicketWrapper ticket = preCheckin(context);
        // A null ticket means PreCheckin failed, which preCheckin has already logged, so save
        // stops before any upload.
        if (ticket == null)
        {
            return false;
        }
        String url = ticket.getActionURL();
        String ticketString = ticket.getExportString();
        logger.debug("url : {}, ticket : {}", url, ticketString);
        // Logs the whole payload at debug level.
        logger.debug("data : {}", data);
        return checkin(export, data, url, ticketString);
    }

    @Override
    public boolean checkin(IExport export, String data, String url, String ticketString)
    {
        FCSFile file = new FCSFile(export, data);
        List<BusinessObjectProxy> proxies = new ArrayList<>();
        // This Matrix is separate from the context field and is authenticated as DB admin only to
        // find the tenant object. The checkin below still runs on this.context.
        Matrix matrix = new Matrix();
        ComputingEnvironment tenant = new ComputingEnvironment(export.getTenant());
        try
        {
            matrix.authenticateAsDBAdmin();
            // existsAndFetch also fills in the tenant's id, which the proxy below needs. A missing
            // tenant ends the call with false before anything is uploaded.
            if (!matrix.existsAndFetch(tenant))
            {
                logger.error("tenant {} does not exists!", export.getTenant());
                return false;
            }
        }
        catch (MatrixException | MQLException e)
        {
            logger.error("get tenant failed : ", e);
            return false;
        }
        proxies.add(new BusinessObjectProxy(tenant.getId(), file.getFormat(), file.getFileName(), true, false));
        try
        {
            // The upload must finish first, because its returned ticket is what Checkin.doIt uses
            // to attach the file to the tenant object.
            String checkinTicket = FcsClient.checkin(ticketString, url, file);
            Checkin.doIt(this.context, checkinTicket, new ArrayList<>(proxies));
            return true;
        }
        catch (Exception e)
        {
            logger.error("Checkin failed :", e);
            return false;
        }
    }

    @Override
    public TicketWrapper preCheckin(Context context)
    {
        TicketWrapper result = null;
        try
        {
            // Any exception is logged and swallowed, leaving null as the failure signal for
            // callers.
            result = PreCheckin.doIt(context, "STORE", null, 1);
        }
        catch (Exception e)
        {
            logger.error("PreCheckin failed :", e);
        }
        return result;
    }

    @Override
    public void delete(IExport export) throws MatrixException, MQLException
    {
        Matrix matrix = new Matrix();
        matrix.authenticateAsDBAdmin();
        // Removes the file named by the export from the tenant's object. Exceptions propagate, and
        // cleanup turns them into false.
        BusinessObjectUtil.deleteBusFile(matrix, new ComputingEnvironment(export.getTenant()), export.getFileName());
    }

    @Override
    public boolean cleanup(IExport export)
    {
        try
        {
            delete(export);
        }
        catch (Exception e)
        {
            // Logs only the file and tenant, not the exception itself.
            logger.error("cleanup of file {} failed on tenant {}", export.getFileName(), export.getTenant());
            return false;
        }
        return true;
    }

    @Override
    public void setContext(Context context)
    {
        this.context = context;
    }

	@Override
	public void delete(BusinessObject bo) throws MatrixException, MQLException {
		// Uses the context field, unlike the export variant, which authenticates a new Matrix as
		// DB admin.
		Matrix matrix = new Matrix(context);
		
		// Removes only the object's first file, and an object with no files is left untouched.
		if (!bo.getFiles().isEmpty()) {
	         com.lanvebex.i3dx.appsmodel.matrix.FCSFile file = bo.getFiles().get(0);
	         logger.debug("Need to remove file named '{}' from business object {}", file.getName(), bo);
	         BusinessObjectUtil.deleteBusFile(matrix, bo, file.getName());
        }
		
	}

	@Override
	public boolean save(BusinessObject bo,String fileName, String data) {
		// An object without an id is first looked up, which fills in its id. If it doesn't exist,
		// save returns false. An object that already has an id skips the lookup.
		if (!bo.hasId()) {
			Matrix matrix = new Matrix(context);
			try {
				if (!matrix.existsAndFetch(bo)) {
						return false;
				}
			} catch (MQLException e) {
				logger.error("fetch failed :", e);
				return false;
			}
		}
			
	        TicketWrapper ticket = preCheckin(context);
	        if (ticket == null) {
	            return false;
	        }
	        String url = ticket.getActionURL();
	        String ticketString = ticket.getExportString();
	        logger.debug("url : {}, ticket : {}", url, ticketString);
	        logger.debug("data : {}", data);
	        return checkin(bo,fileName, data, url, ticketString);
	}

	@Override
	public boolean checkin(BusinessObject bo, String fileName, String data, String url, String ticketString) {
		// The proxy uses bo.getId() as it is, so direct callers must pass an object that already
		// has its id. save ensures this before calling here.
		FCSFile file = new FCSFile(fileName, data);
        ArrayList<BusinessObjectProxy> proxies = new ArrayList<>();

        proxies.add(new BusinessObjectProxy(bo.getId(), file.getFormat(), fileName, true, false));
        try
        {
            String checkinTicket = FcsClient.checkin(ticketString, url, file);
            Checkin.doIt(this.context, checkinTicket, proxies);
            return true;
        }
        catch (Exception e)
        {
            logger.error("Checkin failed :", e);
            return false;
        }
	}
}
