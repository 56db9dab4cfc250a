package com.lanvebex.i3dx.versioning.js;

import com.lanvebex.i3dx.mql.scripting.ContextWrapper;
import com.lanvebex.i3dx.versioning.js.FormatUtil.Format;
import com.lanvebex.i3dx.versioning.js.FormatUtil.StagingEntryProfile;
import com.calnera.vplm.versioning.model.CommitReference;
import com.calnera.vplm.versioning.model.Iteration;
import com.calnera.vplm.versioning.model.IterationContent;
import com.calnera.vplm.versioning.model.StagingEntry;
import com.calnera.vplm.versioning.service.RepositoryLifecycleServices;
import com.calnera.vplm.versioning.service.VersionControlServices;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.openjdk.nashorn.api.scripting.ScriptUtils;

import matrix.db.Context;
import matrix.util.MatrixException;

/**
 * Nashorn script-facing wrapper around the versioning services. Each method returns its result as
 * a Tcl string.
 */
public class JSFormatVersionControlServices {
	/**
	 * Initializes a new repository.
	 * 
	 * @param wrapper
	 *            The {@link ContextWrapper} encapsulating a
	 *            {@link matrix.db.Context} that has to be initialized.
	 * @param name
	 *            The name of the repository to create.
	 * @param branchName
	 *            the name of the main branch of this repository.
	 * @param description
	 *            The description of the repository.
	 * @param format
	 *            the return type, could only be "tcl" or null.
	 * @return ids of commit reference of the main branch in tcl string
	 * @throws MatrixException
	 * @see VersionControlServices#initRepository(Context, String, String,
	 *      String)
	 */
	public String initRepository(final ContextWrapper wrapper, final String name, final String branchName,
			final String description, final String format) throws MatrixException {
		// A null format falls back to tcl. Any other name must match the enum constant exactly,
		// otherwise valueOf throws IllegalArgumentException.
		final Format f = (format == null) ? Format.tcl : Format.valueOf(format);
		StagingEntry stagingEntry = VersionControlServices.initRepository(wrapper.getContext(), name, description,
				branchName);
		// The result is a two-item Tcl list: the repository id followed by the branch id.
		return FormatUtil.format(f, Arrays.asList(stagingEntry.getRepoId(), stagingEntry.getBranchId()));
	}

	/**
	 * Checks out the specified iterations. Returns a string to be used as
	 * staging entry
	 * 
	 * @param wrapper
	 *            The {@link ContextWrapper} encapsulating a
	 *            {@link matrix.db.Context} that has to be initialized.
	 * 
	 * @param iterations
	 *            Iteration reference list, which should be passed from js in
	 *            following format:
	 *            {@code "[{"branchId":"", "repoId":"", "iterationRef":""},...]"}.
	 * @param format
	 *            the return type, could only be "tcl" or null.
	 * @return A tcl string of staging entry
	 * @throws MatrixException
	 * @see VersionControlServices#getIterationsFromCommitReference(Context,
	 *      List)
	 * @see VersionControlServices#checkout(Context, Collection)
	 */
	public String checkout(final ContextWrapper wrapper, final List<Object> iterations, final String format)
			throws MatrixException {
		final Format f = (format == null) ? Format.tcl : Format.valueOf(format);
		final List<CommitReference> commitReferences = new LinkedList<>();
		for (final Object object : iterations) {
			// Each script object is converted to a Java Map. A missing key gives null, which goes
			// into the CommitReference unchanged.
			final Map<String, String> m = (Map<String, String>) ScriptUtils.convert(object, Map.class);
			final String branchId = m.get("branchId"); //$NON-NLS-1$
			final String repoId = m.get("repoId"); //$NON-NLS-1$
			final String iterationRef = m.get("iterationRef"); //$NON-NLS-1$
			commitReferences.add(new CommitReference(repoId, branchId, iterationRef));
		}

		// The lookup has to come first, because checkout needs the resolved iterations and not
		// just their references.
		final Map<CommitReference, ? extends Iteration> iterationMap = VersionControlServices
				.getIterationsFromCommitReference(wrapper.getContext(), commitReferences);
		VersionControlServices.checkout(wrapper.getContext(), iterationMap.values());

		// The output is built from the looked-up map, so it holds only the references that the
		// lookup returned.
		return FormatUtil.format(f, iterationMap, StagingEntryProfile.CHECKOUT);
	}

