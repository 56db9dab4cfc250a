/*
 * Turns repository entities into Industry business objects for the service layer. convertIndustry
 * maps a flat set of IndustryEntity into a set of Industry without solutions.
 * convertIndustrySolutions folds query rows into one Industry, where each row holds an
 * IndustryEntity at index 0 and a SolutionEntity at index 1. The header comes from the first row,
 * and the solution set grows by one Solution per row. Both methods time their work with a PCS
 * timer and log each result through dump.
 */
package com.lanvebex.i3dx.compassservices.bo;

import com.lanvebex.i3dx.appsmodel.util.PCS;
import com.lanvebex.i3dx.compassmodel.entities.IndustryEntity;
import com.lanvebex.i3dx.compassmodel.entities.SolutionEntity;

import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>Business object for the representation of an Industry.</p>
 */
public class Industry {
	private static Logger _LOG = LoggerFactory.getLogger(Industry.class);

	private String id;
	private String title;
	private String iconTemplate;
	private String tagLine;
	/**
	 * Stays null until the first solution is added, so readers of solutions() must handle null as
	 * well as an empty set.
	 */
	private Set<Solution> data;

	public String id() { return id;	}
	public Industry id(String id) {
		this.id = id;
		return this;
	}
	public String title() {
		return title;
	}
	public Industry title(String title) {
		this.title = title;
		return this;
	}
	public String icon() {
		return iconTemplate;
	}
	public Industry icon(String iconTemplate) {
		this.iconTemplate = iconTemplate;
		return this;
	}
	public String tagLine() {
		return tagLine;
	}
	public Industry tagLine(String tagLine) {
		this.tagLine = tagLine;
		return this;
	}
	public Set<Solution> solutions() {
		return data;
	}
	public Industry solutions(Set<Solution> data) {
		this.data = data;
		return this;
	}

	/**
	 * <p>Entity to Business Object conversion method for Industry Business Object.</p>
	 * @param entities
	 * @return {@link Set}
	 */
	public static Set<Industry> convertIndustry(Set<IndustryEntity> entities) {
		_LOG.debug("Executing Industry Business object : convert set of Industry Entity to set of Industry Business object");

		PCS pcs = new PCS("Industry Business object : convert set of Industry Entity into a set of Industry Business object");
		// Industry defines no equals or hashCode, so the set keeps one element per entity even
		// when two entities share an id.
		Set<Industry> industries = new HashSet<>();
		// An empty input yields an empty set; a null input throws NullPointerException here.
		entities.forEach(entity -> {
			Industry industry = new Industry();
			industry
				.id(entity.id())
				.title(entity.title())
				.icon(entity.icon())
				.tagLine(entity.tagLine())
				;
			industries.add(industry);
			industry.dump();
		});
		pcs.lap("Conversion done").log();

		_LOG.debug("Conversion done : {} Industry", industries.size());
		return industries;
	}

	/**
	 * <p>Entity to Business Object conversion method for Industry with solutions loaded.</p>
	 * @param rows
	 * @return {@link Industry}
	 */
	public static Industry convertIndustrySolutions(Set<Object[]> rows) {
		_LOG.debug("Executing Industry Business object : convert set of Industry Entity and solution entity array to set of Industry Business object");

		PCS pcs = new PCS("Industry Business object : convert set of Industry Entity and solution entity array into a Industry Business object");
		Industry industry = new Industry();
		// For rows (I1,S1) and (I1,S2), the first row fills id, title, icon and tag line from I1
		// and adds S1, and the second only adds S2, giving one industry with two solutions. An
		// empty set returns an Industry with every field null.
		rows.forEach(row -> {
			fetchIndustryEntity(industry, row);
			fetchSolutionEntity(industry, row);
		});
		industry.dump();
		pcs.lap("Conversion done").log();
		_LOG.debug("Conversion done : {} Industry with {} solutions", industry.id,
				industry.solutions() == null ? 0 : industry.solutions().size());
		return industry;
	}
	
	private static void fetchSolutionEntity(Industry industry, Object[] row) {
		SolutionEntity entity = (SolutionEntity) row[1];
		Solution solution = new Solution();
		solution
			.id(entity.id())
			.title(entity.title())
			.content(entity.content())
			.icon(entity.icon())
			.media(entity.media())
			.tagLine(entity.tagLine())
			;
		// A missing solution set makes size() throw, and the catch creates the set, so it is
		// allocated on the first row only.
		try {
			industry.solutions().size();
		} catch(NullPointerException e) {
			industry.solutions(new HashSet<>());
		}
		industry.solutions().add(solution);
	}
	private static void fetchIndustryEntity(Industry industry, Object[] row) {
		IndustryEntity entity = (IndustryEntity) row[0];
		// The header is copied only while id is null; once a row supplies a non-null id, later
		// rows leave it alone.
		try {
			industry.id().length();
		} catch(NullPointerException e) {
			industry
				.id(entity.id())
				.title(entity.title())
				.icon(entity.icon())
				.tagLine(entity.tagLine())
				;
		}
	}
	/**
	 * The outer catch keeps any failure while logging from breaking the conversion; the tag line
	 * is not logged.
	 */
	private void dump() {
		try {
			_LOG.debug(id());
			_LOG.debug(title());
			_LOG.debug(icon());
			
			try {
				_LOG.debug("Solutions count : {} ", solutions().size());
			} catch(NullPointerException e) {
				_LOG.debug("Industry do not contain solution.");
			}
		} catch(Exception e) {
			_LOG.debug("Failed to dump Industry business object because anormaly with at least one of attributes");
		}
	}
}
