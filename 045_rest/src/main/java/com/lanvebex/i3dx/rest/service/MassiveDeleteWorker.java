/*
 * Runs as a long-running request worker that removes every RDFPredicate connection whose RDFUri
 * equals a given value and whose literal end has a given lexical form. It then removes the
 * resources and literals left without such connections. run first queries the matching literals
 * and expands each one level to collect connection, resource and literal ids. It deletes the
 * connections, then checks resources and literals for orphans and deletes those, each in committed
 * batches. A one-line JSON result goes to the stream, which run always closes; close releases the
 * context afterwards.
 */
package com.lanvebex.i3dx.rest.service;

import com.lanvebex.i3dx.log.I3DXAuditLog;
import com.lanvebex.platform.restServices.lrr.LRRWorker;

import jakarta.json.Json;
import jakarta.json.JsonBuilderFactory;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;

import java.io.IOException;
import java.io.OutputStream;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import matrix.db.BusinessObject;
import matrix.db.BusinessObjectWithSelect;
import matrix.db.Context;
import matrix.db.ExpandParams;
import matrix.db.ExpansionIterator;
import matrix.db.QueryIterator;
import matrix.db.QueryParams;
import matrix.db.RelationshipWithSelect;
import matrix.util.MatrixException;
import matrix.util.StringList;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

public class MassiveDeleteWorker implements LRRWorker {

	/**
	 * Batch size for deleteInBatch, read once at class load from 6WTAG_MASSIVE_DELETE_BATCH_SIZE,
	 * or 10000 when that is unset. It must be positive, since the loop advances its offset by this
	 * amount.
	 */
	private static int BATCH_DELETE;

	static {
		String envValue = System.getenv("6WTAG_MASSIVE_DELETE_BATCH_SIZE");
		if (envValue != null) {
			// A non-numeric value makes parseInt throw during static initialization, so the class
			// then fails to load.
			BATCH_DELETE = Integer.parseInt(envValue);
		} else {
			BATCH_DELETE = 10000;
		}
	}

	/**
	 * Vault used by every query here; objects in other vaults are never matched or deleted.
	 */
	private static final String VAULT_6WTAG = "SIXW";
	private static final String RDFLITERAL_TYPE = "RDFLiteral";
	private static final String ID_SELECT = "id";
	private static final String RDFURI_SELECT = "attribute[RDFUri]";
	/**
	 * Ids of RDFPredicate connections leaving an object, used to spot resources with no outgoing
	 * predicate left; TO_TYPED_ID_SELECT does the same for connections arriving at literals.
	 */
	private static final String FROM_TYPED_ID_SELECT = "from[RDFPredicate].id";
	private static final String TO_TYPED_ID_SELECT = "to[RDFPredicate].id";

	/**
	 * Encoded with the platform default charset, as is the text in write.
	 */
	private static final byte[] NEWLINE_BYTES = "\n".getBytes();
	private static final JsonBuilderFactory JSON_BUILDER_FACTORY = Json.createBuilderFactory(null);

	private static final XLogger LOGGER = XLoggerFactory.getXLogger(MassiveDeleteWorker.class);

	/**
	 * Used by run for queries and transactions, but run never closes it; close does.
	 */
	private Context _context;
	private String _rdfUriValue;
	private String _rdfLexicalFormValue;

	public MassiveDeleteWorker(Context context, String rdfUri, String rdfLexicalForm) {
		_context = context;
		_rdfUriValue = rdfUri;
		_rdfLexicalFormValue = rdfLexicalForm;
	}

