/*
 * Walks the keys of a JSON rule object, skips keys that begin with the attribute prefix, and wraps
 * each remaining value with its key in a JSONRuleTraverser. hasNext reads ahead and buffers one
 * key, so calling it repeatedly does not skip fields.
 */
package cn.fenverel.phone.conf.impl.json;

import cn.fenverel.phone.conf.Constants;
import cn.fenverel.phone.conf.DataException;
import cn.fenverel.phone.conf.ObjectIterator;
import cn.fenverel.phone.conf.RuleTraverser;

import java.util.Iterator;

import org.json.JSONObject;

public class JSONObjectIterator implements ObjectIterator {
	JSONObject jo = null;
	Iterator<String> keys = null;
	/**
	 * Field key read ahead by hasNext; null means no key is buffered yet.
	 */
	String next = null;
	
	public JSONObjectIterator (JSONObject jo) {
		this.jo = jo;
		this.keys = jo.keys();
	}
	
	@Override
	public boolean hasNext() {
		while((next == null || next.startsWith(Constants.ATTR.PREFIX)) && keys.hasNext()) next = keys.next();
		return (next != null && !next.startsWith(Constants.ATTR.PREFIX));
	}
	
	@Override
	public RuleTraverser next() throws DataException {
		// Returns null once no field keys remain.
		if (!hasNext()) return null;
		
		RuleTraverser nextRule = new JSONRuleTraverser(jo.get(next), next);
		// Clearing next makes the following hasNext advance to a new key.
		next = null;
		return nextRule;
	}
}
