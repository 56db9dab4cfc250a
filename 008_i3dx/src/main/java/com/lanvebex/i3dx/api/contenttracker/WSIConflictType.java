/*
 * Says which of the local and remote atoms is an ancestor, or whether they are concurrent.
 */
package com.lanvebex.i3dx.api.contenttracker;

public enum WSIConflictType {
	REMOTE_IS_ANCESTOR,
	LOCAL_IS_ANCESTOR,
	REMOTE_AND_LOCAL_ARE_CONCURRENT
}
