/*
 * Pretty-prints XML through XStream and writes the text of selected elements between two fixed
 * marker strings instead of passing it to the inherited text writer. startNode looks the new
 * element's name up in the driver's set of names and records the answer in a flag. writeText reads
 * that flag, wraps the first non-empty text and then clears it, so any later text falls back to
 * the parent class.
 */
package cn.fenverel.phone.api.impl;

import com.thoughtworks.xstream.core.util.QuickWriter;
import com.thoughtworks.xstream.io.xml.PrettyPrintWriter;

import java.io.Writer;

/**
 * Extends {@link PrettyPrintWriter}, to support cdata safely and determinely
 */
class CdataPrettyPrintWriter extends PrettyPrintWriter {

    final SmartXppDriver driver;

    /**
     * Recomputed by every startNode and cleared only after wrapped text is written, so it
     * describes the most recently opened element.
     */
    boolean cdataNode = false;

    CdataPrettyPrintWriter(SmartXppDriver driver, Writer writer) {
        super(writer);
        this.driver = driver;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void startNode(String name) {
        super.startNode(name);
        // Runs after super.startNode so the flag belongs to the new element; an unlisted child
        // sets it back to false.
        this.cdataNode = SmartXppDriver.getCdataNodeNames(driver).contains(name);
    }

    @Override
    protected void writeText(QuickWriter writer, String text) {
        // Empty text goes to the inherited writer even inside a listed element, so an empty value
        // produces no marker pair.
        if (cdataNode && !text.isEmpty()) {
            writer.write(cdataMarkers[0]);
            writer.write(text);
            writer.write(cdataMarkers[1]);
            // Clearing the flag means a second text call before the next startNode is written by
            // the inherited writer.
            cdataNode = false;
        } else {
            super.writeText(writer, text);
        }
    }

    /**
     * Decoded once at class load: index 0 is written before the text and index 1 after it.
     */
    private static final String[] cdataMarkers;
    static {
        String[] markers = new String[2];
        markers[0] = decode("");
        markers[1] = decode("");
        cdataMarkers = markers;
    }

    // xor each char with a key picked by its position modulo 5
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 111;
                    break;
                case 1:
                    key = 84;
                    break;
                case 2:
                    key = 88;
                    break;
                case 3:
                    key = 79;
                    break;
                default:
                    key = 81;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        // intern returns the pooled canonical instance of the decoded string.
        return new String(chars).intern();
    }
}
