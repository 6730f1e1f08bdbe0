/*
 * Captures an HTTP response as a reusable sample: its version, status, headers, a content-type
 * category and the body bytes. It then rebuilds Netty responses from that sample. A wrapper comes
 * either from a Netty HttpResponse, copying headers and any readable body, or from stored fields
 * via the nested XStream converter. getOrignalSampleHttpResponse replays the body unchanged, while
 * getTransformedSampleHttpResponse first runs text or image bodies through a RspHandler; both then
 * strip cache-control and cookie headers. The converter writes the scalar fields as XML nodes and
 * hands body bytes to an ApiPersistentMgr, numbering additional samples from 1, and reads them
 * back the same way.
 */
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
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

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
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * a wrapper to cover http response object, consists of sample response header and content
 */
class HttpResponseWrapper {

	private String httpVersion = HttpVersion.HTTP_1_1.text();
	/**
	 * The response-based constructor adds to this instance; the field constructor replaces it with
	 * the caller's object.
	 */
	private Headers headers = new DefaultHeaders();
	private int code = 0;
    private String reasonPhrase = "";
    /**
     * Null means no body was captured; both response builders then create a response without
     * content.
     */
    private byte[] sampleRspContentBytes = null;
    /**
     * The field constructor may set this to null; getAdditionalSampleRspContentBytesList replaces
     * null with an empty list on first access.
     */
    private List<byte[]> additionalSampleRspContentBytesList = new ArrayList<byte[]>();
	private ApiRspContentType rspContentType = ApiRspContentType.TXT;
	
	/**
	 * Assigns each argument by reference without copying; this is how unmarshal rebuilds a
	 * wrapper.
	 */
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

