/*
 * Checks that MassiveDeleteWorker, run as an asynchronous task of the long-running request
 * manager, deletes only the tags that match both a predicate and a literal. The test creates three
 * tags, starts the worker, polls its job until it leaves RUNNING, then checks the job output and a
 * predicate search.
 */
package com.lanvebex.i3dx.rest.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.lanvebex.i3dx.tag.Ownership;
import com.lanvebex.i3dx.tag.RDFLiteral;
import com.lanvebex.i3dx.tag.RDFPredicate;
import com.lanvebex.i3dx.tag.RDFResource;
import com.lanvebex.i3dx.tag.Tag;
import com.lanvebex.i3dx.tag.TagFilter;
import com.lanvebex.i3dx.tag.TagManager;
import com.lanvebex.platform.restServices.lrr.LRRRestService;
import com.lanvebex.platform.restServices.lrr.LRRRestService.TaskManager;

import matrix.db.Context;
import matrix.util.StringList;

/** The admin massive delete as the long-running-request base runs it. */
class MassiveDeleteWorkerTest {

	@Test
	void deletesEveryTagWithThePredicateAndLiteral() throws Exception {
		Context ctx = new Context("", "creator", "");
		// A predicate unique to this run keeps tags left by earlier runs out of both the delete
		// and the final count.
		String predicate = "ds6w:massive" + System.nanoTime();
		Ownership own = new Ownership("creator", "Company", "Standard");
		TagManager.createTags(ctx, List.of(
				new Tag(new RDFResource("pid:m1", "3DSpace", ""), new RDFPredicate(predicate), new RDFLiteral("Obsolete"), own, "", null),
				new Tag(new RDFResource("pid:m2", "3DSpace", ""), new RDFPredicate(predicate), new RDFLiteral("Obsolete"), own, "", null),
				new Tag(new RDFResource("pid:m2", "3DSpace", ""), new RDFPredicate(predicate), new RDFLiteral("Kept"), own, "", null)));

		TaskManager tasks = LRRRestService.taskManager();
		// runAsync answers at once with a JSON body. Its jobId names the task for the status and
		// output calls below.
		String job = jakarta.json.Json.createReader(new java.io.StringReader(
				(String) tasks.runAsync(new MassiveDeleteWorker(new Context("", "creator", ""), predicate, "Obsolete")).getEntity()))
				.readObject().getString("jobId");
		// Polls at most 100 times at 50 ms each, so it waits about five seconds before the status
		// is asserted.
		for (int i = 0; i < 100 && tasks.getStatus(job) == TaskManager.Status.RUNNING; i++) {
			Thread.sleep(50);
		}
		assertEquals(TaskManager.Status.DONE, tasks.getStatus(job));
		assertTrue(tasks.getOutput(job).contains("\"tagsDeleted\":2"), tasks.getOutput(job));

		TagFilter f = new TagFilter();
		f.setPredicateURI(predicate);
		// The search filters on the predicate only, so the single survivor must be the Kept tag on
		// pid:m2.
		List<Tag> left = TagManager.searchForTags(ctx, f, (short) 0, new StringList());
		assertEquals(1, left.size());
		assertEquals("Kept", left.get(0).getLiteral().getLexicalForm());
	}
}
