/*
 * Clones or revises a batch of business objects and relationships through the matrix.db API,
 * clones composees under their composers, copies chosen source state onto the targets and rewrites
 * the paths those targets carry. The public executeCloneReviseOperations is the only entry point
 * and runs the steps in a fixed order, with hooks on the external implementation between them.
 * Every step reads or writes the shared inputHolder: parsing the batch result registers object
 * outputs first, relationship parsing looks those up for its ends, composee cloning checks whether
 * a composer already has a target, and path building asks which element ids are outputs. Target
 * updates and path changes run between pushContext and popContext.
 */
package com.lanvebex.i3dx.core.clonerevise;

import com.lanvebex.i3dx.core.interfaces.I3DXCloneReviseExtImpl;
import com.lanvebex.i3dx.core.model.I3DXCloneReviseBoInput;
import com.lanvebex.i3dx.core.model.I3DXCloneReviseBoOutput;
import com.lanvebex.i3dx.core.model.I3DXCloneReviseCompInput;
import com.lanvebex.i3dx.core.model.I3DXCloneReviseInput;
import com.lanvebex.i3dx.core.model.I3DXCloneReviseInputOptions;
import com.lanvebex.i3dx.core.model.I3DXCloneReviseOptions;
import com.lanvebex.i3dx.core.model.I3DXCloneReviseOutput;
import com.lanvebex.i3dx.core.model.I3DXCloneRevisePathOutput;
import com.lanvebex.i3dx.core.model.I3DXCloneReviseRelInput;
import com.lanvebex.i3dx.core.model.I3DXCloneReviseRelOutput;
import com.lanvebex.i3dx.core.util.I3DXCloneReviseUtil;
import com.lanvebex.i3dx.core.util.I3DXCommandProfiler;
import com.lanvebex.i3dx.core.util.I3DXPathsUtil;
import com.lanvebex.i3dx.core.util.I3DXSelectable;
import com.lanvebex.i3dx.util.ContextUtil;

import java.lang.reflect.InvocationTargetException;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import matrix.db.AttributeList;
import matrix.db.BatchCloneReviseInputs;
import matrix.db.BusinessObject;
import matrix.db.BusinessObject.CloneReviseInput;
import matrix.db.BusinessObject.CloneReviseRelInput;
import matrix.db.BusinessObject.CloneReviseRelMode;
import matrix.db.BusinessObject.CloneReviseTypeMode;
import matrix.db.BusinessObjectWithSelect;
import matrix.db.CloneParameters;
import matrix.db.CloneRelParameters;
import matrix.db.ComposeeProperty;
import matrix.db.ComposeeProperty.OwnershipRule;
import matrix.db.Context;
import matrix.db.GlobalCloneReviseParameters;
import matrix.db.MQLCommand;
import matrix.db.Path;
import matrix.db.PathWithSelect;
import matrix.db.Relationship;
import matrix.db.RelationshipWithSelect;
import matrix.db.ReviseParameters;
import matrix.db.ReviseRelParameters;
import matrix.util.MatrixException;
import matrix.util.StringList;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

/**
 *
 * Implementation of the Clone & Revise engine<br>
 * Behind a public class, the synopsis is common for clone and revision
 * operations
 *
 */
public final class I3DXCloneReviseEngine {

	private static final XLogger LOGGER = XLoggerFactory.getXLogger(I3DXCloneReviseEngine.class);

	private static final String PATH_ELEMENT = "element";
	private static final String PATH_SEPARATOR = ".";

	private static final String ATTRIBUTE_NAMES = "attribute.type.name";
	private static final String ATTRIBUTE_OWNERS = "attribute.type.owner";
	private static final String ATTRIBUTE_VALUES = "attribute.value";

	/**
	 * Engine-wide settings: clone or revise, relationship and composition modes with their type
	 * and id lists, file copy, path copy, composee ownership copy, minor or linear revision.
	 */
	private I3DXCloneReviseOptions options;
	/**
	 * Hooks called at fixed points of executeCloneReviseOperations, before and after the engine's
	 * own steps.
	 */
	private I3DXCloneReviseExtImpl externalImplementation;

	/**
	 * Registry shared by every step of a run: it splits the input into objects, composees and
	 * relationships, and collects the outputs returned to the caller.
	 */
	private I3DXCloneReviseInputHolder inputHolder = new I3DXCloneReviseInputHolder();

	/**
	 * Constructor where no external implementation is provided
	 *
	 * @param options
	 *            : provided options object
	 */
	public I3DXCloneReviseEngine(I3DXCloneReviseOptions options) {
		this.options = options;
		// A default implementation is used here, so every hook call in
		// executeCloneReviseOperations has an object to call.
		this.externalImplementation = new I3DXCloneReviseDefaultExtImpl();
	}

	/**
	 * Constructor where external implementation is provided
	 *
	 * @param options
	 *            : provided options object
	 */
	public I3DXCloneReviseEngine(I3DXCloneReviseOptions options, I3DXCloneReviseExtImpl externalImplementation) {
		this.options = options;
		// There is no null check: a null implementation makes the first hook call,
		// preProcessInputObjects, throw a NullPointerException.
		this.externalImplementation = externalImplementation;
	}

	/**
	 * Public API used to process clone & revise operation.<br>
	 * Registers the attribute perimeters before processing.
	 * @param context
	 * @param inputs
	 * @param boAttrPerimeter: map, where key=attributes type, and value=attributes
	 *                         value
	 * @param relAttrPerimeter: map, where key=attributes type, and value=attributes
	 *                        value
	 * @return
	 * @throws MatrixException
	 */
	public Collection<I3DXCloneReviseOutput> executeCloneReviseOperations(Context context, Collection<I3DXCloneReviseInput> inputs, Map<String, String> boAttrPerimeter, Map<String, String> relAttrPerimeter)
			throws MatrixException {

		// The perimeters are stored in the holder before the overload registers the input, so they
		// are already in place for every step of that run.
		this.inputHolder.registerPerimeter(boAttrPerimeter, relAttrPerimeter);
		return this.executeCloneReviseOperations(context, inputs);
	}

