package com.lanvebex.i3dx.changelog;

import com.lanvebex.i3dx.PLM_ID;
import com.lanvebex.vplmsecurity.PLMSecurityManager;
import com.calnera.plmql.cmd.history.IPEvent;
import com.calnera.plmql.cmd.history.IPUserfact;
import com.calnera.plmql.cmd.save.ChangeLogServices;
import com.calnera.vplm.merge.MergingServices;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonObject;
import jakarta.json.JsonReader;

import java.io.StringReader;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import matrix.db.Context;
import matrix.db.MQLCommand;
import matrix.util.DateFormatUtil;
import matrix.util.MatrixException;
import matrix.util.StringList;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

/**
 * Entry point class to illustrate how to get a list of Userfacts related to an ECA<br/>
 *
 */
public class ChangeLogService
{
	// map a transaction Id to UFs
	private Map<String, IPUserfact> _transactionUFFromUFId = new HashMap<>();
	private Map<String, IPEvent> _transactionEvents = new HashMap<>();
	
	private static final XLogger _log = XLoggerFactory.getXLogger(ChangeLogService.class);
	
	
	/**
	 * Converts the user facts, checks that they are in scope, then records them under the
	 * context's CE stamp. A conversion failure or a failed scope check throws before anything is
	 * written.
	 */
	public Scope logUserfacts(Context iContext, List<Userfact> iUserFacts) throws MatrixException{
		List<IPUserfact> aConvertedIPUserfacts = IPConversionServices.convertPublicUserfacts(iUserFacts);
		new MergingServices(iContext, aConvertedIPUserfacts).checkUserFactsInScope();
		// The Scope is built over the same converted list that gets logged, so it reflects exactly
		// what was written.
		Scope myScope = new Scope(aConvertedIPUserfacts);
		ChangeLogServices myChglog = new ChangeLogServices(iContext);		
		myChglog.addUserFacts(aConvertedIPUserfacts, iContext.getCEStamp());
		return myScope;
	}
	
	/**
	 * This static class gathers parameters, used to filter out change log entries<br/>
	 * - A from date is an included date by default<br/>
	 * - A to date is an included date by default<br/>
	 * - Default is an unbounded range<br/>
	 * - By default we use intervals with "greater than or equal" and "lower than or equal" datetime boundaries<br/> 
	 */
	public static class FilterParameters
	{
		/**
		 * Beginning of the date range (=> included by default)<br/>
		 * Default is 'null'<br/>
		 */
		private Date m_FromDate = null;
		/**
		 * Users expect included dates, nonetheless we also allow excluded beginnings<br/>
		 * This flag tells if the beginning of the date range is included or excluded<br/>
		 * Default is false ('Included' range)<br/>
		 */
		private boolean m_ExcludeFromDate = false;
		
		/**
		 * End of the date range (=> included by default)<br/>
		 * Default is 'null'<br/>
		 */
		private Date m_ToDate = null;
		/**
		 * This flag tells if the end of the date range is included or excluded<br/>
		 * Default is false ('included' range)<br/>
		 */
		private boolean m_ExcludeToDate = false;
		
		
		public FilterParameters()
		{
			super();
		}
		
		/**
		 * 'from' date: included by default<br/>
		 * @See setExcludeFromDate()<br/>
		 * @return M_FROM_DATE the starting date of the range<br/>
		 */
		public Date getFromDate()
		{
			return m_FromDate;
		}
		
		/**
		 * tell if the 'from' date is excluded from the range<br/>
		 * @see setExcludeFromDate()
		 * @return M_EXCLUDE_FROM_DATE, if true, the range starts at a date strictly more recent than M_FROM_DATE<br/>
		 */
		public boolean getExcludeFromDate()
		{
			return m_ExcludeFromDate;
		}
	
		
		/**
		 * 'to' date: included by default<br/>
		 * @See setExcludeToDate()<br/>
		 * @return M_TO_DATE the ending date of the range<br/>
		 */
		public Date getToDate()
		{
			return m_ToDate;
		}
		
