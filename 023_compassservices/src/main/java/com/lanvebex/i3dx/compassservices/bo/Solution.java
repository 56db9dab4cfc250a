/*
 * Builds a Solution business object from repository rows in which index 0 holds a SolutionEntity
 * and index 1 a ProcessEntity. convertSolutionProcesses copies the solution header once and
 * appends one Process per row, each carrying only header fields and no roles. Industry also builds
 * Solution objects through the fluent setters, leaving the process set null.
 */
package com.lanvebex.i3dx.compassservices.bo;

import com.lanvebex.i3dx.appsmodel.util.PCS;
import com.lanvebex.i3dx.compassmodel.entities.ProcessEntity;
import com.lanvebex.i3dx.compassmodel.entities.SolutionEntity;

import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>Exposition data structure for the representation of a solution.</p>
 */
public class Solution {
	private static Logger _LOG = LoggerFactory.getLogger(Solution.class);

	private String id;
	private String title;
	private String content;
	private String iconTemplate;
	private String descriptionMedias;
	private String tagLine;
	/**
	 * Null until the first process is added, which is the state every Solution made by Industry
	 * keeps.
	 */
	private Set<Process> data;

	public String id() { return id;	}
	public Solution id(String id) {
		this.id = id;
		return this;
	}
	public String title() {
		return title;
	}
	public Solution title(String title) {
		this.title = title;
		return this;
	}
	public String content() {
		return content;
	}
	public Solution content(String content) {
		this.content = content;
		return this;
	}
	public String icon() {
		return iconTemplate;
	}
	public Solution icon(String iconTemplate) {
		this.iconTemplate = iconTemplate;
		return this;
	}
	public String tagLine() {
		return tagLine;
	}
	public Solution tagLine(String tagLine) {
		this.tagLine = tagLine;
		return this;
	}
	public Set<Process> process() {
		return data;
	}
	public Solution process(Set<Process> data) {
		this.data = data;
		return this;
	}
	public String media() {
		return descriptionMedias;
	}
	public Solution media(String descriptionMedias) {
		this.descriptionMedias = descriptionMedias;
		return this;
	}
	
	/**
	 * <p>Entity to Business Object conversion method for Solution with processes loaded.</p>
	 * @param rows
	 * @return {@link Solution}
	 */
	public static Solution convertSolutionProcesses(Set<Object[]> rows) {
		_LOG.debug("Executing Solution Business object : convert set of Solution Entity and Process entity array into a Solution Business object");
		
		PCS pcs = new PCS("Solution Business object : convert set of Solution Entity and Process entity array into a Solution Business object");
		Solution solution = new Solution();
		// Rows (S1,P1) and (S1,P2) give one solution with S1's title, content and media plus two
		// processes; an empty set gives a Solution whose fields are all null.
		rows.forEach(row -> {
			fetchSolutionEntity(solution, row);
			fetchProcessEntity(solution, row);
		});
		solution.dump();
		pcs.lap("Conversion done").log();
		_LOG.debug("Conversion done : {} solution with {} processes", solution.id,
				solution.process() == null ? 0 : solution.process().size());
		
		return solution;
	}
	
	/**
	 * <p>Sets the processes in the solution objects parsing row elements.</p>
	 * @param solution
	 * @param row
	 */
	private static void fetchProcessEntity(Solution solution, Object[] row) {
		// The cast throws ClassCastException if index 1 holds another type, and a row shorter than
		// two elements throws ArrayIndexOutOfBoundsException.
		ProcessEntity entity = (ProcessEntity) row[1];
		Process process = new Process();
		process
			.id(entity.id())
			.title(entity.title())
			.icon(entity.icon())
			.description(entity.content())
			.media(entity.media())
			.tagLine(entity.tagLine())
			;
		// Catching the NullPointerException from size() is how the set gets created on the first
		// row. Process defines no equals or hashCode, so processes sharing an id are all kept.
		try {
			solution.data.size();
		} catch(NullPointerException e) {
			solution.process(new HashSet<>());
		}
		solution.process().add(process);
	}
	
	/**
	 * <p>Populates the solution object parsing elements from row.</p>
	 * @param solution
	 * @param row
	 */
	private static void fetchSolutionEntity(Solution solution, Object[] row) {
		SolutionEntity entity = (SolutionEntity) row[0];
		// id acts as the first-row marker: header fields are copied only while it is null, so an
		// entity returning a null id lets the next row copy again.
		try {
			solution.id().length();
		} catch(NullPointerException e) {
			solution
				.id(entity.id())
				.title(entity.title())
				.icon(entity.icon())
				.content(entity.content())
				.media(entity.media())
				.tagLine(entity.tagLine())
				;
		}
	}
	
	/**
	 * Logs the main fields and the process count; the outer catch keeps a logging failure from
	 * affecting the returned solution.
	 */
	private void dump() {
		try {
			_LOG.debug(id());
			_LOG.debug(title());
			_LOG.debug(content());
			_LOG.debug(icon());
			_LOG.debug(media());
			
			try {
				_LOG.debug("Process count : {} ", data.size());
			} catch(NullPointerException e) {
				_LOG.debug("Solution do not contain processes.");
			}
		} catch(Exception e) {
			_LOG.debug("Failed to dump Solution business object because anormaly with at least one of attributes");
		}
	}

}