	/**
	 * Checks in the specified staging entries.
	 * 
	 * @param wrapper
	 *            The {@link ContextWrapper} encapsulating a
	 *            {@link matrix.db.Context} that has to be initialized.
	 * 
	 * @param stagingEntries
	 *            the {@link StagingEntry stagingEntries} before the changes,
	 *            format:
	 *            {@code "{{"branchId":"", "repoId":"", "iterationRef":"", "updated":"{}","created":"{}","deleted":"{}","CEStamp":""}"}.
	 *            The {@code iterationRef} must be SYSTAG:STAGING, otherwise
	 *            will throw exception.
	 * @param format
	 *            the return type, could only be "tcl" or null.
	 * @return A tcl string of the checked in staging entries
	 * @throws MatrixException
	 * @see VersionControlServices#checkin(Context, Collection)
	 */
	public String checkin(final ContextWrapper wrapper, final List<Object> stagingEntries, final String format)
			throws MatrixException {
		final Format f = (format == null) ? Format.tcl : Format.valueOf(format);
		// Entries are keyed by CommitReference. Since every iterationRef must be SYSTAG:STAGING,
		// two entries with the same repo and branch collapse into one, and the later one wins.
		final Map<CommitReference, StagingEntry> addendums = new HashMap<>();
		for (final Object obj : stagingEntries) {
			final Map<String, Object> map = (Map<String, Object>) ScriptUtils.convert(obj, Map.class);
			final String branchId = (String) map.get("branchId"); //$NON-NLS-1$
			final String repoId = (String) map.get("repoId"); //$NON-NLS-1$
			final String iterationRef = (String) map.get("iterationRef"); //$NON-NLS-1$
			// A missing "updated", "created" or "deleted" key is handled further down, where
			// toIterationContent turns null into an empty list.
			final List<Object> updatedList = (List<Object>) ScriptUtils.convert(map.get("updated"), List.class); //$NON-NLS-1$
			final List<Object> createdList = (List<Object>) ScriptUtils.convert(map.get("created"), List.class); //$NON-NLS-1$
			final List<Object> deletedList = (List<Object>) ScriptUtils.convert(map.get("deleted"), List.class);
			final String cestamp = (String) map.get("CEStamp"); //$NON-NLS-1$
			// A missing iterationRef fails here with a NullPointerException before this check is
			// reached.
			if (!iterationRef.equals("SYSTAG:STAGING")) {
				throw new IllegalArgumentException("iterationRef must be \"SYSTAG:STAGING\", got \"" + iterationRef + "\"");
			}

			// The constructor takes branchId first and repoId second, which is the reverse of the
			// order CommitReference uses.
			final StagingEntry stagingEntry = new StagingEntry(branchId, repoId);
			stagingEntry.setUpdatedContent(toIterationContent(updatedList));
			stagingEntry.setAddedContent(toIterationContent(createdList));
			stagingEntry.setDeletedContent(toIterationContent(deletedList));
			stagingEntry.setCestamp(cestamp);
			// The HashMap does not keep the input order, so the output records may come back in a
			// different order from the input.
			addendums.put(new CommitReference(repoId, branchId, iterationRef), stagingEntry);
		}

		VersionControlServices.checkin(wrapper.getContext(), addendums.values());

		return FormatUtil.format(f, addendums, StagingEntryProfile.CHECKIN);
	}

	/**
	 * Commits the specified staging entries.
	 * 
	 * @param wrapper
	 *            The {@link ContextWrapper} encapsulating a
	 *            {@link matrix.db.Context} that has to be initialized.
	 * 
	 * @param stagingEntries
	 *            the {@link StagingEntry stagingEntries} to commit,
	 *            format:
	 *            {@code "{{"branchId":"", "repoId":"", "iterationRef":"", "parentCommitRef":"", "CEStamp":""}"}.
	 *            The {@code iterationRef} must be SYSTAG:STAGING, otherwise
	 *            will throw exception.
	 * @param format
	 *            the return type, could only be "tcl" or null.
	 * @return A tcl string of the committed staging entries
	 * @throws Exception
	 * @see RepositoryLifecycleServices#commit
	 */
	public String commit(final ContextWrapper wrapper, final List<Object> stagingEntries, final String format)
			throws Exception {
		final Format f = (format == null) ? Format.tcl : Format.valueOf(format);
		final Map<CommitReference, StagingEntry> addendums = new HashMap<>();
		for (final Object obj : stagingEntries) {
			final Map<String, Object> map = (Map<String, Object>) ScriptUtils.convert(obj, Map.class);
			final String branchId = (String) map.get("branchId"); //$NON-NLS-1$
			final String repoId = (String) map.get("repoId"); //$NON-NLS-1$
			final String iterationRef = (String) map.get("iterationRef"); //$NON-NLS-1$
			final String parentCommitRef = (String) map.get("parentCommitRef");
			final String cestamp = (String) map.get("CEStamp"); //$NON-NLS-1$
			if (!iterationRef.equals("SYSTAG:STAGING")) {
				throw new IllegalArgumentException("iterationRef must be \"SYSTAG:STAGING\", got \"" + iterationRef + "\"");
			}
			final StagingEntry stagingEntry = new StagingEntry(branchId, repoId);
			stagingEntry.setParentCommitId(parentCommitRef);
			stagingEntry.setCestamp(cestamp);
			addendums.put(new CommitReference(repoId, branchId, iterationRef), stagingEntry);
		}

		// Passes an empty string and false to commit, taking the same entry collection that is
		// formatted afterwards.
		RepositoryLifecycleServices.commit(wrapper.getContext(), addendums.values(), "", false); //$NON-NLS-1$

		return FormatUtil.format(f, addendums, StagingEntryProfile.COMMIT);
	}

