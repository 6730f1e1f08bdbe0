/*
 * Chooses upstream springboards for each request: the project's springboard manager is asked for
 * those usable for the full request URI, each entry with a nonblank host and positive port is
 * queued as a chained proxy, and a direct-connection fallback is added last.
 */
package cn.fenverel.phone.reactor.impl;

import cn.fenverel.phone.engine.ChainedProxyAdapter;
import cn.fenverel.phone.engine.ChainedProxyManager;
import cn.fenverel.phone.extension.request.SpringBoard;
import cn.fenverel.phone.extension.request.SpringBoardManager;
import cn.fenverel.phone.utils.HttpMessageUtils;

import io.netty.handler.codec.http.HttpRequest;

import java.util.List;
import java.util.Queue;

import org.apache.commons.lang3.StringUtils;

class SpringBoardProxyManager implements ChainedProxyManager {

	final DefaultReactor reactor;

	SpringBoardProxyManager(DefaultReactor reactor) {
		this.reactor = reactor;
	}

	/**
	 * Lookup counter handed to getUsableSpringBoards; it is pre-incremented, so the first lookup
	 * passes 1.
	 */
	long count = 0;

	@Override
	public void lookupChainedProxies(HttpRequest httpReq, Queue chainedProxies) {
		// 根据springboard的url匹配要走的跳板
		SpringBoardManager manager = DefaultReactor.getProject(reactor).loadSpringBoardManager();
		// A missing manager or null list leaves only the fallback in the queue.
		List<SpringBoard> springboards = manager == null ? null
				: manager.getUsableSpringBoards(HttpMessageUtils.getFullRequestUri(httpReq), ++count);
		if (springboards != null)
			for (SpringBoard springboard : springboards) {
				String host = springboard.getHost();
				int port = springboard.getPort();
				// Entries with a blank host or a port of zero or less are skipped without notice.
				if (StringUtils.isNotBlank(host) && port > 0) {
					chainedProxies.add(new SpringBoardChainedProxy(this, host, port, springboard));
				}
			}
		// 保险起见，在队列中始终加入默认的无跳板ChainedProxy，防止chainedProxies队列为空的情况发生
		chainedProxies.add(ChainedProxyAdapter.FALLBACK_TO_DIRECT_CONNECTION);
	}

}
