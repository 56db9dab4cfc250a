/*
 * Checks that AutoNamingServices.getIds hands out consecutive numbers for each key: a second
 * request for Part and d continues at 4, while Part and e starts again at 1.
 */
package com.lanvebex.i3dx.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import org.junit.jupiter.api.Test;

import matrix.db.Context;

class AutoNamingServicesTest {

	@Test
	void countersGiveFollowingRangesPerKey() throws Exception {
		Context ctx = new Context("", "creator", "");
		assertArrayEquals(new int[] { 1, 2, 3 }, AutoNamingServices.getIds(ctx, "Part", "d", null, 3));
		assertArrayEquals(new int[] { 4, 5 }, AutoNamingServices.getIds(ctx, "Part", "d", null, 2));
		assertArrayEquals(new int[] { 1 }, AutoNamingServices.getIds(ctx, "Part", "e", null, 1));
	}
}
