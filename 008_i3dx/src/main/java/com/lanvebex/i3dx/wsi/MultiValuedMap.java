/*
 * Hash-based multi-valued map: put appends to a per-key list created on first use, and get returns
 * that list. For an unknown key, get returns an immutable empty list without adding the key.
 * Unlike LinkedMultiValuedMap, key order is not kept.
 */
package com.lanvebex.i3dx.wsi;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class MultiValuedMap<K, V> {
	
	private Map<K, List<V>> _map;
	
	public MultiValuedMap() {
		_map = new HashMap<>();
	}
	
	public void put(K key, V value) {
		List<V> valueList = _map.get(key);
		if (valueList == null) {
			valueList = new ArrayList<V>();
			_map.put(key, valueList);
		}
	   valueList.add(value);
	}

	public List<V> get(K key) {
		List<V> ret = _map.get(key);
		if (ret == null) {
			ret = Collections.emptyList();
		}
		return ret;
	}

	public boolean containsKey(K key) {
		return _map.containsKey(key);
	}

	public void clear() {
		_map.clear();
	}

	@Override
	public String toString() {
		return _map.toString();
	}
}
