package cn.fenverel.phone.project.impl;

import cn.fenverel.phone.engine.HttpFilters;
import cn.fenverel.phone.engine.HttpFiltersSourceAdapter;

import io.netty.channel.ChannelHandlerContext;

/**
 * Filters for the proxy a page manager browses through: each request gets a TrafficSnifferFilter,
 * which hands the responses to the owner's cookie manager and traffic sniffer.
 */
class CookieFiltersSource extends HttpFiltersSourceAdapter {

	final PhantomWebPageManager owner;

	CookieFiltersSource(PhantomWebPageManager owner) {
		this.owner = owner;
	}

	@Override
	public HttpFilters filterRequest(ChannelHandlerContext ctx) {
		return new TrafficSnifferFilter(this);
	}
}
