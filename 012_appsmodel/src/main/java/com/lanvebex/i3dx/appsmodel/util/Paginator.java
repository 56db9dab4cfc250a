/*
 * Tracks a page window during a scan: skip() counts down the offset, and item() counts down the
 * limit until done() is true. Page 3 with limit 20 skips 40 items.
 */
package com.lanvebex.i3dx.appsmodel.util;

public class Paginator {

	private int limit;
	private int offset;

	public Paginator(int limit) {
		this.limit = Math.max(1, limit);
	}

	public Paginator offset(int offset) {
		this.offset = Math.abs(offset);
		return this;
	}

	public Paginator page(int page) {
		this.offset = this.limit * (Math.max(1, page) - 1);
		return this;
	}

	public boolean done() {
		return this.limit <= 0;
	}

	public boolean skip() {
		return (this.offset--) > 0;
	}

	public void item() {
		this.limit--;
	}

}
