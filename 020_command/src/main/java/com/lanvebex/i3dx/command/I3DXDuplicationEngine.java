package com.lanvebex.i3dx.command;

import com.lanvebex.i3dx.core.model.I3DXCloneReviseBoInput;
import com.lanvebex.i3dx.core.model.I3DXCloneReviseOptions;
import com.lanvebex.i3dx.core.model.I3DXCloneReviseOutput;
import com.lanvebex.i3dx.core.model.I3DXCloneReviseRelInput;
import com.lanvebex.i3dx.core.model.I3DXDuplicationOptions;
import com.lanvebex.i3dx.core.model.I3DXDuplicationOptionsInput;
import com.calnera.vplm.CloningServices.VPLMCloneVersionOptions;
import com.calnera.vplm.clonerevise.VPLMCloneReviseEngine;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import matrix.db.Context;
import matrix.util.MatrixException;

/**
 * Entry point for modelers' duplicate related command
 */
public class I3DXDuplicationEngine {

  /**
   * Clones a collection of business objects.
   * 
   * @param iContext
   * @param iToDuplicates a collection of input to create the BO of interest
   * @return List of processed and created data
   * @throws MatrixException
   */
  public static List<I3DXCloneReviseOutput> executeClone(final Context iContext,
      final Collection<I3DXCloneReviseBoInput> iToDuplicates) throws MatrixException {

    // The false flag marks a clone rather than a revise; the revise methods pass true.
    VPLMCloneVersionOptions options = new VPLMCloneVersionOptions(false);

    VPLMCloneReviseEngine engine = new VPLMCloneReviseEngine(options);
    // Inputs are checked before any operation runs, and the same collection is used for both
    // steps.
    return engine.checkCloneInputs(iContext, iToDuplicates)
        .executeCloneReviseOperations(iContext, iToDuplicates);
  }

  /**
   * Duplicate Business Objects and relations
   * 
   * @param iContext
   * @param iToDuplicatesBO a collection of input to create the BO of interest
   * @param iToReconnectsRel a collection of input to create the relation and reconnect them
   * @return List of processed and created data
   * @throws MatrixException
   */
  public static List<I3DXCloneReviseOutput> executeCopy(final Context iContext,
      final Collection<I3DXCloneReviseBoInput> iToDuplicatesBO,
      final Collection<I3DXCloneReviseRelInput> iToReconnectsRel) throws MatrixException {

    // Copy mode handles business objects and relationships together in one run.
    VPLMCloneVersionOptions options = new VPLMCloneVersionOptions(false).setPLMCopy();

    // Objects come first, then relationships, in one raw list, so both input kinds can go to the
    // same engine calls.
    List toProcess = Stream
        .concat(iToDuplicatesBO.stream(), iToReconnectsRel.stream()).collect(Collectors.toList());

    VPLMCloneReviseEngine engine = new VPLMCloneReviseEngine(options);
    return engine.checkCloneInputs(iContext, toProcess).executeCloneReviseOperations(iContext,
        toProcess);
  }

  /**
   * Same method as executeClone except that it's now behaving as a revise action
   * 
   * @param iContext
   * @param iToReviseBo a collection of input to create the BO of interest
   * @param isMinorRevision get a MINOR revision version instead of a MAJOR
   * @param isLinear will revise a linear version instead of an alternate
   * @return List of processed and created data
   * @throws MatrixException
   */
  public static List<I3DXCloneReviseOutput> executeRevise(final Context iContext,
      final Collection<I3DXCloneReviseBoInput> iToReviseBo, final boolean isMinorRevision,
      final boolean isLinear) throws MatrixException {

    // The true flag marks a revise; the minor and linear flags only refine that revise.
    VPLMCloneVersionOptions options =
        new VPLMCloneVersionOptions(true).setMinorVersion(isMinorRevision).setLinear(isLinear);
    VPLMCloneReviseEngine engine = new VPLMCloneReviseEngine(options);
    // Only the revise checks run here, not the clone checks.
    return engine.checkReviseInputs(iContext, iToReviseBo).executeCloneReviseOperations(iContext,
        iToReviseBo);
  }

