/*
 * Puts LittleProxy's server and bootstrap behind the engine's own interfaces. bootstrap() wraps a
 * fresh LittleProxy bootstrap. Each setter forwards to that bootstrap and returns the wrapper, so
 * calls chain. The Location header quickup flag and the filters source stay in the wrapper.
 * start() hands the flag to the filters source when it is an HttpFiltersSourceAdapter, then starts
 * LittleProxy and wraps the running server, whose methods delegate one to one. clone() goes the
 * other way, from a running server to a new bootstrap that carries the same flag.
 */
package cn.fenverel.phone.engine.impl;

import cn.fenverel.phone.engine.HttpFiltersSourceAdapter;
import cn.fenverel.phone.engine.HttpProxyServer;
import cn.fenverel.phone.engine.HttpProxyServerBootstrap;

import java.net.InetSocketAddress;

import org.littleshoot.proxy.ActivityTracker;
import org.littleshoot.proxy.ChainedProxyManager;
import org.littleshoot.proxy.HostResolver;
import org.littleshoot.proxy.HttpFiltersSource;
import org.littleshoot.proxy.MitmManager;
import org.littleshoot.proxy.ProxyAuthenticator;
import org.littleshoot.proxy.SslEngineSource;
import org.littleshoot.proxy.TransportProtocol;
import org.littleshoot.proxy.impl.ThreadPoolConfiguration;

/**
 * The engine's proxy server: a LittleProxy server, started by {@link #bootstrap()}.
 */
public class DefaultHttpProxyServer implements HttpProxyServer {

	/**
	 * The running LittleProxy server; every method of this class forwards to it.
	 */
	private final org.littleshoot.proxy.HttpProxyServer server;
	/**
	 * The flag this server was started with; only clone() reads it, to seed the next bootstrap.
	 */
	private final boolean locationHeaderQuickup;

	/**
	 * Private, so servers come only from the bootstrap's start().
	 */
	private DefaultHttpProxyServer(org.littleshoot.proxy.HttpProxyServer server, boolean locationHeaderQuickup) {
		this.server = server;
		this.locationHeaderQuickup = locationHeaderQuickup;
	}

	/**
	 * The flag starts off; withLocationHeaderQuickup(true) must be called before start() to have
	 * any effect.
	 */
	public static HttpProxyServerBootstrap bootstrap() {
		return new DefaultHttpProxyServerBootstrap(org.littleshoot.proxy.impl.DefaultHttpProxyServer.bootstrap(), false);
	}

	@Override
	public int getIdleConnectionTimeout() {
		return server.getIdleConnectionTimeout();
	}

	@Override
	public void setIdleConnectionTimeout(int idleConnectionTimeout) {
		server.setIdleConnectionTimeout(idleConnectionTimeout);
	}

	@Override
	public int getConnectTimeout() {
		return server.getConnectTimeout();
	}

	@Override
	public void setConnectTimeout(int connectTimeoutMs) {
		server.setConnectTimeout(connectTimeoutMs);
	}

	/**
	 * LittleProxy's clone yields a bootstrap set up like this server, and the wrapper keeps the
	 * flag. The wrapper starts with no filters source, though, so start() passes the flag on only
	 * if withFiltersSource is called on the clone.
	 */
	@Override
	public HttpProxyServerBootstrap clone() {
		return new DefaultHttpProxyServerBootstrap(server.clone(), locationHeaderQuickup);
	}

	@Override
	public void stop() {
		server.stop();
	}

	@Override
	public void abort() {
		server.abort();
	}

	@Override
	public InetSocketAddress getListenAddress() {
		return server.getListenAddress();
	}

	/**
	 * Both limits are in bytes per second and go straight to the running server.
	 */
	@Override
	public void setThrottle(long readThrottleBytesPerSecond, long writeThrottleBytesPerSecond) {
		server.setThrottle(readThrottleBytesPerSecond, writeThrottleBytesPerSecond);
	}

	/**
	 * LittleProxy's bootstrap, returning the engine's types and holding the Location header quickup.
	 */
	private static class DefaultHttpProxyServerBootstrap implements HttpProxyServerBootstrap {

		/**
		 * Every setting except the quickup flag goes straight into this LittleProxy bootstrap.
		 */
		private final org.littleshoot.proxy.HttpProxyServerBootstrap bootstrap;
		/**
		 * Kept beside LittleProxy's copy so that start() can reach it; null until
		 * withFiltersSource is called.
		 */
		private HttpFiltersSource filtersSource = null;
		/**
		 * Not final, unlike the server's copy, because it can change at any time before start().
		 */
		private boolean locationHeaderQuickup;

		DefaultHttpProxyServerBootstrap(org.littleshoot.proxy.HttpProxyServerBootstrap bootstrap, boolean locationHeaderQuickup) {
			this.bootstrap = bootstrap;
			this.locationHeaderQuickup = locationHeaderQuickup;
		}

		@Override
		public HttpProxyServerBootstrap withLocationHeaderQuickup(boolean enabled) {
			// Only this field changes; nothing reaches LittleProxy or the filters source until
			// start().
			locationHeaderQuickup = enabled;
			return this;
		}

		@Override
		public HttpProxyServerBootstrap withName(String name) {
			bootstrap.withName(name);
			return this;
		}

		@Override
		public HttpProxyServerBootstrap withTransportProtocol(TransportProtocol transportProtocol) {
			bootstrap.withTransportProtocol(transportProtocol);
			return this;
		}

