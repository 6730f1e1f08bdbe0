package cn.fenverel.phone.engine;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.HttpRequest;

import org.littleshoot.proxy.HttpFiltersSource;

/**
 * Makes the filters for each request the engine receives. Subclasses make them in
 * {@link #filterRequest(ChannelHandlerContext)}; the request itself is handed to the filters when
 * they are an {@link HttpFiltersAdapter}, which also resolves the server (filters of another kind
 * must do that in proxyToServerResolutionStarted, see there). Requests and responses are buffered whole (up to
 * {@link #DEFAULT_BUFFER_SIZE} bytes), so filters see full messages.
 */
public class HttpFiltersSourceAdapter implements HttpFiltersSource {

	public static final int DEFAULT_BUFFER_SIZE = 10 * 1024 * 1024;

	private volatile boolean locationHeaderQuickup = false;

	public HttpFilters filterRequest(ChannelHandlerContext ctx) {
		return new HttpFiltersAdapter();
	}

	@Override
	public org.littleshoot.proxy.HttpFilters filterRequest(HttpRequest originalRequest, ChannelHandlerContext ctx) {
		HttpFilters filters = filterRequest(ctx);
		if (filters == null) {
			filters = new HttpFiltersAdapter();
		}
		if (filters instanceof HttpFiltersAdapter) {
			((HttpFiltersAdapter) filters).bind(originalRequest, ctx, locationHeaderQuickup);
		}
		return filters;
	}

	@Override
	public int getMaximumRequestBufferSizeInBytes() {
		return DEFAULT_BUFFER_SIZE;
	}

	@Override
	public int getMaximumResponseBufferSizeInBytes() {
		return DEFAULT_BUFFER_SIZE;
	}

	/**
	 * Set by the engine's bootstrap when the server starts (see
	 * {@link HttpProxyServerBootstrap#withLocationHeaderQuickup(boolean)}).
	 */
	public void setLocationHeaderQuickup(boolean enabled) {
		locationHeaderQuickup = enabled;
	}
}
