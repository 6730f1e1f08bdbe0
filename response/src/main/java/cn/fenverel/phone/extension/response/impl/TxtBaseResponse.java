package cn.fenverel.phone.extension.response.impl;

import cn.fenverel.phone.extension.response.TxtRspObject;

/**
 * Base of the text response objects: holds the object and response names the framework sets.
 */
public class TxtBaseResponse implements TxtRspObject {

	private transient String objectName;

	private transient String responseName;

	@Override
	public String getResponseName() {
		return responseName;
	}

	@Override
	public String getObjectName() {
		return objectName;
	}

	@Override
	public void setObjectName(String name) {
		this.objectName = name;
	}

	@Override
	public void setResponseName(String responseName) {
		this.responseName = responseName;
	}
}
