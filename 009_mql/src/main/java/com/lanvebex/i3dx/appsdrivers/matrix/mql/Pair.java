package com.lanvebex.i3dx.appsdrivers.matrix.mql;

/**
 * Two values kept together: a built MQL command with its parameters, or an argument keyword with its values.
 */
public class Pair<L, R> {
	/**
	 * The fields are final and visible in the package. There is no equals or hashCode, so two
	 * pairs compare by identity.
	 */
	final L left;
	final R right;

	public Pair(L left, R right) {
		this.left = left;
		this.right = right;
	}

	public L left() {
		return left;
	}

	public R right() {
		return right;
	}
}
