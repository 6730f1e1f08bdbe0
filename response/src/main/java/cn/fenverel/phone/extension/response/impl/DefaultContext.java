/*
 * Map-backed Context. Framework info lives in a map created here and filled through
 * setContextInfo, while userspace info and resources use maps supplied by the caller. When a
 * supplied map is null, the matching getters return null and userspace writes are dropped.
 */
package cn.fenverel.phone.extension.response.impl;

import cn.fenverel.phone.extension.response.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * Default context implementation
 *
 */

public class DefaultContext implements Context {
	private transient volatile Map<String, String> contextInfo = new HashMap<>();
	private transient volatile Map<String, String> userspaceContextInfo;
	private transient volatile Map<String, byte[]> resourceMap;
	/**
	 * Keeps the caller's maps by reference, so userspace writes land in the caller's map and are
	 * visible to it.
	 */
	public DefaultContext(Map<String,String> userspaceContextInfo,Map<String, byte[]> resourceMap){
		if (userspaceContextInfo!=null){
			this.userspaceContextInfo=userspaceContextInfo;
		}
		if (resourceMap!=null){
			this.resourceMap=resourceMap;
		}
	}
	public void setContextInfo(String name, String value) {
		contextInfo.put(name, value);
	}
	@Override
	public String getContextInfo(String name) {
		return contextInfo.get(name);
	}
	@Override
	public String getUserspaceContextInfo(String name) {
		if (userspaceContextInfo!=null&&name!=null){
			return userspaceContextInfo.get(name);
		}
		return null;
		
	}
	@Override
	public void setUserspaceContextInfo(String name, String value) {
		// Null names or values are skipped rather than stored.
		if (userspaceContextInfo!=null&&name!=null&&value!=null){
			userspaceContextInfo.put(name, value);
		}
	}
	@Override
	public byte[] getResource(String identifier) {
		if (resourceMap!=null&&identifier!=null){
			return resourceMap.get(identifier);
		}
		return null;
	}
	

}
