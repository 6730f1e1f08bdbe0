/*
 * Stores one request parameter, with all four fields set only in the constructor and read back
 * unchanged by the getters. Nothing else in the class changes them.
 */
package cn.fenverel.phone.extension.reqrsp.impl;

import cn.fenverel.phone.extension.reqrsp.IwParam;

import org.apache.commons.lang3.StringUtils;

public class DefaultIwParam implements IwParam {

	private String name = null;
	private String value = null;
	private boolean isValueEncodingEnabled = false;
	private boolean isSemicolonSectionTail = false;

	public DefaultIwParam(String name, String value,
			boolean isValueEncodingEnabled, boolean isSemicolonSectionTail) {
		super();
		// isBlank rejects null, empty and whitespace-only names, so every instance has a usable
		// name. The value may still be null.
		if (StringUtils.isBlank(name)) {
			throw new NullPointerException("name");
		}
		this.name = name;
		this.value = value;
		this.isValueEncodingEnabled = isValueEncodingEnabled;
		this.isSemicolonSectionTail = isSemicolonSectionTail;
	}

	/**
	 * The short form turns value encoding on and the semicolon-section flag off.
	 */
	public DefaultIwParam(String name, String value) {
		this(name, value, true, false);
	}

	public String getName() {
		return this.name;
	}

	public String getValue() {
		return this.value;
	}

	@Override
	public boolean isSemicolonSectionTail() {
		return isSemicolonSectionTail;
	}

	@Override
	public boolean isValueEncodingEnabled() {
		return this.isValueEncodingEnabled;
	}

}
