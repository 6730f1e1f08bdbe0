package cn.fenverel.phone.extension.request;

import java.util.List;

/**
 * Does the actual lookup; AbstractSpringBoardManager may run it under executeWithTimeout.
 */
public interface SpringBoardManagerWithTimeout {
    /**
     * 接口返回的Soft Load balance对象信息
     * 
     * @param reqUri
     *            请求的uri地址
     * @param reqCnts
     *            需要获取的sb对象个数
     */
    public List<SpringBoard> getUsableSpringBoardsWithTimeout(String reqUri, long reqCnts);
}
