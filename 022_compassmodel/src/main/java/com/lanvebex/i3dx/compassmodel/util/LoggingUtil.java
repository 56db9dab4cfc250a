/*
 * Writes the fields of the entity types to the debug log, one line per field. dump takes a set of
 * industries, while the three pair methods take sets of two-element arrays, casting slot 0 to the
 * parent entity type and slot 1 to the child type and logging both in turn. Each pair method
 * catches failures per array, so one bad pair does not stop the others. The static logger is the
 * only shared state.
 */
package com.lanvebex.i3dx.compassmodel.util;

import com.lanvebex.i3dx.compassmodel.entities.IndustryEntity;
import com.lanvebex.i3dx.compassmodel.entities.ProcessEntity;
import com.lanvebex.i3dx.compassmodel.entities.RoleEntity;
import com.lanvebex.i3dx.compassmodel.entities.SolutionEntity;

import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoggingUtil {
	 /**
	  * Entity accessors in the log calls are still evaluated when debug is off; only the output is
	  * dropped.
	  */
	 private static Logger _LOG = LoggerFactory.getLogger(LoggingUtil.class);

	/**
	 * A null set throws here, because there is no try block around the loop.
	 */
	public static void dump(Set<IndustryEntity> set) {
		set.forEach(e -> {
			_LOG.debug("- id : {}",e.id());
			_LOG.debug("- title : {}",e.title());
			_LOG.debug("- icon : {}",e.icon());
			_LOG.debug("- tagLine : {}",e.tagLine());
		});
	}

	/**
	 * The fields of slot 0 are logged before slot 1 is read, so a bad second element still leaves
	 * the first one in the log.
	 */
	public static void dumpIndustrySolutions(Set<Object[]> set) {
		set.forEach(tab -> {
			try {
				// An array shorter than two, a null slot or a wrong type throws here and lands in
				// the catch below.
				IndustryEntity ie= (IndustryEntity) tab[0];
				_LOG.debug("- id : {}", ie.id());
				_LOG.debug("- title : {}", ie.title());
				_LOG.debug("- icon : {}", ie.icon());
				_LOG.debug("- tagLine : {}", ie.tagLine());

				SolutionEntity se= (SolutionEntity) tab[1];
				_LOG.debug("- id : {}", se.id());
				_LOG.debug("- title : {}", se.title());
				_LOG.debug("- industryId : {}", se.industryId());
				_LOG.debug("- icon : {}", se.icon());
				_LOG.debug("- content : {}", se.content());
				_LOG.debug("- media : {}", se.media());
				_LOG.debug("- tagLine : {}", se.tagLine());
			} catch (Exception e) {
				_LOG.debug("Failed to dump IndustrySolutions");
				e.printStackTrace();
			}
		});
	}
	
	public static void dumpSolutionProcesses(Set<Object[]> set) {
		set.forEach(tab -> {
			try {
				SolutionEntity se= (SolutionEntity) tab[0];
				_LOG.debug("- id : {}", se.id());
				_LOG.debug("- title : {}", se.title());
				_LOG.debug("- industryId : {}", se.industryId());
				_LOG.debug("- icon : {}", se.icon());
				_LOG.debug("- content : {}", se.content());
				_LOG.debug("- media : {}", se.media());
				_LOG.debug("- tagLine : {}", se.tagLine());	
				
				ProcessEntity pe= (ProcessEntity) tab[1];
				_LOG.debug("- id : {}", pe.id());
				_LOG.debug("- title : {}", pe.title());
				_LOG.debug("- industryId : {}", pe.solutionId());
				_LOG.debug("- icon : {}", pe.icon());
				_LOG.debug("- content : {}", pe.content());
				_LOG.debug("- media : {}", pe.media());
				_LOG.debug("- tagLine : {}", pe.tagLine());
			} catch (Exception e) {
				_LOG.debug("Failed to dump SolutionProcesses");
				e.printStackTrace();
			}
		});
	}
	
	/**
	 * Pairs are read as process first and role second, matching the parent-then-child order of the
	 * other pair dumps.
	 */
	public static void dumpProcessRoles(Set<Object[]> set) {
		set.forEach(tab -> {
			try {
				ProcessEntity pe= (ProcessEntity) tab[0];
				_LOG.debug("- id : {}", pe.id());
				_LOG.debug("- title : {}", pe.title());
				_LOG.debug("- industryId : {}", pe.solutionId());
				_LOG.debug("- rolesID : {}", pe.rolesId());
				_LOG.debug("- icon : {}", pe.icon());
				_LOG.debug("- content : {}", pe.content());
				_LOG.debug("- media : {}", pe.media());
				_LOG.debug("- tagLine : {}", pe.tagLine());	
				
				RoleEntity re= (RoleEntity) tab[1];
				_LOG.debug("- id : {}", re.id());
				_LOG.debug("- title : {}", re.title());
				_LOG.debug("- brand : {}", re.brand());
				_LOG.debug("- icon : {}", re.icon());
				_LOG.debug("- buy : {}", re.buy());
				_LOG.debug("- granted : {}", re.granted());
				_LOG.debug("- tagLine : {}", re.tagLine());
			} catch (Exception e) {
				_LOG.debug("Failed to dump ProcessRoles");
				e.printStackTrace();
			}
		});
	}
	
}