		/**
		 * tell if the 'end' date is excluded from the range<br/>
		 * @see setExcludeToDate()<br/>
		 * @return M_EXCLUDE_TO_DATE, if true, the range ends at a date strictly older than M_TO_DATE<br/>
		 */
		public boolean getExcludeToDate()
		{
			return m_ExcludeToDate;
		}
		
		public void setFromDate(Date iFromDate)
		{
			m_FromDate = iFromDate;
		}
		
		public void setExcludeFromDate(boolean iExcludeFromDate)
		{
			m_ExcludeFromDate = iExcludeFromDate;
		}	
		
		public void setToDate(Date iToDate)
		{
			m_ToDate = iToDate;
		}
		
		public void setExcludeToDate(boolean iExcludeToDate)
		{
			m_ExcludeToDate = iExcludeToDate;
		}	
		
	}

	
	/**	 
	 * Retrieve the UserFacts with a PLMID pointer to an ECA, from the change log
	 * @param iENOContext: ENOVIA context
	 * @param iECAPLMID The PLMID We want to retrieve the Userfacts for
	 * @param iFilterParameters optional date filter, may be null
	 * @return A List<Userfact>, ordered by increasing order of creation time stamp
	 * @throws MatrixException
	 */
	public List<Userfact> getOrderedUserFactsRelatedToECA(Context iENOContext,
	                                                      PLM_ID iECAPLMID,
	                                                      FilterParameters iFilterParameters)
			throws MatrixException
	{
		// Preconditions
		if(null ==  iENOContext) throw new IllegalArgumentException("null input ENOVIA context");
		// The filter may be null, which means an unbounded date range.
		if(null ==  iECAPLMID)   throw new IllegalArgumentException("null input ECA plmid");
		
		return loadUserfactFromActionId(iENOContext, iECAPLMID, iFilterParameters);
	}
	
	
	/**
	 * Given an ECA id, fetch all the Userfacts related to this ECA id
	 * @param iContext
	 * @param iActionPLMID
	 * @param iFilterParameters
	 * @return
	 * @throws MatrixException
	 */
	public List<Userfact> loadUserfactFromActionId(Context iContext,
			                                           PLM_ID iActionPLMID,
			                                           FilterParameters iFilterParameters)
			throws MatrixException
	{
		ChangeLogServices aChangeLogServices = new ChangeLogServices(iContext);
		
		final StringBuilder aEnoviaContextRequestBuffer = new StringBuilder();
		// Filter on date
		if (null != iFilterParameters)
		{
			// The dates are formatted with the context's date format so that the query compares
			// them in the form the database expects.
			final DateFormat aDateFormat = DateFormatUtil
					.initDateFormat(iContext);
			final Date aFromDate = iFilterParameters.getFromDate();
			final boolean aExcludeFromDate = iFilterParameters
					.getExcludeFromDate();
			final Date aToDate = iFilterParameters.getToDate();
			final boolean aExcludeToDate = iFilterParameters.getExcludeToDate();
			// filter on produced dates
			if (null != aFromDate)
			{
				// An excluded 'from' date gives a strict bound. For example, from 10:00 excluded
				// keeps entries after 10:00, while included keeps entries at 10:00 as well.
				final String aFromOp = aExcludeFromDate ? ">" : ">=";
				aEnoviaContextRequestBuffer.append("(");
				aEnoviaContextRequestBuffer.append("column[modificationDate]");
				aEnoviaContextRequestBuffer.append(" ").append(aFromOp)
						.append(" ");
				aEnoviaContextRequestBuffer.append("'")
						.append(aDateFormat.format(aFromDate)).append("'");
				aEnoviaContextRequestBuffer.append(")");
			}
			if (null != aToDate)
			{
				final String aToOp = aExcludeToDate ? "<" : "<=";
				// "and" previous criteria if should
				if (0 != aEnoviaContextRequestBuffer.length())
				{
					aEnoviaContextRequestBuffer.append(" and ");
				}
				aEnoviaContextRequestBuffer.append("(");
				aEnoviaContextRequestBuffer.append("column[modificationDate]");
				aEnoviaContextRequestBuffer.append(" ").append(aToOp)
						.append(" ");
				aEnoviaContextRequestBuffer.append("'")
						.append(aDateFormat.format(aToDate)).append("'");
				aEnoviaContextRequestBuffer.append(")");
			}

		}
		// The action clause is always present, so even with no filter the where clause is never
		// empty. With both dates set it reads (from) and (to) and (action).
		if (0 < aEnoviaContextRequestBuffer.length())
		{
			aEnoviaContextRequestBuffer.append(" and ");
		}
		aEnoviaContextRequestBuffer.append("(");
		aEnoviaContextRequestBuffer.append("column[ActionPhysicalId]");
		aEnoviaContextRequestBuffer.append(" == ");
		// The physical id is concatenated directly into the where expression, which is itself
		// passed as a single argument ($3).
		final String aActionPhysicalId = iActionPLMID.getPhysicalID();
		if (null != aActionPhysicalId
				&& (aActionPhysicalId.indexOf('\'') >= 0 || aActionPhysicalId.indexOf('"') >= 0))
		{
			throw new IllegalArgumentException("invalid action physical id");
		}
		aEnoviaContextRequestBuffer.append("'").append(
				aActionPhysicalId).append("'");
		aEnoviaContextRequestBuffer.append(")");

		final StringList aQueryResults = new StringList();
		final StringBuilder aMqlCommand = new StringBuilder(
				"query flattablerow $1 $2 where $3 select $4 $5");
		// The arguments are bound in order to $1..$5: table, detail, where clause, selected column
		// and output format.
		final List<String> aMqlCommandArgs = new ArrayList<String>();
		aMqlCommandArgs.add("ChangeLog");
		aMqlCommandArgs.add("detail");
		aMqlCommandArgs.add(aEnoviaContextRequestBuffer.toString());
		aMqlCommandArgs.add("column[rowuuid]");
		aMqlCommandArgs.add("json");
		MQLCommand aMQLCommand = new MQLCommand();
		PLMSecurityManager aSecurityManager = new PLMSecurityManager(iContext);
		try
		{
			// The query runs under the user agent context. The finally block pops it on both
			// success and failure so that the context is always restored.
			aSecurityManager.pushUserAgentContext();
			if (!aMQLCommand.executeCommand(iContext, aMqlCommand.toString(),
					aMqlCommandArgs))
			{
				throw new MatrixException(aMQLCommand.getError());
			}
			// A command that reports success can still leave an error message, so a non-empty
			// error text is treated as a failure too.
			if (null != aMQLCommand.getError())
			{
				if (0 < aMQLCommand.getError().length())
				{
					throw new MatrixException(aMQLCommand.getError());
				}
			}
		}
		finally
		{
			if (null != aSecurityManager)
			{
				aSecurityManager.popUserAgentContext();
			}
		}
		final String aResult = aMQLCommand.getResult();

		JsonObject aJSonTamenEntry = null;
		try (JsonReader aJsonReader = Json.createReader(new StringReader(aResult)))
		{
			// The json output is expected to be an array of entries, each holding its selected
			// columns under "selectdata".
			final JsonArray aJsonArray = aJsonReader.readArray();
			// Collect the row uuid of each change log entry
			for (JsonObject aChangeLogEntry : aJsonArray.getValuesAs(JsonObject.class))
			{
				aJSonTamenEntry = aChangeLogEntry.getJsonObject("selectdata");
				aQueryResults.add(aJSonTamenEntry.getString("column[rowuuid]"));
			}

		}
		// Only the row uuids are read from the query; the full events are loaded from them here.
		aChangeLogServices.loadEvents(aQueryResults);


		// Sorting is by origination time, with order breaking ties between user facts that share a
		// timestamp.
		final List<IPUserfact> aSortedUserfact = aChangeLogServices.getLoadedUserfact()
				.stream()
				.sorted(Comparator.comparing(IPUserfact::getOriginated)
						.thenComparing(IPUserfact::getOrder))
				.collect(Collectors.toList());
		return IPConversionServices.convertToPublicUserfact(aSortedUserfact);
	}
	
}
