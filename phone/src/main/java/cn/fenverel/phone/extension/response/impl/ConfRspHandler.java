/*
 * Turns a text response into structured data. It parses the content as HTML, reads a JSON rule
 * file and runs the extractor over the parsed document with those rules and the model package. It
 * then strips keys starting with "transient" and passes the result through two overridable hooks.
 * The rule source and model package are static, so every instance and subclass shares them and the
 * last config call wins. init runs before each rule read, so a subclass can call config there.
 */
package cn.fenverel.phone.extension.response.impl;

import cn.fenverel.phone.conf.Data;
import cn.fenverel.phone.conf.DataException;
import cn.fenverel.phone.conf.Extractor;
import cn.fenverel.phone.conf.impl.json.JSONRuleTraverser;
import cn.fenverel.phone.extension.response.RspState;
import cn.fenverel.phone.extension.response.TxtRspObject;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringReader;
import java.net.URI;
import java.util.Iterator;

import org.apache.commons.io.IOUtils;
import org.apache.xerces.parsers.DOMParser;
import org.cyberneko.html.HTMLConfiguration;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public abstract class ConfRspHandler extends TxtRspHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(ConfRspHandler.class);

    /**
     * data holds the extracted object; it is an empty string after a parse, read or data failure,
     * and stays null after a reflection failure.
     */
    public static class ConfResponse extends TxtBaseResponse {

        public Object data;


    }

    protected abstract void init();

    private static String confPath;

    /**
     * When non-null, this is read instead of confPath, even if confPath was set later.
     */
    private static URI confPathURI;

    private static String modelPackage;

    /**
     * A null model package falls back to the package of the concrete subclass, not this class.
     */
    protected final void config(final String aConfPath, final String aModelPackage) {
        confPath = aConfPath;
        if (aModelPackage == null) {
            modelPackage = this.getClass().getPackage().getName();
        } else {
            modelPackage = aModelPackage;
        }
    }

    protected final void config(final URI aConfPathUri, final String aModelPackage) {
        confPathURI = aConfPathUri;
        if (aModelPackage == null) {
            modelPackage = this.getClass().getPackage().getName();
        } else {
            modelPackage = aModelPackage;
        }
    }

    @Override
    protected final TxtRspObject processTxtRspContent(final RspState rspState, final String content) {
        ConfResponse res = new ConfResponse();
        HTMLConfiguration conf = new HTMLConfiguration();
        // Element names are lowercased, so rules must name elements in lowercase whatever case the
        // source HTML uses.
        conf.setProperty("http://cyberneko.org/html/properties/names/elems", "lower");
        DOMParser parser = new DOMParser(conf);
        try {
			parser.parse(new InputSource(new StringReader(content)));
			// parsed document
			Document doc = parser.getDocument();
            // Must run before getConfContent so that config values set by the subclass are used
            // for this response.
            init();
            String confText = getConfContent();
            JSONObject confJson = new JSONObject(confText);      
            Object data = Extractor.extract(doc, new JSONRuleTraverser(confJson), modelPackage);
            data = processExtractedData(rspState, data);
            postProcess(data);
            res.data = data;
        } catch (SAXException | IOException | DataException e) {
            LOGGER.error("Get Data Failed!", e);
            res.data = "";
        } catch (IllegalAccessException e) {
            LOGGER.error("Get Data Failed!", e);
        } catch (InstantiationException e) {
            LOGGER.error("Get Data Failed!", e);
        } catch (ClassNotFoundException e) {
            LOGGER.error("Get Data Failed!", e);
        } 
        res = processConfRspContent(rspState, res);
        return res;
    }

    protected Object processExtractedData(final RspState rspState, final Object data) {
        return data;
    }
    
    protected ConfResponse processConfRspContent(final RspState rspState, final ConfResponse res) {
        return res;
    }

    private static String getConfContent() throws IOException {
        if (confPathURI != null) {
            return IOUtils.toString(confPathURI);
        } else {
            return readFile(confPath);
        }
    }

    /**
     * readLine drops line terminators, so lines are joined with nothing between them, which is
     * harmless for JSON unless a string value spans lines.
     */
    private static String readFile(final String name) throws IOException {
        FileReader fr = new FileReader(name);
        BufferedReader br = new BufferedReader(fr);
        StringBuilder sb = new StringBuilder();
        String line = null;
        while ((line = br.readLine()) != null) {
            sb.append(line);
        }
        br.close();
        return sb.toString();
    }

    private void postProcess(Object data) {
        removeTransientRecur(new Data(data));
    }

    // Recursively removes object keys starting with "transient".
    private void removeTransientRecur(final Data data) {
        switch (data.type()) {
            case ARRAY: {
                Iterator i = data.iterator();
                while (i.hasNext()) {
                    removeTransientRecur(new Data(i.next()));
                }
                break;
            }
            case OBJECT: {
                // Each removal ends the scan and restarts it from the first key. With keys a,
                // transientX, b, the first pass recurses into a and removes transientX. The second
                // pass recurses into a again and then into b.
                Boolean keyRemoved = true;
                // restart iteration after each removal
                while (keyRemoved) {
                    keyRemoved = false;
                    Iterator<String> i = data.iterator();
                    while (i.hasNext()) {
                        String key = i.next();
                        if (key.startsWith("transient")) {
                            data.remove(key);
                            keyRemoved = true;
                            break;
                        } else {
                            // Null values are skipped rather than wrapped.
                            if (data.get(key) != null) {
                                removeTransientRecur(data.get(key));
                            }
                        }
                    }
                }
                break;
            }
            default:
                break;

        }
    }
}
