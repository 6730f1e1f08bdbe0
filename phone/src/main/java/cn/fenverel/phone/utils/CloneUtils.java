/*
 * Deep copies by serializing and then deserializing; every object reached must be Serializable.
 */
package cn.fenverel.phone.utils;

import java.io.Serializable;

import org.apache.commons.lang3.SerializationUtils;

/**
 * Deep copies through serialization.
 */
public final class CloneUtils {

	private CloneUtils() {
	}

	public static <T extends Serializable> T clone(T object) {
		return SerializationUtils.clone(object);
	}
}
