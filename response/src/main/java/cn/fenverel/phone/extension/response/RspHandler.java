package cn.fenverel.phone.extension.response;

/**
 * A interface that used to handle rsp content coming from iworks and targeted for cloudphone.
 *
 */

public interface RspHandler extends RspHandlerWithTimeout{
	//check the rsp content state which would be invoked by the framework to help filter non-text messages
	RspState checkRspContentState(Object originalRspContent);
	
	//process the incoming rsp content
	Object processRspContent(RspState rspState,Object originalRspContent);
	
	//Specify the content type that the plugin can deal with
	boolean isTextHandler();
	/**
	 * Image counterpart of isTextHandler. ImageRspHandler answers true here and false there.
	 */
	boolean isImageHandler();
}
