package com.lanvebex.i3dx.completion.internal;

import com.lanvebex.i3dx.completion.api.ConfigurationData;
import com.lanvebex.i3dx.completion.api.FiltersData;

import java.util.Map;
import java.util.Set;

/**
 * Implementation of the interface {@link ConfigurationData}
 *
 */
public class ConfigurationDataImpl implements ConfigurationData {

	private FiltersData _map;
	/**
	 * A null argument gives an empty FiltersData, so getCompiledForm returns null instead of
	 * throwing.
	 */
	public ConfigurationDataImpl(FiltersData map) {
		if(map == null) {
			_map = new FiltersDataImpl();
		} else {
			_map = map;
		}
	}
	public ConfigurationDataImpl(Map<String, String> map) {
		_map = convertConfigurationMap(map);
	}
	@Override
	public String getCompiledForm(String root) {
		return _map.getFilter(root,"configuration");
	}

	@Override
	public Set<String> getRoots() {
		return _map.getRoots();
	}

	/**
	 * Converts a map such as rootPid=>configuration to a FiltersData instance
	 * @param compiledConfigurationForm
	 * @return the FiltersData equivalent of the map
	 */
	private FiltersData convertConfigurationMap(Map<String,String> compiledConfigurationForm) {
		FiltersDataImpl filtersData = new FiltersDataImpl();
		compiledConfigurationForm.forEach( (root,config) -> {
			filtersData.setFilter(root, "configuration", config);;
		});
		return filtersData;
	}
}