	/**
	 * Public API used to process clone & revise operation.<br>
	 * It calls triggers, for external implementation, on
	 * business objects, relationships and paths
	 *
	 * @param context: user session context
	 * @param input:   input collection of business objects, relationships and
	 *                 composees to clone or revise.
	 * @return collection of clone/revise output objects mapping input and output
	 *         records, including the output paths.
	 * @throws MatrixException
	 */
	public Collection<I3DXCloneReviseOutput> executeCloneReviseOperations(Context context, Collection<I3DXCloneReviseInput> input) throws MatrixException {

		// The profiler is named after this class; each start call below begins the next named
		// phase, and the report from stop is logged at the end.
		I3DXCommandProfiler profiler = new I3DXCommandProfiler(I3DXCloneReviseEngine.class.getSimpleName());

		LOGGER.debug("I3DXCloneReviseEngine::executeCloneReviseOperations: nbInputObjects={}", input.size());

		// Initialize internal collection and list
		this.inputHolder.registerInput(input);

		// The pre-process hook sees the split inputs before any database change, so changes it
		// makes to them reach the clone or revise calls.
		profiler.start("preProcessInputObjects"); // Triggers
		Collection<I3DXCloneReviseBoInput> cloneReviseBusObjectInput = this.inputHolder.getCloneReviseBoInputs();
		Collection<I3DXCloneReviseCompInput> cloneReviseCompositionInput = this.inputHolder.getCloneReviseCompInputs();
		Collection<I3DXCloneReviseRelInput> cloneReviseRelationshipInput = this.inputHolder.getCloneReviseRelInputs();
		this.externalImplementation.preProcessInputObjects(context, cloneReviseBusObjectInput);

		profiler.start("executeCloneReviseOperations");
		// Clone or revise is chosen once for the whole batch. The returned raw map is only used
		// for its size in the final log; the outputs reach the caller through the holder, where
		// the batch parsing registers them.
		Map<String, String> resultCloneReviseBusObject = this.options.isCloneOperation() ? executeBatchClone(context, cloneReviseBusObjectInput, cloneReviseRelationshipInput)
				: executeBatchRevise(context, cloneReviseBusObjectInput, cloneReviseRelationshipInput);

		// Composees are only cloned in clone mode; in revise mode the composee inputs are not
		// processed and this list stays empty. This step must follow the batch because it looks up
		// targets the batch registered for the composers.
		List<I3DXCloneReviseOutput> resultCloneReviseComposition = this.options.isCloneOperation() ? executeCloneComposees(context, cloneReviseCompositionInput) : Collections.emptyList();

		profiler.start("postProcessInputObjects"); // Triggers

		// The holder now holds object outputs from the batch parsing and from the composee step.
		Collection<I3DXCloneReviseBoOutput> cloneReviseBoOutputs = this.inputHolder.getCloneReviseBoOutputs();
		// This hook runs before the engine copies update stamp, maturity and lock onto the
		// targets; the second object hook runs after that copy.
		this.externalImplementation.postProcessInputObjects(context, cloneReviseBoOutputs);

		profiler.start("postProcessOutputObjects"); // Triggers

		// Internal update of target object with source content!
		postProcessOutputObjects(context, cloneReviseBoOutputs);
		// Triggers
		this.externalImplementation.postProcessOutputObjects(context, cloneReviseBoOutputs);

		profiler.start("postProcessOutputRelationships"); // Triggers
		// The engine's own relationship step gets the holder's list without compositional
		// relationships, while the hook below gets the full relationship output list.
		Collection<I3DXCloneReviseRelOutput> cloneReviseRelationshipOutput = this.inputHolder.getCloneReviseRelOutputs();
		postProcessOutputRelationships(context, this.inputHolder.getCloneReviseRelOutputsWithoutCompositionalRel());
		this.externalImplementation.postProcessOutputRelationships(context, cloneReviseRelationshipOutput);

		profiler.start("postProcessOutputPaths"); // Triggers
		// Paths are only handled for objects and non-compositional relationships, and only when
		// path copy is enabled.
		List<I3DXCloneRevisePathOutput> resultPaths = managePaths(context, this.inputHolder.getCloneReviseOutputsWithoutCompositionalRels());

		LOGGER.info(
				"I3DXCloneReviseEngine::executeCloneReviseOperations: nbInputObjects={}, nbOutputObjects={},  nbInputRelationships={}, nbOutputRelationships={}, nbInputComposees={}, nbOutputPaths={}, duration={}ms",
				cloneReviseBusObjectInput.size(), resultCloneReviseBusObject.size(), cloneReviseRelationshipInput.size(), cloneReviseRelationshipOutput.size(),
				cloneReviseCompositionInput.size(), resultPaths.size(), profiler.elapsedTime());

		LOGGER.info(profiler.stop().toString());

		// The caller gets the holder's full output collection, not the local lists built above.
		return this.inputHolder.getCloneReviseOutputs();
	}

	/**
	 * Executes the batch cloning of business objects or relationships provided
	 * within the icd5 input collections
	 */
	private Map<String, String> executeBatchClone(Context context, Collection<I3DXCloneReviseBoInput> boInputs, Collection<I3DXCloneReviseRelInput> relInputs) throws MatrixException {
		Instant batchTime = Instant.now();

		// Both arrays are sized to the inputs and filled in iteration order, one entry per input.
		CloneReviseInput[] batchBusObjectParameters = new CloneReviseInput[boInputs.size()];
		CloneReviseRelInput[] batchRelationshipParameters = new CloneReviseRelInput[relInputs.size()];

		int i = 0;
		for (I3DXCloneReviseBoInput currentBusObjectInput : boInputs) {
			CloneParameters cloneBusObjectParameters = computeCloneParameters(context, currentBusObjectInput);
			// Ownership flags for composees are only built when composee copy is enabled and the
			// holder reports no composee input for this pid; otherwise the API receives
			// NULL_COMPOSEE_PROPERTY.
			ComposeeProperty boInputProperty   = (this.options.isCopyComposeeEnabled() && ! this.inputHolder.hasComposeeInInput(currentBusObjectInput.getPid()))? this.computeComposeeProperty(currentBusObjectInput) : ComposeeProperty.NULL_COMPOSEE_PROPERTY;

			CloneReviseInput busObjectToClone = new CloneReviseInput(currentBusObjectInput.getPid(), cloneBusObjectParameters, boInputProperty);
			batchBusObjectParameters[i++] = busObjectToClone;
		}

		int j = 0;

		for (I3DXCloneReviseRelInput currentRelInput : relInputs) {
			CloneRelParameters cloneRelationshipParameters = computeCloneRelParameters(context, currentRelInput);
			// Same rule as for objects: composee ownership flags only when composee copy is on and
			// no composee input exists for this relationship pid.
			ComposeeProperty relInputProperty  = (this.options.isCopyComposeeEnabled() && ! this.inputHolder.hasComposeeInInput(currentRelInput.getPid()))? this.computeComposeeProperty(currentRelInput) : ComposeeProperty.NULL_COMPOSEE_PROPERTY;

			CloneReviseRelInput relToClone = new CloneReviseRelInput(currentRelInput.getPid(), cloneRelationshipParameters, relInputProperty);
			batchRelationshipParameters[j++] = relToClone;
		}

		GlobalCloneReviseParameters globalParameters = new GlobalCloneReviseParameters();
		// The behave-as-revision flag applies to the whole batch, not to single inputs.
		globalParameters.setBehaveAsRevison(options.isBehaveAsRevision());

		CloneReviseRelMode cloneMode;
		// The engine's relationship mode is mapped onto the API enum; LEGACY maps to NONE. Any
		// other value throws IllegalArgumentException before any database call is made.
		switch (this.options.getRelMode()) {
		case PARTIAL:
			cloneMode = CloneReviseRelMode.PARTIAL;
			break;
		case DEFAULT:
			cloneMode = CloneReviseRelMode.DEFAULT;
			break;
		case LEGACY:
			cloneMode = CloneReviseRelMode.NONE;
			break;
		default:
			throw new IllegalArgumentException("Clone Mode for relationships should be either default, partial or legacy");
		}

		CloneReviseTypeMode compositionMode ;

		// Composition mode is mapped the same way; an unmapped value throws before the batch is
		// sent.
		switch (this.options.getCompMode()) {
		case PARTIAL_BO_TYPE:
			compositionMode = CloneReviseTypeMode.PARTIAL_BO_TYPE ;
			break;
		case DEFAULT:
			compositionMode = CloneReviseTypeMode.DEFAULT ;
			break;
		case PARTIAL_REL_TYPE:
			compositionMode = CloneReviseTypeMode.PARTIAL_REL_TYPE ;
			break;
		default:
			throw new IllegalArgumentException("Clone Mode for composee business objects should be either default, partial on composee BO types" +
					"or partial on compositional relationship types");
		}
		// A zero-length typed array lets toArray return String arrays of the right size for the
		// API setters.
		String[] empty = {};
		// The relationship types become the partial relationship list, the composition types the
		// partial composee types, and the composition ids the included ids, all sent in one batch
		// input.
		BatchCloneReviseInputs parameters = new BatchCloneReviseInputs().setInputs(batchBusObjectParameters).setRelInputs(batchRelationshipParameters).setRelMode(cloneMode).setPartialRels(this.options.getRelTypes().toArray(empty)).setCompTypeMode(compositionMode).setPartialCompTypes(this.options.getCompTypes().toArray(empty)).setIncludedIds(this.options.getCompIds().toArray(empty)).setGlobalInfo(globalParameters);

		// A single database call clones every object and relationship. Keys of the result are
		// source ids and values target ids, each with a one-letter prefix, B for objects and R for
		// relationships, as parsed below.
		Map<String, String> batchResults = BusinessObject.clone(context, parameters);
		// Parsing registers the outputs in the holder before returning, which the composee step
		// and all post-processing rely on.
		parseCloneReviseOutput(context, batchResults, boInputs, relInputs);

		LOGGER.info(
				"I3DXCloneReviseEngine::executeBatchClone: behavesAsRevision = {}, relMode = {}, compMode = {}, nbInputObjects = {}, nbInputRelationships = {}, nbOutputObjects = {}, duration = {}ms",
				globalParameters.isBehaveAsRevison(), cloneMode, compositionMode, boInputs.size(), relInputs.size(), batchResults.size(), Duration.between(batchTime, Instant.now()).toMillis());
		return batchResults;
	}

