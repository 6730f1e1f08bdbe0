package cn.fenverel.phone.extension.request;

import io.netty.handler.codec.http.FullHttpMessage;
import io.netty.handler.codec.http.HttpRequest;

/**
 * 请求的前置处理扩展：负责对请求做一些前置处理。
 */
public interface RequestPreProcessor extends RequestPreProcessorWithTimeout {
    /**
     * @param uri 请求的接口地址
     * @param version 请求的版本号
     * @param msg 请求的内容
     * @return 经过RequestPreProcessor处理后的request头信息
     */
    @Override
    FullHttpMessage preprocessRequest(String uri, String version, HttpRequest msg);
}
