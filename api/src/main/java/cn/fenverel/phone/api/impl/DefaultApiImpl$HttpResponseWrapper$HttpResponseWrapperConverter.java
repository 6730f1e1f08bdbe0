package cn.fenverel.phone.api.impl;

import cn.fenverel.phone.api.ApiPersistentMgr;
import cn.fenverel.phone.api.ApiRspContentType;
import cn.fenverel.phone.api.Headers;

import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import io.netty.handler.codec.http.HttpVersion;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultApiImpl$HttpResponseWrapper$HttpResponseWrapperConverter implements Converter {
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
            private static final String FLD_CODE_READ = STRINGS[5];
            private static final String FLD_HEADERS_READ = STRINGS[6];
            private static final String FLD_HTTPVERSION_READ = STRINGS[7];
            private static final String FLD_REASONPHRASE_READ = STRINGS[8];
            private static final String FLD_RSPCONTENTTYPE_READ = STRINGS[9];
            private static final String SYSTEM_PROP_SKIP_STORAGE = STRINGS[10];

            private static final Logger logger = LoggerFactory.getLogger(DefaultApiImpl$HttpResponseWrapper$HttpResponseWrapperConverter.class);

            private transient volatile ApiPersistentMgr persistentMgr;

            private boolean skipSampleStorage = false;

            private DefaultApiImpl$HttpResponseWrapper$HttpResponseWrapperConverter() {}

            public DefaultApiImpl$HttpResponseWrapper$HttpResponseWrapperConverter(ApiPersistentMgr persistentMgr, boolean skipSampleStorage) {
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
                return HttpResponseWrapper.class.equals(type);
            }

            @Override
            public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context) {
                HttpResponseWrapper httpRepsonse = (HttpResponseWrapper)source;

                writer.startNode(FLD_HTTPVERSION);
                writer.setValue(httpRepsonse.getHttpVersion());
                writer.endNode();
                
                writer.startNode(FLD_CODE);
                writer.setValue(String.valueOf(httpRepsonse.getCode()));
                writer.endNode();
                
                writer.startNode(FLD_REASONPHRASE);
                writer.setValue(httpRepsonse.getReasonPhrase());
                writer.endNode();
                
                writer.startNode(FLD_HEADERS);
                context.convertAnother(httpRepsonse.getHeaders(), DefaultHeaders.getStorageConverter());
                writer.endNode();

                writer.startNode(FLD_RSPCONTENTTYPE);
                writer.setValue(String.valueOf(httpRepsonse.getRspContentType()));
                writer.endNode();

                if(skipSampleStorage) {
                    return;
                }
                storeSampleRspContent(httpRepsonse);
                storeAdditionalSamples(httpRepsonse);
            }

            @Override
            public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
                String httpVersion = HttpVersion.HTTP_1_1.text();
                int code = 0;
                String reasonPhrase = "";
                byte[] sampleRspBytes = null;
                Headers headers = new DefaultHeaders();
                ApiRspContentType utpApiRspContentType = ApiRspContentType.TXT;

                List<byte[]> additionalSamples = new ArrayList<byte[]>();
                while(reader.hasMoreChildren()) {
                    reader.moveDown();
                    if(FLD_HTTPVERSION_READ.equals(reader.getNodeName())) {
                        httpVersion = reader.getValue();
                    }
                    if(FLD_CODE_READ.equals(reader.getNodeName())) {
                        code = Integer.valueOf(reader.getValue());
                    }
                    if(FLD_REASONPHRASE_READ.equals(reader.getNodeName())) {
                        reasonPhrase = reader.getValue();
                    }
                    if(FLD_HEADERS_READ.equals(reader.getNodeName())) {
                        headers = (Headers)context.convertAnother(context.currentObject(), DefaultHeaders.class, DefaultHeaders.getStorageConverter());
                    }
                    if(FLD_RSPCONTENTTYPE_READ.equals(reader.getNodeName())) {
                        utpApiRspContentType = ApiRspContentType.valueOf(reader.getValue().toUpperCase());
                    }
                    reader.moveUp();
                }

                // Stored samples are loaded unless skipped, by the flag or the system property.
                if(!skipSampleStorage && !isSystemFlagSet()) {
                    sampleRspBytes = getSampleData();
                    additionalSamples = getAdditionalSampleList();
                }

                return new HttpResponseWrapper(httpVersion, code, reasonPhrase, headers, sampleRspBytes, utpApiRspContentType, additionalSamples);
            }

            private boolean isSystemFlagSet() {
                return Boolean.getBoolean(SYSTEM_PROP_SKIP_STORAGE);
            }

            private void storeSampleRspContent(HttpResponseWrapper httpRepsonse) {
                byte[] sampleRspContentBytes = httpRepsonse.getSampleRspContentBytes();
                if(sampleRspContentBytes != null) {
                    persistentMgr.storeSampleRspData(sampleRspContentBytes);
                }
            }

            private byte[] getSampleData() {
                return persistentMgr.getSampleRspData();
            }

            private void storeAdditionalSamples(HttpResponseWrapper httpRepsonse) {
                List<byte[]> additionalSamples = httpRepsonse.getAdditionalSampleRspContentBytesList();
                if(additionalSamples == null) {
                    return;
                }

                for(int i = 0; i < additionalSamples.size(); i++) {
                    persistentMgr.storeAdditionalSampleRspData(additionalSamples.get(i), i+1);
                }
            }

            private List<byte[]> getAdditionalSampleList() {
                List<byte[]> sampleList = new ArrayList<byte[]>();
                int i = 1;
                byte[] sample = null;
                while( (sample = persistentMgr.getAdditionalSampleRspData(i)) != null) {
                    sampleList.add(sample);
                    i++;
                }
                return sampleList;
            }

        }
