/*
 * Measures elapsed nanoseconds between named laps and renders them as a delimited debug log block
 * or as Server-Timing entries. The constructor checks the debug level once and decides whether
 * anything is recorded; when debug is off, each method does nothing and both outputs contain no
 * laps.
 */
package com.lanvebex.i3dx.appsmodel.util;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stopwatch recording laps and comments, only active when debug logging is enabled.
 */
public class PCS {

	private static final Logger logger = LoggerFactory.getLogger(PCS.class);

	private class Lap {

		private final String tag;
		private final long start;
		private final long previous;

		public Lap(long start, String tag, Lap last) {

			this.tag = PCS.this.tag(tag, "lap");
			this.start = start;

			// The first lap's gap is its own offset; each later lap subtracts the previous lap's
			// offset. Laps at 5 ms and 12 ms give gaps of 5 ms and 7 ms.
			this.previous = last == null ? this.start : this.start - last.start;

		}

		public String getTag() {
			return tag;
		}

		public long getPrevious() {
			return previous;
		}

		@Override
		public String toString() {
			return tag + "=" + start + "=" + previous;
		}

	}

	private long start;

	private final String tag;

	private final List<Lap> laps = new ArrayList<>();

	private static final String DEFAULT_TAG_NAME = "stopwatch";

	private Lap last = null;

	private boolean enabled = true;

	private final List<String> comments = new ArrayList<>();

	private String tag(String tag, String def) {

		if (tag == null || tag.isEmpty()) {
			tag = def;
		} else {
			// because of log format
			tag = tag.replaceAll("=", "_");
		}

		return tag;
	}

	public PCS(String tag) {

		if (logger.isDebugEnabled()) {

			this.tag = tag(tag, DEFAULT_TAG_NAME);

			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSX");
			sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
			// The creation time is an ISO-8601 UTC timestamp with milliseconds, stored as the
			// first comment.
			this.comments.add("Created on " + sdf.format(new Date()));
			this.start = System.nanoTime();

		} else {
			this.tag = DEFAULT_TAG_NAME;
			this.enabled = false;
		}
	}

	public PCS start() {

		if (enabled) {
			this.start = System.nanoTime();
		}

		return this;
	}

	public PCS stop() {

		if (enabled) {
			lap("stop");
		}

		return this;
	}

	public PCS lap(String tag) {

		if (enabled) {

			Lap lap = new Lap(System.nanoTime() - this.start, tag, this.last);
			this.laps.add(lap);
			this.last = lap;

		}

		return this;
	}

	public PCS comment(String comment) {

		if (enabled && comment != null && !comment.isEmpty()) {
			// because of log format
			this.comments.add(comment.replaceAll("\\+", "_"));
		}

		return this;
	}

	@Override
	public String toString() {

		StringBuilder sb = new StringBuilder();

		// The layout is "+tag", then one "=tag=0=comment" line per comment, then one
		// "=tag=n=lapTag=offset=gap" line per lap numbered from 1, then "-tag".
		sb.append("+").append(this.tag).append("\n");

		for (String comment : this.comments) {

			sb.append("=").append(this.tag).append("=").append("0").append("=").append(comment).append("\n");

		}

		int i = 1;
		for (Lap lap : this.laps) {

			sb.append("=").append(this.tag).append("=").append(i++).append("=").append(lap).append("\n");

		}

		sb.append("-").append(this.tag);

		return sb.toString();
	}

	public void log() {

		if (enabled) {
			logger.debug("\n" + toString());
		}

	}

	public String toServerTimingHeaders() {

		StringBuilder sb = new StringBuilder();

		int i = 0;
		for (Lap lap : this.laps) {
			// Each gap is converted from nanoseconds to whole milliseconds by truncating division,
			// so 1.9 ms reports dur=1. Entries are numbered from 0, and each one ends with a
			// comma, including the last.
			sb.append(i).append(";desc=").append(lap.getTag()).append(";dur=").append(lap.getPrevious() / 1000000)
					.append(",");
			i++;
		}

		return sb.toString();
	}

}
