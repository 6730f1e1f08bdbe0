/*
 * Keeps one API's byte blobs in a shared map, under keys made of the API's prefix followed by a
 * fixed name. Several managers can share one project map, each reaching only its own keys through
 * its prefix. Its name constants are also used by DirApiPersistentMgr as file names.
 */
package cn.fenverel.phone.project.impl.storage;

import cn.fenverel.phone.api.ApiPersistentMgr;

import java.util.Map;

/**
 * Keeps one API's data as entries of an archive project's raw data, under the API's prefix.
 */
class MapApiPersistentMgr implements ApiPersistentMgr {
	/**
	 * Entry names used by both stores; changing one changes where already stored data is looked
	 * up.
	 */
	static final String ENTITY = "api";
	static final String SAMPLE_REQ = "req";
	static final String SAMPLE_RSP = "rsp";

	/**
	 * Raw map shared with the owning project data; values are cast to byte[] on read, so any other
	 * value under one of these keys throws ClassCastException.
	 */
	private final Map projectData;
	private final String prefix;

	MapApiPersistentMgr(Map projectData, String prefix) {
		this.projectData = projectData;
		this.prefix = prefix;
	}

	private byte[] get(String name) {
		return (byte[]) this.projectData.get(this.prefix + name);
	}

	private boolean put(String name, byte[] data) {
		// Null data is refused and reported as false, so a key is never mapped to null; storing
		// again under the same key replaces the earlier bytes.
		if (data == null) {
			return false;
		}
		this.projectData.put(this.prefix + name, data);
		return true;
	}

	@Override
	public byte[] getApiEntityData() {
		return get(ENTITY);
	}

	@Override
	public byte[] getSampleReqData() {
		return get(SAMPLE_REQ);
	}

	@Override
	public byte[] getSampleRspData() {
		return get(SAMPLE_RSP);
	}

	@Override
	public byte[] getAdditionalSampleReqData(int index) {
		// Key example: with prefix "x/" and index 3 the key is "x/req3".
		return get(SAMPLE_REQ + index);
	}

	@Override
	public byte[] getAdditionalSampleRspData(int index) {
		return get(SAMPLE_RSP + index);
	}

	@Override
	public boolean storeSampleReqData(byte[] data) {
		return put(SAMPLE_REQ, data);
	}

	@Override
	public boolean storeSampleRspData(byte[] data) {
		return put(SAMPLE_RSP, data);
	}

	@Override
	public boolean storeAdditionalSampleReqData(byte[] data, int index) {
		return put(SAMPLE_REQ + index, data);
	}

	@Override
	public boolean storeAdditionalSampleRspData(byte[] data, int index) {
		return put(SAMPLE_RSP + index, data);
	}

	@Override
	public boolean storeApiEntityData(byte[] data) {
		return put(ENTITY, data);
	}
}
