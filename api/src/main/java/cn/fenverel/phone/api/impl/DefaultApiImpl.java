/*
 * Represents one proxied HTTP API built from a captured request, holding the request wrapper, an
 * optional sample response, an alias, a generated id and the settings that steer how responses are
 * rewritten. bindSampleResponse records a sample response and sets the content-decoding charset,
 * and it marks image samples as invariable. transformHttpRspContent later uses the sample's
 * content kind to decide whether a live response is turned into text, passed through as received,
 * or rebuilt as a 200 response. save and restoreApi move an instance to and from XML bytes held by
 * an ApiPersistentMgr through XStream, with ApiConverter writing each field as its own node.
 */
package cn.fenverel.phone.api.impl;

import cn.fenverel.phone.api.Api;
import cn.fenverel.phone.api.ApiPersistentMgr;
import cn.fenverel.phone.api.ApiRspContentType;
import cn.fenverel.phone.api.ApiType;
import cn.fenverel.phone.api.ImmutableParams;
import cn.fenverel.phone.api.Params;
import cn.fenverel.phone.api.SpecialParamPrefix;
import cn.fenverel.phone.api.TxtRspContentFormater;
import cn.fenverel.phone.extension.response.RspHandler;
import cn.fenverel.phone.extension.response.RspState;
import cn.fenverel.phone.extension.response.TxtRspObject;
import cn.fenverel.phone.utils.HttpMessageUtils;
import cn.fenverel.phone.utils.Msg;
import cn.fenverel.phone.utils.UUIDGenerator;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import io.netty.buffer.Unpooled;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaders;
import io.netty.handler.codec.http.HttpRequest;
import io.netty.handler.codec.http.HttpResponse;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpVersion;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Instances change after construction: the alias, the sample response, the invariable flag and the
 * decoding charset can all be replaced later.
 */
public class DefaultApiImpl implements Api , SpecialParamPrefix{

    /** 
     * serialVersionUID:序列号  
     */
    private static final long serialVersionUID = 1L;

    /**
     * Message keys and header names are read from here by index throughout the class, and each
     * entry passes through decode when the class loads.
     */
    private static final String[] STRINGS = {
        decode(""), decode(""), decode(""), decode(""), decode(""),
        decode(""), decode(""), decode(""), decode(""), decode(""),
        decode(""), decode(""), decode(""), decode(""), decode(""),
        decode(""), decode(""), decode(""), decode(""), decode("")
    };

    private static final Logger logger = LoggerFactory.getLogger(DefaultApiImpl.class);

    public static int errorCount;

    /**
     * Node names handed to the XML driver in save; the static block fills it once, at class load.
     */
    private static final Set cdataNodeNames;
    static
    {
        cdataNodeNames = new HashSet();
        cdataNodeNames.add(decode(""));
    }
    private String aliasName;
    private String apiId;
    private HttpRequestWrapper requestHolder;
    private HttpResponseWrapper sampleResponseHolder;
    /**
     * Set to true by bindSampleResponse when the sample body is an image; that method never sets
     * it back to false.
     */
    private boolean rspContentInvariable;
    /**
     * Charset used to turn live and sample response bytes into text before the response handler
     * sees them.
     */
    private Charset rspContentDecodingCharset;
    /**
     * True when the captured request carried form-urlencoded, JSON or text content;
     * buildHttpRequest passes it to the request wrapper.
     */
    private boolean textualRequest;
    private ApiType apiType;
    
