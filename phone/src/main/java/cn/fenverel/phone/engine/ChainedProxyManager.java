package cn.fenverel.phone.engine;

/**
 * Looks up the chained (upstream) proxies for a request: LittleProxy's manager under the engine's
 * name.
 */
public interface ChainedProxyManager extends org.littleshoot.proxy.ChainedProxyManager {
}
