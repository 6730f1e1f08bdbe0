package cn.fenverel.phone.extension.request;

import java.util.List;

/**
 * Callers use this; AbstractSpringBoardManager routes it through the timeout variant.
 */
public interface SpringBoardManager extends SpringBoardManagerWithTimeout {
    /**
     * 接口返回的Soft Load balance对象信息
     * 
     * @param reqUri
     *            请求的uri地址
     * @param reqCnts
     *            需要获取的sb对象个数
     */
    public List<SpringBoard> getUsableSpringBoards(String reqUri, long reqCnts);
}
