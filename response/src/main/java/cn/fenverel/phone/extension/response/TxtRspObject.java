package cn.fenverel.phone.extension.response;

/**
 * 
 *An interface for all rsp object with text message playing the most important part
 */

public interface TxtRspObject {
	//retrieve the rsp object name
	String getResponseName();
	
	//Retrieve its content name
	String getObjectName();
	
	// set the object name(needed by the framework)
	void setObjectName(String name);

	/**
	 * Counterpart of getResponseName, as setObjectName is of getObjectName.
	 */
	void setResponseName(String responseName);
}
