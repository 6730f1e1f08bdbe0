/*
 * Parses a JSON template into a map, walks it recursively and replaces leaf values whose key or
 * dotted path names a parameter in Params. Nested maps recurse with the path extended, lists
 * recurse only into their map elements, and strings holding a JSON object are parsed, filled and
 * stored back as JSON text. Replacements keep the template value's type, and the result is
 * re-serialized with nulls only if something changed.
 */
package cn.fenverel.phone.api.impl;

import cn.fenverel.phone.api.Params;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class JsonReplacer {

	static String fillTemplate(String template, Params params) {
		if (!StringUtils.isNotBlank(template))
			return "";

		Map map = new Gson().fromJson(template, Map.class);
		if (fillMap(null, map, params)) {
			return new GsonBuilder().serializeNulls().create().toJson(map);
		}
		// With no replacement the original text is returned, keeping its formatting.
		return template;
	}

	@SuppressWarnings("unchecked")
	private static boolean isJsonObject(String json) {
		return StringUtils.isNotBlank(json) && json.startsWith("{") && json.endsWith("}")? true : false;
	}

	@SuppressWarnings("unchecked")
	private static boolean fillMap(String key, Map map, Params params) {
		boolean isModified = false;

		for (Object keyObj : map.keySet()) {
			String jsonKey = (String) keyObj;
			// For key "id" inside "user" this gives "user.id".
			String templateKey = joinKey(key, jsonKey);
			Object templateValueObj = map.get(keyObj);

			if(templateValueObj instanceof Map) {
				isModified |= fillMap(templateKey, (Map) templateValueObj, params);
				continue;
			}
			
			if(templateValueObj instanceof List) {
				List<?> templateValueList = (List<?>) templateValueObj;
				// Only map elements are searched, so strings or numbers inside a list are never
				// replaced.
				for(Object valueObj : templateValueList) {
					isModified |= fillValue(templateKey, valueObj, params);
				}
				continue;
			}

			if (templateValueObj instanceof String) {
				String templateValue = (String) templateValueObj;
				// substitute judgement1:如果字符串内嵌套json，则每个key-value拆分开填充替换
				if (isJsonObject(templateValue)) {
					Map templateValueMap = new Gson().fromJson(templateValue, Map.class);
					if(fillMap(templateKey, templateValueMap, params)) {
						String replacedResult = new GsonBuilder().serializeNulls().create().toJson(templateValueMap);
						map.put(jsonKey, replacedResult);
						isModified = true;
					}
					continue;
				}
			}

			// substitute judgement2:有对应参数时（优先完整路径名），按原值类型直接填充替换
			if (params.containsName(jsonKey) || params.containsName(templateKey)) {
				// The full path wins: if params holds both "user.id" and "id", "user.id" is used.
				String replacedResult = params.containsName(templateKey) ? params.getParam(templateKey) : params.getParam(jsonKey);
				if (templateValueObj instanceof Double) {
					// Gson reads every JSON number as Double: template 3.5 with param "2" gives
					// 2.0, while template 3 (read as 3.0) with param "7" gives BigDecimal 7,
					// written as 7.
					if (((Double) templateValueObj).doubleValue() != ((Double) templateValueObj).longValue()) {
						map.put(jsonKey, Double.parseDouble(replacedResult));
					} else {
						map.put(jsonKey, new BigDecimal(replacedResult));
					}
				} else if (templateValueObj instanceof Boolean) {
					map.put(jsonKey, Boolean.parseBoolean(replacedResult));
				} else {
					map.put(jsonKey, replacedResult);
				}
				isModified = true;
				continue;
			}
			// 无参数需填充时，整数值的Double转为Integer
			if (templateValueObj instanceof Double) {
				Double d = (Double)templateValueObj;
				if (d.doubleValue() == d.longValue())
					map.put(jsonKey, d.intValue());
			}
		}
		return isModified;
	}

	private static String joinKey(String key1, String key2) {
		// A blank prefix means a top-level key, so no leading dot is added.
		if (StringUtils.isBlank(key1)) {
			return key2;
		}
		return key1 + "." + key2;
	}

	@SuppressWarnings("unchecked")
	private static boolean fillValue(String key, Object value, Params params) {
		if(value instanceof Map) {
			Map map = (Map)value;
			return fillMap(key, map, params);
		}
		return false;
	}
}