	/**
	 * Executes the batch revision of business objects or relationships provided
	 * within the input collections
	 */
	private Map<String, String> executeBatchRevise(Context context, Collection<I3DXCloneReviseBoInput> boInputs, Collection<I3DXCloneReviseRelInput> relInputs) throws MatrixException {
		Instant batchTime = Instant.now();

		CloneReviseInput[] batchBusObjectParameters = new CloneReviseInput[boInputs.size()];
		CloneReviseRelInput[] batchRelationshipParameters = new CloneReviseRelInput[relInputs.size()];

		int i = 0;
		for (I3DXCloneReviseBoInput currentBusObjectInput : boInputs) {

			// Revise takes ReviseParameters instead of clone parameters but the same composee rule
			// as the clone batch.
			ReviseParameters reviseBusObjectParameters = computeReviseParameters(context, currentBusObjectInput);
			ComposeeProperty boInputProperty   = (this.options.isCopyComposeeEnabled() && ! this.inputHolder.hasComposeeInInput(currentBusObjectInput.getPid()))? this.computeComposeeProperty(currentBusObjectInput) : ComposeeProperty.NULL_COMPOSEE_PROPERTY;

			CloneReviseInput busObjectToClone = new CloneReviseInput(currentBusObjectInput.getPid(), reviseBusObjectParameters, boInputProperty);
			batchBusObjectParameters[i++] = busObjectToClone;
		}

		int j = 0;
		for (I3DXCloneReviseRelInput currentRelInput : relInputs) {

			ReviseRelParameters reviseRelParameters = computeReviseRelParameters(context, currentRelInput);
			ComposeeProperty relInputProperty  = (this.options.isCopyComposeeEnabled() && ! this.inputHolder.hasComposeeInInput(currentRelInput.getPid()))? this.computeComposeeProperty(currentRelInput) : ComposeeProperty.NULL_COMPOSEE_PROPERTY;

			CloneReviseRelInput relToClone = new CloneReviseRelInput(currentRelInput.getPid(), reviseRelParameters, relInputProperty);
			batchRelationshipParameters[j++] = relToClone;
		}

		// The relationship overload is used when there are relationship inputs or completion is
		// disabled. For example, with no relationship inputs and completion enabled, only the
		// object array is sent.
		Map<String, String> batchResults = ! relInputs.isEmpty() || !this.options.isCompletionEnabled()? BusinessObject.revise(context, batchBusObjectParameters, batchRelationshipParameters) : BusinessObject.revise(context, batchBusObjectParameters);

		// Revise results share the clone result format, so one parser serves both.
		parseCloneReviseOutput(context, batchResults, boInputs, relInputs);

		LOGGER.debug("I3DXCloneReviseEngine::executeBatchRevise: nbInputObjects = {}, nbOutputObjects = {}, duration = {}ms", boInputs.size(), batchResults.size(),
				Duration.between(batchTime, Instant.now()).toMillis());
		return batchResults;
	}

	/**
	 * Clones the composee business objects provided within the input collection
	 * under their (possibly cloned) composer<br>
	 * _cloneUnderComposer_ is always invoked.
	 */
	@SuppressWarnings("cast")
	private List<I3DXCloneReviseOutput> executeCloneComposees(Context context, Collection<I3DXCloneReviseCompInput> compoInputsReadOnly) throws MatrixException {
		Instant batchTime = Instant.now();
		LOGGER.debug("I3DXCloneReviseEngine::executeCloneComposees: nbInputComposees={}", compoInputsReadOnly.size());

		Map<String, String> results = new HashMap<>();
		List<I3DXCloneReviseOutput> outputs = new ArrayList<>();
		for (I3DXCloneReviseCompInput currentComposee : compoInputsReadOnly) {

			String compositionalType = currentComposee.getCompositionalRelType();
			String parentId = currentComposee.getOwnerPid();

			// When the composer was already cloned in this run, the composee is cloned under the
			// composer's target; otherwise under the original composer. Example: owner S1 cloned
			// to T1 in the batch gives parentId T1.
			if (this.inputHolder.isCloneOrRevised(parentId)) {
				parentId = this.inputHolder.getTargetPid(parentId);
			}

			CloneParameters cloneBusObjectParameters = computeCloneParameters(context, currentComposee);
			// Unlike the batch, this ignores whether the holder has a composee input for the pid;
			// only the composee copy option decides.
			ComposeeProperty compoInputProperty   = this.options.isCopyComposeeEnabled()? this.computeComposeeProperty(currentComposee) : ComposeeProperty.NULL_COMPOSEE_PROPERTY;

			// The compositional relationship type is passed so the clone is attached through that
			// relationship type.
			CloneReviseInput composeeToClone = new CloneReviseInput(currentComposee.getPid(), cloneBusObjectParameters, compoInputProperty, compositionalType);

			// One call per composee with a one-element array, so N composees mean N database
			// calls.
			Map<String, String> cloneReviseOutput = BusinessObject.cloneUnderComposer(context, new CloneReviseInput[] { composeeToClone }, parentId);
			// Only B entries become outputs; the merged results map is used just for the count in
			// the log.
			outputs.addAll(parseCloneReviseOutput(cloneReviseOutput, currentComposee));
			results.putAll(cloneReviseOutput);
		}

		LOGGER.debug("I3DXCloneReviseEngine::executeCloneComposees: nbInputObjects = {}, nbOutputEntries = {}, duration = {}ms", compoInputsReadOnly.size(), results.size(),
				Duration.between(batchTime, Instant.now()).toMillis());

		return outputs;
	}
	/**
	 * Selects source object information, required by the options, to apply the
	 * update stamp, the maturity or the locks.
	 */
	private void postProcessOutputObjects(Context context, Collection<I3DXCloneReviseBoOutput> outputs) throws MatrixException {

		Instant postProcessTime = Instant.now();
		LOGGER.debug("I3DXCloneReviseEngine::postProcessOutputObjects: nbOutputObjects = {}", outputs.size());

		// Source content is fetched before the context push, so that read runs under the caller's
		// own context.
		prepareContentForPostProcessing(context, outputs);

		try {
			// Pop is in a finally block so the pushed context is removed even when a target update
			// throws.
			safePushContext(context);

			for (I3DXCloneReviseBoOutput currentOutput : outputs) {
				// The cast holds because prepareContentForPostProcessing set a
				// BusinessObjectWithSelect as source. A source pid missing from the fetch leaves a
				// null source, and postProcessOutputObject then fails on it.
				postProcessOutputObject(context, (BusinessObjectWithSelect) currentOutput.getSourceObject(), currentOutput.getTargetObject(), currentOutput.getOptions());
			}
		} finally {
			safePopContext(context);
		}

		LOGGER.debug("I3DXCloneReviseEngine::postProcessOutputObjects: nbOutputObjects={}, duration={}ms", outputs.size(), Duration.between(postProcessTime, Instant.now()).toMillis());
	}