	@Override
	public void run(OutputStream os) throws IOException {

		try {
			LOGGER.info("Starting Massive Delete Operation, input values are: rdfUri={} rdfLexicalForm={}", _rdfUriValue,
			        _rdfLexicalFormValue);

			StringList selects = StringList.create(ID_SELECT);
			// Connection selects: the id builds the delete list and the RDFUri is used to filter
			// by predicate.
			StringList relSelects = StringList.create(List.of(ID_SELECT, RDFURI_SELECT));

			// Lists to store OIDs
			List<String> resourceIdsToAnalyze = new ArrayList<>();
			// The two ToAnalyze lists hold orphan candidates; the three ForDelete lists hold
			// prefixed ids passed to deleteInBatch, and their sizes are reported at the end.
			List<String> literalIdsToAnalyze = new ArrayList<>();
			List<String> rdfPredicateIdsForDelete = new ArrayList<>();
			List<String> rdfResourcesIdsForDelete = new ArrayList<>();
			List<String> rdfLiteralsIdsForDelete = new ArrayList<>();

			Instant startTimer = Instant.now();

			// Search the ID of the RDFLiteral with the wanted LexicalForm
			QueryParams params = QueryParams.getParams().setTypePattern(RDFLITERAL_TYPE).setVaultPattern(VAULT_6WTAG)
			        .setSelectStatements(selects).setWhereMask("attribute[RDFLexicalForm] == '${rdflexicalform}'")
			        .setWhereParams("rdflexicalform", _rdfLexicalFormValue);

			LOGGER.debug("****************************** Identification Step ******************************");
			Instant identificationStartTime = Instant.now();
			// Iterates the RDFLiterals in the vault whose RDFLexicalForm equals the input, which
			// is bound through the named where parameter rather than joined into the mask.
			try (QueryIterator literalIterator = params.exec(_context)) {
				while (literalIterator.hasNext()) {
					BusinessObjectWithSelect literal = literalIterator.next();
					String rdfLiteralId = literal.getSelectData(ID_SELECT);

					// Expands one level in the TO direction, so only connections arriving at this
					// literal are returned, each with its id and RDFUri.
					try (ExpansionIterator rdfPredIterator = ExpandParams.getParams().setId(rdfLiteralId)
					        .setDirection(ExpandParams.ExpandDirection.TO).setRecurse((short) 1).setBusSelects(selects)
					        .setRelSelects(relSelects).exec(_context)) {
						// Makes sure a literal reached by several matching connections is queued
						// for analysis only once.
						boolean literalMatched = false;
						while (rdfPredIterator.hasNext()) {
							RelationshipWithSelect relWithSelect = rdfPredIterator.next();
							// Objects.equals keeps a null input URI from throwing; it then matches
							// only connections whose RDFUri select is null.
							if (!Objects.equals(_rdfUriValue, relWithSelect.getSelectData(RDFURI_SELECT))) {
								continue;
							}
							if (!literalMatched) {
								// We keep track of literals for later
								literalIdsToAnalyze.add(rdfLiteralId);
								literalMatched = true;
							}
							// We also keep track of both IDs
							// (the "R" prefix marks connection IDs)
							rdfPredicateIdsForDelete.add("R" + relWithSelect.getSelectData(ID_SELECT));
							// The id read through getTargetSelectData is queued as a resource
							// candidate, once per matching connection, so one resource can appear
							// more than once.
							resourceIdsToAnalyze.add(relWithSelect.getTargetSelectData(ID_SELECT));
						}
					}
				}
			}
			Duration identificationDelta = Duration.between(identificationStartTime, Instant.now());
			LOGGER.debug("Time elapsed : {}", identificationDelta);

			// With no matching connection, all deletes are skipped and the result reports zero
			// tags deleted.
			if (!rdfPredicateIdsForDelete.isEmpty()) {
				// Massive Delete of RDFPredicates
				LOGGER.debug(
				        "******************************** Delete RDFPredicate connections ********************************");
				Instant deleteRdfPredStartTime = Instant.now();
				// Connections are deleted first so the orphan checks below see them gone;
				// otherwise every candidate would still show the matched predicate and none would
				// qualify.
				deleteInBatch(rdfPredicateIdsForDelete, true); // Only in this loop we generate an audit log
				Duration deleteRdfPredDelta = Duration.between(deleteRdfPredStartTime, Instant.now());
				LOGGER.debug("Time elapsed : {}", deleteRdfPredDelta);

				// Fetch RDFResources without any outgoing RDFPredicate (orphans)
				LOGGER.debug(
				        "******************************** Analyze RDFResource objects ********************************");
				Instant resourcesAnalyzeStartTime = Instant.now();
				// Replaces the empty list so the final count reflects the resources actually
				// queued for removal.
				rdfResourcesIdsForDelete = getRDFResourceObjectsWithNoChild(resourceIdsToAnalyze);
				Duration resourcesAnalyzeDelta = Duration.between(resourcesAnalyzeStartTime, Instant.now());
				LOGGER.debug("Time elapsed : {}", resourcesAnalyzeDelta);

				// Massive Delete of RDFResources
				LOGGER.debug(
				        "******************************** Delete RDFResource objects ********************************");
				Instant deleteRdfResStartTime = Instant.now();
				deleteInBatch(rdfResourcesIdsForDelete, false);
				Duration deleteRdfResDelta = Duration.between(deleteRdfResStartTime, Instant.now());
				LOGGER.debug("Time elapsed : {}", deleteRdfResDelta);

				// Fetch RDFLiterals without any incoming RDFPredicate (orphans)
				LOGGER.debug(
				        "******************************** Analyze RDFLiteral objects ********************************");
				Instant literalsAnalyzeStartTime = Instant.now();
				rdfLiteralsIdsForDelete = getRDFLiteralObjectsWithNoParent(literalIdsToAnalyze);
				Duration literalsAnalyzeDelta = Duration.between(literalsAnalyzeStartTime, Instant.now());
				LOGGER.debug("Time elapsed : {}", literalsAnalyzeDelta);

				// Massive Delete of RDFLiterals
				LOGGER.debug(
				        "******************************** Delete RDFLiteral objects ********************************");
				Instant deleteRdfLiteralStartTime = Instant.now();
				deleteInBatch(rdfLiteralsIdsForDelete, false);
				Duration deleteRdfLiteralDelta = Duration.between(deleteRdfLiteralStartTime, Instant.now());
				LOGGER.debug("Time elapsed : {}", deleteRdfLiteralDelta);

			}

			Duration timeElapsed = Duration.between(startTimer, Instant.now());

			LOGGER.info(
			        "***************************************** Final Results *****************************************");
			// These lines are reached only when every step succeeded; a MatrixException skips them
			// and goes straight to the error result.
			LOGGER.info("Total RDFPredicate connections removed : {}", rdfPredicateIdsForDelete.size());
			LOGGER.info("Total RDFResource objects removed : {}", rdfResourcesIdsForDelete.size());
			LOGGER.info("Total RDFLiteral objects removed : {}", rdfLiteralsIdsForDelete.size());
			LOGGER.info("Total time elapsed : {}", timeElapsed);

			// Write JsonResult to OutputStream
			JsonObjectBuilder builder = JSON_BUILDER_FACTORY.createObjectBuilder();
			builder.add("success", true);
			// tagsDeleted counts predicate connections only, not the resources or literals removed
			// with them.
			builder.add("tagsDeleted", rdfPredicateIdsForDelete.size());
			final JsonObject result = builder.build();
			write(os, result.toString());

		} catch (MatrixException e) {
			LOGGER.error("Matrix error during MassiveDeleteWorker process", e);
			// Write Json in case of error
			JsonObjectBuilder builder = JSON_BUILDER_FACTORY.createObjectBuilder();
			builder.add("success", false);
			builder.add("errorMsg", e.getMessage());
			final JsonObject result = builder.build();
			write(os, result.toString());
		} finally {
			// The stream is closed on every path, including IOException and runtime errors, which
			// are not caught here.
			os.close();
		}

	}