    /**
     * A new API gets a fresh UUID as both id and alias, no sample response, the default charset
     * and the NATURAL type.
     */
    public DefaultApiImpl(HttpRequest request) 
    {
        this.apiId = UUIDGenerator.generateUUID();
        this.aliasName = this.apiId;
        this.requestHolder = new HttpRequestWrapper(request);
        this.sampleResponseHolder = null;
        rspContentInvariable = false;
        this.rspContentDecodingCharset = HttpMessageUtils.DEFAULT_CHARSET;
        this.textualRequest = computeTextualFlag(request);
        this.apiType = ApiType.NATURAL;
    }
    private DefaultApiImpl(String aliasName, String id, HttpRequestWrapper requestHolder, HttpResponseWrapper sampleResponseHolder, boolean rspContentInvariable, Charset rspContentDecodingCharset, boolean textualRequest, ApiType apiType)
    {
        this.aliasName = aliasName;
        this.apiId = id;
        this.requestHolder = requestHolder;
        this.sampleResponseHolder = sampleResponseHolder;
        this.rspContentInvariable = rspContentInvariable;
        this.rspContentDecodingCharset = rspContentDecodingCharset;
        this.textualRequest = textualRequest;
        this.apiType = apiType;
    }
    /**
     * Passes every argument unchanged to the private constructor; the marker only selects this
     * package-visible overload, and unmarshal passes null for it.
     */
    DefaultApiImpl(String aliasName, String id, HttpRequestWrapper requestHolder, HttpResponseWrapper sampleResponseHolder, boolean rspContentInvariable, Charset rspContentDecodingCharset, boolean textualRequest, ApiType apiType, EmptyMarker marker)
    {
        this(aliasName, id, requestHolder, sampleResponseHolder, rspContentInvariable, rspContentDecodingCharset, textualRequest, apiType);
    }
    static Logger getLogger() {
        return logger;
    }
    /**
     * Static accessors that let ApiConverter reach the wrappers without public getters.
     */
    static HttpRequestWrapper requestHolderOf(DefaultApiImpl api) {
        return api.requestHolder;
    }
    static HttpResponseWrapper sampleResponseHolderOf(DefaultApiImpl api) {
        return api.sampleResponseHolder;
    }

    // 每个字符与循环的五值密钥异或
    private static String decode(String encoded)
    {
        char[] chars = encoded.toCharArray();
        for (int pos = 0; pos < chars.length; pos++) {
            int key;
            switch (pos % 5) {
                case 0:
                    key = 12;
                    break;
                case 1:
                    key = 61;
                    break;
                case 2:
                    key = 35;
                    break;
                case 3:
                    key = 112;
                    break;
                default:
                    key = 124;
                    break;
            }
            chars[pos] = (char) (chars[pos] ^ key);
        }
        // Interning makes equal decoded values share one String instance.
        return new String(chars).intern();
    }

    /**
     * Checks only the request's headers, so an API's textual flag is fixed from the moment it is
     * created.
     */
    private boolean computeTextualFlag(HttpRequest request)
    {
        boolean isForm = HttpMessageUtils.is_X_WWW_FORM_URLENCODED_Message(request);
        boolean isJson = HttpMessageUtils.is_JSON_Message(request);
        boolean isText = HttpMessageUtils.isTextContentMessage(request);
        return isForm || isJson || isText;
    }
    @Override
    public String getAliasName() {
        return aliasName;
    }
    @Override
    public boolean setAliasName(String aliasName) {
        // Only a non-blank name with no space character is accepted; for example "order list" is
        // rejected.
        if(StringUtils.isNotBlank(aliasName) && !aliasName.contains(" "))
        {
            this.aliasName = aliasName;
            return true;
        }
        else 
        {
            // A rejected name does not keep the old alias; it falls back to the id, and the caller
            // learns this from the false result.
            this.aliasName = getId();
            logger.error(Msg.get(STRINGS[2]) + aliasName);
            return false;
        }
    }
    @Override
    public String getId() {
        return apiId;
    }
    @Override
    public boolean isRspContentInvariable() {
        return rspContentInvariable;
    }
    
    void setRspContentInvariable(boolean rspContentInvariable) {
        this.rspContentInvariable = rspContentInvariable;
    }
    
    private HttpRequestWrapper getRequestHolder() {
        return requestHolder;
    }
    
    public ImmutableParams getImmutableQueryParams() {
        return getRequestHolder().getImmutableQueryParams();
    }
    
    public ImmutableParams getImmutableRequestContent() {
        return getRequestHolder().getImmutableRequestContent();
    }
    