	/**
	 * Fetches the _Relationship_ content, required by the options, for post
	 * processing and invokes internal method _postProcessOutputRelationship_ for
	 * each relationship.
	 *
	 * @throws MatrixException
	 */
	private void postProcessOutputRelationships(Context context, Collection<I3DXCloneReviseRelOutput> outputs) throws MatrixException {

		Instant postProcessTime = Instant.now();
		LOGGER.debug("I3DXCloneReviseEngine::postProcessOutputRelationships: nbOutputRelationships = {}", outputs.size());

		// Relationship sources are fetched with the same selectables as objects before the context
		// push.
		prepareRelContentForPostProcessing(context, outputs);

		try {
			safePushContext(context);

			for (I3DXCloneReviseRelOutput currentOutput : outputs) {

				// Each relationship gets the source content set just above and its target from the
				// output record.
				postProcessOutputRelationship(context, (RelationshipWithSelect) currentOutput.getSourceObject(), currentOutput.getTargetObject(), currentOutput.getOptions());
			}
		} finally {
			safePopContext(context);
		}

		LOGGER.debug("I3DXCloneReviseEngine::postProcessOutputRelationships: nbOutputRelationships={}, duration={}ms", outputs.size(), Duration.between(postProcessTime, Instant.now()).toMillis());
	}

	/**
	 * Post process paths within the context of the input objects. If no path are
	 * expected, must se copyPathEnabled to false
	 *
	 * @param context: user context
	 * @param allOutput: all
	 *            entries of the revise operations - Bo and Relationships without compo
	 *            rel
	 * @return
	 * @throws MatrixException
	 */
	private List<I3DXCloneRevisePathOutput> managePaths(Context context, Collection<I3DXCloneReviseOutput> allOutput) throws MatrixException {

		Instant startManagePathTime = Instant.now();
		LOGGER.debug("I3DXCloneReviseEngine::managePaths: nbOutputEntries = {}", allOutput.size());

		List<I3DXCloneRevisePathOutput> outputPaths = new ArrayList<>();
		// With path copy disabled nothing is read and an empty list is returned.
		if (options.isCopyPathEnabled()) {

			try {
				// The push and pop bracket the whole path step, hooks included.
				safePushContext(context);

				outputPaths = postProcessOutputPaths(context, allOutput);

			}

			finally {
				safePopContext(context);
			}
		}
		LOGGER.debug("I3DXCloneReviseEngine::managePaths: nbOutputEntries = {}, nbOutputPaths = {}, duration = {}ms", allOutput.size(), outputPaths.size(),
				Duration.between(startManagePathTime, Instant.now()).toMillis());
		return outputPaths;
	}
	/**
	 * Fetch the source content for post processing
	 *
	 * @param context: user context
	 * @param outputs: business object outputs
	 * @throws MatrixException
	 */
	private void prepareContentForPostProcessing(Context context, Collection<I3DXCloneReviseBoOutput> outputs) throws MatrixException {

		Instant startTime = Instant.now();

		LOGGER.debug("I3DXCloneReviseEngine::prepareContentForPostProcessing: nbOutputObjects={}", outputs.size());

		// Source ids are collected in a set, so a source shared by several outputs is fetched
		// once; three outputs from two sources fetch two ids.
		Set<String> sourcePids = outputs.stream().map(I3DXCloneReviseBoOutput::getSourcePid).collect(Collectors.toSet());
		// One batch fetch returns the stamp, state and lock selectables read later in
		// postProcessOutputObject.
		Map<String, BusinessObjectWithSelect> sourceBoResults = I3DXCloneReviseUtil.fetchBosContent(context, sourcePids, postProcessSourceSelect());

		for (I3DXCloneReviseBoOutput currentToUpdate : outputs) {

			// Targets are loaded through the holder one per output, unlike the batched source
			// fetch.
			BusinessObject targetObject = this.inputHolder.loadObject(context, currentToUpdate.getTargetPid());
			// A source absent from the fetch result is stored as null here.
			currentToUpdate.setSourceAndTargetObject(sourceBoResults.get(currentToUpdate.getSourcePid()), targetObject);
		}

		LOGGER.debug("I3DXCloneReviseEngine::prepareContentForPostProcessing: nbOutputObjects={}, duration={}ms", outputs.size(), Duration.between(startTime, Instant.now()).toMillis());

	}

	/**
	 * Fetch source selectables for relationships options (maturity, reserved,
	 * updateStamp)
	 *
	 * @param context
	 * @param relOutputs: collection of
	 *            relationships outputs to fill
	 * @throws MatrixException
	 */
	private void prepareRelContentForPostProcessing(Context context, Collection<I3DXCloneReviseRelOutput> relOutputs) throws MatrixException {

		Instant startTime = Instant.now();

		LOGGER.debug("I3DXCloneReviseEngine::prepareContentForPostProcessing: nbOutputObjects={}", relOutputs.size());

		Set<String> sourcePids = relOutputs.stream().map(I3DXCloneReviseRelOutput::getSourcePid).collect(Collectors.toSet());
		// One batch fetch reads the selectables used by postProcessOutputRelationship.
		Map<String, RelationshipWithSelect> sourceObjectContent = I3DXCloneReviseUtil.fetchRelsContent(context, sourcePids, postProcessSourceSelect());

		for (I3DXCloneReviseRelOutput currentToUpdate : relOutputs) {

			// Only the source is set on relationship outputs; no target is loaded here.
			Relationship sourceRel = sourceObjectContent.get(currentToUpdate.getSourcePid());
			// set the source object content
			currentToUpdate.setSourceObject(sourceRel);
		}

		LOGGER.debug("I3DXCloneReviseEngine::prepareContentForPostProcessing: nbOutputObjects={}, duration={}ms", relOutputs.size(), Duration.between(startTime, Instant.now()).toMillis());
	}

	/**
	 * Apply the Maturity, Reserved by (lock on the object) and update stamp
	 * preservation for Business objects !
	 *
	 * <br>
	 * <br>
	 * This method is using the cached source object content
	 *
	 * @param context       : user context
	 * @param sourceBaseObj : source information on which operation was performed
	 * @param newObject     : the new revised object
	 * @param options       : revision options: behavior on lock, updatestamp or
	 *                      preserve maturity
	 * @throws MatrixException
	 */
	private void postProcessOutputObject(Context context, BusinessObjectWithSelect sourceBaseObj, BusinessObject newObject, I3DXCloneReviseInputOptions options) throws MatrixException {
		LOGGER.debug("I3DXCloneReviseEngine::postProcessOutputObject: sourceObject={}, targetObject={}, inputOptions={}", sourceBaseObj.getObjectId(), newObject.getObjectId(), options.toString());

		// The update stamp is only copied back on revise. On clone this flag is instead passed to
		// the API through setKeepUpdatestamp in computeCloneParameters.
		if (options.isKeepUpdateStamp() && !this.options.isCloneOperation()) {
			newObject.setUpdateStamp(context, sourceBaseObj.getSelectData(I3DXSelectable.UPDATE_STAMP.getSelectable()));
		}

		if (options.isKeepMaturity()) {
			// The target's state is set to the source's current state read in the earlier fetch.
			newObject.current(context, sourceBaseObj.getSelectData(I3DXSelectable.CURRENT.getSelectable()));
		}

		// The lock is only copied when the flag is set and the source's reserved selectable is
		// "true", any case.
		if (options.isKeepReserved() && "true".equalsIgnoreCase(sourceBaseObj.getSelectData(I3DXSelectable.RESERVED.getSelectable()))) {
			String command = "modify bus $1 reserve user $2";
			String owner = sourceBaseObj.getSelectData(I3DXSelectable.RESERVED_BY.getSelectable());

			MQLCommand mqlCmd = new MQLCommand();
			// $1 and $2 are filled with the target object id and the user who holds the source
			// lock.
			mqlCmd.executeCommand(context, command, new String[] { newObject.getObjectId(context), owner });

			// Any error text aborts the run with a MatrixException, leaving later outputs
			// unprocessed; the caller's finally still pops the context.
			if (mqlCmd.getError().length() > 0) {
				throw new MatrixException("Error when cloning " + sourceBaseObj.getObjectId(context) + " ! Could not keep the lock on the new object!\n " + mqlCmd.getError());
			}
		}
	}