	/**
	 * Closes the context given to the constructor, which run leaves open.
	 */
	public void close() {
		_context.close();
	}

	private List<String> getRDFResourceObjectsWithNoChild(List<String> resources) throws MatrixException {
		List<String> resourceOrphans = new ArrayList<>();
		QueryParams paramsResource = QueryParams.getParams().setIds(StringList.create(resources)).setVaultPattern(
		        VAULT_6WTAG).setSelectStatements(new String[] { FROM_TYPED_ID_SELECT, ID_SELECT });
		try (QueryIterator resourceIterator = paramsResource.exec(_context)) {
			while (resourceIterator.hasNext()) {
				BusinessObjectWithSelect resourceWSelect = resourceIterator.next();
				// A null list means the resource has no outgoing RDFPredicate left, so its id is
				// queued with a B prefix for deleteInBatch.
				if (resourceWSelect.getSelectDataList(FROM_TYPED_ID_SELECT) == null) {
					resourceOrphans.add("B" + resourceWSelect.getSelectData(ID_SELECT));
				}
			}
		}
		return resourceOrphans;
	}

	private List<String> getRDFLiteralObjectsWithNoParent(List<String> literals) throws MatrixException {
		List<String> literalOrphans = new ArrayList<>();
		QueryParams paramsResource = QueryParams.getParams().setIds(StringList.create(literals)).setVaultPattern(
		        VAULT_6WTAG).setSelectStatements(new String[] { TO_TYPED_ID_SELECT, ID_SELECT });
		try (QueryIterator resourceIterator = paramsResource.exec(_context)) {
			while (resourceIterator.hasNext()) {
				BusinessObjectWithSelect resourceWSelect = resourceIterator.next();
				// Same test for literals, using incoming connections: no RDFPredicate left
				// pointing to the literal.
				if (resourceWSelect.getSelectDataList(TO_TYPED_ID_SELECT) == null) {
					literalOrphans.add("B" + resourceWSelect.getSelectData(ID_SELECT));
				}
			}
		}
		return literalOrphans;
	}