    @Override
    public FullHttpRequest buildHttpRequest(HttpRequest inboundRequest, Map pathGroupValues, Map replacement, Map dynamicParamsMap)
    {
        // The three maps go to the request wrapper unchanged, together with this API's textual
        // flag.
        return requestHolder.buildRequest(inboundRequest, pathGroupValues, replacement, dynamicParamsMap, isTextualRequest());
    }

    @Override
    public HttpResponse transformHttpRspContent(HttpResponse rsp, RspHandler rspHandler, TxtRspContentFormater formater, ApiRspContentType contentType) {
        HttpResponse result = rsp;

        // 非200且非文本的完整响应：内容为空时以头域值生成文本内容
        if (rsp instanceof FullHttpResponse && !HttpMessageUtils.isResponseStatusOK(rsp)
                && !HttpMessageUtils.isTextContentMessage(rsp)) {
            // A non-200, non-text response gets a text body made from this header's value, but
            // only when the header exists and the sample response is text.
            String headerValue = rsp.headers().get(STRINGS[16]);
            if (headerValue != null && getSampleResponseHolder() != null && getSampleResponseHolder().isTxtContent()) {
                FullHttpResponse fullRsp = (FullHttpResponse) rsp;
                HttpMessageUtils.setDefaultTxtContentTypeInHeaderIfNecessary(fullRsp);
                HttpHeaders header = fullRsp.headers();
                int len = 0;
                // A missing, unparsable or zero length header all count as an empty body, so a
                // body is only created when none was sent.
                String contentLen = header.get(STRINGS[7]);
                if (contentLen != null) {
                    try {
                        len = Integer.valueOf(contentLen);
                    } catch (Exception e) {
                        len = 0;
                    }
                }
                if (contentLen == null || len == 0) {
                    String content = STRINGS[13] + headerValue;
                    byte[] buf = content.getBytes(HttpMessageUtils.DEFAULT_CHARSET);
                    // The length is set on the old headers before they are copied into the new
                    // response, so the copy carries the new length.
                    header.set(STRINGS[8], Integer.valueOf(buf.length));
                    FullHttpResponse textRsp = new DefaultFullHttpResponse(fullRsp.getProtocolVersion(), fullRsp.getStatus(), Unpooled.copiedBuffer(buf));
                    textRsp.headers().set(header);
                    rsp = textRsp;
                }
            }
        }

        // Streamed (non-full) responses cannot be rewritten and are returned as received.
        if (!(rsp instanceof FullHttpResponse)) {
            logger.warn(STRINGS[18]);
            return result;
        }

        // 样例响应为其他类型时，仅将错误状态码映射为200
        if (HttpMessageUtils.isTextContentMessage(rsp) && getSampleResponseHolder() != null
                && getSampleResponseHolder().isOtherContent()) {
            logger.warn(STRINGS[17]);
            if (!rsp.getStatus().equals(HttpResponseStatus.OK)) {
                logger.info(STRINGS[10] + rsp.getStatus().reasonPhrase() + STRINGS[12]);
                ((FullHttpResponse) rsp).setStatus(HttpResponseStatus.OK);
            }
            return result;
        }

        // Reached only by responses still non-200 and non-text after the first block, for example
        // a 500 with a binary body; these are returned untouched.
        if (!HttpMessageUtils.isResponseStatusOK(rsp) && !HttpMessageUtils.isTextContentMessage(rsp)) {
            logger.warn(STRINGS[18]);
            return result;
        }

        FullHttpResponse fullRsp = (FullHttpResponse) rsp;
        if (getSampleResponseHolder() != null && getSampleResponseHolder().isTxtContent()) {
            HttpMessageUtils.setDefaultTxtContentTypeInHeaderIfNecessary(fullRsp);
        }
        // The body is copied out before any headers change, and Content-Disposition is dropped so
        // the rewritten body is not offered as a download.
        byte[] buf = HttpMessageUtils.copyBytesFromByteBuffer(fullRsp.content());
        HttpMessageUtils.removeTheContentDispositionHeader(fullRsp);
        // The text path runs when the headers say text or the API's declared type is TXT, but only
        // with a text handler.
        if ((HttpMessageUtils.isTextContentMessage(fullRsp) || contentType.equals(ApiRspContentType.TXT))
                && rspHandler.isTextHandler()) {
            // The bytes are decoded with this API's charset, classified by checkRspContentState,
            // processed into a TxtRspObject and rendered by the formatter.
            String content = new String(buf, getRspContentDecodingCharset());
            content = formater.doFormat((TxtRspObject)rspHandler.processRspContent(rspHandler.checkRspContentState(content), content));
            logger.trace(STRINGS[19] + content);
            // Re-encoding in the default charset means the content type must name that charset
            // too, which the next two calls arrange.
            buf = content.getBytes(HttpMessageUtils.DEFAULT_CHARSET);
            formater.fixContentType(fullRsp.headers(), HttpMessageUtils.DEFAULT_CHARSET.displayName());
            HttpMessageUtils.replaceCharsetForContentTypeInHttpHeader(fullRsp.headers(), HttpMessageUtils.DEFAULT_CHARSET);
        } else if ((HttpMessageUtils.isImageContentMessage(fullRsp) || contentType.equals(ApiRspContentType.IMAGE))
                && rspHandler.isImageHandler()) {
            // Image handlers always get the RspState.Login state and return the new image bytes.
            buf = (byte[]) rspHandler.processRspContent(RspState.Login, buf);
            // An API declared as IMAGE whose live headers say otherwise gets its content type
            // header overwritten.
            if (contentType.equals(ApiRspContentType.IMAGE) && !HttpMessageUtils.isImageContentMessage(rsp)) {
                fullRsp.headers().set(STRINGS[14], STRINGS[6]);
            }
        }
        if (!fullRsp.getStatus().equals(HttpResponseStatus.OK)) {
            logger.info(STRINGS[9] + fullRsp.getStatus().reasonPhrase() + STRINGS[11]);
        }
        int len = buf.length;
        // 设置200
        FullHttpResponse okRsp = new DefaultFullHttpResponse(fullRsp.getProtocolVersion(), HttpResponseStatus.OK, Unpooled.copiedBuffer(buf));
        HttpHeaders header = fullRsp.headers();
        // The length comes from the processed bytes, so a 200-byte body that the handler shrinks
        // to 150 bytes is sent with a length of 150.
        header.set(STRINGS[15], Integer.valueOf(len));
        // Cache-control and cookie headers are removed before the headers are copied into the new
        // response.
        HttpMessageUtils.cleanupHttpHeadersOfCacheControl(header);
        HttpMessageUtils.cleanupHttpHeadersOfCookies(header);
        okRsp.headers().set(header);
        return okRsp;
    }
    
