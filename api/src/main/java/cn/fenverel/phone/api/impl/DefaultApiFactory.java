/*
 * Default ApiFactory; each call wraps the request in a new DefaultApiImpl.
 */
package cn.fenverel.phone.api.impl;

import cn.fenverel.phone.api.Api;
import cn.fenverel.phone.api.ApiFactory;

import io.netty.handler.codec.http.HttpRequest;

public class DefaultApiFactory implements ApiFactory{

	@Override
	public Api buildApi(HttpRequest originRequest) {
		// An assert only runs when the JVM has assertions enabled; otherwise a null request goes
		// on to the DefaultApiImpl constructor.
		assert originRequest != null;
		return new DefaultApiImpl(originRequest);
	}
}
