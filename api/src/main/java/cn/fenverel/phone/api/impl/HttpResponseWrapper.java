package cn.fenverel.phone.api.impl;

import cn.fenverel.phone.api.ApiPersistentMgr;
import cn.fenverel.phone.api.ApiRspContentType;
import cn.fenverel.phone.api.Headers;
import cn.fenverel.phone.api.TxtRspContentFormater;
import cn.fenverel.phone.extension.response.RspHandler;
import cn.fenverel.phone.extension.response.RspState;
import cn.fenverel.phone.extension.response.TxtRspObject;
import cn.fenverel.phone.utils.CloneUtils;
import cn.fenverel.phone.utils.HttpMessageUtils;

import com.thoughtworks.xstream.converters.Converter;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaders;
import io.netty.handler.codec.http.HttpResponse;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpVersion;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.ArrayUtils;

/**
 * a wrapper to cover http response object, consists of sample response header and content
 */
class HttpResponseWrapper {

	private String httpVersion = HttpVersion.HTTP_1_1.text();
	private Headers headers = new DefaultHeaders();
	private int code = 0;
    private String reasonPhrase = "";
    private byte[] sampleRspContentBytes = null;
    private List<byte[]> additionalSampleRspContentBytesList = new ArrayList<byte[]>();
	private ApiRspContentType rspContentType = ApiRspContentType.TXT;
	
	public HttpResponseWrapper(String httpVersion,int code, String reasonPhrase,Headers headers,
			byte[] sampleRspContentBytes,
                               ApiRspContentType rspContentType, List<byte[]> additionalSampleRspContentBytesList){
	        super();
		    this.httpVersion = httpVersion;
			this.code = code;
			this.reasonPhrase = reasonPhrase;
			this.headers = headers;
			this.sampleRspContentBytes = sampleRspContentBytes;
			this.rspContentType = rspContentType;
			this.additionalSampleRspContentBytesList = additionalSampleRspContentBytesList;	    	
	       }

	public HttpResponseWrapper(HttpResponse httpResponse){
		super();
		this.httpVersion = httpResponse.getProtocolVersion().text();
		HttpResponseStatus status = httpResponse.getStatus();
		this.code = status.code();
        this.reasonPhrase = status.reasonPhrase();
        
        //cleanup cache control headers in response
        HttpMessageUtils.cleanupHttpHeadersOfCacheControl(httpResponse.headers());
        //and copy response headers
        for(String headerKey:httpResponse.headers().names()){
        	List<String> valueList = httpResponse.headers().getAll(headerKey);
        	headers.addHeader(headerKey, valueList);
        }
        
        if(HttpMessageUtils.isTextContentMessage(httpResponse)){
        	//it is a txt content message
        	this.rspContentType = ApiRspContentType.TXT;
        }else if(HttpMessageUtils.isImageContentMessage(httpResponse)){
        	//it is an image content message
        	this.rspContentType = ApiRspContentType.IMAGE;
        }else{
        	this.rspContentType = ApiRspContentType.OTHER;
        }
        
        if((httpResponse instanceof FullHttpResponse)){
        	//full http response ,get the content
            FullHttpResponse fullHttpResponse = (FullHttpResponse)httpResponse;
            ByteBuf byteBuf = fullHttpResponse.content();
            if(byteBuf.isReadable()){
               byteBuf = fullHttpResponse.content();
               sampleRspContentBytes = new byte[byteBuf.readableBytes()];
               byteBuf.getBytes(byteBuf.readerIndex(),sampleRspContentBytes);
            }
        }
	}

	public FullHttpResponse getOrignalSampleHttpResponse(){
		FullHttpResponse ret= null;
		if(sampleRspContentBytes == null){
			ret = new DefaultFullHttpResponse(HttpVersion.valueOf(httpVersion),new HttpResponseStatus(code,reasonPhrase));
		}else{
			byte[] contentBytes = CloneUtils.clone(sampleRspContentBytes);//use the original
			ByteBuf copiedBuffer = Unpooled.copiedBuffer(contentBytes);
			ret = new DefaultFullHttpResponse(HttpVersion.valueOf(httpVersion),new HttpResponseStatus(code,reasonPhrase),copiedBuffer);
		}
		for(String headerKey:(Set<String>)headers.getHeaderNames()){
			ret.headers().add(headerKey,headers.getHeader(headerKey));
		}
		
		//delete cache control headers
		HttpMessageUtils.cleanupHttpHeadersOfCacheControl(ret.headers());
		HttpMessageUtils.cleanupHttpHeadersOfCookies(ret.headers()); //also all cookies
		return ret;
	}

