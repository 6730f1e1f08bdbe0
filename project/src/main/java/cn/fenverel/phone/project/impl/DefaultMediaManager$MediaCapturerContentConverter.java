package cn.fenverel.phone.project.impl;

import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.util.AbstractMap;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultMediaManager$MediaCapturerContentConverter implements Converter {
    private static final Logger logger = LoggerFactory.getLogger(DefaultMediaManager$MediaCapturerContentConverter.class);

    private static final String[] strings = {
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode("")
    };

    // XOR-decodes an obfuscated string literal
    private static String decode(String s) {
        char[] cs = s.toCharArray();
        for (int i = 0; i < cs.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 87;
                    break;
                case 1:
                    key = 92;
                    break;
                case 2:
                    key = 100;
                    break;
                case 3:
                    key = 1;
                    break;
                default:
                    key = 45;
                    break;
            }
            cs[i] = (char) (cs[i] ^ key);
        }
        return new String(cs).intern();
    }

    public boolean canConvert(Class type) {
        return ConcurrentHashMap.class.equals(type);
    }

    public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context) {
        ConcurrentHashMap capturerMap = (ConcurrentHashMap) source;
        Set<String> keys = ((AbstractMap) capturerMap).keySet();
        writer.startNode(strings[5]);
        for (String capturerKey : keys) {
            writer.startNode(strings[6]);
            writer.startNode(strings[4]);
            writer.setValue(capturerKey);
            writer.endNode();
            writer.startNode(strings[7]);
            String contentValue = (String) capturerMap.get(capturerKey);
            writer.setValue(contentValue);
            writer.endNode();
            //end entry
            writer.endNode();
        }
        writer.endNode();
    }

    public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
        ConcurrentHashMap<String, String> list = new ConcurrentHashMap<String, String>();
        while (reader.hasMoreChildren()) {
            reader.moveDown();
            if (strings[1].equals(reader.getNodeName())) {
                while (reader.hasMoreChildren()) {
                    reader.moveDown();
                    if (strings[0].equals(reader.getNodeName())) {
                        String capturerKey = null;
                        String content = null;
                        while (reader.hasMoreChildren()) {
                            reader.moveDown();
                            if (strings[3].equals(reader.getNodeName())) {
                                capturerKey = reader.getValue();
                            }
                            if (strings[2].equals(reader.getNodeName())) {
                                content = reader.getValue();
                            }
                            reader.moveUp();
                        }
                        if (StringUtils.isNotBlank(capturerKey)) {
                            if (StringUtils.isNotBlank(content)) {
                                list.put(capturerKey, content);
                            }
                        }
                    }
                    reader.moveUp();
                }
            }
            reader.moveUp();
        }
        return list;
    }

}