		@Override
		public HttpProxyServerBootstrap withAddress(InetSocketAddress address) {
			bootstrap.withAddress(address);
			return this;
		}

		@Override
		public HttpProxyServerBootstrap withPort(int port) {
			bootstrap.withPort(port);
			return this;
		}

		@Override
		public HttpProxyServerBootstrap withAllowLocalOnly(boolean allowLocalOnly) {
			bootstrap.withAllowLocalOnly(allowLocalOnly);
			return this;
		}

		@Override
		public HttpProxyServerBootstrap withListenOnAllAddresses(boolean listenOnAllAddresses) {
			bootstrap.withListenOnAllAddresses(listenOnAllAddresses);
			return this;
		}

		@Override
		public HttpProxyServerBootstrap withSslEngineSource(SslEngineSource sslEngineSource) {
			bootstrap.withSslEngineSource(sslEngineSource);
			return this;
		}

		@Override
		public HttpProxyServerBootstrap withAuthenticateSslClients(boolean authenticateSslClients) {
			bootstrap.withAuthenticateSslClients(authenticateSslClients);
			return this;
		}

		@Override
		public HttpProxyServerBootstrap withProxyAuthenticator(ProxyAuthenticator proxyAuthenticator) {
			bootstrap.withProxyAuthenticator(proxyAuthenticator);
			return this;
		}

		@Override
		public HttpProxyServerBootstrap withChainProxyManager(ChainedProxyManager chainProxyManager) {
			bootstrap.withChainProxyManager(chainProxyManager);
			return this;
		}

		@Override
		public HttpProxyServerBootstrap withManInTheMiddle(MitmManager mitmManager) {
			bootstrap.withManInTheMiddle(mitmManager);
			return this;
		}

		@Override
		public HttpProxyServerBootstrap withFiltersSource(HttpFiltersSource filtersSource) {
			// The source is both forwarded and remembered. A second call replaces both, so start()
			// configures the last source given.
			bootstrap.withFiltersSource(filtersSource);
			this.filtersSource = filtersSource;
			return this;
		}

		@Override
		public HttpProxyServerBootstrap withUseDnsSec(boolean useDnsSec) {
			bootstrap.withUseDnsSec(useDnsSec);
			return this;
		}

		@Override
		public HttpProxyServerBootstrap withTransparent(boolean transparent) {
			bootstrap.withTransparent(transparent);
			return this;
		}

		@Override
		public HttpProxyServerBootstrap withIdleConnectionTimeout(int idleConnectionTimeout) {
			bootstrap.withIdleConnectionTimeout(idleConnectionTimeout);
			return this;
		}

		@Override
		public HttpProxyServerBootstrap withConnectTimeout(int connectTimeout) {
			bootstrap.withConnectTimeout(connectTimeout);
			return this;
		}

		@Override
		public HttpProxyServerBootstrap withServerResolver(HostResolver serverResolver) {
			bootstrap.withServerResolver(serverResolver);
			return this;
		}

		@Override
		public HttpProxyServerBootstrap plusActivityTracker(ActivityTracker activityTracker) {
			bootstrap.plusActivityTracker(activityTracker);
			return this;
		}

		@Override
		public HttpProxyServerBootstrap withThrottling(long readThrottleBytesPerSecond, long writeThrottleBytesPerSecond) {
			bootstrap.withThrottling(readThrottleBytesPerSecond, writeThrottleBytesPerSecond);
			return this;
		}

		@Override
		public HttpProxyServerBootstrap withNetworkInterface(InetSocketAddress inetSocketAddress) {
			bootstrap.withNetworkInterface(inetSocketAddress);
			return this;
		}

		@Override
		public HttpProxyServerBootstrap withMaxInitialLineLength(int maxInitialLineLength) {
			bootstrap.withMaxInitialLineLength(maxInitialLineLength);
			return this;
		}

		@Override
		public HttpProxyServerBootstrap withMaxHeaderSize(int maxHeaderSize) {
			bootstrap.withMaxHeaderSize(maxHeaderSize);
			return this;
		}

		@Override
		public HttpProxyServerBootstrap withMaxChunkSize(int maxChunkSize) {
			bootstrap.withMaxChunkSize(maxChunkSize);
			return this;
		}

		@Override
		public HttpProxyServerBootstrap withAllowRequestToOriginServer(boolean allowRequestToOriginServer) {
			bootstrap.withAllowRequestToOriginServer(allowRequestToOriginServer);
			return this;
		}

		@Override
		public HttpProxyServerBootstrap withProxyAlias(String alias) {
			bootstrap.withProxyAlias(alias);
			return this;
		}

		@Override
		public HttpProxyServerBootstrap withThreadPoolConfiguration(ThreadPoolConfiguration configuration) {
			bootstrap.withThreadPoolConfiguration(configuration);
			return this;
		}

		@Override
		public HttpProxyServer start() {
			// A source of any other type gets no flag, and so does a null one, since instanceof is
			// false for null. The flag is written before LittleProxy starts, so the source already
			// holds it once the server runs.
			if (filtersSource instanceof HttpFiltersSourceAdapter) {
				((HttpFiltersSourceAdapter) filtersSource).setLocationHeaderQuickup(locationHeaderQuickup);
			}
			// The new server records the same flag so that a later clone() carries it on.
			return new DefaultHttpProxyServer(bootstrap.start(), locationHeaderQuickup);
		}
	}
}
