/*
 * A parameter collection that can be changed. Parameters are added with flags for value encoding
 * and for a semicolon tail, can be updated by name or by alias, and can be marked to be ignored.
 */
package cn.fenverel.phone.api;

/**
 * 可修改的参数集合
 */
public interface Params extends ImmutableParams {

	public void addParam(String name, String value, boolean valueEncoding, boolean semicolonTail);

	public void updateParam(String name, String value);

	public void addParamByFlippingNameToValue(String value, boolean valueEncoding, boolean semicolonTail);

	public void addParams(Params params);

	public String updateParamByAliasName(String alias, String value);

	public void setAliasNameFor(String name, String alias);

	public boolean shouldIgnore(String name);

	public void ignore(String name);
}
