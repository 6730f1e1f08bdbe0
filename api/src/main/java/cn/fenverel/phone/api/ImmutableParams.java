/*
 * Read-only, Serializable view of request parameters with per-name flags for value encoding,
 * flipping name and value, and a semicolon as section tail. It can be compared with another set by
 * key names alone or in full.
 */
package cn.fenverel.phone.api;

import java.io.Serializable;
import java.util.Set;

public interface ImmutableParams extends Serializable{
	
	public boolean isNameToValueFlippedParam(String key);

	public String getParam(String key);

	public boolean isParamValueEncodingEnabled(String key) ;

	public boolean isSemicolonAsTheSectionTail(String key);

	public Set getParamNames();

	public boolean containsName(String key);

	public boolean containsAliasName(String key);

	public boolean keysetEquals(ImmutableParams params);

	public boolean totoalEquals(ImmutableParams params);
	
	public int count();

	public boolean isEmpty();
	
}
