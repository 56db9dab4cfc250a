/*
 * Runs MQL temp queries for business objects of type "CEnv Service" and returns each match wrapped
 * as a Service. Each fetch method builds a where clause with MQLFactory and MQLQueryFactory, runs
 * it streamed on the context held by Matrix, parses the stream with MQLParserBus and collects the
 * results into a HashSet. The clause limits results by the Service CEnv attribute, service names,
 * the Service PnOSync flag, licence trigrams or configured guest service names. The fetchServices
 * overloads wrap single values into sets and all end in the four-argument set version. toMap and
 * dumpSet turn a result set into a lookup by name or a comma-joined string.
 */
package com.lanvebex.i3dx.appsmodel.model.util;

import com.lanvebex.i3dx.appsdrivers.matrix.mql.MQLQueryFactory;
import com.lanvebex.i3dx.appsmodel.licenses.License;
import com.lanvebex.i3dx.appsmodel.matrix.IBusinessObject;
import com.lanvebex.i3dx.appsmodel.matrix.MQLCommand;
import com.lanvebex.i3dx.appsmodel.matrix.MQLException;
import com.lanvebex.i3dx.appsmodel.matrix.Matrix;
import com.lanvebex.i3dx.appsmodel.matrix.mql.factory.MQLFactory;
import com.lanvebex.i3dx.appsmodel.matrix.mql.factory.MQLStatement;
import com.lanvebex.i3dx.appsmodel.matrix.mql.factory.MQLWhere;
import com.lanvebex.i3dx.appsmodel.matrix.mql.parsers.MQLParserBus;
import com.lanvebex.i3dx.appsmodel.model.Service;
import com.lanvebex.i3dx.appsmodel.util.MatrixUtil;
import com.lanvebex.i3dx.appsmodel.util.Util;
import com.lanvebex.i3dx.config.ServicesConfig;

