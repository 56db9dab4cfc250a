package com.lanvebex.i3dx.taglineage;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.calnera.search.index.impl.TagLineage;
import com.lanvebex.i3dx.tag.Ownership;
import com.lanvebex.i3dx.tag.RDFLiteral;
import com.lanvebex.i3dx.tag.RDFPredicate;
import com.lanvebex.i3dx.tag.RDFResource;
import com.lanvebex.i3dx.tag.Tag;
import com.lanvebex.i3dx.tag.TagManager;

import matrix.db.Context;

class TagLineageDefaultImplTest {

	private final Context ctx = new Context("", "creator", "");

	/** The indexer knows a label for ds6w:what only. */
	private final TagLineage indexer = (c, p) -> "ds6w:what".equals(p) ? "What" : null;

	@Test
	void lineageJoinsTheTagsWhosePredicateTheIndexerKnows() throws Exception {
		String subject = "pid:" + System.nanoTime();
		RDFResource s = new RDFResource(subject, "3DSpace", "s");
		Ownership own = new Ownership("creator", "Company", "Standard");
		TagManager.createTags(ctx, List.of(new Tag(s, new RDFPredicate("ds6w:what"), new RDFLiteral("Red"), own, "", null),
				new Tag(s, new RDFPredicate("ds6w:who"), new RDFLiteral("Bob"), own, "", null)));

		assertEquals("What\u0007xsd:string\u0007DS6WTAG\u0007Red", new TagLineageDefaultImpl().getLineage(ctx, subject, indexer));
	}

	@Test
	void failureGivesEmptyLineage() throws Exception {
		TagLineage broken = (c, p) -> {
			throw new IllegalStateException("index down");
		};
		String subject = "pid:" + System.nanoTime();
		TagManager.createTag(ctx, new Tag(new RDFResource(subject, "3DSpace", "s"), new RDFPredicate("ds6w:what"),
				new RDFLiteral("Red"), null, "", null));
		assertEquals("", new TagLineageDefaultImpl().getLineage(ctx, subject, broken));
	}
}