	/**
	 * Configure clone parameters for businessObject input;
	 *
	 * @param context
	 * @param busObject
	 * @return new parameters with
	 * @throws MatrixException
	 */
	private CloneParameters computeCloneParameters(Context context, I3DXCloneReviseBoInput busObject) throws MatrixException {
		LOGGER.debug("I3DXCloneReviseEngine::computeCloneParameters: inputObject = {}", busObject.toString());

		I3DXCloneReviseInputOptions inputOptions = busObject.getOptions();
		CloneParameters cloneParameters = new CloneParameters();

		// Target identity values come from the input; the API receives whatever the input holds
		// for each.
		cloneParameters.setNewname(busObject.getTargetName());
		cloneParameters.setNewrev(busObject.getTargetRevision());
		cloneParameters.setNewvault(busObject.getTargetVault());

		cloneParameters.setPhysicalId(busObject.getTargetPhysicalId());
		cloneParameters.setMajorId(busObject.getTargetMajorId());
		cloneParameters.setLogicalId(busObject.getTargetLogicalId());
		cloneParameters.setVersionId(busObject.getTargetVersionId());

		cloneParameters.setMinorOrder(busObject.getTargetMinorOrder());
		cloneParameters.setMajorOrder(busObject.getTargetMajorOrder());
		cloneParameters.setAttributeList(busObject.getTargetAttributes());

		// File copy follows the engine option; history is never copied.
		cloneParameters.setCopyFiles(this.options.isCopyFileEnabled());
		cloneParameters.setCopyHistory(false);

		// Paths are always copied, so postProcessOutputPaths can find them on the target ids and
		// rewrite their elements.
		cloneParameters.setCopyPaths(true);

		cloneParameters.setKeepLogicalId(inputOptions.isKeepLogicalId());

		if (inputOptions.isKeepOwner()) {
			// Keeping the owner reads it from the source object, one database read per such input.
			cloneParameters.setOwner(busObject.getObject().getOwner(context).getName());
		}
		cloneParameters.setKeepProject(inputOptions.isKeepProject());
		cloneParameters.setKeepOrganization(inputOptions.isKeepOrganization());
		cloneParameters.setKeepUpdatestamp(inputOptions.isKeepUpdateStamp());
		// The CE stamp is never kept, whatever the input options say.
		cloneParameters.setKeepCEStamp(false);

		// Allow to specify the target id !
		cloneParameters.setUseFixedPoint(true);
		return cloneParameters;
	}

	/**
	 * Configure clone parameters for relationship input;
	 *
	 * @param context
	 * @param rel
	 * @return new parameters with
	 * @throws MatrixException
	 */
	private CloneRelParameters computeCloneRelParameters(Context context, I3DXCloneReviseRelInput rel) throws MatrixException {
		LOGGER.debug("I3DXCloneReviseEngine::computeCloneParameters: inputRelationship = {}", rel.toString());

		I3DXCloneReviseInputOptions inputOptions = rel.getOptions();

		CloneRelParameters parameters = new CloneRelParameters();
		parameters.setAttributeList(rel.getTargetAttributes());
		parameters.setKeepLogicalId(inputOptions.isKeepLogicalId());
		parameters.setPhysicalId(rel.getTargetPhysicalId());
		parameters.setLogicalId(rel.getTargetLogicalId());
		parameters.setCopyPaths(true);

		if (inputOptions.isKeepOwner()) {
			// The ownership names are read by position: 0 owner, 1 organization, 2 project. Each
			// enabled flag calls getOwnership again, so up to three reads per relationship.
			parameters.setOwner(rel.getObject().getOwnership(context).getNames()[0]);
		}

		if (inputOptions.isKeepOrganization()) {
			parameters.setOrganization(rel.getObject().getOwnership(context).getNames()[1]);
		}

		if (inputOptions.isKeepProject()) {
			parameters.setProject(rel.getObject().getOwnership(context).getNames()[2]);

		}

		return parameters;
	}

	/**
	 * Configure revise parameters for input business object
	 *
	 * @param context
	 * @param busObject
	 * @return new parameters with
	 * @throws MatrixException
	 */
	private ReviseParameters computeReviseParameters(Context context, I3DXCloneReviseBoInput busObject) throws MatrixException {
		LOGGER.debug("I3DXCloneReviseEngine::computeReviseParameters: inputObject = {}", busObject.toString());

		I3DXCloneReviseInputOptions inputOptions = busObject.getOptions();

		ReviseParameters reviseParameters = new ReviseParameters();

		reviseParameters.setNewname(busObject.getTargetName());
		reviseParameters.setNewrev(busObject.getTargetRevision());
		reviseParameters.setNewvault(busObject.getTargetVault());
		// Minor and linear revision come from the engine options and are the same for every input
		// of the batch.
		reviseParameters.setMinorRevision(this.options.isMinorRevision()); // A
		// Priori
		// not
		// overriden
		reviseParameters.setLinear(this.options.isLinearRevision());

		// Unlike clone, no logical id, version id or order values are passed on revise.
		reviseParameters.setPhysicalId(busObject.getTargetPhysicalId());
		reviseParameters.setMajorId(busObject.getTargetMajorId());
		reviseParameters.setAttributeList(busObject.getTargetAttributes());

		reviseParameters.setCopyPaths(true);
		// Files are inherited rather than copied, following the same file option as clone.
		reviseParameters.setInheritFiles(this.options.isCopyFileEnabled());

		if (inputOptions.isKeepOwner()) {
			reviseParameters.setOwner(busObject.getObject().getOwner(context).getName());
		}
		if (inputOptions.isKeepOrganization()) {
			// Organization and project are read through their own owner getters here, unlike
			// relationships, which read the ownership array.
			reviseParameters.setOrganization(busObject.getObject().getOrganizationOwner(context).getName());
		}
		if (inputOptions.isKeepProject()) {
			reviseParameters.setProject(busObject.getObject().getProjectOwner(context).getName());
		}
		reviseParameters.setUseFixedPoint(true);

		return reviseParameters;
	}

	/**
	 * Configure clone revise parameters for input rel
	 *
	 * @param context
	 * @param rel
	 * @return new parameters with
	 * @throws MatrixException
	 */
	private ReviseRelParameters computeReviseRelParameters(Context context, I3DXCloneReviseRelInput rel) throws MatrixException {
		LOGGER.debug("I3DXCloneReviseEngine::computeReviseRelParameters: inputObject = {}", rel.toString());
		I3DXCloneReviseInputOptions inputOptions = rel.getOptions();

		// Disabled flags give null, so each ownership value is only read when it must be kept, at
		// positions 0, 1 and 2.
		String owner = inputOptions.isKeepOwner() ? rel.getObject().getOwnership(context).getNames()[0] : null;
		String organization = inputOptions.isKeepOrganization() ? rel.getObject().getOwnership(context).getNames()[1] : null;
		String project = inputOptions.isKeepProject() ? rel.getObject().getOwnership(context).getNames()[2] : null;

		return new ReviseRelParameters(owner, organization, project, rel.getTargetAttributes());
	}