	/**
	 * Deletes ids in slices of BATCH_DELETE, each slice in its own transaction committed before
	 * the next one starts. Example: 25000 ids with a batch of 10000 give slices of 10000, 10000
	 * and 5000 at offsets 0, 10000 and 20000, and the loop stops at offset 30000. An empty list
	 * runs no slice.
	 */
	private void deleteInBatch(List<String> ids, boolean logAudit) throws MatrixException {

		int numberOfDeletedElements = 0;
		try {
			int offset = 0;
			int batchNumber = 1;
			while (offset < ids.size()) {
				// subList is a view, and Math.min trims the last slice to the end of the list.
				List<String> batchToDelete = ids.subList(offset, Math.min(offset + BATCH_DELETE, ids.size()));
				_context.start(true);
				LOGGER.debug("****************************** Delete Step {} ******************************", batchNumber);
				LOGGER.debug("{} elements will be removed", batchToDelete.size());
				Instant startTime = Instant.now();
				BusinessObject.remove(_context, batchToDelete.toArray(new String[batchToDelete.size()]));
				Duration delta = Duration.between(startTime, Instant.now());
				LOGGER.debug("Time elapsed : {}", delta);
				_context.commit();
				// Counted only after commit, so a batch that fails is not included.
				numberOfDeletedElements += batchToDelete.size();

				// Update Controlling Values
				offset += BATCH_DELETE;
				batchNumber++;
			}
		} finally {
			// Runs even when a batch throws, so the audit event records how many connections were
			// committed before the failure.
			if (logAudit) {
				I3DXAuditLog.logEvent("delete_6wtags_massive", Map.of("predicate_uri", _rdfUriValue, "literal_value",
				        _rdfLexicalFormValue, "i_deleted", numberOfDeletedElements));
			}
		}
	}

	// Write some text to the output stream
	protected static void write(OutputStream os, String text) throws IOException {
		// Each call writes one line and flushes it, so the caller receives it at once.
		os.write(text.getBytes());
		os.write(NEWLINE_BYTES);
		os.flush();
	}

}