    @Override
    public FullHttpResponse getSampleReqParams(TxtRspContentFormater formater)
    {
        Params params = getRequestHolder().getQueryParams();
        // Only the query parameters are formatted, and the reply has a 200 status and a body but
        // no headers set here.
        String jsonRsp = formater.doFormat(new ParamResponse(params));
        return new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK, Unpooled.copiedBuffer(jsonRsp.getBytes(HttpMessageUtils.DEFAULT_CHARSET)));
        
    }
    @Override
    public FullHttpResponse getOriginalSampleResponse()
    {
        // Both sample getters return null until bindSampleResponse has been given a non-null
        // response.
        if(sampleResponseHolder == null) return null;
        else return sampleResponseHolder.getOrignalSampleHttpResponse();
    }
    @Override
    public FullHttpResponse getTransformedSampleResponse(RspHandler rspHandler, TxtRspContentFormater formater)
    {
        if(sampleResponseHolder == null) 
        {
            return null;
        }
        else 
        {
            return sampleResponseHolder.getTransformedSampleHttpResponse(rspHandler, formater, getRspContentDecodingCharset());
        }
    }
    @Override
    public void bindSampleResponse(HttpResponse rsp)
    {
        // A null response is ignored, so any earlier sample stays bound.
        if(rsp == null)
            return;
        this.sampleResponseHolder = new HttpResponseWrapper(rsp);
        if(!HttpMessageUtils.isResponseStatusOK(rsp))
        {
            logger.debug(STRINGS[0] + rsp);
        }
        
        // An image sample makes the API's response content invariable.
        if(sampleResponseHolder != null && sampleResponseHolder.isImageContent())
        {
            this.setRspContentInvariable(true);
        }
        // setRspContentDecodingCharset ignores null, so if no charset is found the previous one
        // stays.
        this.setRspContentDecodingCharset(HttpMessageUtils.getMessageContentCharset(rsp, null));
    }
    private HttpResponseWrapper getSampleResponseHolder()
    {
        return sampleResponseHolder;
    }
    
    public byte[] getSampleRspContentBytes() {
        if(sampleResponseHolder == null) 
            return null;
        else return sampleResponseHolder.getSampleRspContentBytes();
    }
    public byte[] getSampleReqContentBytes() 
    {
        if(requestHolder == null) 
            return null;
        else return requestHolder.getSampleReqContentBytes();
    }
    public boolean setAdditionalSampleRspWithAlternativeParams(byte[] rspData, ImmutableParams reqQueryParams, ImmutableParams reqContentParams) 
    {
        // Any missing argument, or no bound sample, makes this return false without changing
        // anything.
        if(sampleResponseHolder == null || rspData == null || this.requestHolder == null || reqQueryParams == null || reqContentParams == null) return false;
        boolean added = false;
        added = sampleResponseHolder.setAdditionalSampleRspContentBytes(rspData);
        // The alternative request parameters are stored only when the response wrapper accepts the
        // extra bytes, so the extra sample and its parameters stay paired.
        if(added)
        {
            this.requestHolder.setAlternativeRequestQueryParams(reqQueryParams);
            this.requestHolder.setAlternativeRequestContentParams(reqContentParams);
        }
        return added;
    }
    
    public void setAdditionalSampleReqContent(byte[] sampleReqContentBytes) 
    {
        if(sampleReqContentBytes == null) return;
        if(this.requestHolder == null) return;
        this.requestHolder.setAdditionalSampleReqContentBytes(sampleReqContentBytes);
    }
    
    /**
     * Rebuilds an API from the XML bytes in persistentMgr; isImported becomes the converter's
     * skipSampleStorage flag.
     */
    public static Api restoreApi(ApiPersistentMgr persistentMgr, boolean isImported) {
        try {
            if (persistentMgr != null) {
                ByteArrayInputStream bais = null;
                try {
                    bais = new ByteArrayInputStream(persistentMgr.getApiEntityData());
                    XStream xstream = new XStream();
                    // XStream's default security is switched on and then only classes matching the
                    // project package pattern are allowed, so only those types can be created from
                    // the stored XML.
                    XStream.setupDefaultSecurity(xstream);
                    xstream.allowTypesByWildcard(new String[] { "cn.fenverel.phone.**" });
                    xstream.alias(STRINGS[5], DefaultApiImpl.class);
                    xstream.registerConverter(new ApiConverter(persistentMgr, isImported));
                    return (Api) xstream.fromXML(bais);
                } catch (Exception e) {
                    // Any failure while reading is replaced by a checked Exception whose message
                    // comes from Msg.
                    throw new Exception(Msg.get(STRINGS[4]));
                } finally {
                    IOUtils.closeQuietly(bais);
                }
            } else {
                throw new Exception(Msg.get(STRINGS[3]));
            }
        } catch (RuntimeException e) {
            throw e;
        } catch (Throwable thrown) {
            throw rethrowUnchecked(thrown);
        }
    }

    // 不声明受检异常而将其原样抛出
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }
    
    @Override
    public void save(ApiPersistentMgr persistentMgr) {
        if (persistentMgr != null) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // The driver gets a read-only view, so it cannot change the shared static set.
            XStream xstream = new XStream(new SmartXppDriver(Collections.unmodifiableCollection(cdataNodeNames)));
            // save always passes false for skipSampleStorage, unlike restoreApi.
            xstream.registerConverter(new ApiConverter(persistentMgr, false));
            xstream.alias(STRINGS[1], DefaultApiImpl.class);
            try {
                xstream.toXML(this, baos);
                persistentMgr.storeApiEntityData(baos.toByteArray());
            } catch (Exception e) {
                // The error is logged, then rethrown unchecked, and no data is stored.
                logger.error(e.getMessage());
                throw rethrowUnchecked(e);
            } finally {
                IOUtils.closeQuietly(baos);
            }
        }
    }
    @Override
    public boolean isTheSameApiClass(Object api)
    {
        if(api == null) return false;
        if(!(api instanceof DefaultApiImpl))return false;
        // Two APIs match when the other object is a DefaultApiImpl and its request wrapper reports
        // the same request class as this one's.
        return ((DefaultApiImpl)api).getRequestHolder().isTheSameHttpRequestClass(getRequestHolder());
    }
    @Override
    public ApiRspContentType getRspContentType() 
    {
        // With no sample response, the content type defaults to TXT.
        ApiRspContentType contentType = ApiRspContentType.TXT;
        if(getSampleResponseHolder() != null) 
        {
            contentType = getSampleResponseHolder().getRspContentType();
        }
        return contentType;
    }
    @Override
    public Charset getRspContentDecodingCharset()
    {
        return rspContentDecodingCharset;
    }
    void setRspContentDecodingCharset(Charset cs)
    {
        // Ignoring null keeps a usable charset after a sample that declares none.
        if(cs != null) this.rspContentDecodingCharset = cs;
    }
    boolean isTextualRequest()
    {
        return textualRequest;
    }
    @Override
    public ApiType getApiType() {
        return apiType;
    }
    
