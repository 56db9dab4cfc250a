/*
 * Forwards license list, usage, release and storage queries to the static WALicenser calls, always
 * with a null last argument. The list and getUsage methods treat an application array holding
 * OnPremise as a request for no particular application and pass a null application instead.
 * Otherwise list limits its results to the concurrent-user and named-user models.
 */
package com.lanvebex.i3dx.appsmodel.licenses;

import com.lanvebex.licensing.wa.WALicModel;
import com.lanvebex.licensing.wa.WALicenser;
import com.lanvebex.licensing.wa.WAListStatus;
import com.lanvebex.licensing.wa.WAReleaseStatus;
import com.lanvebex.licensing.wa.WAUsageStatus;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WALicenserImpl implements IWALicenser{

	
	private static final Logger LOGGER = LoggerFactory.getLogger(WALicenserImpl.class);
	@Override
	public  WAListStatus listWithoutFilter(String application, String[] users) {
		
		WAListStatus wal = WALicenser.listWithoutFilter(application, users, null);
		return wal;
	}
	@Override
	public WAUsageStatus getUsageWithoutFilter(String application, String[] levels, String[] users) {
		WAUsageStatus waus = WALicenser.getUsageWithoutFilter(application, levels, users, null);
		return waus;
	}
	@Override
	public WAListStatus list(String[] application, String[] users) {
		List<String> ls  = Arrays.asList(application);
		// Logs the whole caller stack at debug level to show who asked for the list.
		LOGGER.debug("[L77DEBUG] - {}", Thread.currentThread().getStackTrace());
		// One OnPremise entry anywhere in the array overrides all the other names, so {OnPremise,
		// X} runs a query with no application at all.
		if(ls.contains("OnPremise")) {
			return WALicenser.list((String)null,users,null);
		}
		WAListStatus wal = WALicenser.list(application, users, EnumSet.of(WALicModel.CONCURRENT_USER,WALicModel.NAMED_USER), null);
		return wal;
	}
	@Override
	public WAReleaseStatus isReleasable(String application, String user, String[]  groups) {
		return WALicenser.isReleasable(application, user, groups, null);
	}
	@Override
	public WAUsageStatus getUsage(String[] application, String[] levels, String[]  groups) {
		
		List<String> ls  = Arrays.asList(application);
		if(ls.contains("OnPremise")) {
			return WALicenser.getUsage((String)null, levels, groups, null);
		}
		WAUsageStatus waus = WALicenser.getUsage(application, levels, groups, null);
		return waus;
	}
	@Override
	public WAListStatus listStorage() {
		
		return WALicenser.listStorage(null);
	}

}