  /**
   * Performs a revise into family action
   * 
   * @param iContext
   * @param iToReviseBo a collection of input to create the BO of interest
   * @return List of processed and created data
   * @throws MatrixException
   * @see I3DXCloneReviseBoInput
   */
  public static List<I3DXCloneReviseOutput> executeReviseInto(final Context iContext,
      final Collection<I3DXCloneReviseBoInput> iToReviseBo) throws MatrixException {

    // A revise into a family runs both the clone checks and the revise checks.
    VPLMCloneVersionOptions options = new VPLMCloneVersionOptions(true).setIntoFamily(true);
    // every input keeps its logical id when revised into a family
    iToReviseBo.forEach(e -> e.getOptions().setKeepLogicalId(true));
    VPLMCloneReviseEngine engine = new VPLMCloneReviseEngine(options);
    return engine.checkCloneInputs(iContext, iToReviseBo).checkReviseInputs(iContext, iToReviseBo)
        .executeCloneReviseOperations(iContext, iToReviseBo);
  }

  /**
   * Clones a list of business objects. Refer to
   * {@link VPLMCloneReviseEngine#executeCloneReviseOperations(Context, Collection)} Refer to
   * {@link VPLMCloneVersionOptions} for setting option.
   * 
   * @param iContext
   * @param iToDuplicatesBO a collection of input to create the BO of interest
   * @param iOption cloning behavior options such as behave as revise
   * 
   * @return list of processed and created data
   * @throws MatrixException
   */
  public static List<I3DXCloneReviseOutput> executeClone(final Context iContext,
      final Collection<I3DXCloneReviseBoInput> iToDuplicatesBO,
      final I3DXDuplicationOptions iOption) throws MatrixException {

    VPLMCloneVersionOptions cloneOptions = new VPLMCloneVersionOptions(false);
    // Only the revision behaviour is taken from the caller's options.
    cloneOptions.setBehaveAsRevise(iOption.isBehaveAsRevision());

    VPLMCloneReviseEngine engine = new VPLMCloneReviseEngine(cloneOptions);

    return engine.checkCloneInputs(iContext, iToDuplicatesBO)
        .executeCloneReviseOperations(iContext, iToDuplicatesBO);
  }

  /**
   * {@code Copy} operation on business objects and relationships. When the options are in partial
   * mode, only the given relationship types are handled as partial.
   * 
   * @param iContext
   * @param iToDuplicatesBO a collection of input to create the BO of interest
   * @param iConnectionsToReconnectsRels a collection of input to create the relation and reconnect
   *        them
   * @param iOption cloning behavior options such as peculiar rel types for partial process
   * 
   * @return list of processed and created data
   * @throws MatrixException
   */
  public static List<I3DXCloneReviseOutput> executeCopy(final Context iContext,
      final Collection<I3DXCloneReviseBoInput> iToDuplicatesBO,
      final Collection<I3DXCloneReviseRelInput> iConnectionsToReconnectsRels,
      final I3DXDuplicationOptions iOption) throws MatrixException {

    VPLMCloneVersionOptions options = new VPLMCloneVersionOptions(false).setPLMCopy();

    options.setBehaveAsRevise(iOption.isBehaveAsRevision());

    // Relationship types apply only when partial mode is on; otherwise they are ignored.
    if (iOption.isPartialMode()) {
      options.setPartialRelMode(iOption.getPartialRelationships());
    }

    List toProcess = Stream
        .concat(iToDuplicatesBO.stream(), iConnectionsToReconnectsRels.stream())
        .collect(Collectors.toList());

    VPLMCloneReviseEngine engine = new VPLMCloneReviseEngine(options);
    return engine.checkCloneInputs(iContext, toProcess)
        .executeCloneReviseOperations(iContext, toProcess);
  }