/**
 * XStream converter that writes a DefaultApiImpl as a flat list of child nodes and reads one back,
 * passing the persistence manager and skip flag on to the wrappers' storage converters.
 */
public static class ApiConverter implements Converter {
   private static final Logger logger;
   private boolean skipSampleStorage;
   private ApiPersistentMgr persistentMgr;
   private static final String[] tagNames;

   static {
      String[] encoded = new String[] {
            "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", ""
      };
      String[] decoded = new String[encoded.length];
      for (int index = 0; index < encoded.length; index++) {
         // tag names are stored XOR-encoded with a five-value rotating key
         char[] chars = encoded[index].toCharArray();
         for (int position = 0; position < chars.length; position++) {
            int key;
            switch (position % 5) {
            case 0:
               key = 104;
               break;
            case 1:
               key = 46;
               break;
            case 2:
               key = 72;
               break;
            case 3:
               key = 89;
               break;
            default:
               key = 120;
               break;
            }
            chars[position] = (char) (chars[position] ^ key);
         }
         decoded[index] = new String(chars).intern();
      }
      tagNames = decoded;
      logger = LoggerFactory.getLogger(ApiConverter.class);
   }

   /**
    * The manager and flag are only forwarded to the request and response wrappers' storage
    * converters; this class does not use them itself.
    */
   public ApiConverter(ApiPersistentMgr persistentMgr, boolean skipSampleStorage) {
      this.persistentMgr = persistentMgr;
      this.skipSampleStorage = skipSampleStorage;
   }

