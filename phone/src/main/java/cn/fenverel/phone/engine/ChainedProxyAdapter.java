package cn.fenverel.phone.engine;

/**
 * An upstream proxy of the chain: LittleProxy's adapter (with its FALLBACK_TO_DIRECT_CONNECTION)
 * under the engine's name.
 */
public class ChainedProxyAdapter extends org.littleshoot.proxy.ChainedProxyAdapter {
}
