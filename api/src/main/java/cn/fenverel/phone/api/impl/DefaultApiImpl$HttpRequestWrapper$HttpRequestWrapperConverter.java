package cn.fenverel.phone.api.impl;

import cn.fenverel.phone.api.ApiPersistentMgr;
import cn.fenverel.phone.api.Headers;
import cn.fenverel.phone.api.ImmutableParams;
import cn.fenverel.phone.api.Params;
import cn.fenverel.phone.utils.HttpMessageUtils;

import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpVersion;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * special converter used for persistent HttpRequestWrapper
 */
public class DefaultApiImpl$HttpRequestWrapper$HttpRequestWrapperConverter implements Converter {
    private static final Logger log = LoggerFactory.getLogger(DefaultApiImpl$HttpRequestWrapper$HttpRequestWrapperConverter.class);

    private boolean storeSamples;
    private transient volatile ApiPersistentMgr persistentMgr;

    private static final String[] keyStrings;

    static {
        // node names are kept XOR-encoded and decoded once on class load
        String[] encoded = new String[] {
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "" };
        keyStrings = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            keyStrings[i] = decodeKeyString(encoded[i]);
        }
    }

    private static String decodeKeyString(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 26;
                    break;
                case 1:
                    key = 116;
                    break;
                case 2:
                    key = 87;
                    break;
                case 3:
                    key = 112;
                    break;
                default:
                    key = 123;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
    
    @SuppressWarnings("unused")
    private DefaultApiImpl$HttpRequestWrapper$HttpRequestWrapperConverter() {
        super();
        // Do nothing.
    }

	public DefaultApiImpl$HttpRequestWrapper$HttpRequestWrapperConverter(ApiPersistentMgr persistentMgr, boolean storeSamples) {
		super();
		this.persistentMgr = persistentMgr;
		this.storeSamples = storeSamples;
	}

	@SuppressWarnings("rawtypes")
    public boolean canConvert(Class type) {
        return HttpRequestWrapper.class.equals(type);
    }

    public void marshal(Object object, HierarchicalStreamWriter writer, MarshallingContext context) {
        HttpRequestWrapper obj = (HttpRequestWrapper) object;

        writer.startNode(keyStrings[26]);
        writer.setValue(obj.getScheme());
        writer.endNode();

        writer.startNode(keyStrings[34]);
        writer.setValue(obj.getHttpVersion());
        writer.endNode();

        writer.startNode(keyStrings[36]);
        writer.setValue(obj.getHttpMethod());
        writer.endNode();

        writer.startNode(keyStrings[32]);
        writer.setValue(obj.getHostPort());
        writer.endNode();

        writer.startNode(keyStrings[29]);
        context.convertAnother(obj.getHeaders(), DefaultHeaders.getStorageConverter());
        writer.endNode();

        writer.startNode(keyStrings[35]);
        writer.setValue(String.valueOf(obj.isSchemeHostInforInUri()));
        writer.endNode();

        writer.startNode(keyStrings[30]);
        writer.setValue(obj.getRequestPath());
        writer.endNode();

        writer.startNode(keyStrings[22]);
        context.convertAnother(obj.getQueryParams(), DefaultParams.getStorageConverter());
        writer.endNode();

        if(HttpRequestWrapper.alternativeQueryParamsOf(obj).size() > 0) {
        	writer.startNode(keyStrings[23]);
        };
        for (ImmutableParams alternativeParams : HttpRequestWrapper.alternativeQueryParamsOf(obj)) {
            writer.startNode(keyStrings[21]);
            context.convertAnother(alternativeParams, DefaultParams.getStorageConverter());
            writer.endNode();
        }
        if(HttpRequestWrapper.alternativeQueryParamsOf(obj).size() > 0) {
        	writer.endNode();
        }

        writer.startNode(keyStrings[31]);
        writer.setValue(obj.getReqUriReplacementPatternStr() == null ? "" : obj.getReqUriReplacementPatternStr());
        writer.endNode();

        writer.startNode(keyStrings[28]);
        context.convertAnother(obj.getRequestContent(), DefaultParams.getStorageConverter());
        writer.endNode();

        if(HttpRequestWrapper.alternativeContentParamsOf(obj).size() > 0) {
        	writer.startNode(keyStrings[27]);
        };
        for (ImmutableParams alternativeParams : HttpRequestWrapper.alternativeContentParamsOf(obj)) {
            writer.startNode(keyStrings[33]);
            context.convertAnother(alternativeParams, DefaultParams.getStorageConverter());
            writer.endNode();
        }
        if(HttpRequestWrapper.alternativeContentParamsOf(obj).size() > 0) {
        	writer.endNode();
        }

        writer.startNode(keyStrings[25]);
        writer.setValue(obj.getRequestContentType());
        writer.endNode();

        writer.startNode(keyStrings[24]);
        writer.setValue(obj.getRequestContentCharset());
        writer.endNode();
        
        // store sample request content
		if (!storeSamples) {
			storeSampleReqContent(obj);
			storeAdditionalSampleReqContents(obj);
        }
    }

    public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
    	// default values
        String scheme = keyStrings[19];
        String httpVersion = HttpVersion.HTTP_1_1.text();
        String httpMethod = HttpMethod.GET.name();
        boolean schemeHostInforInUri = false;
        String hostPort = null;
        Headers headers = new DefaultHeaders();
        String requestPath = "";
        Pattern reqUriReplacementPattern = null;
        Params queryParams = DefaultParams.getEmptyDefaultParams();
        Params requestContent = DefaultParams.getEmptyDefaultParams();
        String requestContentType = keyStrings[11];
        String requestContentCharset = HttpMessageUtils.DEFAULT_CHARSET.name();
        ArrayList<ImmutableParams> alternativeQueryParamsList = new ArrayList<ImmutableParams>();
        ArrayList<ImmutableParams> alternativeContentParamsList = new ArrayList<ImmutableParams>();
        // go through all the child nodes, the order of child nodes is not important
        while (reader.hasMoreChildren()) {
            reader.moveDown();
            if (keyStrings[2].equals(reader.getNodeName())) {
                scheme = reader.getValue();
            } else if (keyStrings[6].equals(reader.getNodeName())) {
                httpVersion = reader.getValue();
            } else if (keyStrings[10].equals(reader.getNodeName())) {
                httpMethod = reader.getValue();
            } else if (keyStrings[15].equals(reader.getNodeName())) {
                hostPort = reader.getValue();
            } else if (keyStrings[1].equals(reader.getNodeName())) {
                schemeHostInforInUri = Boolean.parseBoolean(reader.getValue());
            } else if (keyStrings[9].equals(reader.getNodeName())) {
                requestPath = reader.getValue();
            } else if (keyStrings[18].equals(reader.getNodeName())) {
            	String replacementPatternStr = reader.getValue();
            	if (StringUtils.isBlank(replacementPatternStr)) {
            		reqUriReplacementPattern = null;
            	} else {
	                try {
	                	reqUriReplacementPattern = Pattern.compile(reader.getValue());
	                } catch (PatternSyntaxException ex) {
	                    reqUriReplacementPattern = null;
	                }
            	}
            } else if (keyStrings[13].equals(reader.getNodeName())) {
                queryParams = (Params) context.convertAnother(context.currentObject(), DefaultParams.class, DefaultParams.getStorageConverter());
            } else if (keyStrings[14].equals(reader.getNodeName())) {
                while (reader.hasMoreChildren()) {
                    reader.moveDown();
                    if (keyStrings[16].equals(reader.getNodeName())) {
                        alternativeContentParamsList.add((ImmutableParams) context.convertAnother(context.currentObject(), DefaultParams.class, DefaultParams.getStorageConverter()));
                    }
                    reader.moveUp();
                }
            } else if (keyStrings[8].equals(reader.getNodeName())) {
                requestContentType = reader.getValue();
            } else if (keyStrings[0].equals(reader.getNodeName())) {
                requestContentCharset = reader.getValue();
            } else if (keyStrings[12].equals(reader.getNodeName())) {
                headers = (Headers) context.convertAnother(context.currentObject(), DefaultHeaders.class, DefaultHeaders.getStorageConverter());
            } else if (keyStrings[20].equals(reader.getNodeName())) {
                requestContent = (Params) context.convertAnother(context.currentObject(), DefaultParams.class, DefaultParams.getStorageConverter());
            } else if (keyStrings[5].equals(reader.getNodeName())) {
                while (reader.hasMoreChildren()) {
                    reader.moveDown();
                    if (keyStrings[7].equals(reader.getNodeName())) {
                        alternativeQueryParamsList.add((ImmutableParams) context.convertAnother(context.currentObject(), DefaultParams.class, DefaultParams.getStorageConverter()));
                    }
                    reader.moveUp();
                }
            }
            reader.moveUp();
        }
        // derive the default host/port from the scheme when none was stored
        if (hostPort == null) {
            if (scheme.equalsIgnoreCase(keyStrings[4])) {
                hostPort = keyStrings[3];
            } else {
                hostPort = keyStrings[17];
            }
        }
        
        HttpRequestWrapper obj = new HttpRequestWrapper(
    			scheme, httpVersion, httpMethod, schemeHostInforInUri, hostPort, 
    			requestPath, reqUriReplacementPattern, requestContent, requestContentType, 
    			requestContentCharset, headers, queryParams, 
    			alternativeQueryParamsList, alternativeContentParamsList);
        
        // load sample request content
        if (!storeSamples) {
        	HttpRequestWrapper.setSampleReqContentBytes(obj, loadSampleReqContent());
        	HttpRequestWrapper.setAdditionalSampleReqContentBytesList(obj, loadAdditionalSampleReqContents());
        }
        return obj;
    }
    
    //------------------------------------------------------------------------------------------------
    // store/load sample request content
    //------------------------------------------------------------------------------------------------
    
    private void storeSampleReqContent(HttpRequestWrapper obj) {
    	if (obj.getSampleReqContentBytes() != null) {
    		persistentMgr.storeSampleReqData(obj.getSampleReqContentBytes());
    	}
    }
    
    private void storeAdditionalSampleReqContents(HttpRequestWrapper obj) {
    	List<byte[]> additionalSampleReqDataList = obj.getAdditionalSampleReqContentBytesList();
    	if (additionalSampleReqDataList != null) {
    		for (int i = 0; i < additionalSampleReqDataList.size(); i++) {
    			persistentMgr.storeAdditionalSampleReqData(additionalSampleReqDataList.get(i), i+1);
    		}
    	}
    }
    
    private byte[] loadSampleReqContent() {
    	return persistentMgr.getSampleReqData();
    }
    
    private List<byte[]> loadAdditionalSampleReqContents() {
    	List<byte[]> res = new ArrayList<byte[]>();
    	byte[] data = null;
    	int i = 1;
		while((data = persistentMgr.getAdditionalSampleReqData(i++)) != null) {
			res.add(data);
		}
		return res;
    }

}
