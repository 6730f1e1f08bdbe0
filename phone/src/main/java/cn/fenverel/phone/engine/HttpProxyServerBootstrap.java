/*
 * Configures and starts an engine proxy with LittleProxy's bootstrap options. The options are
 * re-declared so that each chained call returns this type and start returns the engine's
 * HttpProxyServer. The interface adds the Location header quickup. For an
 * HttpFiltersSourceAdapter, setLocationHeaderQuickup holds the flag and passes it to each
 * HttpFiltersAdapter it binds. Those filters then fetch the page a 3xx response to a GET points to
 * and send that page to the client instead.
 */
package cn.fenverel.phone.engine;

import java.net.InetSocketAddress;

import org.littleshoot.proxy.ActivityTracker;
import org.littleshoot.proxy.HostResolver;
import org.littleshoot.proxy.HttpFiltersSource;
import org.littleshoot.proxy.MitmManager;
import org.littleshoot.proxy.ProxyAuthenticator;
import org.littleshoot.proxy.SslEngineSource;
import org.littleshoot.proxy.TransportProtocol;
import org.littleshoot.proxy.impl.ThreadPoolConfiguration;

/**
 * Configures and starts an engine proxy: LittleProxy's bootstrap, returning the engine's types,
 * plus the Location header quickup.
 */
public interface HttpProxyServerBootstrap extends org.littleshoot.proxy.HttpProxyServerBootstrap {

	/**
	 * When enabled, a redirect answering a GET is followed by the proxy itself, and the client
	 * receives the page the Location header points to (for filters made by an engine
	 * HttpFiltersSourceAdapter). Off by default.
	 */
	HttpProxyServerBootstrap withLocationHeaderQuickup(boolean enabled);

	/**
	 * The overrides below add no behaviour. Each one narrows LittleProxy's return type, so a chain
	 * of with calls can reach withLocationHeaderQuickup and start without casts.
	 */
	@Override
	HttpProxyServerBootstrap withName(String name);

	@Override
	HttpProxyServerBootstrap withTransportProtocol(TransportProtocol transportProtocol);

	@Override
	HttpProxyServerBootstrap withAddress(InetSocketAddress address);

	@Override
	HttpProxyServerBootstrap withPort(int port);

	@Override
	HttpProxyServerBootstrap withAllowLocalOnly(boolean allowLocalOnly);

	@Override
	HttpProxyServerBootstrap withListenOnAllAddresses(boolean listenOnAllAddresses);

	@Override
	HttpProxyServerBootstrap withSslEngineSource(SslEngineSource sslEngineSource);

	@Override
	HttpProxyServerBootstrap withAuthenticateSslClients(boolean authenticateSslClients);

	@Override
	HttpProxyServerBootstrap withProxyAuthenticator(ProxyAuthenticator proxyAuthenticator);

	/**
	 * Takes LittleProxy's manager type, so the engine's ChainedProxyManager, which extends it,
	 * fits as well.
	 */
	@Override
	HttpProxyServerBootstrap withChainProxyManager(org.littleshoot.proxy.ChainedProxyManager chainProxyManager);

	@Override
	HttpProxyServerBootstrap withManInTheMiddle(MitmManager mitmManager);

	/**
	 * Any LittleProxy filters source is accepted. An HttpFiltersSourceAdapter is what binds the
	 * request and the quickup flag into HttpFiltersAdapter filters.
	 */
	@Override
	HttpProxyServerBootstrap withFiltersSource(HttpFiltersSource filtersSource);

	@Override
	HttpProxyServerBootstrap withUseDnsSec(boolean useDnsSec);

	@Override
	HttpProxyServerBootstrap withTransparent(boolean transparent);

	@Override
	HttpProxyServerBootstrap withIdleConnectionTimeout(int idleConnectionTimeout);

	@Override
	HttpProxyServerBootstrap withConnectTimeout(int connectTimeout);

	@Override
	HttpProxyServerBootstrap withServerResolver(HostResolver serverResolver);

	@Override
	HttpProxyServerBootstrap plusActivityTracker(ActivityTracker activityTracker);

	@Override
	HttpProxyServerBootstrap withThrottling(long readThrottleBytesPerSecond, long writeThrottleBytesPerSecond);

	@Override
	HttpProxyServerBootstrap withNetworkInterface(InetSocketAddress inetSocketAddress);

	@Override
	HttpProxyServerBootstrap withMaxInitialLineLength(int maxInitialLineLength);

	@Override
	HttpProxyServerBootstrap withMaxHeaderSize(int maxHeaderSize);

	@Override
	HttpProxyServerBootstrap withMaxChunkSize(int maxChunkSize);

	@Override
	HttpProxyServerBootstrap withAllowRequestToOriginServer(boolean allowRequestToOriginServer);

	@Override
	HttpProxyServerBootstrap withProxyAlias(String alias);

	@Override
	HttpProxyServerBootstrap withThreadPoolConfiguration(ThreadPoolConfiguration configuration);

	/**
	 * Returns the engine's server type, whose clone gives back this bootstrap type with the
	 * server's settings.
	 */
	@Override
	HttpProxyServer start();
}
