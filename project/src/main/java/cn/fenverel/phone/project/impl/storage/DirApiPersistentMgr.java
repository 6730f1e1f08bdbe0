/*
 * Stores and loads one API's byte blobs (entity, sample request, sample response and their
 * numbered extras) as separate files inside one folder. Each getter and store method maps to a
 * file name taken from the MapApiPersistentMgr name constants, with the index appended for extras,
 * so both stores name entries alike. Reads return null and writes return false when the file
 * operation throws IOException, so callers see failures as values rather than exceptions.
 */
package cn.fenverel.phone.project.impl.storage;

import cn.fenverel.phone.api.ApiPersistentMgr;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

/**
 * Keeps one API's data as files in its own folder.
 */
class DirApiPersistentMgr implements ApiPersistentMgr {
	/**
	 * Folder that every file name is resolved against; it is not created here, and
	 * FileUtils.writeByteArrayToFile creates missing parent folders when writing.
	 */
	private final File apiDir;

	DirApiPersistentMgr(String apiLoc) {
		this.apiDir = new File(apiLoc);
	}

	private byte[] read(String name) {
		try {
			// A missing file ends in FileNotFoundException, an IOException, so an absent entry
			// reads as null, as a missing key does in MapApiPersistentMgr.
			return FileUtils.readFileToByteArray(new File(this.apiDir, name));
		} catch (IOException e) {
			return null;
		}
	}

	private boolean write(String name, byte[] data) {
		try {
			FileUtils.writeByteArrayToFile(new File(this.apiDir, name), data);
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	@Override
	public byte[] getApiEntityData() {
		return read(MapApiPersistentMgr.ENTITY);
	}

	@Override
	public byte[] getSampleReqData() {
		return read(MapApiPersistentMgr.SAMPLE_REQ);
	}

	@Override
	public byte[] getSampleRspData() {
		return read(MapApiPersistentMgr.SAMPLE_RSP);
	}

	@Override
	public byte[] getAdditionalSampleReqData(int index) {
		// Extras are named by appending the index, e.g. index 2 reads the file req2 in the folder
		// and getAdditionalSampleRspData(2) reads rsp2.
		return read(MapApiPersistentMgr.SAMPLE_REQ + index);
	}

	@Override
	public byte[] getAdditionalSampleRspData(int index) {
		return read(MapApiPersistentMgr.SAMPLE_RSP + index);
	}

	@Override
	public boolean storeSampleReqData(byte[] data) {
		return write(MapApiPersistentMgr.SAMPLE_REQ, data);
	}

	@Override
	public boolean storeSampleRspData(byte[] data) {
		return write(MapApiPersistentMgr.SAMPLE_RSP, data);
	}

	@Override
	public boolean storeAdditionalSampleReqData(byte[] data, int index) {
		return write(MapApiPersistentMgr.SAMPLE_REQ + index, data);
	}

	@Override
	public boolean storeAdditionalSampleRspData(byte[] data, int index) {
		return write(MapApiPersistentMgr.SAMPLE_RSP + index, data);
	}

	@Override
	public boolean storeApiEntityData(byte[] data) {
		return write(MapApiPersistentMgr.ENTITY, data);
	}
}
