package com.lanvebex.i3dx.wsi;

import java.util.NoSuchElementException;

import matrix.util.MatrixException;

/**
 * Extension to the AutoCloseable interface to access to WSIExpandNode.
 * <p>
 * Using the close method allows implementators to free resources immediately.
 */
public interface WSIExpandNodeIterator extends AutoCloseable {

	/**
	 * Must be checked before next, which throws NoSuchElementException once the nodes are used up.
	 */
	public boolean hasNext() throws MatrixException;

	/**
	 * Return the next expand node
	 *
	 * @return
	 * @throws MatrixException
	 * @throws NoSuchElementException when the iterator is empty. hasNext has to be called to avoid this excetion
	 */
	public WSIExpandNode next() throws MatrixException, NoSuchElementException;
}
