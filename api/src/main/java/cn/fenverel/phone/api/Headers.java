/*
 * Header store in which a name maps to a Set of values. Values are added one at a time or from an
 * Iterable.
 */
package cn.fenverel.phone.api;

import java.util.Set;

public interface Headers {
	
	public void addHeader(String key, String value);

	public void addHeader(String key, Iterable values);

	public Set getHeader(String key);

	public Set getHeaderNames();

	public boolean containsName(String key);

	public boolean keysetEquals(Headers headers);
}
