/*
 * Fetches a Statistics record from a statistics core created per call, unescapes its data string,
 * parses it as a JSON object and copies nine integer counters into a Stats DTO. Any failure along
 * that path, parse errors included, reaches the caller as a RestException of kind Error.
 */
package com.lanvebex.i3dx.supportservices.support;

import com.lanvebex.i3dx.appsmodel.matrix.Matrix;
import com.lanvebex.i3dx.appsmodel.model.Statistics;
import com.lanvebex.i3dx.appsservices.exception.RestException;
import com.lanvebex.i3dx.supportservices.IStatisticsCore;
import com.lanvebex.i3dx.supportservices.StatisticsCoreImpl;
import com.lanvebex.i3dx.supportservices.support.dto.Stats;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonReader;

import java.io.StringReader;

import org.apache.commons.lang3.StringEscapeUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StatisticsServicesImpl implements IStatisticsServices {

	private static final Logger logger = LoggerFactory.getLogger(StatisticsServicesImpl.class);

	@Override
	public Stats getStatistics(Matrix matrix) throws Exception{

		try {

			IStatisticsCore statsDAO = getStatisticsCore(matrix);

			Statistics result = statsDAO.getStatistics();
			logger.debug("result in service : {}", result);

			return parseStatsToJson(result.getData());

		} catch (Exception e) {
			logger.error("Error while getting stats: {}", e);
			throw new RestException("Error database while getting stats", RestException.errorRest.Error);
		}
	}
	
	private IStatisticsCore getStatisticsCore(Matrix matrix) {
		return new StatisticsCoreImpl(matrix);
	}
	
	/**
	 * Public and static, so it can be called directly, in which case its exceptions are not
	 * wrapped.
	 */
	public static Stats parseStatsToJson(String data) {
	    // unescapeJava turns Java escape sequences back into plain characters, so
	    // {\"usersTotal\":5} becomes {"usersTotal":5} and can be parsed.
	    String unescapedJson = StringEscapeUtils.unescapeJava(data);
	    // Use a JSON parser to convert the data to a JSON object
	    JsonReader reader = Json.createReader(new StringReader(unescapedJson));
	    // readObject requires the top-level value to be an object; an array or malformed text
	    // throws.
	    JsonObject json = reader.readObject();
	    reader.close();
	
	    Stats stats = new Stats();
	    // Each missing key defaults to 0, so {"usersTotal":12} yields usersTotal 12 and zero for
	    // the other eight. A present key holding a non-number makes getInt throw
	    // ClassCastException.
	    stats.setUsersTotal(json.containsKey("usersTotal") ? json.getInt("usersTotal") : 0);
	    stats.setHasMembers(json.containsKey("hasMembers") ? json.getInt("hasMembers") : 0);
	    stats.setRolesTotal(json.containsKey("rolesTotal") ? json.getInt("rolesTotal") : 0);
	    stats.setRolesIFW(json.containsKey("rolesIFW") ? json.getInt("rolesIFW") : 0);
	    stats.setRolesIFWCC(json.containsKey("rolesIFWCC") ? json.getInt("rolesIFWCC") : 0);
	    stats.setBeTotal(json.containsKey("beTotal") ? json.getInt("beTotal") : 0);
	    stats.setPlatformsTotal(json.containsKey("platformsTotal") ? json.getInt("platformsTotal") : 0);
	    stats.setPlatformsCC(json.containsKey("platformsCC") ? json.getInt("platformsCC") : 0);
	    stats.setApplicationsTotal(json.containsKey("applicationsTotal") ? json.getInt("applicationsTotal") : 0);
	
	    return stats;
	}

}
