package cn.fenverel.phone.engine;

/**
 * A running proxy of the engine.
 */
public interface HttpProxyServer extends org.littleshoot.proxy.HttpProxyServer {

	/**
	 * A bootstrap holding this server's settings, for starting another server like it.
	 */
	@Override
	HttpProxyServerBootstrap clone();
}