  /**
   * Clones a list of business objects. Refer to
   * {@link VPLMCloneReviseEngine#executeCloneReviseOperations(Context, Collection)} Refer to
   * {@link VPLMCloneVersionOptions} for setting option.
   * 
   * @param iContext
   * @param iToDuplicatesBO a collection of input to create the BO of interest
   * @param iOption cloning behavior options built with {@link I3DXExecuteCloneOptionsBuilder}
   * 
   * @return list of processed and created data
   * @throws MatrixException
   * @throws IllegalArgumentException if the options come from the copy builder
   */
  public static List<I3DXCloneReviseOutput> executeClone(final Context iContext,
      final Collection<I3DXCloneReviseBoInput> iToDuplicatesBO,
      final I3DXDuplicationOptionsInput iOption) throws MatrixException {

    // Options built for copy are refused here, so the clone and copy builders cannot be swapped.
    if (iOption.isCopyOperation()) {
      throw new IllegalArgumentException(
          "Options come from builder for advanced cloning operations, use Copy API for advanced cloning operations");
    }

    VPLMCloneVersionOptions cloneOptions = new VPLMCloneVersionOptions(false);
    cloneOptions.setBehaveAsRevise(iOption.isBehaveAsRevision());

    VPLMCloneReviseEngine engine = new VPLMCloneReviseEngine(cloneOptions);

    return engine.checkCloneInputs(iContext, iToDuplicatesBO)
        .executeCloneReviseOperations(iContext, iToDuplicatesBO);
  }

  /**
   * Partial {@code Copy} operation on business objects with a list of composee and rel types.
   * The options must come from {@link I3DXExecuteCopyOptionsBuilder}, else an
   * <b>IllegalArgumentException</b> is thrown.
   * 
   * @param iContext
   * @param iToDuplicatesBO a collection of input to create the BO of interest
   * @param iConnectionsToReconnectsRels a collection of input to create the relation and reconnect
   *        them
   * @param iOption cloning behavior options such as peculiar rel types for partial process
   * 
   * @return list of processed and created data
   * @throws MatrixException
   */
  public static List<I3DXCloneReviseOutput> executeCopy(final Context iContext,
      final Collection<I3DXCloneReviseBoInput> iToDuplicatesBO,
      final Collection<I3DXCloneReviseRelInput> iConnectionsToReconnectsRels,
      final I3DXDuplicationOptionsInput iOption) throws MatrixException {

    // This is the mirror check: clone builder options are refused on the copy path.
    if (!iOption.isCopyOperation()) {
      throw new IllegalArgumentException(
          "Options come from builder for basic cloning operations, use Clone API for basic cloning operations");
    }

    VPLMCloneVersionOptions options = new VPLMCloneVersionOptions(false).setPLMCopy();
    options.setBehaveAsRevise(iOption.isBehaveAsRevision());

    // The partial relationship types are applied only when the options flag partial relationship
    // mode.
    if (iOption.isPartialRelMode()) {
      options.setPartialRelMode(iOption.getPartialRelTypes());
    }

    // With DEFAULT mode the composee types and ids are never passed to the engine.
    if (iOption.getCompMode() != I3DXCloneReviseOptions.COMPMODE.DEFAULT) {
      options.setCompMode(iOption.getCompMode(), iOption.getPartialCompTypes(),
          iOption.getPartialCompIds());
    }

    List toProcess = Stream.concat(iToDuplicatesBO.stream(),
        iConnectionsToReconnectsRels.stream()).collect(Collectors.toList());

    VPLMCloneReviseEngine engine = new VPLMCloneReviseEngine(options);
    return engine.checkCloneInputs(iContext, toProcess)
        .executeCloneReviseOperations(iContext, toProcess);
  }


}
