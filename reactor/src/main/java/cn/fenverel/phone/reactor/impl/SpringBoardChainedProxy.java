/*
 * Chained proxy that sends a request through one springboard host and port and, when that
 * springboard has both a user name and password, adds a header holding a prefix plus the Base64 of
 * the credentials.
 */
package cn.fenverel.phone.reactor.impl;

import cn.fenverel.phone.engine.ChainedProxyAdapter;
import cn.fenverel.phone.extension.request.SpringBoard;

import io.netty.handler.codec.http.HttpObject;
import io.netty.handler.codec.http.HttpRequest;

import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;

class SpringBoardChainedProxy extends ChainedProxyAdapter {

	final SpringBoardProxyManager proxyManager;
	final String host;
	final int port;
	final SpringBoard springBoard;

	SpringBoardChainedProxy(SpringBoardProxyManager proxyManager, String host, int port, SpringBoard springboard) {
		this.proxyManager = proxyManager;
		this.host = host;
		this.port = port;
		this.springBoard = springboard;
	}

	/**
	 * Used by position: element 0 is the charset name for the credential bytes, element 1 the
	 * header value prefix, element 2 the header name.
	 */
	private static final String[] authStrings = { "", "", "" };

	@Override
	public InetSocketAddress getChainedProxyAddress() {
		try {
			// The host is resolved on every call; an unknown host becomes an unchecked
			// RuntimeException that keeps only the message.
			return new InetSocketAddress(InetAddress.getByName(host), port);
		} catch (UnknownHostException uhe) {
			throw new RuntimeException(uhe.getMessage());
		}
	}

	@Override
	public void filterRequest(HttpObject httpObject) {
		String userName = springBoard.getUserName();
		String password = springBoard.getPwd();
		// Only HttpRequest objects get the header; content chunks, and requests whose springboard
		// has a blank user name or password, pass untouched.
		if (StringUtils.isNotBlank(userName) && StringUtils.isNotBlank(password) && httpObject instanceof HttpRequest) {
			HttpRequest req = (HttpRequest) httpObject;
			try {
				String auth = authStrings[1] + Base64
						.encodeBase64String((userName + "" + password).getBytes(authStrings[0]));
				// set replaces any existing header of that name instead of adding a second one.
				req.headers().set(authStrings[2], auth);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
	}

}
