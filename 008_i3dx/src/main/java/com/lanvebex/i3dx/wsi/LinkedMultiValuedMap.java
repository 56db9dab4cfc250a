/*
 * Multi-valued map that keeps a list of values per key inside a LinkedHashMap, so keys come back
 * in first-insertion order and each key's values in the order they were added. Both put methods
 * create a key's list lazily through getValueList, while get and remove never create one.
 * valueIterator walks every value of every key in that same order.
 */
package com.lanvebex.i3dx.wsi;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Multi-valued map keeping its keys in insertion order.
 *
 * @param <K>
 * @param <V>
 */
class LinkedMultiValuedMap<K, V> {

	private Map<K, List<V>> _map;

	public LinkedMultiValuedMap() {
		_map = new LinkedHashMap<>();
	}

	private List<V> getValueList(K key) {
		List<V> valueList = _map.get(key);
		if (valueList == null) {
			valueList = new ArrayList<V>();
			_map.put(key, valueList);
		}
		return valueList;
	}

	/**
	 * For an absent key this works on the shared empty list and changes nothing. A key whose list
	 * becomes empty stays in the map.
	 */
	public void remove(K key, V value) {
		List<V> list = get(key);
		list.remove(value);
	}

	public void put(K key, V value) {
		getValueList(key).add(value);
	}

	/**
	 * Registers the key with an empty list, so containsKey becomes true and the key's place in the
	 * key order is fixed.
	 */
	public void put(K key) {
		getValueList(key);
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

	public Iterator<V> valueIterator() {
		return new ValueIterator();
	}

	private class ValueIterator implements Iterator<V> {

		private Iterator<List<V>> _globalItr;
		private Iterator<V> _localItr;

		public ValueIterator() {
			_globalItr = _map.values().iterator();
			_localItr = Collections.emptyIterator();
		}

		@Override
		public boolean hasNext() {
			updateIterators();
			return _localItr.hasNext();
		}

		@Override
		public V next() {
			updateIterators();
			return _localItr.next();
		}

		/**
		 * Skips keys whose lists are empty, such as those added by put(key) alone. Once every list
		 * is used up, next throws NoSuchElementException from the exhausted list iterator.
		 */
		private void updateIterators() {
			while (_globalItr.hasNext() && !_localItr.hasNext()) {
				_localItr = _globalItr.next().iterator();
			}

		}

	}

}
