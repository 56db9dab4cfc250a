/*
 * Feeds CSV text through MassiveSynchroParserCSV using a reader supplier. It checks which lines
 * become users, how ids are lower-cased depending on the platform type, and how Util builds the
 * AppsMngt base url.
 */
package com.lanvebex.i3dx.appssynchro.synchro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.StringReader;
import java.net.URISyntaxException;
import java.util.List;

import org.junit.jupiter.api.Test;

class MassiveSynchroParserCSVTest {

	private static List<MassiveSynchroUser> parse(String type, String csv) throws Exception {
		// The lambda returns a new StringReader over the same text on each call.
		return new MassiveSynchroParserCSV(() -> new StringReader(csv)).parse(type);
	}

	@Test
	void parsesUsersSkippingCommentsRepeatsAndInvalidLines() throws Exception {
		// Expected outcome: the comment line and the second john.doe line (same e-mail, other
		// case) are dropped, "jane;boss" is dropped too, and two users remain in input order.
		List<MassiveSynchroUser> users = parse("", "# id;role;status;licenses\n"
				+ "John.Doe@Example.com;admin;external;A,#B,#A\n"
				+ "john.doe@example.com;member\n"
				+ "jane;boss\n"
				+ "Bob;1;0\n");
		assertEquals(2, users.size());
		// Only the first 28 characters of dump are compared: the lower-cased e-mail, then 1, 1 and
		// the single licence #B.
		assertEquals("john.doe@example.com;1;1;#B;", users.get(0).dump().substring(0, 28));
		assertEquals("Bob", users.get(1).getId());
	}

	@Test
	void onlyEmailIdsAreLowerCasedOnPremiseAndAllIdsOnCloud() throws Exception {
		assertEquals("Bob", parse("OnPremise", "Bob\n").get(0).getId());
		assertEquals("bob", parse("OnCloud", "Bob\n").get(0).getId());
	}

	@Test
	void compassUrlLeadsToTheAppsMngtServices() throws Exception {
		assertEquals("http://localhost:8080/enovia/resources/AppsMngt/", Util.build3DCompassUrl("http://localhost:8080/enovia/"));
		// The space in the host makes the URI invalid.
		assertThrows(URISyntaxException.class, () -> Util.build3DCompassUrl("http://bad host"));
	}
}