	/**
	 * Status code and reason phrase come from getStatus, e.g. 404 and "Not Found"; the version
	 * text is kept as a string and parsed again with HttpVersion.valueOf when responses are
	 * rebuilt.
	 */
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
        	// getAll passes every value of a repeated header together, so two lines with the same
        	// name arrive as one key with a two-element list.
        	List<String> valueList = httpResponse.headers().getAll(headerKey);
        	headers.addHeader(headerKey, valueList);
        }
        
        // Text is tested before image; anything matching neither check is OTHER and is never
        // transformed later.
        if(HttpMessageUtils.isTextContentMessage(httpResponse)){
        	//it is a txt content message
        	this.rspContentType = ApiRspContentType.TXT;
        }else if(HttpMessageUtils.isImageContentMessage(httpResponse)){
        	//it is an image content message
        	this.rspContentType = ApiRspContentType.IMAGE;
        }else{
        	this.rspContentType = ApiRspContentType.OTHER;
        }
        
        // Only a FullHttpResponse carries an aggregated body; for any other HttpResponse the
        // sample stays null.
        if((httpResponse instanceof FullHttpResponse)){
        	//full http response ,get the content
            FullHttpResponse fullHttpResponse = (FullHttpResponse)httpResponse;
            ByteBuf byteBuf = fullHttpResponse.content();
            // An empty body leaves the field null rather than a zero-length array.
            if(byteBuf.isReadable()){
               byteBuf = fullHttpResponse.content();
               sampleRspContentBytes = new byte[byteBuf.readableBytes()];
               // getBytes with an explicit index copies without moving the reader index, so the
               // source buffer can still be read or forwarded afterwards.
               byteBuf.getBytes(byteBuf.readerIndex(),sampleRspContentBytes);
            }
        }
	}

	/**
	 * Builds a new response on each call; the returned buffer holds its own copy of the body, so
	 * the caller can modify or release it without touching the stored sample.
	 */
	public FullHttpResponse getOrignalSampleHttpResponse(){
		FullHttpResponse ret= null;
		if(sampleRspContentBytes == null){
			ret = new DefaultFullHttpResponse(HttpVersion.valueOf(httpVersion),new HttpResponseStatus(code,reasonPhrase));
		}else{
			byte[] contentBytes = CloneUtils.clone(sampleRspContentBytes);//use the original
			ByteBuf copiedBuffer = Unpooled.copiedBuffer(contentBytes);
			ret = new DefaultFullHttpResponse(HttpVersion.valueOf(httpVersion),new HttpResponseStatus(code,reasonPhrase),copiedBuffer);
		}
		// Stored headers are copied onto the new response before the cleanup below, so the cleanup
		// also applies to cache-control or cookie headers captured in the sample.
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
			// The handler only ever sees this clone or a string decoded from it, so processing
			// cannot change the stored sample.
			byte[] sampleContentBytes = CloneUtils.clone(sampleRspContentBytes);
			// Text transformation needs both a TXT sample and a text handler: the bytes are
			// decoded with amxContentCharset, classified by checkRspContentState, processed,
			// formatted by outputFormater and re-encoded with the same charset.
			if(rspContentType.equals(ApiRspContentType.TXT) && rspHandler.isTextHandler()){
				String txtContent = new String(sampleContentBytes, amxContentCharset);
				// For a text handler, processRspContent must return a TxtRspObject, or this cast
				// throws ClassCastException.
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
		// Content-Length is rewritten only if the sample already had one: a 120-byte body that
		// grows to 150 in transformation reports 150, while a response without the header stays
		// without it.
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

	/**
	 * Each check calls equals on the stored category, so rspContentType must be non-null.
	 */
	public boolean isImageContent() {
		return this.rspContentType.equals(ApiRspContentType.IMAGE);
	}
	public boolean isTxtContent() {
		return this.rspContentType.equals(ApiRspContentType.TXT);
	}	
	public boolean isOtherContent() {
		return this.rspContentType.equals(ApiRspContentType.OTHER);
	}

	/**
	 * Returns the stored array itself, so changes the caller makes alter the sample.
	 */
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
		// Example: with sample {1,2} and list [{3}], passing {3} or {1,2} returns false, while {4}
		// is appended and returns true.
		boolean same = false;
		if(additionalSampleRspContentBytes == null) {
			return false;
		}
		// ArrayUtils.isEquals compares contents, so a different array holding the same bytes
		// counts as a duplicate; a null main sample never matches non-null input.
		same = ArrayUtils.isEquals(additionalSampleRspContentBytes, this.getSampleRspContentBytes());
		if(!same){
		   List<byte[]> list = this.getAdditionalSampleRspContentBytesList();
		   for(byte[] bs:list){
			   // The ternary keeps same true once set, and the break stops at the first match.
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

	
	/**
	 * isAmx becomes the converter's skipSampleStorage flag, so when it is true, body bytes are
	 * neither stored nor loaded.
	 */
	public static Converter getStorageConverter(ApiPersistentMgr persistentMgr,boolean isAmx) {
		return new HttpResponseWrapperConverter(persistentMgr, isAmx);
	}


        /**
         * Reads and writes a wrapper's scalar fields as XML child nodes and keeps body bytes in
         * persistentMgr.
         */
        public static class HttpResponseWrapperConverter implements Converter {
            /**
             * Eleven names decoded once in the static block; each constant below takes a fixed
             * index, so the order of the encoded array defines them.
             */
            private static final String[] STRINGS = new String[11];

            static {
                String[] encoded = {"", "", "", "", "", "", "", "", "", "", ""};
                for (int i = 0; i < encoded.length; i++) {
                    STRINGS[i] = decode(encoded[i]);
                }
            }

            private static final String FLD_RSPCONTENTTYPE = STRINGS[0];
            private static final String FLD_HTTPVERSION = STRINGS[1];
            private static final String FLD_CODE = STRINGS[2];
            private static final String FLD_REASONPHRASE = STRINGS[3];
            private static final String FLD_HEADERS = STRINGS[4];
            /**
             * Names matched while reading are held separately (indexes 5 to 9) from those written
             * (indexes 0 to 4).
             */
            private static final String FLD_CODE_READ = STRINGS[5];
            private static final String FLD_HEADERS_READ = STRINGS[6];
            private static final String FLD_HTTPVERSION_READ = STRINGS[7];
            private static final String FLD_REASONPHRASE_READ = STRINGS[8];
            private static final String FLD_RSPCONTENTTYPE_READ = STRINGS[9];
            /**
             * Name of a JVM system property that, when "true", stops unmarshal from loading
             * samples even with skipSampleStorage off.
             */
            private static final String SYSTEM_PROP_SKIP_STORAGE = STRINGS[10];

            private static final Logger logger = LoggerFactory.getLogger(HttpResponseWrapperConverter.class);

            /**
             * Backing store for body bytes: marshal writes to it and unmarshal reads from it.
             */
            private transient volatile ApiPersistentMgr persistentMgr;

            /**
             * When true, marshal stops after the scalar nodes and unmarshal leaves the body null
             * and the additional list empty.
             */
            private boolean skipSampleStorage = false;

            private HttpResponseWrapperConverter() {}

            public HttpResponseWrapperConverter(ApiPersistentMgr persistentMgr, boolean skipSampleStorage) {
                this.persistentMgr = persistentMgr;
                this.skipSampleStorage = skipSampleStorage;
            }

            // Node and property names are stored XOR-encoded with a five-value rolling key.
            private static String decode(String encoded) {
                char[] chars = encoded.toCharArray();
                for (int i = 0; i < chars.length; i++) {
                    int key;
                    switch (i % 5) {
                        case 0:
                            key = 73;
                            break;
                        case 1:
                            key = 112;
                            break;
                        case 2:
                            key = 60;
                            break;
                        case 3:
                            key = 71;
                            break;
                        default:
                            key = 107;
                            break;
                    }
                    chars[i] = (char) (chars[i] ^ key);
                }
                return new String(chars).intern();
            }

            @SuppressWarnings("rawtypes")
            @Override
            public boolean canConvert(Class type) {
                // Exact class match, so this converter does not handle subclasses.
                return HttpResponseWrapper.class.equals(type);
            }

            @Override
            public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context) {
                HttpResponseWrapper httpResponse = (HttpResponseWrapper)source;

                // Writes nodes in the order version, code, reason phrase, headers, content type;
                // unmarshal matches by name, so it accepts any order.
                writer.startNode(FLD_HTTPVERSION);
                writer.setValue(httpResponse.getHttpVersion());
                writer.endNode();
                
                writer.startNode(FLD_CODE);
                writer.setValue(String.valueOf(httpResponse.getCode()));
                writer.endNode();
                
                writer.startNode(FLD_REASONPHRASE);
                writer.setValue(httpResponse.getReasonPhrase());
                writer.endNode();
                
                writer.startNode(FLD_HEADERS);
                // The headers node's children are produced by DefaultHeaders' own storage
                // converter, nested under FLD_HEADERS.
                context.convertAnother(httpResponse.getHeaders(), DefaultHeaders.getStorageConverter());
                writer.endNode();

                writer.startNode(FLD_RSPCONTENTTYPE);
                // Writes the category's toString; unmarshal upper-cases the text before
                // ApiRspContentType.valueOf, so "txt" would still resolve.
                writer.setValue(String.valueOf(httpResponse.getRspContentType()));
                writer.endNode();

                // Bodies live outside the XML, so with skipping on nothing reaches persistentMgr.
                if(skipSampleStorage) {
                    return;
                }
                storeSampleRspContent(httpResponse);
                storeAdditionalSamples(httpResponse);
            }

            @Override
            public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
                String httpVersion = HttpVersion.HTTP_1_1.text();
                int code = 0;
                String reasonPhrase = "";
                byte[] sampleRspBytes = null;
                Headers headers = new DefaultHeaders();
                ApiRspContentType rspContentType = ApiRspContentType.TXT;

                List<byte[]> additionalSamples = new ArrayList<byte[]>();
                // Visits every child; a node matching none of the read names is passed over by
                // moveDown/moveUp, and a repeated node overwrites the earlier value.
                while(reader.hasMoreChildren()) {
                    reader.moveDown();
                    if(FLD_HTTPVERSION_READ.equals(reader.getNodeName())) {
                        httpVersion = reader.getValue();
                    }
                    if(FLD_CODE_READ.equals(reader.getNodeName())) {
                        // "404" yields 404; non-numeric text throws NumberFormatException.
                        code = Integer.valueOf(reader.getValue());
                    }
                    if(FLD_REASONPHRASE_READ.equals(reader.getNodeName())) {
                        reasonPhrase = reader.getValue();
                    }
                    if(FLD_HEADERS_READ.equals(reader.getNodeName())) {
                        // The preceding moveDown puts the reader inside the headers node, whose
                        // subtree DefaultHeaders' converter reads.
                        headers = (Headers)context.convertAnother(context.currentObject(), DefaultHeaders.class, DefaultHeaders.getStorageConverter());
                    }
                    if(FLD_RSPCONTENTTYPE_READ.equals(reader.getNodeName())) {
                        // A name with no matching constant throws IllegalArgumentException.
                        rspContentType = ApiRspContentType.valueOf(reader.getValue().toUpperCase());
                    }
                    reader.moveUp();
                }

                // Stored samples are loaded unless skipped, by the flag or the system property.
                if(!skipSampleStorage && !isSystemFlagSet()) {
                    sampleRspBytes = getSampleData();
                    additionalSamples = getAdditionalSampleList();
                }

                // Missing nodes keep the defaults set above: HTTP/1.1, code 0, empty reason, empty
                // headers and TXT.
                return new HttpResponseWrapper(httpVersion, code, reasonPhrase, headers, sampleRspBytes, rspContentType, additionalSamples);
            }

            private boolean isSystemFlagSet() {
                // Boolean.getBoolean is true only when the property exists and equals "true",
                // ignoring case.
                return Boolean.getBoolean(SYSTEM_PROP_SKIP_STORAGE);
            }

            private void storeSampleRspContent(HttpResponseWrapper httpResponse) {
                byte[] sampleRspContentBytes = httpResponse.getSampleRspContentBytes();
                if(sampleRspContentBytes != null) {
                    // A wrapper without a body makes no store call.
                    persistentMgr.storeSampleRspData(sampleRspContentBytes);
                }
            }

            private byte[] getSampleData() {
                return persistentMgr.getSampleRspData();
            }

            private void storeAdditionalSamples(HttpResponseWrapper httpResponse) {
                List<byte[]> additionalSamples = httpResponse.getAdditionalSampleRspContentBytesList();
                if(additionalSamples == null) {
                    return;
                }

                for(int i = 0; i < additionalSamples.size(); i++) {
                    // Indexes are 1-based: a list of three is stored under 1, 2 and 3, matching
                    // the count from 1 in getAdditionalSampleList.
                    persistentMgr.storeAdditionalSampleRspData(additionalSamples.get(i), i+1);
                }
            }

            private List<byte[]> getAdditionalSampleList() {
                List<byte[]> sampleList = new ArrayList<byte[]>();
                int i = 1;
                byte[] sample = null;
                // Reads 1, 2, 3 and so on until the manager returns null, so a gap stops loading:
                // if 1 and 3 exist but 2 does not, only sample 1 is returned.
                while( (sample = persistentMgr.getAdditionalSampleRspData(i)) != null) {
                    sampleList.add(sample);
                    i++;
                }
                return sampleList;
            }

        }
}