import java.io.Reader;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import matrix.util.MatrixException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServiceUtil {

	/**
	 * Used only by fetchServicesPCS, to log the name pattern it builds.
	 */
	private static final Logger logger = LoggerFactory.getLogger(ServiceUtil.class);

	public static Set<Service> fetchServices(Matrix matrix, String envId, Set<String> attributes) throws MatrixException, MQLException {
		Set<String> envIds = new HashSet<>();
		envIds.add(envId);
		return fetchServices(matrix, envIds, attributes);
	}

	/**
	 * Passes an empty names set, so the delegate adds no name condition and returns every service
	 * of the given environments.
	 */
	public static Set<Service> fetchServices(Matrix matrix, Set<String> envids, Set<String> attributes) throws MatrixException, MQLException {
		return fetchServices(matrix, envids, new HashSet<String>(), attributes);
	}

	public static Set<Service> fetchServices(Matrix matrix, String envId, String name, Set<String> attributes) throws MatrixException, MQLException {
		Set<String> envIds = new HashSet<>();
		envIds.add(envId);
		Set<String> names = new HashSet<>();
		names.add(name);
		return fetchServices(matrix, envIds, names, attributes);
	}

	public static Set<Service> fetchServices(Matrix matrix, Set<String> envids, String names, Set<String> attributes) throws MatrixException, MQLException {
		Set<String> name = new HashSet<>();
		name.add(names);
		return fetchServices(matrix, envids, name, attributes);
	}

	/**
	 * Null or empty envids fail with MQLException before any query is built. Otherwise the clause
	 * is a matchlist of Service CEnv against the dumped envids with "," as delimiter. A name
	 * condition is ANDed only when names is non-empty.
	 */
	public static Set<Service> fetchServices(Matrix matrix, Set<String> envids, Set<String> names, Set<String> attributes) throws MatrixException, MQLException {
		if (envids == null || envids.isEmpty()) {
			throw new MQLException("ServicesUtil.fetchServices must be called with envids set");
		}
		MQLFactory fact = new MQLFactory();
		MQLWhere where = fact.where();
		where.where(MQLQueryFactory.is(MQLQueryFactory.col().attribute("Service CEnv")).matchlist(Util.dump(envids), ",").toString());
		if (names != null && !names.isEmpty()) {
			StringBuilder concatName = new StringBuilder();
			for (String name : names) {
				concatName.append(name).append(",");
			}
			// Drops the trailing comma. The loop ran at least once, so the length is at least one.
			// For example {"A","B"} gives "A,B," and then "A,B", in set iteration order.
			concatName.setLength(concatName.length() - 1);
			where.andWhere(MQLQueryFactory.is(MQLQueryFactory.col().attribute("Service Name")).matchlist(concatName.toString(), ",").toString());
		}

		// Matches any object name of type "CEnv Service" and selects id plus the requested
		// attributes for the Service wrapper.
		MQLStatement query = fact.tempQuery(fact.businessobject("CEnv Service", "*")).where(where).select(fact.select().add("id").addAllAttributes(attributes)).build();
		Reader reader = MQLCommand.executeStreamed(matrix.getContext(), query);
		MQLParserBus parser = new MQLParserBus();
		parser.parse(reader);

		Set<Service> services = new HashSet<>();
		for (IBusinessObject bus : parser.getResult()) {
			services.add(new Service(bus));
		}
		return services;
	}

	/**
	 * Matches services by object name rather than by attribute, and leaves the where clause empty.
	 * Each envId is joined to each name with an underscore, and each pair is followed by a comma.
	 * For example envids {"E1"} and names {"S1","S2"} give "E1_S1,E1_S2,".
	 */
	public static Set<Service> fetchServicesPCS(Matrix matrix,  Set<String> envids,
			Set<String> names, Set<String> attributes) throws MatrixException, MQLException {
		if (envids == null || envids.isEmpty()) {
			throw new MQLException("ServicesUtil.fetchServices must be called with envids set");
		}
		MQLFactory fact = new MQLFactory();
		String concatName="";
		MQLWhere where = fact.where();
		if(names != null && !names.isEmpty()  && envids!=null && !envids.isEmpty() ){
			for(String envId:envids) {
				for(String name:names) {
					String env=envId+"_"+name;
				concatName=concatName.concat(env+",");	
				}
			}
			logger.debug("Value of name in method fetchServicesPCS: {}", concatName);
		}
		// The concatenated string is used as the name part of the business object pattern.
		MQLStatement query = fact.tempQuery(fact.businessobject("CEnv Service", concatName)).where(where).select(fact.select().add("id").addAllAttributes(attributes)).build();
		Reader reader = MQLCommand.executeStreamed(matrix.getContext(), query);
		MQLParserBus parser = new MQLParserBus();
		parser.parse(reader);

		Set<Service> services = new HashSet<>();
		for (IBusinessObject bus : parser.getResult()) {
			services.add(new Service(bus));
		}
		return services;
	}
	
	
	/**
	 * An empty envid fails with MQLException. Services must belong to exactly that environment and
	 * have a Service PnOSync value of 1 or 2.
	 */
	public static Set<Service> fetchSynchroServices(Matrix matrix, String envid, Set<String> attributes) throws MatrixException, MQLException {
		if (envid.isEmpty()) {
			throw new MQLException("ServicesUtil.fetchSynchroServices must be called with an envid");
		}
		MQLFactory fact = new MQLFactory();
		MQLWhere where = fact.where();
		where.where(MQLQueryFactory.is(MQLQueryFactory.col().attribute("Service CEnv")).eq(envid).toString());
		where.andWhere(MatrixUtil.attribute("Service PnOSync") + ".value matchlist '1,2' ','");
		MQLStatement query = fact.tempQuery(fact.businessobject("CEnv Service", "*")).where(where).select(fact.select().add("id").addAllAttributes(attributes)).build();
		Reader reader = MQLCommand.executeStreamed(matrix.getContext(), query);
		MQLParserBus parser = new MQLParserBus();
		parser.parse(reader);

		Set<Service> services = new HashSet<>();
		for (IBusinessObject bus : parser.getResult()) {
			services.add(new Service(bus));
		}
		return services;
	}

	public static Set<Service> getAndFetchSynchroGuestServices(Matrix matrix, Set<String> attributes) throws MatrixException, MQLException {

		MQLFactory fact = new MQLFactory();

		// Has no environment condition, so matching guest services are returned from every
		// environment. Their names come from ServicesConfig.
		MQLWhere where = fact.where().where(MatrixUtil.attribute("Service Name"), "matchlist", Util.dump(ServicesConfig.getSynchroGuestServices()));

		MQLStatement query = fact.tempQuery(fact.businessobject("CEnv Service", "*")).where(where).select(fact.select().add("id").addAllAttributes(attributes)).build();

		Reader reader = MQLCommand.executeStreamed(matrix.getContext(), query);
		MQLParserBus parser = new MQLParserBus();
		parser.parse(reader);

		Set<Service> services = new HashSet<>();
		for (IBusinessObject bus : parser.getResult()) {
			services.add(new Service(bus));
		}
		return services;

	}

	/* FILTER ONLY SERVICES TO SYNCHRONIZE FOR SOME LICENCES */
	public static Set<Service> fetchSynchroServicesWithRoles(Matrix matrix, String envid, Set<License> licences, Set<String> attributes)
			throws MatrixException, MQLException {
		// Applies the same environment and PnOSync conditions as fetchSynchroServices. It then
		// ANDs a group of OR-ed wildcard matches, one for each licence trigram, on the Service
		// Roles attribute.
		if (envid.isEmpty()) {
			throw new MQLException("ServicesUtil.fetchSynchroServicesWithRoles must be called with an envid");
		}
		MQLFactory fact = new MQLFactory();
		MQLWhere where = fact.where();
		where.where(MQLQueryFactory.is(MQLQueryFactory.col().attribute("Service CEnv")).eq(envid).toString());
		where.andWhere(MatrixUtil.attribute("Service PnOSync") + " matchlist '1,2' ','");
		if (licences != null && !licences.isEmpty()) {
			StringBuilder roles = new StringBuilder();
			for (License l : licences) {
				// Each licence adds "(<roles attr> ~~ '*TRI*') OR ", which keeps any service whose
				// roles text contains that trigram.
				roles.append("(").append(MatrixUtil.attribute("Service Roles")).append(" ~~ ").append("'*").append(l.getTrigram()).append("*'").append(") ").append("OR ");
			}
			// Removes the trailing "OR" and leaves a space. Trigrams A and B give "(attr ~~ '*A*')
			// OR (attr ~~ '*B*') ".
			roles.setLength(roles.length() - 3);
			where.andWhere(roles.toString());

			MQLStatement query = fact.tempQuery(fact.businessobject("CEnv Service", "*")).where(where).select(fact.select().add("id").addAllAttributes(attributes)).build();
			Reader reader = MQLCommand.executeStreamed(matrix.getContext(), query);
			MQLParserBus parser = new MQLParserBus();
			parser.parse(reader);

			Set<Service> services = new HashSet<>();
			for (IBusinessObject bus : parser.getResult()) {
				services.add(new Service(bus));
			}
			return services;
		} else {
			// A null or empty licence set throws instead of querying without a role restriction.
			throw new MQLException("ServicesUtil.fetchSynchroServicesWithRoles must be called with roles");
		}
	}

	/**
	 * Returns every service of one environment with no sync or name condition. An empty envid
	 * throws MQLException.
	 */
	public static Set<Service> fetchAllServices(Matrix matrix, String envid, Set<String> attributes) throws MatrixException, MQLException {
		if (envid.isEmpty()) {
			throw new MQLException("ServicesUtil.fetchServices must be called with an envid");
		}
		MQLFactory fact = new MQLFactory();
		MQLWhere where = fact.where();
		where.where(MQLQueryFactory.is(MQLQueryFactory.col().attribute("Service CEnv")).eq(envid).toString());
		MQLStatement query = fact.tempQuery(fact.businessobject("CEnv Service", "*")).where(where).select(fact.select().add("id").addAllAttributes(attributes)).build();
		Reader reader = MQLCommand.executeStreamed(matrix.getContext(), query);
		MQLParserBus parser = new MQLParserBus();
		parser.parse(reader);

		Set<Service> services = new HashSet<>();
		for (IBusinessObject bus : parser.getResult()) {
			services.add(new Service(bus));
		}
		return services;
	}

	/**
	 * Helper to map list services to map<name,service>
	 * 
	 * @param services
	 * @return services by name, empty if services is null
	 */
	public static Map<String, Service> toMap(Set<Service> services) {
		// A null input gives a new empty map instead of failing.
		if (services == null) {
			return new HashMap<String, Service>();
		}
		Map<String, Service> s = new HashMap<>();

		for (Service s0 : services) {
			// Keyed by getName. When two services share a name, the one iterated last replaces the
			// earlier one.
			s.put(s0.getName(), s0);
		}

		return s;
	}
	
	/**
	 * Joins getServiceName values, not the getName keys used by toMap, with commas. An empty set
	 * gives "".
	 */
	public static String dumpSet(Set<Service> services) {
        StringBuilder sb = new StringBuilder();
        for (Service s : services)
            sb.append(s.getServiceName()).append(",");

        // Cuts the string at the last comma, so names X and Y give "X,Y," and then "X,Y".
        if (sb.lastIndexOf(",") > 0)
            sb.setLength(sb.lastIndexOf(","));

        return sb.toString();
    }

}
