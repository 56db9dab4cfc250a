/*
 * Immutable record of a bracket pair: its open position, the close position once known, a nesting
 * level and a count of pending opens; each change returns a new instance.
 */
package com.lanvebex.i3dx.appsdrivers.matrix.mql;

public final class Brackets {
	private final int open;
	private final int close;
	private final int level;
	private final int count;
	
	public final int getOpen() {
		return open;
	}
	public final int getClose() {
		return close;
	}
	public final int getLevel() {
		return level;
	}
	
	public Brackets(int iOpen) {
		this(iOpen, -1, -1, 1);
	}
	
	public Brackets(int iOpen, int iClose, int iLevel, int iCount) {
		open = iOpen;
		close = iClose;
		level = iLevel;
		count = iCount;
	}
	
	public Brackets setLevel(int iLevel) {
		return new Brackets(open, close, iLevel, count);
	}
	
	/**
	 * Once the count is zero the pair is closed, and further opens return it unchanged.
	 */
	public Brackets incr() {
		if (count > 0)
			return new Brackets(open, close, level, count + 1);
		else
			return this;
	}

	public Brackets decr(int iClose) {
		// Only the step from 1 to 0 records the close position: Brackets(5), then incr, decr(9)
		// and decr(12), ends with close 12 and count 0.
		if (count == 1) {
			return new Brackets(open, iClose, level, count - 1);		
		} else if (count > 1) {
			return new Brackets(open, close, level, count - 1);
		} else {
			return this;
		}
		
	}
}
