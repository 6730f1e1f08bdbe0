/*
 * Reads an extraction rule written in JSON. A string is an XPath for text, and an array holds a
 * path plus an optional element rule. An object holds underscore-prefixed attributes beside named
 * child rules. The kind is fixed once from the JSON value's class, and getAttribute answers per
 * kind, filling in default models.
 */
package cn.fenverel.phone.conf.impl.json;

import cn.fenverel.phone.conf.Constants;
import cn.fenverel.phone.conf.Constants.DATA_TYPE;
import cn.fenverel.phone.conf.ObjectIterator;
import cn.fenverel.phone.conf.RuleTraverser;

import org.json.JSONArray;
import org.json.JSONObject;

public class JSONRuleTraverser implements RuleTraverser{
	Object rule = null;
	String name = null;
	String formatName = null;
	DATA_TYPE type = DATA_TYPE.NULL;
	
	public JSONRuleTraverser(Object rule, String name) {
		// A leading "transient " is dropped, so "transient price_list" gives name "price_list" and
		// format name "PriceList".
		this.name = name.replace(Constants.KEYWORD.TRANSIENT + " ", "");
		this.formatName = formatName(this.name);
		init(rule);
	}
	
	/**
	 * Without a name the format name stays null, so an object rule built this way gets its model
	 * only from an explicit _model key.
	 */
	public JSONRuleTraverser(Object rule) {
		init(rule);
	}
	
	private void init(Object rule) {
		this.rule = rule;
		if (rule instanceof Number) this.type = DATA_TYPE.NUMBER;
		else if (rule instanceof String) this.type = DATA_TYPE.STRING;
		else if (rule instanceof Boolean) this.type = DATA_TYPE.BOOLEAN;
		else if (rule instanceof JSONArray) this.type = DATA_TYPE.ARRAY;
		else if (rule instanceof JSONObject) this.type = DATA_TYPE.OBJECT;
		else this.type = DATA_TYPE.NULL;
	}

	@Override
	public String getName() {
		return this.name;
	}
	
	@Override
	public String getFormatName() {
		return this.formatName;
	}

	@Override
	public DATA_TYPE getType() {
		return type;
	}

	@Override
	public String getAttribute(String attr) {
		switch(this.type) {
		case STRING:
			switch(attr) {
			case Constants.ATTR.MODEL:
				return "String";
			case Constants.ATTR.PATH:
				return (String) rule;
			default:
				return null;
			}
		case ARRAY:
			switch(attr) {
			case Constants.ATTR.MODEL:
				return "List";
			case Constants.ATTR.PATH:
				JSONArray ja = (JSONArray) rule;
				// Array rule ["//li", "text()"] has path "//li"; an empty array has no path.
				return ja.length() > 0 ? (String) ja.get(0) : null;
			default:
				return null;
			}
		case OBJECT:
			JSONObject jo = (JSONObject) rule;
			// Attributes live under prefixed keys, e.g. path is read from "_path"; a missing model
			// defaults to the format name.
			if (jo.has(Constants.attr(attr))) return (String) jo.get(Constants.attr(attr));
			else if (Constants.ATTR.MODEL.equals(attr)) return this.formatName;
            else return null;
		case NULL:
			switch(attr) {
			case Constants.ATTR.MODEL:
				return "Object";
			default:
				return null;
			}
		default:
			return null;
		}
	}

	@Override
	public ObjectIterator getIterator() {
		// Only valid for object rules, since the rule is cast to JSONObject.
		return new JSONObjectIterator((JSONObject) this.rule);
	}
	
	@Override
	public JSONRuleTraverser getElement() {
		JSONArray ja = (JSONArray) rule;
		if (ja.length() > 1) return new JSONRuleTraverser(ja.get(1), name);
		else if (ja.length() == 1) return new JSONRuleTraverser(".", name);
		else return null;
	}

	private static String formatName(String name) {
		String model = "";
		// Each underscore-separated word gets an upper-case first letter, e.g. "unit_price"
		// becomes "UnitPrice".
		for (String word : name.split("_"))
			model = model + word.substring(0, 1).toUpperCase() + word.substring(1);
		return model;
	}
}
