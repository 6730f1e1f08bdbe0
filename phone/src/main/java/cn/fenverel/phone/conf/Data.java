/*
 * Wraps one value of a parsed tree of maps, lists and scalars, reports its kind, and reads or
 * changes children by key or index. The key accessors cast the wrapped value to Map and the index
 * accessors cast it to List, so callers check type() first.
 */
package cn.fenverel.phone.conf;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class Data {
	public Object data = null;
	
	public Data(Object data) {
		this.data = data;
	}
	
	@SuppressWarnings("rawtypes")
	public Constants.DATA_TYPE type() {
		if (data instanceof Number) return Constants.DATA_TYPE.NUMBER;
		else if (data instanceof String) return Constants.DATA_TYPE.STRING;
		else if (data instanceof Boolean) return Constants.DATA_TYPE.BOOLEAN;
		else if (data instanceof List) return Constants.DATA_TYPE.ARRAY;
		else if (data instanceof Map) return Constants.DATA_TYPE.OBJECT;
		else return Constants.DATA_TYPE.NULL;
	}
	
	@SuppressWarnings("unchecked")
	public Data get(String key) {
		Object child = ((Map<String, Object>) data).get(key);
		// A missing key falls back to the same key written with the transient keyword, e.g.
		// get("price") also finds "transient price".
		if (child == null) child = ((Map<String, Object>) data).get(Constants.KEYWORD.TRANSIENT + " " + key);
		return child == null ? null : new Data(child);
	}
	
	@SuppressWarnings("unchecked")
	public Data set(String key, Object value) {
		((Map<String, Object>) data).put(key, value);
		return this;
	}
	
	@SuppressWarnings("unchecked")
	public Data remove(String key) {
		((Map<String, Object>) data).remove(key);
		return this;
	}
	
	@SuppressWarnings("unchecked")
	public Data get(Integer i) {
		Object elem = ((List<Object>) data).get(i);
		return elem == null ? null : new Data(elem);
	}
	
	@SuppressWarnings("unchecked")
	public Data set(Integer i, Object value) {
		((List<Object>) data).set(i, value);
		return this;
	}
	
	@SuppressWarnings("unchecked")
	public Data remove(Integer i) {
		((List<Object>) data).remove(i.intValue());
		return this;
	}

	@SuppressWarnings("unchecked")
    public Iterator iterator() {
		// Arrays iterate their elements and objects their keys; every other kind returns null.
		switch (this.type()) {
		case ARRAY: return ((List<Object>) data).iterator();
		case OBJECT: return ((Map<String, Object>) data).keySet().iterator();
		default: return null;
		}
    }
}
