/*
 * Checks the tagging service layer on top of the tag manager. Tags stored through the manager come
 * back flattened into literal and resource tag types, and a missing context or criterion yields
 * null. The script wrapper strips its leading Context off before delegating.
 */
package com.lanvebex.i3dx.taggingservices;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.lanvebex.i3dx.tag.Ownership;
import com.lanvebex.i3dx.tag.RDFLiteral;
import com.lanvebex.i3dx.tag.RDFPredicate;
import com.lanvebex.i3dx.tag.RDFResource;
import com.lanvebex.i3dx.tag.TagManager;

import matrix.db.Context;

class TagServicesTest {

	private final Context ctx = new Context("", "creator", "");

	@Test
	void explicitTagsAreFlattenedAsLiteralOrResourceTags() throws Exception {
		String subject = "pid:" + System.nanoTime();
		RDFResource s = new RDFResource(subject, "3DSpace", "s");
		Map<com.lanvebex.i3dx.tag.Tag, String> ids = TagManager.createTags(ctx, List.of(
				new com.lanvebex.i3dx.tag.Tag(s, new RDFPredicate("ds6w:what"), new RDFLiteral("Red"),
						new Ownership("alice", "Company", "Standard"), "what", null),
				new com.lanvebex.i3dx.tag.Tag(s, new RDFPredicate("ds6w:where"), new RDFResource("pid:o", "3DSpace", "o"),
						new Ownership("alice", "Company", "Standard"), "where", null)));

		// Searching by the subject alone returns both stored tags, one of each flat type.
		List<Tag> tags = new TagServices().getExplicitTags(ctx, subject, null, null, null, null, null, null, null, true,
				(short) 0);
		assertEquals(2, tags.size());
		// The literal's lexical form and the owner from its Ownership are copied onto the flat
		// TagLiteral.
		TagLiteral literal = (TagLiteral) tags.stream().filter(t -> t instanceof TagLiteral).findFirst().get();
		assertEquals("Red", literal.getLiteralLexicalForm());
		assertEquals("alice", literal.getOwner());
		assertEquals(ids.size(), 2);
		TagResource resource = (TagResource) tags.stream().filter(t -> t instanceof TagResource).findFirst().get();
		assertEquals("pid:o", resource.getObjectURI());
	}

	@Test
	void noContextOrNoCriterionGivesNull() throws Exception {
		// A null context, or a null subject with only the ninth argument set, gives null instead
		// of throwing.
		assertNull(new TagServices().getExplicitTags(null, "x", null, null, null, null, null, null, null, true, (short) 0));
		assertNull(new TagServices().getExplicitTags(ctx, null, null, null, null, null, null, null, "T", true, (short) 0));
	}

	@Test
	void wrapperNeedsAContextAndPassesTheOtherArgumentsShifted() throws Exception {
		JavaIntegrationWrapper w = new JavaIntegrationWrapper() {
			@Override
			protected Object[] doInvoke(Context context, Object[] args) {
				return args;
			}
		};
		// invoke requires args[0] to be a Context and hands doInvoke the remaining elements, so {
		// ctx, "a", "b" } arrives as { "a", "b" }.
		assertArrayEquals(new Object[] { "a", "b" }, w.invoke(new Object[] { ctx, "a", "b" }));
		// With nothing after the Context, the result is null rather than an empty array.
		assertNull(w.invoke(new Object[] { ctx }));
		// A first element that is not a Context, or no element at all, makes invoke throw a
		// RuntimeException.
		assertThrows(RuntimeException.class, () -> w.invoke(new Object[] { "no context" }));
		assertThrows(RuntimeException.class, () -> w.invoke(new Object[0]));
	}
}
