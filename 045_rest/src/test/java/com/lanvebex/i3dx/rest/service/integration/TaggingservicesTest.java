/*
 * Drives Taggingservices through invoke. invoke takes an array of context, method, criteria names
 * and criteria values, and answers an array whose first element is the result text.
 */
package com.lanvebex.i3dx.rest.service.integration;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import matrix.db.Context;

/** The entry point the kernel calls as a program, through JavaIntegrationWrapper.invoke. */
class TaggingservicesTest {

	@Test
	void putCreatesATagThatGetFinds() throws Exception {
		Context ctx = new Context("", "creator", "");
		String subject = "pid:ts" + System.nanoTime();
		// The PUT runs inside a transaction opened here and committed after the call, so the later
		// get can see the tag.
		ctx.start(true);
		Object[] put = new Taggingservices().invoke(new Object[] { ctx, "PUT",
				new String[] { "subject", "predicate", "literalValue" }, new String[] { subject, "ds6w:what", "Red" } });
		ctx.commit();
		assertTrue(((String) put[0]).contains("Red"), (String) put[0]);

		// The method is written in lower case here but GET in the next test, so invoke matches it
		// without regard to case.
		Object[] get = new Taggingservices().invoke(new Object[] { ctx, "get", new String[] { "subject" }, new String[] { subject } });
		assertTrue(((String) get[0]).contains(subject), (String) get[0]);
	}

	@Test
	void otherMethodsGiveNothingAndUnpairedCriteriaAreRefused() throws Exception {
		Context ctx = new Context("", "creator", "");
		// Any method other than PUT or GET gives a null result. Names and values of unequal length
		// throw.
		assertNull(new Taggingservices().invoke(new Object[] { ctx, "POST", new String[] { "a" }, new String[] { "b" } })[0]);
		assertThrows(RuntimeException.class,
				() -> new Taggingservices().invoke(new Object[] { ctx, "GET", new String[] { "a", "b" }, new String[] { "c" } }));
	}
}