   /**
    * Only the exact class matches; subclasses are not handled by this converter.
    */
   public boolean canConvert(Class type) {
      return DefaultApiImpl.class.equals(type);
   }

   public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context) {
      int guard = DefaultHeaders.guard;
      DefaultApiImpl api = (DefaultApiImpl) source;
      // Id and alias are written as plain node values, and the request wrapper goes in its own
      // node through its storage converter.
      writer.startNode(tagNames[13]);
      writer.setValue(api.getId());
      writer.endNode();
      writer.startNode(tagNames[8]);
      writer.setValue(api.getAliasName());
      writer.endNode();
      writer.startNode(tagNames[12]);
      context.convertAnother(DefaultApiImpl.requestHolderOf(api), HttpRequestWrapper.getStorageConverter(this.persistentMgr, this.skipSampleStorage));
      writer.endNode();
      writer.startNode(tagNames[10]);
      // Booleans are stored as "true" or "false", which Boolean.valueOf reads back.
      writer.setValue(String.valueOf(api.isTextualRequest()));
      writer.endNode();
      if (guard != 0) {
         return;
      }

      // response-related nodes are only written when a sample response exists
      if (DefaultApiImpl.sampleResponseHolderOf(api) != null) {
         writer.startNode(tagNames[9]);
         context.convertAnother(DefaultApiImpl.sampleResponseHolderOf(api), HttpResponseWrapper.getStorageConverter(this.persistentMgr, this.skipSampleStorage));
         writer.endNode();
         writer.startNode(tagNames[15]);
         writer.setValue(String.valueOf(api.isRspContentInvariable()));
         writer.endNode();
         writer.startNode(tagNames[11]);
         // The charset is written by its canonical name so Charset.forName can find it again.
         writer.setValue(api.getRspContentDecodingCharset().name());
         writer.endNode();
      }

      writer.startNode(tagNames[14]);
      writer.setValue(api.getApiType().getType());
      writer.endNode();
   }

   /**
    * Reads child nodes in any order and returns null unless id, alias and request were all found.
    */
   public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
      int guard = DefaultHeaders.guard;
      String id = null;
      String aliasName = null;
      HttpRequestWrapper request = null;
      HttpResponseWrapper sampleResponse = null;
      boolean rspContentInvariable = false;
      Charset charset = HttpMessageUtils.DEFAULT_CHARSET;
      // A stored API without a textual node is treated as textual; unlike the public constructor,
      // nothing is recomputed from the request.
      boolean textualRequest = true;
      ApiType type = ApiType.NATURAL;

      // Each child is matched against every tag name in turn and unknown nodes are skipped; if a
      // node appears twice, the last value wins.
      while (reader.hasMoreChildren()) {
         reader.moveDown();
         if (guard != 0) {
            return null;
         }

         if (tagNames[3].equals(reader.getNodeName())) {
            id = reader.getValue();
         }

         if (tagNames[0].equals(reader.getNodeName())) {
            aliasName = reader.getValue();
         }

         if (tagNames[2].equals(reader.getNodeName())) {
            // The request wrapper is rebuilt by its storage converter with the same manager and
            // skip flag that were used when writing.
            request = (HttpRequestWrapper) context.convertAnother(context.currentObject(), HttpRequestWrapper.class, HttpRequestWrapper.getStorageConverter(this.persistentMgr, this.skipSampleStorage));
         }

         if (tagNames[6].equals(reader.getNodeName())) {
            textualRequest = Boolean.valueOf(reader.getValue());
         }

         if (tagNames[5].equals(reader.getNodeName())) {
            sampleResponse = (HttpResponseWrapper) context.convertAnother(context.currentObject(), HttpResponseWrapper.class, HttpResponseWrapper.getStorageConverter(this.persistentMgr, this.skipSampleStorage));
         }

         if (tagNames[4].equals(reader.getNodeName())) {
            rspContentInvariable = Boolean.valueOf(reader.getValue());
         }

         if (tagNames[1].equals(reader.getNodeName())) {
            try {
               // An unknown or invalid charset name falls back to the default charset instead of
               // failing the restore.
               charset = Charset.forName(reader.getValue());
            } catch (Exception e) {
               charset = HttpMessageUtils.DEFAULT_CHARSET;
            }
         }

         if (tagNames[7].equals(reader.getNodeName())) {
            try {
               // A type value that ApiType cannot restore falls back to NATURAL.
               type = ApiType.restoreType(reader.getValue());
            } catch (Exception e) {
               type = ApiType.NATURAL;
            }
         }

         reader.moveUp();
      }

      // Without an id, alias or request no usable API can be built, so null is returned instead of
      // a partial object.
      if (id == null || aliasName == null || request == null) {
         return null;
      }

      // Goes through the package-visible constructor, which passes everything to the private one.
      return new DefaultApiImpl(aliasName, id, request, sampleResponse, rspContentInvariable, charset, textualRequest, type, null);
   }
}
}
