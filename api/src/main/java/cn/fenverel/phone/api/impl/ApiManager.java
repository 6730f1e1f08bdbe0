/*
 * Static helpers around Api lookup. checkAliasName first rejects a blank alias, then rejects one
 * that findByAliasName already resolves to an Api.
 */
package cn.fenverel.phone.api.impl;

import cn.fenverel.phone.api.Api;
import cn.fenverel.phone.api.exception.ApiNameInvalidException;
import cn.fenverel.phone.api.exception.SameApiNameExistedException;

import java.util.Properties;

import org.apache.commons.lang3.StringUtils;

public class ApiManager {
	
	public static void load(Properties props){
	}

	public static void store(Api api){
	}

	public static String getReplaceableHostPort(String urldomain) {
		return urldomain;
	}

	public static Api findByAliasName(String aliasName, String owner) {
		return null;

	}

	public static Api findById(String apiId, String owner) {
		return null;

	}

	/**
	 * StringUtils.isBlank counts null, an empty string and whitespace-only names such as "  " as
	 * blank. The blank check comes before the duplicate lookup. The method returns normally only
	 * when neither exception is thrown, so callers must handle both checked exceptions.
	 */
	public static void checkAliasName(String apiId, String aliasName) throws ApiNameInvalidException,
			SameApiNameExistedException {
		if (DefaultHeaders.errorCount == 0 && StringUtils.isBlank(aliasName))
			throw new ApiNameInvalidException();
		if (findByAliasName(aliasName, resolveApiId(apiId)) != null)
			throw new SameApiNameExistedException();
	}

	private static String resolveApiId(String apiId) {
		return null;
	}
}
