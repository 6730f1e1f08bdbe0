package cn.fenverel.phone.extension.response;

/**
 * An interface to hold context information, that would be set by the framework before being invoked to handle/process the
 * response 
 *
 */


public interface Context {		
	/**
	 * Keys for getContextInfo. The framework fills in their values before the handler is invoked,
	 * so they are only readable while handling a response.
	 */
	static final public String REACTOR_HOSTPORT_WITH_SCHEME="reactor_hostport";
	static final public String REQUEST_CONTEXT_PATH="request_context_path";
	static final public String APIKEY_VALUE="apikey_value";
	static final public String APIKEY_NAME="apikey_name";
	static final public String IWCMD_NAME="iwcmd_name";
	static final public String APIKEY_PARAM="apikey_param";
	static final public String SHADOW_REACTOR_HOSTPORT_WITH_SCHEME="shadow_reactor_hostport";
	
	/*the way used to retrieve the api session information*/
	final public static String API_SESSION="api_session";
	// Retrieve a value associated with specific name from the context; should return null if no value is found
	String getContextInfo(String name);	
	// Retrieve a value associated with specific name from the userspace context information;
	// Should return null if no value is found
	String getUserspaceContextInfo(String name);
	// Register an available name/value pair to the userspace context
	void setUserspaceContextInfo(String name, String value);

	//Retrieve the resource 
	byte[] getResource(String identifier);
}
