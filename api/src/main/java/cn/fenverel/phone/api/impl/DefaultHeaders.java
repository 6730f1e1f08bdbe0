/*
 * Keeps headers in a Guava HashMultimap keyed by name, so each name maps to a set of distinct
 * values and a repeated name/value pair is kept only once. Callers add headers through the two
 * addHeader overloads and read them back by name. The nested XStream converter writes each pair as
 * its own entry node and rebuilds a DefaultHeaders from such nodes, using node names that its
 * static initializer fills in once through the decode helper.
 */
package cn.fenverel.phone.api.impl;

import cn.fenverel.phone.api.Headers;

import com.google.common.collect.HashMultimap;
import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultHeaders
implements Headers {
    /**
     * Guava's get and keySet return live views, so callers see later additions and an unknown name
     * gives an empty set, not null.
     */
    private HashMultimap<String, String> headerValues = HashMultimap.create();
    public static int guard;
    public static int errorCount;

    @Override
    public void addHeader(String name, String value) {
        // Null or blank names are dropped without error; a null value is stored as an empty string
        // instead.
        if (!StringUtils.isNotBlank(name)) {
            return;
        }
        String headerValue = value;
        if (value == null) {
            headerValue = "";
        }
        this.headerValues.put(name, headerValue);
    }

    @Override
    public void addHeader(String name, Iterable values) {
        if (values != null) {
            // Unlike the single-value overload, the name is not checked for blankness here.
            this.headerValues.putAll(name, values);
        }
    }

    @Override
    public Set<String> getHeader(String name) {
        return this.headerValues.get(name);
    }

    @Override
    public Set<String> getHeaderNames() {
        return this.headerValues.keySet();
    }

    @Override
    public boolean containsName(String headerName) {
        // The single-value add never stores blank names, so they are rejected before the lookup.
        if (!StringUtils.isNotBlank(headerName)) {
            return false;
        }
        return this.headerValues.containsKey(headerName);
    }

    public static Converter getStorageConverter() {
        return new DefaultHeadersConverter();
    }

    @Override
    public boolean keysetEquals(Headers other) {
        // Only the name sets are compared, so {A:[1]} and {A:[2]} count as equal.
        return this.getHeaderNames().equals(other.getHeaderNames());
    }

    public static class DefaultHeadersConverter
    implements Converter {
        private static final Logger log;
        private static final String[] nodeNames;

        public DefaultHeadersConverter() {
        }

        /**
         * Only an exact class match is accepted, so subclasses are not handled by this converter.
         */
        public boolean canConvert(Class type) {
            return DefaultHeaders.class.equals(type);
        }

        public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context) {
            DefaultHeaders headers = (DefaultHeaders)source;
            // One entry node is written per value, so a name with two values produces two entries
            // that repeat the name.
            for (String name : headers.getHeaderNames()) {
                for (String value : headers.getHeader(name)) {
                    writer.startNode(nodeNames[2]);
                    writer.startNode(nodeNames[0]);
                    writer.setValue(name);
                    writer.endNode();
                    writer.startNode(nodeNames[1]);
                    writer.setValue(value);
                    writer.endNode();
                    writer.endNode();
                }
            }
        }

        public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
            Headers headers = new DefaultHeaders();
            // Each child is one entry, expected to hold a name node followed by a value node;
            // every moveDown needs a matching moveUp to keep the reader's position.
            while (reader.hasMoreChildren()) {
                reader.moveDown();
                String headerName = "";
                String value = "";
                // entries whose name matches nodeNames[5] (ignoring case) are not added
                boolean skip = false;
                reader.moveDown();
                // If the first child's node name does not match, headerName stays empty and the
                // entry is dropped below.
                if (nodeNames[4].equals(reader.getNodeName())) {
                    headerName = reader.getValue();
                    skip = headerName.equalsIgnoreCase(nodeNames[5]);
                }
                reader.moveUp();
                reader.moveDown();
                if (nodeNames[3].equals(reader.getNodeName())) {
                    value = reader.getValue();
                }
                reader.moveUp();
                // An entry with an empty value is still added, but one with a blank name is not.
                if (StringUtils.isNotBlank(headerName) && !skip) {
                    headers.addHeader(headerName, value);
                }
                // Returns from the entry node to its parent, so the loop checks that parent's next
                // child.
                reader.moveUp();
            }
            return headers;
        }

        // Node names are stored masked with a rotating five-value XOR key.
        private static String decode(String string) {
            char[] cArray = string.toCharArray();
            for (int i = 0; i < cArray.length; i++) {
                int key;
                // The key value depends on the position modulo five, so index 7 uses 59; because
                // XOR undoes itself, the same loop both masks and unmasks.
                switch (i % 5) {
                    case 0:
                        key = 72;
                        break;
                    case 1:
                        key = 11;
                        break;
                    case 2:
                        key = 59;
                        break;
                    case 3:
                        key = 4;
                        break;
                    default:
                        key = 112;
                        break;
                }
                cArray[i] = (char)(cArray[i] ^ key);
            }
            // Interning lets equal node names share one instance.
            return new String(cArray).intern();
        }

        static {
            String[] arrstring = new String[6];
            arrstring[0] = decode("");
            arrstring[1] = decode("");
            arrstring[2] = decode("");
            arrstring[3] = decode("");
            arrstring[4] = decode("");
            arrstring[5] = decode("");
            nodeNames = arrstring;
            log = LoggerFactory.getLogger(DefaultHeadersConverter.class);
        }
    }
}
