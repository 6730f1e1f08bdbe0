/*
 * Turns an incoming Netty HTTP request into an Api; DefaultApiFactory implements it.
 */
package cn.fenverel.phone.api;

import io.netty.handler.codec.http.HttpRequest;

public interface ApiFactory {
	
	public Api buildApi(HttpRequest request);
	
}
