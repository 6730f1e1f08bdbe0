/*
 * Contract for one captured HTTP API. It has a fixed id and an alias that can be changed. It
 * rebuilds a FullHttpRequest from an incoming request plus path-group values, replacements and
 * dynamic parameters. It turns a response through an RspHandler, a text formatter and a content
 * type. It keeps a bound sample response and writes itself out through an ApiPersistentMgr. It
 * extends Serializable, so implementations can go through Java serialization.
 */
package cn.fenverel.phone.api;

import cn.fenverel.phone.extension.response.RspHandler;

import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpRequest;
import io.netty.handler.codec.http.HttpResponse;

import java.io.Serializable;
import java.nio.charset.Charset;
import java.util.Map;

public interface Api extends Serializable{
	/**
	 * 某个api唯一id
	 * @return
	 */
	public String getId();
	/**
	 * 某个api别名，唯一性取决于修改别名时的检查
	 * @return
	 */
	public String getAliasName();
	/**
	 * 修改别名
	 * @param name
	 * @return true 修改成功，false 修改失败，即名字已存在
	 */
	public boolean setAliasName(String name);
	/**
	 * 根据一个请求构造系列化后的HttpRequest
	 * @param request
	 * @param pathGroupValues
	 * @param replacement
	 * @param dynamicParamsMap
	 * @return
	 */
	public FullHttpRequest buildHttpRequest(HttpRequest request, Map pathGroupValues, Map replacement, Map dynamicParamsMap);

	/**
	 * Takes the response, a handler, a text formatter and the content type, and returns an
	 * HttpResponse built from them.
	 */
	public HttpResponse transformHttpRspContent(HttpResponse response, RspHandler handler ,TxtRspContentFormater formatter,ApiRspContentType contentType);
	/**
	 * 返回当前Api的请求参数
	 * @return
	 */
	public FullHttpResponse getSampleReqParams(TxtRspContentFormater formatter);
	
	public FullHttpResponse getOriginalSampleResponse();
	
	public FullHttpResponse getTransformedSampleResponse(RspHandler handler,TxtRspContentFormater formatter);
	
	/**
	 * 绑定测试的response
	 * @param response
	 */
	public void bindSampleResponse(HttpResponse response);
	
	/**
	 * Writing goes through the manager's store methods, and each of those returns a boolean
	 * success flag.
	 */
	public void save(ApiPersistentMgr apiPersistentMgr);
	
	//确认是否同一个Api
	public boolean isTheSameApiClass(Object api);
	
	public boolean isRspContentInvariable();

	public ApiType getApiType();

	public ApiRspContentType getRspContentType();

	public Charset getRspContentDecodingCharset();
}
