package cn.fenverel.phone.engine;

/**
 * The filters the proxy engine runs for each request: LittleProxy's callbacks, under the engine's
 * name.
 */
public interface HttpFilters extends org.littleshoot.proxy.HttpFilters {
}