	/**
	 * a transformed sample rsp,using rspHandler
	 */
	public FullHttpResponse getTransformedSampleHttpResponse(RspHandler rspHandler,
			TxtRspContentFormater outputFormater,Charset amxContentCharset ){
		FullHttpResponse ret= null;
		if(sampleRspContentBytes == null){
			ret = new DefaultFullHttpResponse(HttpVersion.valueOf(httpVersion),new HttpResponseStatus(code,reasonPhrase));
		}else{
			byte[] sampleContentBytes = CloneUtils.clone(sampleRspContentBytes);
			if(rspContentType.equals(ApiRspContentType.TXT) && rspHandler.isTextHandler()){
				String txtContent = new String(sampleContentBytes, amxContentCharset);
				TxtRspObject txtRspObject = (TxtRspObject)rspHandler.processRspContent(rspHandler.checkRspContentState(txtContent),txtContent);
				String formattedContent = outputFormater.doFormat(txtRspObject);
				sampleContentBytes = formattedContent.getBytes(amxContentCharset);
			}else if(rspContentType.equals(ApiRspContentType.IMAGE) && rspHandler.isImageHandler()){
				sampleContentBytes = (byte[]) rspHandler.processRspContent(RspState.Login, sampleContentBytes);
			}
			ByteBuf copiedBuffer = Unpooled.copiedBuffer(sampleContentBytes);
			ret = new DefaultFullHttpResponse(HttpVersion.valueOf(httpVersion),new HttpResponseStatus(code,reasonPhrase),copiedBuffer);
		}
		for(String headerKey:(Set<String>)headers.getHeaderNames()){
			ret.headers().add(headerKey,headers.getHeader(headerKey));
		}
		if (HttpHeaders.isContentLengthSet(ret)) {
			HttpHeaders.setContentLength(ret, ret.content().readableBytes());
		}
		//delete cache control headers,cookie headers
		HttpMessageUtils.cleanupHttpHeadersOfCacheControl(ret.headers());
		HttpMessageUtils.cleanupHttpHeadersOfCookies(ret.headers()); //also all cookies
		return ret;
	}
	public String getHttpVersion() {
		return httpVersion;
	}


	public Headers getHeaders() {
		return headers;
	}

	public int getCode() {
		return code;
	}

	public String getReasonPhrase() {
		return reasonPhrase;
	}


	public ApiRspContentType getRspContentType() {
		return rspContentType;
	}

	public boolean isImageContent() {
		return this.rspContentType.equals(ApiRspContentType.IMAGE);
	}
	public boolean isTxtContent() {
		return this.rspContentType.equals(ApiRspContentType.TXT);
	}	
	public boolean isOtherContent() {
		return this.rspContentType.equals(ApiRspContentType.OTHER);
	}

	public byte[] getSampleRspContentBytes() {
		return sampleRspContentBytes;
	}

	public List<byte[]> getAdditionalSampleRspContentBytesList(){
		 if(this.additionalSampleRspContentBytesList == null){
			 this.additionalSampleRspContentBytesList = new ArrayList<byte[]>();
		 }
		 return this.additionalSampleRspContentBytesList;
	}

	/**
	 * adds the bytes unless they are null or equal to the sample content or to an already added one
	 */
	public boolean setAdditionalSampleRspContentBytes(byte[] additionalSampleRspContentBytes) {
		boolean same = false;
		if(additionalSampleRspContentBytes == null) {
			return false;
		}
		same = ArrayUtils.isEquals(additionalSampleRspContentBytes, this.getSampleRspContentBytes());
		if(!same){
		   List<byte[]> list = this.getAdditionalSampleRspContentBytesList();
		   for(byte[] bs:list){
			   same = ArrayUtils.isEquals(additionalSampleRspContentBytes, bs) ? true:same;
			   if(same){
				   break;
			   }
		   }
		}
		if(!same){
            return this.getAdditionalSampleRspContentBytesList().add(additionalSampleRspContentBytes);
		}else{
			return false;
		}
	}

	
	public static Converter getStorageConverter(ApiPersistentMgr persistentMgr,boolean isAmx) {
		return new DefaultApiImpl$HttpResponseWrapper$HttpResponseWrapperConverter(persistentMgr, isAmx);
	}


}
