/*
 * Declares the queries a licensing back end answers: listing licenses and usages by license names,
 * customers or environments and users, checking whether a named license can be released for a
 * user, and listing storage, each returning a WA status object.
 */
package com.lanvebex.i3dx.appsmodel.licenses;

import com.lanvebex.licensing.wa.WAListStatus;
import com.lanvebex.licensing.wa.WAReleaseStatus;
import com.lanvebex.licensing.wa.WAUsageStatus;

public interface IWALicenser {

	WAListStatus listWithoutFilter(String licName, String[] customers);

	WAUsageStatus getUsageWithoutFilter(String licName, String[] customers, String[] users);

	WAListStatus list(String[] trigrams, String[] environments);

	WAReleaseStatus isReleasable(String trigramName, String upnName, String[] environments);

	WAUsageStatus getUsage(String[] trigrams, String[] users, String[] environments);

	WAListStatus listStorage();

}
