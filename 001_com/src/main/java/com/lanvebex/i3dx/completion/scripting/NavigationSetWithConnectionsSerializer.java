/*
 * Writes a navigation set and its connection pids as one JSON object, for example
 * {"modelerName":"M","connections":["c1"],"occurrences":[{"pids":["a","b"]}]}, while reading
 * always returns null. The public key constants are also the names NavigationSetSerializer reads
 * with.
 */
package com.lanvebex.i3dx.completion.scripting;

import com.lanvebex.i3dx.completion.api.Occurrence;
import com.lanvebex.i3dx.completion.internal.NavigationSetWithConnections;
import com.lanvebex.i3dx.mql.scripting.Serializer;

import jakarta.json.Json;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonBuilderFactory;
import jakarta.json.JsonObjectBuilder;

import java.util.Collection;
import java.util.List;
import java.util.Set;

public class NavigationSetWithConnectionsSerializer implements Serializer<NavigationSetWithConnections> {

	public static final String MODELER_NAME = "modelerName";
	public static final String OCCURRENCES = "occurrences";
	public static final String CONNECTIONS = "connections";
	public static final String PIDS = "pids";
	
	private static JsonBuilderFactory builderFactory = Json.createBuilderFactory(null);

	@Override
	public NavigationSetWithConnections deserialize(String value) {
		// Deserialization is not supported.
		return null;
	}

	@Override
	public String serialize(NavigationSetWithConnections navSet) {
        // A null set gives null rather than JSON.
        if (null == navSet) return null;
		
		String modelerName = navSet.getModelerName();
		Collection<Occurrence> occurrences = navSet.getOccurrences();
		Set<String> connections = navSet.getConnectionsPids();
		
		JsonObjectBuilder navSetBuilder = builderFactory.createObjectBuilder();
		JsonArrayBuilder arrConnectionsPid = builderFactory.createArrayBuilder();
		JsonArrayBuilder arrOccurrences = builderFactory.createArrayBuilder();
        
        // Each occurrence becomes an object holding its pids in list order; an occurrence whose
        // list is null is left out of the array.
        for(Occurrence occurrence : occurrences) {
            List<String> elPid = occurrence.getElementPids();
            if (null == elPid) continue;
            JsonObjectBuilder occBuilder = builderFactory.createObjectBuilder();
            JsonArrayBuilder arrPids = builderFactory.createArrayBuilder();
            
            for(String p : elPid) {
                arrPids.add(p);
            }
            occBuilder.add(PIDS, arrPids);
            arrOccurrences.add(occBuilder);
        }
        
        // Connection pids are written in the set's iteration order.
        for(String cxId : connections) {
            arrConnectionsPid.add(cxId);
        }
        
        // A null modelerName makes add throw NullPointerException, because the builder rejects
        // null string values.
        navSetBuilder.add(MODELER_NAME, modelerName);
        navSetBuilder.add(CONNECTIONS, arrConnectionsPid);
        navSetBuilder.add(OCCURRENCES, arrOccurrences);
        
        return navSetBuilder.build().toString();
	}

}
