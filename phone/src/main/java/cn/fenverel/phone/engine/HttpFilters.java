package cn.fenverel.phone.engine;

/**
 * The filters the proxy engine runs for each request: LittleProxy's callbacks, under the engine's
 * name. Filters that are no {@link HttpFiltersAdapter} must resolve the server themselves in
 * proxyToServerResolutionStarted (as HttpFiltersAdapter does): LittleProxy's own resolution calls a
 * Guava method missing from this build's Guava.
 */
public interface HttpFilters extends org.littleshoot.proxy.HttpFilters {
}
