package com.lanvebex.i3dx.api.contenttracker;

import java.util.Optional;

import matrix.db.Context;
import matrix.db.ErrorObject;

/**
 * Pairs the local and remote version of one atom that disagree; the selection state stays UNSOLVED
 * until selectLocal or selectRemote is called.
 */
public abstract class WSIAbstractAtomMergeConflict<T extends WSIAbstractObject, S extends ErrorObject<?>> {
	private enum State {
		UNSOLVED, REMOTE_SELECTED, LOCAL_SELECTED, NEW_STATE
	}

	private State _state = State.UNSOLVED;
	private WSIConflictType _conflictType;
	private T _local;
	private T _remote;
	private T _new;

	private WSIModuleMergeConflict _moduleMergeConflict;

	WSIAbstractAtomMergeConflict(WSIConflictType type, T local, T remote, WSIModuleMergeConflict moduleMergeConflict) {
		_conflictType = type;
		_local = local;
		_remote = remote;
		_new = null;
		_moduleMergeConflict = moduleMergeConflict;
	}

	public WSIConflictType getConflictType() {
		return _conflictType;
	}

	/**
	 * Gets the local atom of conflict
	 *
	 * @return the local atom of the conflict or {@link Optional#empty()}
	 */
	public Optional<T> getLocal() {
		return Optional.ofNullable(_local);
	}

	/**
	 * Gets the remote atom of conflict
	 *
	 * @return the remote atom of the conflict or {@link Optional#empty()}
	 */
	public Optional<T> getRemote() {
		return Optional.ofNullable(_remote);
	}

	/**
	 * Check if a definitive state is already set for this conflict
	 *
	 * @return <code>true</code> if a definitive state is stored by this conflict
	 */
	public boolean isSolved() {
		// Any state other than UNSOLVED counts as solved, so one select call is enough and a later
		// call overwrites the earlier one.
		return !_state.equals(State.UNSOLVED);
	}

	/**
	 * Store local state in a transient internal state
	 */
	public void selectLocal() {
		_state = State.LOCAL_SELECTED;
	}

	/**
	 * Store remote state in a transient internal state
	 */
	public void selectRemote() {
		_state = State.REMOTE_SELECTED;
	}

	/**
	 * Returns the merged state held by this conflict.
	 *
	 * @param context          the user context
	 * @param a_SelectedLabels selected labels for copying
	 * @param kernelObject     the kernel object that will contain the merged result.
	 * @return the merged state, <code>null</code> if none is set
	 */
	public T registerMerge(Context context, String a_SelectedLabels, S kernelObject) {
		// Only _new is returned, and it is set to null in the constructor and never assigned here,
		// so this base version returns null whatever was selected and ignores its arguments.
		return _new;
	}

	public Optional<WSIModuleMergeConflict> getModuleMergeConflict() {
		return Optional.ofNullable(_moduleMergeConflict);
	}
}