	/**
	 * Configure composee property !
	 *
	 * @param busObject
	 * @return
	 */
	private ComposeeProperty computeComposeeProperty(I3DXCloneReviseBoInput busObject) {
		LOGGER.debug("I3DXCloneReviseEngine::computeComposeeProperty: inputObject = {}", busObject.toString());
		// Objects and relationships share the same flag logic through the options overload.
		return computeComposeeProperty(busObject.getOptions());
	}

	/**
	 * Configure composee property !
	 *
	 * @param rel
	 * @return
	 */
	private ComposeeProperty computeComposeeProperty(I3DXCloneReviseRelInput rel) {
		LOGGER.debug("I3DXCloneReviseEngine::computeComposeeProperty: inputObject = {}", rel.toString());
		return computeComposeeProperty(rel.getOptions());
	}

	/**
	 * Configure composee property !
	 *
	 * @param options
	 * @return
	 */
	private ComposeeProperty computeComposeeProperty(I3DXCloneReviseInputOptions options) {
		LOGGER.debug("I3DXCloneReviseEngine::computeComposeeProperty: inputObject = {}", options.toString());

		// Only flags for kept ownership values are set to ORIGINAL; the others keep the
		// ComposeeProperty defaults.
		ComposeeProperty currentProperty = new ComposeeProperty();
		if (options.isKeepOwner()) {
			currentProperty.setOwnerFlag(OwnershipRule.ORIGINAL);
		}
		if (options.isKeepProject()) {
			currentProperty.setProjectFlag(OwnershipRule.ORIGINAL);
		}
		if (options.isKeepOrganization()) {
			currentProperty.setOrganizationFlag(OwnershipRule.ORIGINAL);
		}

		return currentProperty;

	}

	/**
	 * Turns a batch clone or revise result into output records in the holder: objects given as
	 * input first, then relationships, then the extra objects that match a recorded input.
	 */
	private void parseCloneReviseOutput(Context context, Map<String, String> cloneReviseResult, Collection<I3DXCloneReviseBoInput> boInputsReadOnly, Collection<I3DXCloneReviseRelInput> relInputsReadOnly)
			throws MatrixException {

		// Inputs are indexed by pid; toMap throws IllegalStateException if two inputs share a pid.
		Map<String, I3DXCloneReviseBoInput> boInputs = boInputsReadOnly.stream().collect(Collectors.toMap(I3DXCloneReviseInput::getPid, input -> input));
		Map<String, I3DXCloneReviseRelInput> relInputs = relInputsReadOnly.stream().collect(Collectors.toMap(I3DXCloneReviseInput::getPid, input -> input));

		// Target to source business object Ids
		Map<String, String> toCheckOutputs = new HashMap<>();
		// Target id to source id, for objects that were inputs; used to map extra objects back to
		// an input.
		Map<String, String> fromCheckedOutputs = new HashMap<>();

		// Source to target Ids
		Map<String, String> businessObjectIds = cloneReviseResult.entrySet().stream().filter(entry -> entry.getKey().startsWith("B")).collect(Collectors.toMap(entry -> entry.getKey().substring(1), entry -> entry.getValue().substring(1)));

		// R entries are stripped the same way for relationships.
		Map<String, String> relIds = cloneReviseResult.entrySet().stream().filter(entry -> entry.getKey().startsWith("R")).collect(Collectors.toMap(entry -> entry.getKey().substring(1), entry -> entry.getValue().substring(1)));

		for (Map.Entry<String, String> businessObjectEntry : businessObjectIds.entrySet()) {

			String sourcePid = businessObjectEntry.getKey();
			String targetPid = businessObjectEntry.getValue();

			I3DXCloneReviseBoInput originInput = boInputs.get(sourcePid);

			// Objects in the result that were not inputs are held back until their related input
			// is found below.
			if (originInput == null) {
				toCheckOutputs.put(targetPid, sourcePid);
			} else {
				fromCheckedOutputs.put(targetPid, sourcePid);
				// Because boInputs is keyed by getPid, this test always matches here and busInput
				// is originInput.
				I3DXCloneReviseBoInput busInput = sourcePid.equals(originInput.getPid()) ? originInput : null;
				I3DXCloneReviseBoOutput currentOutput = new I3DXCloneReviseBoOutput(sourcePid, targetPid, originInput.getPid(), originInput.getOptions(), busInput);
				// Object outputs are registered before the relationship loop, which looks up its
				// ends among them.
				this.inputHolder.registerOutput(currentOutput);
			}
		}

		// All target relationships are fetched in one call with their ends and compositional flag.
		Map<String, RelationshipWithSelect> relContent = I3DXCloneReviseUtil.fetchRelsContent(context, relIds.values(), parseCloneReviseRelOutput());

		for (Map.Entry<String, String> relEntry : relIds.entrySet()) {

			String sourcePid = relEntry.getKey();
			String targetPid = relEntry.getValue();

			// Every target id is expected in the fetch result; a missing one fails on the next
			// line.
			RelationshipWithSelect relData = relContent.get(targetPid);

			String targetFromId = relData.getSelectData("from.physicalid");
			String targetToId = relData.getSelectData("to.physicalid");

			// An end that is not a registered output gives a null source id. The extra objects
			// registered at the end of this method are not yet registered at this point.
			I3DXCloneReviseBoOutput targetFromObject = this.inputHolder.getOutputBoEntry(targetFromId);
			I3DXCloneReviseBoOutput targetToObject = this.inputHolder.getOutputBoEntry(targetToId);

			String sourceFromId = targetFromObject != null ? targetFromObject.getSourcePid() : null;
			String sourceToId = targetToObject != null ? targetToObject.getSourcePid() : null;

			I3DXCloneReviseRelInput relInput = relInputs.get(sourcePid);
			// Relationships produced without an input get default options and a Relationship built
			// from the source pid.
			I3DXCloneReviseInputOptions options = relInput != null ? relInput.getOptions() : new I3DXCloneReviseInputOptions();
			Relationship sourceRelationship = relInput != null ? relInput.getObject() : new Relationship(sourcePid);

			// Compositional relationships go to their own list in the holder, which keeps them out
			// of the relationship and path post-processing lists.
			if ("true".equalsIgnoreCase(relData.getSelectData("type.compositional"))) {
				I3DXCloneReviseRelOutput targetRelationship = new I3DXCloneReviseRelOutput(sourcePid, targetPid, sourceFromId, targetFromId, sourceToId, targetToId, sourceRelationship, relData, relInput,
						options, I3DXCloneReviseOutput.Kind.COMPOSITIONAL_RELATIONSHIP);
				this.inputHolder.registerCompositionalRelOutput(targetRelationship);
			} else {
				I3DXCloneReviseRelOutput targetRelationship = new I3DXCloneReviseRelOutput(sourcePid, targetPid, sourceFromId, targetFromId, sourceToId, targetToId, sourceRelationship, relData, relInput,
						options, I3DXCloneReviseOutput.Kind.RELATIONSHIP);
				this.inputHolder.registerOutput(targetRelationship);
			}
		}

		// Fetch the corresponding sources of the unmodified objects from the other
		// objects and relationships processed and modified
		Map<String, BusinessObjectWithSelect> foundUnmodified = I3DXCloneReviseUtil.fetchBosContent(context, toCheckOutputs.keySet(), parseCloneReviseOutput());
		for (Map.Entry<String, BusinessObjectWithSelect> unmodifiedEntry : foundUnmodified.entrySet()) {

			String targetPid = unmodifiedEntry.getKey();
			String sourceUnmodified = toCheckOutputs.get(targetPid);

			String corresponding = unmodifiedEntry.getValue().getSelectData("to.from.physicalid");
			// That id is looked up among input targets and mapped back to its source pid and
			// input. Example: extra target T2 gives T1, T1 maps to S1, and T2's output takes S1's
			// options.
			String sourceCorresponding = fromCheckedOutputs.get(corresponding);
			I3DXCloneReviseBoInput correspondingInput = boInputs.get(sourceCorresponding);

			// An extra object with no such match is not registered at all.
			if (correspondingInput != null) {
				// sourceUnmodified was not an input pid, so it never equals the input's pid here
				// and sourceInput is always null.
				I3DXCloneReviseBoInput sourceInput = sourceUnmodified.equals(correspondingInput.getPid()) ? correspondingInput : null;
				I3DXCloneReviseBoOutput currentOutput = new I3DXCloneReviseBoOutput(sourceUnmodified, targetPid, correspondingInput.getPid(), correspondingInput.getOptions(), sourceInput);
				this.inputHolder.registerOutput(currentOutput);
			}
		}
	}

