/*
 * Hands the proxy engine request filters tied to one reactor: each call builds a new
 * ReactorHttpFilters from this source, which gives it access to the reactor.
 */
package cn.fenverel.phone.reactor.impl;

import cn.fenverel.phone.engine.HttpFilters;
import cn.fenverel.phone.engine.HttpFiltersSourceAdapter;

import io.netty.channel.ChannelHandlerContext;

class ReactorFiltersSource extends HttpFiltersSourceAdapter {

	final DefaultReactor reactor;

	ReactorFiltersSource(DefaultReactor reactor) {
		this.reactor = reactor;
	}

	@Override
	public HttpFilters filterRequest(ChannelHandlerContext ctx) {
		// A distinct filter object per call; ctx is not used.
		return new ReactorHttpFilters(this);
	}
}
