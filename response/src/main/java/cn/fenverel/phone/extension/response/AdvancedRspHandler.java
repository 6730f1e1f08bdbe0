/*
 * Response handler that also stores hint values and returns them by key.
 */
package cn.fenverel.phone.extension.response;

public interface AdvancedRspHandler extends RspHandler {
	void registerHintInfo(String name, String value);
	String getProcessingHint(String key);
}