	/**
	 * Selectables read by both object and relationship post-processing: state, lock flag, lock
	 * holder and update stamp, plus identity values.
	 */
	private StringList postProcessSourceSelect() {
		StringList outputSelectables = new StringList();
		outputSelectables.add(I3DXSelectable.TYPE.getSelectable());
		outputSelectables.add(I3DXSelectable.PID.getSelectable());
		outputSelectables.add(I3DXSelectable.LID.getSelectable());
		outputSelectables.add(I3DXSelectable.MID.getSelectable());
		outputSelectables.add(I3DXSelectable.CURRENT.getSelectable());
		outputSelectables.add(I3DXSelectable.RESERVED.getSelectable());
		outputSelectables.add(I3DXSelectable.RESERVED_BY.getSelectable());
		outputSelectables.add(I3DXSelectable.UPDATE_STAMP.getSelectable());
		return outputSelectables;
	}

	/**
	 * The from and to ids and the compositional flag read by the relationship loop of the result
	 * parser.
	 */
	private StringList parseCloneReviseRelOutput() {

		StringList outputSelectables = new StringList();
		outputSelectables.add(I3DXSelectable.TYPE.getSelectable());

		outputSelectables.add(I3DXSelectable.PID.getSelectable());
		outputSelectables.add(I3DXSelectable.LID.getSelectable());
		outputSelectables.add(I3DXSelectable.MID.getSelectable());

		outputSelectables.add("from.physicalid");
		outputSelectables.add("to.physicalid");

		outputSelectables.add("type.compositional");

		return outputSelectables;
	}

	/**
	 * Manages the business objects outputs
	 *
	 * @param cloneReviseResult
	 * @param sourceBusObject
	 * @return
	 */
	private List<I3DXCloneReviseOutput> parseCloneReviseOutput(Map<String, String> cloneReviseResult, I3DXCloneReviseBoInput sourceBusObject) {

		List<I3DXCloneReviseOutput> output = new ArrayList<>();
		LOGGER.debug("I3DXCloneReviseEngine::parseCloneReviseOutput: inputObject = {}, clone/revise result = {}", sourceBusObject.toString(), cloneReviseResult);

		for (Map.Entry<String, String> entry : cloneReviseResult.entrySet()) {

			// The first character of the key tells entry kind; only B entries are handled.
			char type = entry.getKey().charAt(0);
			if (type == 'B') {
				String sourcePid = entry.getKey().substring(1);
				String targetPid = entry.getValue().substring(1);

				// Only the entry for the composee itself keeps its input; other objects cloned
				// with it get null but still take the composee pid and options as origin.
				I3DXCloneReviseBoInput sourceInput = sourcePid.equals(sourceBusObject.getPid()) ? sourceBusObject : null;
				I3DXCloneReviseBoOutput currentOutput = new I3DXCloneReviseBoOutput(sourcePid, targetPid, sourceBusObject.getPid(), sourceBusObject.getOptions(), sourceInput);
				output.add(currentOutput);
				// Outputs are both returned and registered, so they reach the caller's result
				// through the holder.
				this.inputHolder.registerOutput(currentOutput);
			} else {
				// Non-B entries, such as compositional relationships, are only logged.
				LOGGER.debug("I3DXCloneReviseEngine::parseCloneReviseOutput: compositional relationship = {} is ignored", entry.getKey());
			}
		}
		return output;
	}

	/**
	 * Apply preservation of update stamp or lock of the revised object
	 *
	 * <br>
	 * <br>
	 * The source object is fetched in a previous step for batch processing
	 *
	 * @param context     : user context
	 * @param sourceRel   : source object
	 * @param newRel      : the newly revised object
	 * @param options     : input options: preserve or not old update stamp, lock
	 *                    to apply
	 * @throws MatrixException
	 */
	private void postProcessOutputRelationship(Context context, RelationshipWithSelect sourceRel, Relationship newRel, I3DXCloneReviseInputOptions options) throws MatrixException {
		boolean reserved = options.isKeepReserved();
		boolean updateStamp = options.isKeepUpdateStamp();
		LOGGER.debug("I3DXCloneReviseEngine::postProcessOutputRelationship: sourceRelationship={}, targetRelationship={}, updateStamp={}, reserved={}", sourceRel.getName(), newRel.getName(), updateStamp,
				reserved);

		// Unlike objects, the relationship update stamp is copied on clone as well as on revise,
		// and no state is copied.
		if (updateStamp) {
			newRel.setUpdateStamp(context, sourceRel.getSelectData(I3DXSelectable.UPDATE_STAMP.getSelectable()));
		}
		if (reserved && "true".equalsIgnoreCase(sourceRel.getSelectData(I3DXSelectable.RESERVED.getSelectable()))) {
			String command = "modify connection $1 reserve user $2";
			String owner = sourceRel.getSelectData(I3DXSelectable.RESERVED_BY.getSelectable());

			MQLCommand mqlCmd = new MQLCommand();
			// The new connection is identified by its name, and the lock is given to the user who
			// held the source lock.
			mqlCmd.executeCommand(context, command, new String[] { newRel.getName(), owner });

			// Any error text aborts the run with a MatrixException.
			if (mqlCmd.getError().length() > 0) {
				throw new MatrixException("Error when cloning " + sourceRel.getName() + ", Could not keep the lock on the new relationship!\n " + mqlCmd.getError());
			}

		}
	}

