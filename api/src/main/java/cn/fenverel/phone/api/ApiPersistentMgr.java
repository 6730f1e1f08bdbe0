/*
 * Byte-array storage behind an Api. It holds the entity data, one main sample request and
 * response, and additional samples addressed by an int index. Each store method returns a boolean
 * success flag.
 */
package cn.fenverel.phone.api;

public interface ApiPersistentMgr {

	public byte[] getApiEntityData();

	public byte[] getSampleReqData();
	
	public byte[] getSampleRspData();
	public byte[] getAdditionalSampleReqData(int index);
	public byte[] getAdditionalSampleRspData(int index);
	public boolean storeSampleReqData(byte[] samplereqdata);
	public boolean storeSampleRspData(byte[] samplersqdata);
	public boolean storeAdditionalSampleReqData(byte[] samplereqdata,int index);
	public boolean storeAdditionalSampleRspData(byte[] samplersqdata,int index);
	public boolean storeApiEntityData(byte[] data);
}