	/**
	 * Creates a branch
	 * 
	 * @param wrapper
	 *            The {@link ContextWrapper} encapsulating a
	 *            {@link matrix.db.Context} that has to be initialized.
	 * @param repoId
	 *            repository id
	 * @param branchId
	 *            branch id
	 * @param iterationRef
	 *            iteration reference
	 * @param branchName
	 *            the name of the new branch being created in the repository
	 * @param branchDesc
	 *            the optional description of the branch being created
	 * @param format
	 *            the return type, could only be "tcl" or null.
	 * @throws Exception
	 * @see RepositoryLifecycleServices#branch(Context, Iteration, String,
	 *      String, boolean)
	 */
	public String branch(final ContextWrapper wrapper, final String repoId, final String branchId,
			final String iterationRef, final String branchName, final String branchDesc, final String format)
			throws Exception {
		final Context context = wrapper.getContext();
		final CommitReference ref = new CommitReference(repoId, branchId, iterationRef);

		// The iteration is looked up with the context from wrapper, while branch below uses the
		// context held in the local variable.
		final Map<CommitReference, ? extends Iteration> iterationsFromCommitReference = VersionControlServices
				.getIterationsFromCommitReference(wrapper.getContext(), Collections.singletonList(ref));

		// If the reference resolves to no iteration, get() throws NoSuchElementException.
		final StagingEntry branch = RepositoryLifecycleServices.branch(context,
				iterationsFromCommitReference.values().stream().findFirst().get(), branchName, branchDesc, false);

		final Format f = (format == null) ? Format.tcl : Format.valueOf(format);
		// The result is a four-item list: the source repoId, branchId and iterationRef, then the
		// id of the new branch.
		return FormatUtil.format(f, Arrays.asList(repoId, branchId, iterationRef, branch.getBranchId()));
	}

	/**
	 * Get content id for physicalId from DB
	 * 
	 * @param wrapper The {@link ContextWrapper} encapsulating a
	 *            {@link matrix.db.Context} that has to be initialized.
	 * @param physicalIds list of physical id
	 * @param format the return type, could only be "tcl" or null.
	 * @return formatted map that contains physical id as key and corresponding content id as value
	 * @throws MatrixException
	 */
	public String getContentIds(final ContextWrapper wrapper, final List<String> physicalIds, final String format)
			throws MatrixException {
		final Format f = (format == null) ? Format.tcl : Format.valueOf(format);
		final Map<String, String> physicalIdToContentIds = VersionControlServices.getContentIdsFromPids(wrapper.getContext(), physicalIds);
		return FormatUtil.formatContentIdMap(f, physicalIdToContentIds);
	}

	/**
	 * Utility method to convert staging entries into iteration contents.
	 * @param stagingEntries list of staging entries
	 * @return list of iteration contents
	 */
	private static List<IterationContent> toIterationContent(final List<Object> stagingEntries) {
		// A missing key in the script object arrives here as null and becomes an empty list of
		// contents.
		if(stagingEntries == null) {
			return Collections.emptyList();
		}

		return stagingEntries.stream()
			.map(JSFormatVersionControlServices::toIterationContent)
			.collect(Collectors.toList());
	}

	/**
	 * Utility method to convert a staging entry into an iteration content.
	 * @param stagingEntry staging entry
	 * @return iteration content
	 */
	private static IterationContent toIterationContent(final Object stagingEntry) {
		// Only the "physicalId" and "contentId" keys are read; an absent key gives null.
		final Map<String, String> map = (Map<String, String>) ScriptUtils.convert(stagingEntry, Map.class);
		return new IterationContent(map.get("physicalId"), map.get("contentId")); //$NON-NLS-1$ //$NON-NLS-2$
	}
}