	/**
	 * Builds the path outputs of an owner output
	 *
	 * @param ownerOutput: owner of the paths
	 * @param pathOne:     paths found on the owner
	 * @return
	 */
	private List<I3DXCloneRevisePathOutput> computeOutputPaths(I3DXCloneReviseOutput ownerOutput, List<PathWithSelect> pathOne) {
		LOGGER.debug("I3DXCloneReviseEngine::computeOutputPaths: ownerOutput = {}, nbPaths = {}", ownerOutput, pathOne.size());

		List<I3DXCloneRevisePathOutput> results = new ArrayList<>();

		for (PathWithSelect currentPath : pathOne) {

			// The path's id and type name are read from the selectables fetched with the path.
			String sourcePathId = currentPath.getSelectData(I3DXSelectable.ID.getSelectable());
			String sourcePathName = currentPath.getSelectData(I3DXSelectable.TYPE.getSelectable());
			AttributeList pathAttributes = I3DXPathsUtil.extractPathAttributesFromPathWS(currentPath);

			// The output is created with null first two arguments and the owner's source pid.
			I3DXCloneRevisePathOutput targetPath = new I3DXCloneRevisePathOutput(null, null, sourcePathId, currentPath, sourcePathName, ownerOutput.getSourcePid(), pathAttributes);
			List<Path.Element> pathElements = I3DXPathsUtil.extractOrderedPathElementsFromPathWS(currentPath);

			for (Path.Element el : pathElements) {
				LOGGER.debug("PathElement : path={}, order={}, pid={}", sourcePathId, el.order, el.PhysicalId);
				// Each element, in order, is added with whether its physical id is a registered
				// output of this run.
				targetPath.addElement(el, this.inputHolder.isOutputEntry(el.PhysicalId));
			}
			results.add(targetPath);
			// Path outputs are registered in the holder alongside the object and relationship
			// outputs.
			this.inputHolder.registerOutput(targetPath);
			LOGGER.debug("I3DXCloneReviseEngine::computeOutputPaths: ownerOutput = {}, targetPath = {}", ownerOutput, targetPath.toString());
		}
		return results;
	}

	/**
	 * Selectables for the extra objects of a batch result: their id and the from end of the
	 * relationship leading to them.
	 */
	private StringList parseCloneReviseOutput() {
		StringList outputSelectables = new StringList();

		outputSelectables.add(I3DXSelectable.PID.getSelectable());
		outputSelectables.add("to.from.physicalid");

		return outputSelectables;
	}

	/**
	 * Wraps the low level call to push user context
	 *
	 * @param ctx
	 * @throws MatrixException
	 */
	private static void safePushContext(final Context ctx) throws MatrixException {
		try {
			// The reflective exceptions are wrapped so callers only deal with MatrixException.
			ContextUtil.pushContext(ctx);
		} catch (IllegalAccessException | InvocationTargetException e) {
			LOGGER.error("I3DXCloneReviseEngine::safePushContext failed", e);
			throw new MatrixException(e);
		}
	}

	/**
	 *
	 * Wraps the low level call to pop user context
	 *
	 * @param context
	 * @throws MatrixException
	 */
	private static void safePopContext(final Context context) throws MatrixException {
		try {
			// Same wrapping as the push, so the finally blocks see a single exception type.
			ContextUtil.popContext(context);
		} catch (IllegalAccessException | InvocationTargetException e) {
			LOGGER.error("I3DXCloneReviseEngine::safePopContext failed", e);
			throw new MatrixException(e);
		}
	}

	/**
	 * Post process paths on the output objects and relationships
	 *
	 * @param context:   user context
	 * @param allOutput: business object and relationship outputs
	 * @return
	 * @throws MatrixException
	 */
	private List<I3DXCloneRevisePathOutput> postProcessOutputPaths(Context context, Collection<I3DXCloneReviseOutput> allOutput) throws MatrixException {
		Instant startPostProcessTime = Instant.now();

		List<I3DXCloneRevisePathOutput> output = new ArrayList<>();

		// Outputs are indexed by target id, because paths are read on the targets; duplicate
		// target ids make toMap throw.
		Map<String, I3DXCloneReviseBoOutput> boOuputs = filterAndIndex(allOutput, I3DXCloneReviseBoOutput.class, I3DXCloneReviseOutput::getTargetPid);
		Map<String, I3DXCloneReviseRelOutput> relOuputs = filterAndIndex(allOutput, I3DXCloneReviseRelOutput.class, I3DXCloneReviseOutput::getTargetPid);

		// The target map is filled in batch to reduce calls
		Map<String, PathWithSelect> pathsOfAll = I3DXPathsUtil.getPathsFromOwnersId(context, boOuputs.keySet(), relOuputs.keySet());
		// Classify paths by owner id.
		Map<String, List<PathWithSelect>> sourcePaths = pathsOfAll.values().stream().collect(Collectors.groupingBy(p -> p.getSelectData(I3DXSelectable.OWNER.getSelectable() + "." + I3DXSelectable.PID.getSelectable())));

		// With no paths the path hooks are not called at all.
		if (sourcePaths.isEmpty()) {
			LOGGER.debug("I3DXCloneReviseEngine::postProcessOutputPaths: no paths found on source objects");
			return output;
		}

		for (Map.Entry<String, List<PathWithSelect>> entry : sourcePaths.entrySet()) {
			// The owner is looked up among objects first, then among relationships.
			I3DXCloneReviseOutput ownerOutput = boOuputs.containsKey(entry.getKey())? boOuputs.get(entry.getKey()) : relOuputs.get(entry.getKey());

			// Path outputs for this owner are built and registered before the hooks see them.
			List<I3DXCloneRevisePathOutput> pathElemOutput = computeOutputPaths(ownerOutput, entry.getValue());

			// Triggers //
			this.externalImplementation.preProcessOutputPaths(context, ownerOutput, pathElemOutput);
			// Path modifications //
			modifyPaths(context, pathElemOutput);

			// Triggers //
			this.externalImplementation.postProcessOutputPaths(context, ownerOutput, pathElemOutput);

			output.addAll(pathElemOutput);
		}
		LOGGER.debug("I3DXCloneReviseEngine::postProcessOutputPaths: nbOutputObjects={}, duration={}ms", allOutput.size(), Duration.between(startPostProcessTime, Instant.now()).toMillis());
		return output;
	}

	private void modifyPaths(Context context, List<I3DXCloneRevisePathOutput> allPaths) throws MatrixException {
		for (I3DXCloneRevisePathOutput currentPath : allPaths) {

			// Orders and elements come from the same filter in the same order, so the i-th
			// position pairs with the i-th element. Example: orders 0, 1, 2 with only 2 updated
			// give positions [2] and one element.
			List<Integer> toModifyPathElement = currentPath.getElements().stream().filter(I3DXCloneRevisePathOutput.Element::isUpdated).map(e -> e.getElement().order).collect(Collectors.toList());
			List<Path.Element> newElements = currentPath.getElements().stream().filter(I3DXCloneRevisePathOutput.Element::isUpdated).map(I3DXCloneRevisePathOutput.Element::getElement)
					.collect(Collectors.toList());

			// The path change is applied to the target object held in the path output.
			modifyPath(context, currentPath.getTargetObject(), newElements, toModifyPathElement, currentPath.getTargetAttributes());
		}
	}

	/**
	 * Modifies the path on target object
	 *
	 * @param context
	 * @param path
	 * @param elements
	 * @param orders
	 * @param pathAtts
	 * @throws MatrixException
	 */
	private void modifyPath(Context context, Path path, List<Path.Element> elements, List<Integer> orders, AttributeList pathAtts) throws MatrixException {

		// Path attributes are written even when no element changes.
		if ((pathAtts != null) && !pathAtts.isEmpty()) {
			path.setAttributeValues(context, pathAtts);
		}

		// The API call is skipped when no element was flagged.
		if (!orders.isEmpty()) {
			// Convert to array

			Path.Element[] elementToModify = elements.toArray(new Path.Element[0]);
			int[] positions = new int[orders.size()];

			for (int i = 0; i < orders.size(); i++) {
				positions[i] = orders.get(i);
			}

			path.modifyPath(context, positions, elementToModify);
		}
	}

	/**
	 * Keeps only instances of the given class and keys them by the given function; a duplicate key
	 * makes toMap throw IllegalStateException.
	 */
	private static <T, E extends T, V> Map<V, E> filterAndIndex(Collection<T> collection, Class<E> clazz, Function<E, V> function) {
		return collection.stream().filter(clazz::isInstance).map(clazz::cast).collect(Collectors.toMap(function, Function.identity()));
	}
}
