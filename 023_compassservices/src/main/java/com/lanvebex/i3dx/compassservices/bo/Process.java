/*
 * Builds a Process business object from repository rows in which index 0 holds a ProcessEntity and
 * index 1 a RoleEntity. convertProcessRoles walks the rows, copying the process header from the
 * first row that finds id unset and appending one Role per row. It then logs the result through
 * dump and times the run with PCS. Solution also uses Process as the element type of its process
 * set, where only header fields are filled.
 */
package com.lanvebex.i3dx.compassservices.bo;

import com.lanvebex.i3dx.appsmodel.util.PCS;
import com.lanvebex.i3dx.compassmodel.entities.ProcessEntity;
import com.lanvebex.i3dx.compassmodel.entities.RoleEntity;

import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>Exposition data structure for the representation of a process.</p>
 */
public class Process {
	private static Logger _LOG = LoggerFactory.getLogger(Process.class);

	private String id;
	private String title;
	private String description;
	private String iconTemplate;
	private String descriptionMedias;
	private String tagLine;
	/**
	 * Null until the first role is added; roles() returns this field directly, so callers get the
	 * live set or null.
	 */
	private Set<Role> data;

	/**
	 * <p>Entity to Business Object conversion method for Process with roles loaded.</p>
	 * @param rows
	 * @return {@link Process}
	 */
	public static Process convertProcessRoles(Set<Object[]> rows) {
		_LOG.debug("Executing Process Business object : convert set of Process Entity and Role entity array into a Process Business object");

		PCS pcs = new PCS("Solution Business object : convert set of Process Entity and Role entity array into a Process Business object");
		Process process = new Process();
		// For rows (P1,R1), (P1,R2) and (P1,R3), the result carries P1's header and three roles;
		// empty rows leave every field null and the logged role count at 0.
		rows.forEach(row -> {
			fetchProcessEntity(process, row);
			fetchRoleEntity(process, row);
		});
		process.dump();
		pcs.lap("Conversion done").log();
		_LOG.debug("Conversion done : {} process with {} roles", process.id,
				process.roles() == null ? 0 : process.roles().size());
		return process;
	}
	
	private static void fetchProcessEntity(Process process, Object[] row) {
		ProcessEntity entity = (ProcessEntity) row[0];
		try {
			process.id().length();
		} catch(NullPointerException e) {
			// The entity's content value goes into description, the same mapping Solution uses for
			// ProcessEntity.
			process
				.id(entity.id())
				.title(entity.title())
				.icon(entity.icon())
				.description(entity.content())
				.media(entity.media())
				.tagLine(entity.tagLine())
				;
		}
	}
	private static void fetchRoleEntity(Process process, Object[] row) {
		RoleEntity entity = (RoleEntity) row[1];
		Role role = new Role();
		role
			.id(entity.id())
			.title(entity.title())
			.icon(entity.icon())
			.brand(entity.brand())
			.buy(entity.buy())
			.granted(entity.granted())
			.tagLine(entity.tagLine())
			;
		// The NullPointerException from size() on a missing set triggers creation of the role set
		// on first use; Role has no equals or hashCode, so each row adds a new element.
		try {
			process.data.size();
		} catch(NullPointerException e) {
			process.roles(new HashSet<>());
		}
		process.roles().add(role);
	}
	/**
	 * Failures while logging are swallowed so the converted object is still returned.
	 */
	private void dump() {
		try {
			_LOG.debug(id());
			_LOG.debug(title());
			_LOG.debug(description());
			_LOG.debug(icon());
			_LOG.debug(media());
			
			try {
				_LOG.debug("Process count : {} ", data.size());
			} catch(NullPointerException e) {
				_LOG.debug("Solution do not contain roles.");
			}
		} catch(Exception e) {
			_LOG.debug("Failed to dump Process business object because anormaly with at least one of attributes");
		}
	}

	/* Business object attribute accessors */
	public String id() { return id;	}
	public Process id(String id) {
		this.id = id;
		return this;
	}
	public String title() {
		return title;
	}
	public Process title(String title) {
		this.title = title;
		return this;
	}
	public String description() {
		return description;
	}
	public Process description(String description) {
		this.description = description;
		return this;
	}
	public String icon() {
		return iconTemplate;
	}
	public Process icon(String iconTemplate) {
		this.iconTemplate = iconTemplate;
		return this;
	}
	public String media() {
		return descriptionMedias;
	}
	public Process media(String descriptionMedias) {
		this.descriptionMedias = descriptionMedias;
		return this;
	}
	public String tagLine() {
		return tagLine;
	}
	public Process tagLine(String tagLine) {
		this.tagLine = tagLine;
		return this;
	}
	public Set<Role> roles() {
		return data;
	}
	public Process roles(Set<Role> data) {
		this.data = data;
		return this;
	}
}
