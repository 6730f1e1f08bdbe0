/*
 * Builds model objects and lists from a DOM tree by walking a rule tree alongside it. Each rule's
 * path attribute runs as XPath against the current node. Object rules instantiate a model class
 * from the given package and fill it through setters. Array rules collect one entry per matched
 * node, and string rules turn matched nodes into text. Compiled XPath expressions are shared
 * through a cache keyed by path text.
 */
package cn.fenverel.phone.conf;

import cn.fenverel.phone.conf.Constants.DATA_TYPE;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringEscapeUtils;
import org.jaxen.JaxenException;
import org.jaxen.dom.DOMXPath;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Extractor {
	private final static Logger LOGGER = LoggerFactory.getLogger(Extractor.class);
	public static Object extract(Node node, RuleTraverser rule, String pkg) throws DataException, ClassNotFoundException, InstantiationException, IllegalAccessException {
		// The cache lives only for this call, so each path string is compiled at most once per
		// extraction.
		Map<String, DOMXPath> cache = new HashMap<String, DOMXPath>();
		return extractRecur(node, rule, cache, pkg);
	}
	
	public static Object extractRecur(Node node, RuleTraverser rule, Map<String, DOMXPath> cache, String pkg) throws DataException, 
			ClassNotFoundException, InstantiationException, IllegalAccessException {
		Object data = null;
		String path = rule.getAttribute(Constants.ATTR.PATH);
		List<Node> nodes = null;
		// With no path, or when the XPath fails, nodes stays null: an object rule then keeps the
		// current node and an array rule stays empty.
		if (path != null && !path.isEmpty()) {
			try {
				DOMXPath xpath = getXPath(cache, path);
				nodes = xpath.selectNodes(node);
			}
			catch (JaxenException e) {LOGGER.error("Get DOMXPath Error", e);}
		}

		if (rule.getType() == DATA_TYPE.OBJECT) {
			// An object rule narrows to its first match only; further matches are ignored and no
			// match keeps the parent node.
			if (nodes != null && nodes.size() > 0) node = nodes.get(0);
			// Model names are simple class names under pkg, e.g. model "Phone" with pkg "a.b"
			// loads a.b.Phone, which needs an accessible no-argument constructor.
			Class clazz = Class.forName(pkg + "." + rule.getAttribute(Constants.ATTR.MODEL));
			data = clazz.newInstance();
			ObjectIterator i = rule.getIterator();
			while (i.hasNext()) {
				RuleTraverser childRule = i.next();
				Object childData = null;
				// String children are read directly as text; every other kind recurses with this
				// same node as context.
				if ("String".equals(childRule.getAttribute(Constants.ATTR.MODEL))) childData = extractString(node, childRule, cache);
				else childData = extractRecur(node, childRule, cache, pkg);

				try {
					@SuppressWarnings("rawtypes")
					Class childClazz = null;
					String childModel = childRule.getAttribute(Constants.ATTR.MODEL);
					// The setter's parameter type follows the child model: the three built-in
					// names map to library types, and any other name maps to a model class under
					// pkg.
					switch(childModel) {
					case "String":
						childClazz = String.class;
						break;
					case "List":
						childClazz = List.class;
						break;
					case "Object":
						childClazz = Object.class;
						break;
					default:
						childClazz = Class.forName(pkg + "." + childModel);
						break;
					}
					// E.g. a child named "unit_price" with model String calls
					// setUnitPrice(String); a missing setter or one that throws is logged, and
					// that field keeps the value the new instance had.
					clazz.getMethod("set" + childRule.getFormatName(), childClazz).invoke(data, childData);
				} 
				catch (InvocationTargetException e) {LOGGER.error("extractRecur Failed!", e);}
				catch (NoSuchMethodException e) {LOGGER.error("extractRecur Failed!", e);}
			}
		}
		else if (rule.getType() == DATA_TYPE.ARRAY) {
			// An array rule always yields a list, which is empty when there is no element rule or
			// no node was matched.
			data = new ArrayList<Object>();
			RuleTraverser childRule = rule.getElement();
			if (childRule != null && nodes != null) {
				if ("String".equals(childRule.getAttribute(Constants.ATTR.MODEL))) {
					for (Node childNode : nodes)
						((List<Object>) data).add(extractString(childNode, childRule, cache));
				}
				else {
					// Each matched node becomes the context for one element, in the order the
					// XPath returned them.
					for (Node childNode : nodes)
						((List<Object>) data).add(extractRecur(childNode, childRule, cache, pkg));
				}
			}
		}
		else data = null;
		return data;
	}
	
	public static DOMXPath getXPath(Map<String, DOMXPath> cache, String path) throws JaxenException {
		DOMXPath xpath = null;
		if (cache.containsKey(path)) xpath = cache.get(path);
		else {
			xpath = new DOMXPath(path);
			cache.put(path, xpath);
		}
		return xpath;
	}
	
	public static String extractString(Node node, RuleTraverser rule, Map<String, DOMXPath> cache) {
		String value = rule.getAttribute("value");
		// A fixed value attribute short-circuits extraction, so no XPath runs.
		if (value != null) return value;
			
		String mask = rule.getAttribute("mask");
		Pattern compiled = mask != null ? Pattern.compile(mask) : null;
		Matcher m = null;

		String path = rule.getAttribute(Constants.ATTR.PATH);
		List<Node> nodes = null;
		try {
			DOMXPath xpath = getXPath(cache, path);
			nodes = xpath.selectNodes(node);
		}
		catch (JaxenException e) {LOGGER.error("Get DOMXPath Error", e);}
		
//		extraction logic of application acts from here
		StringBuilder sb = new StringBuilder();
		String extractedData = "";
		// Text from all matched nodes is joined with no separator; no match gives an empty string.
		if (nodes != null && nodes.size() > 0) {
			for (Node selected : nodes) {
				switch (selected.getNodeType()) {
				case Element.ELEMENT_NODE :
					extractedData = getHTML(selected);
					break;
				case Element.ATTRIBUTE_NODE :
					extractedData = selected.getNodeValue().trim();
					break;
				case Element.TEXT_NODE :
					extractedData = selected.getNodeValue().trim();
					if (compiled != null) {
						m = compiled.matcher(extractedData);
						// Masks apply only to text nodes. A mask keeps its first capture group
						// when it matches the whole trimmed text, e.g. mask "Price: (\d+)" on
						// "Price: 42" gives "42"; text that does not match is kept as is.
						extractedData = m.matches() ? m.group(1) : extractedData;
					}
					break;
				default :
					extractedData = "";
					break;
				}	//end of switch
				sb.append(extractedData);
			}	//end of for
		}
		return sb.toString();
	}
	
	private static String getHTML(Node node) {
		StringBuilder sb = new StringBuilder();
		appendHTML(node, sb);
		return sb.toString();
	}
	
	/**
	 * Serializes an element as markup with XML-escaped attribute values. Listed void HTML elements
	 * close with " />" and skip their children; other elements recurse into their children.
	 */
	private static void appendHTML(Node node, StringBuilder sb) {
		switch(node.getNodeType()) {
		case Element.ELEMENT_NODE :
			sb.append("<" + node.getNodeName());	//begin of the tag and name
			NamedNodeMap attrs = node.getAttributes();	//get all the attributes
			int attrLength = attrs.getLength();
			for (int i = 0; i < attrLength; i ++) {	//loop to add each attribute
				Node attr = attrs.item(i);
				sb.append(" " + attr.getNodeName() + "=\"" + StringEscapeUtils.escapeXml10(attr.getNodeValue()) + "\"");
			}
			if (isSelfClosed(node.getNodeName())) {
				sb.append(" />");	//self closed tag
			}
			else {
				sb.append(">");
				/*recursively get all children*/
				NodeList childNodes = node.getChildNodes();
				int childLength = childNodes.getLength();
				for (int i = 0; i < childLength; i ++) {	//loop to recursively get
					Node child = childNodes.item(i);
					appendHTML(child, sb);
				}
				sb.append("</" + node.getNodeName() + ">");
			}
			break;
		case Element.TEXT_NODE :
			// Text is trimmed before escaping, so whitespace between tags disappears; comments and
			// other node types are dropped.
			sb.append(StringEscapeUtils.escapeXml10(node.getNodeValue().trim()));
			break;
		default : break;
		}
	}
	
	private static boolean isSelfClosed(String nodeName) {
		// Matched case-insensitively, so "BR" and "br" both close themselves.
		switch (nodeName.toLowerCase()) {
		case "area":
		case "base":
		case "basefont":
		case "br":
		case "col":
		case "hr":
		case "img":
		case "input":
		case "isindex":
		case "link":
		case "meta":
		case "param":
			return true;
		default:
			return false;
		}
	} 
}
