/*
 * Describes one request parameter: name, value, encoding flag and semicolon-section flag.
 */
package cn.fenverel.phone.extension.reqrsp;

public interface IwParam {
	boolean isValueEncodingEnabled();
	public boolean isSemicolonSectionTail();
	public String getName();
	public String getValue();
}
