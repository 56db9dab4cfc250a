/*
 * Exercises tag creation, reading, searching and deletion through the tag manager, and checks
 * filter validation that needs no stored data. Each test mints fresh subject or predicate URIs
 * with a nanosecond suffix, so its searches see only the tags it made itself. Literal tags come
 * from one helper that fixes the source, organization and policy, leaving subject, predicate,
 * value and owner to vary.
 */
package com.lanvebex.i3dx.tag;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import matrix.db.Context;
import matrix.util.StringList;

class TagManagerTest {

	private final Context ctx = new Context("", "creator", "");

	/**
	 * For example, uri("s") gives pid:s: followed by the current nanoTime value.
	 */
	private static String uri(String n) {
		return "pid:" + n + ":" + System.nanoTime();
	}

	private static Tag literalTag(String subject, String predicate, String value, String owner) {
		return new Tag(new RDFResource(subject, "3DSpace", "s"), new RDFPredicate(predicate), new RDFLiteral(value),
				new Ownership(owner, "Company", "Standard"), "alt", null);
	}

	@Test
	void createReadSearchAndDeleteOneTag() throws Exception {
		String subject = uri("s");
		String id = TagManager.createTag(ctx, literalTag(subject, "ds6w:what", "Red", "creator"));
		assertNotNull(id);

		Tag read = TagManager.readTags(ctx, List.of(id)).get(0);
		assertEquals(subject, read.getSubject().getRDFUri());
		assertEquals("Red", read.getLiteral().getLexicalForm());
		assertEquals("Company", read.getOwnership().getOrganization());

		TagFilter f = new TagFilter();
		f.setSubjectURI(subject);
		// Filtering on the fresh subject alone must return exactly the one id created above.
		assertEquals(List.of(id), TagManager.searchForTagIds(ctx, f, (short) 0, new StringList()));

		TagManager.deleteTags(ctx, List.of(id));
		assertTrue(TagManager.searchForTags(ctx, f, (short) 0, new StringList()).isEmpty());
	}

	@Test
	void sameTripleIsCreatedOnceAndSubjectsAndLiteralsAreShared() throws Exception {
		String subject = uri("s");
		String first = TagManager.createTag(ctx, literalTag(subject, "ds6w:what", "Blue", "creator"));
		// An identical triple with the same owner is not stored twice; the earlier id comes back.
		assertEquals(first, TagManager.createTag(ctx, literalTag(subject, "ds6w:what", "Blue", "creator")));

		// several tags on one subject go through the expansion path: the existing one is found again
		List<Tag> tags = List.of(literalTag(subject, "ds6w:what", "Blue", "creator"),
				literalTag(subject, "ds6w:who", "Blue", "creator"),
				new Tag(new RDFResource(subject, "3DSpace", "s"), new RDFPredicate("ds6w:where"),
						new RDFResource(uri("o"), "3DSpace", "o"), null, "alt", null));
		// The result map is keyed by the input Tag objects. The first, equal to the stored tag,
		// maps to its earlier id, while the new-predicate tag and the resource-object tag get
		// fresh ids, three distinct ids in all.
		Map<Tag, String> ids = TagManager.createTags(ctx, tags);
		assertEquals(3, ids.size());
		assertEquals(first, ids.get(tags.get(0)));
		assertEquals(3, ids.values().stream().distinct().count());
	}

	@Test
	void severalTagsWithALiteralDifferingInCaseFromAStoredOneAreCreated() throws Exception {
		// The nanosecond suffix makes the value unique, so its upper-cased copy differs from the
		// stored literal only in case.
		String subject = uri("s"), teal = "Teal" + System.nanoTime();
		TagManager.createTag(ctx, literalTag(subject, "ds6w:what", teal, "creator"));
		Map<Tag, String> ids = TagManager.createTags(ctx, List.of(literalTag(subject, "ds6w:what", teal.toUpperCase(), "creator"),
				literalTag(subject, "ds6w:what", "Olive", "creator")));
		// Two distinct ids mean the case-only variant was created as its own tag rather than
		// matched to the stored one.
		assertEquals(2, ids.values().stream().distinct().count());
	}

	@Test
	void searchCriteriaOnPredicateLiteralOwnerAndCase() throws Exception {
		String subject = uri("s");
		String predicate = uri("p");
		String id = TagManager.createTag(ctx, literalTag(subject, predicate, "It's Green", "alice"));

		TagFilter byLiteral = new TagFilter();
		byLiteral.setPredicateURI(predicate);
		// Literal matching ignores case unless told otherwise, so this lower-case value finds
		// "It's Green".
		byLiteral.setLiteralValue("it's green");
		assertEquals(List.of(id), TagManager.searchForTagIds(ctx, byLiteral, (short) 0, new StringList()));

		byLiteral.setCaseSensitive(true);
		assertTrue(TagManager.searchForTagIds(ctx, byLiteral, (short) 0, new StringList()).isEmpty());

		TagFilter byOwner = new TagFilter();
		byOwner.setPredicateURI(predicate);
		byOwner.setOwner("bob");
		// A filter on another owner finds nothing, while the creating owner finds the tag.
		assertTrue(TagManager.searchForTagIds(ctx, List.of(byOwner), (short) 0, new StringList()).isEmpty());
		byOwner.setOwner("alice");
		assertEquals(List.of(id), TagManager.searchForTagIds(ctx, List.of(byOwner), (short) 0, new StringList()));
	}

	@Test
	void subjectsWithoutMatchingTagsAreReported() throws Exception {
		String subject = uri("s");
		TagManager.createTag(ctx, literalTag(subject, "ds6w:what", "Black", "creator"));
		TagFilter f = new TagFilter();
		f.setSubjectURI(subject);
		f.setPredicateURI("ds6w:none");
		List<RDFResource> unmatched = new ArrayList<>();
		// No tag matches, yet the subject itself is collected into the caller's list.
		assertTrue(TagManager.searchForTags(ctx, f, (short) 0, new StringList(), unmatched).isEmpty());
		assertEquals(subject, unmatched.get(0).getRDFUri());
	}

	@Test
	void filterRefusesObjectAndLiteralTogetherAndUnknownDateOperators() throws Exception {
		TagFilter f = new TagFilter();
		f.setObjectURI("x");
		// Once an object URI is set, setting a literal value throws
		// InconsistentTagFilterException.
		assertThrows(InconsistentTagFilterException.class, () -> f.setLiteralValue("v"));
		// Unknown date operators are refused while "le" is accepted, and neither the object nor
		// the date criterion makes this a subject filter.
		assertThrows(InconsistentTagFilterException.class, () -> f.setCreationDate(new java.util.Date(), "~~"));
		f.setCreationDate(new java.util.Date(), "le");
		assertFalse(f.isFilterOnSubject());
	}
}
