package com.lanvebex.i3dx.kwe;

import com.lanvebex.knowledge_itfs.IKweExecutionManager;

import matrix.db.Context;
import matrix.db.MQLCommand;
import matrix.util.MatrixException;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

/**
 * Implementation of IKweExecutionManager.IMessageManager to handle message
 * (notice,warning,error) in Client Task widget
 * 
 * Use MQL notice, warning and error to transmit them to Client Task command
 */
public class ClientTaskMsgManager implements IKweExecutionManager.IMessageManager {
	static final XLogger _logger = XLoggerFactory.getXLogger(ClientTaskMsgManager.class);

	/**
	 * Every message is sent on this context, so it should be the session of the running Client
	 * Task command.
	 */
	Context _context = null;

	public ClientTaskMsgManager(Context validcontext) {
		_context = validcontext;
	}

	/**
	 * send the notice message thru MQL
	 */
	@Override
	public void noticeMessage(String message) throws Exception {
		try {
			_logger.debug("ClientTaskMsgManager: notice={}", message);
			// The message goes in as bound parameter $1 rather than spliced into the command text,
			// so quotes or spaces in it cannot alter the MQL command.
			MQLCommand.exec(_context, "notice $1 clienttask", new String[] { message });
		} catch (MatrixException e) {
			// Logged here before rethrowing so the failure is recorded even if the caller swallows
			// it; exceptions other than MatrixException pass through unlogged.
			_logger.catching(e);
			throw e;
		}
	}

	/**
	 * send the warning message thru MQL
	 */
	@Override
	public void warnMessage(String message) throws Exception {
		try {
			_logger.debug("ClientTaskMsgManager: warning={}", message);
			MQLCommand.exec(_context, "warning $1 clienttask", new String[] { message });
		} catch (MatrixException e) {
			_logger.catching(e);
			throw e;
		}
	}

	/**
	 * send the error message thru MQL
	 */
	@Override
	public void errorMessage(String message) throws Exception {
		try {
			_logger.debug("ClientTaskMsgManager: error={}", message);
			MQLCommand.exec(_context, "error $1 clienttask", new String[] { message });
		} catch (MatrixException e) {
			_logger.catching(e);
			throw e;
		}
	}
}
