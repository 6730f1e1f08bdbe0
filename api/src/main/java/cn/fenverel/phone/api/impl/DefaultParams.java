/*
 * Holds named string parameters in insertion order, each with two per-name flags (value encoding
 * and semicolon section tail), plus an optional one-to-one alias per name and a separate set of
 * ignored names. Values, flags, aliases and ignore marks are kept in independent maps, all keyed
 * by the parameter name. The nested converter lets XStream write each parameter as an element of
 * child nodes and rebuild a DefaultParams from that form. During rebuilding every stored name gets
 * an alias, which falls back to the name itself.
 */
package cn.fenverel.phone.api.impl;

import cn.fenverel.phone.api.ImmutableParams;
import cn.fenverel.phone.api.Params;

import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultParams implements Params {
	
	private static final String[] lookupStrings;
	// XOR-decodes the string table with a five-character key
	static {
		String[] encoded = { "", "" };
		String[] lookupTable = new String[encoded.length];
		for (int i = 0; i < encoded.length; i++) {
			char[] chars = encoded[i].toCharArray();
			int m = 0;
			while (m < chars.length) {
				char key;
				switch (m % 5) {
				case 0:
					key = 32;
					break;

				case 1:
					key = 79;
					break;
					
				case 2:
					key = 44;
					break;
					
				case 3:
					key = 3;
					break;
					
				default:
					key = 38;
					break;
				}
				chars[m] = (char) (chars[m] ^ key);
				m++;
			}
			lookupTable[i] = new String(chars).intern();
		}
		lookupStrings = lookupTable;
	}

    /**
     * The pattern text comes from the class's static table, which is filled before any instance
     * field initializer runs; matching is case-insensitive and lets dot cross line breaks.
     */
    private Pattern flippedNamePattern = Pattern.compile(lookupStrings[0], Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    /**
     * The LinkedHashMap gives getParamNames, marshal and addParams a stable insertion order;
     * storing an existing name again keeps its first position.
     */
    private Map paramValues = new LinkedHashMap();
    private Map aliasToRealName = new HashMap();
    /**
     * Inverse of aliasToRealName; setAliasNameFor keeps the two maps in step so each name has at
     * most one alias.
     */
    private Map realNameToAlias = new HashMap();
    private Map valueEncodingFlags = new HashMap();
    private Map semicolonTailFlags = new HashMap();
    /**
     * Starts at 1 and only grows, so successive flipped parameters get suffixes 1, 2, 3 and so on
     * for the life of the instance.
     */
    private int flipCounter = 1;
    private Map ignoredNames = new HashMap();
    
    public DefaultParams() {}
    
    @Override
    public void addParam(String name, String value, boolean quotingValue, boolean semicolonTail) {
        // Blank names are dropped silently, so no entry, flag or alias can ever be keyed by a
        // blank name.
        if (StringUtils.isNotBlank(name)) {
        	String actualValue = value;
        	// Null is stored as an empty string, so getParam returns null only for names that were
        	// never added; totoalEquals relies on this.
        	if (actualValue == null) {
        		actualValue = "";
        	}
        	
        	paramValues.put(name, actualValue);
        	// The flags are overwritten on every call, even when the name already exists.
        	this.valueEncodingFlags.put(name, quotingValue);
        	semicolonTailFlags.put(name, semicolonTail);
        }
    }
    
    @Override
    public void updateParam(String name, String value) {
        if (StringUtils.isNotBlank(name)) {
            // Reuses the current flags. For a name not yet present the defaults apply (encoding
            // on, no semicolon tail), so this call also adds the name.
            addParam(name, value, isParamValueEncodingEnabled(name), isSemicolonAsTheSectionTail(name));
        }
    }
    
    @Override
    public void addParamByFlippingNameToValue(String value, boolean rfc822ValueEncoding, boolean semicolonSectionTail) {
    	
    	int index = flipCounter;
    	
    	// The name is the table prefix followed by the counter. For example, the third call
    	// appends 3, and addParam replaces any entry already stored under that name.
    	String name = lookupStrings[1];
    	name += index;
    	
    	addParam(name, value, rfc822ValueEncoding, semicolonSectionTail);
    	flipCounter++;
    }
    
    @Override
    public void addParams(Params parameters) {
        if (parameters == null) {
            return;
        }
        
        // Copies values and both flags but not aliases or ignore marks, and overwrites entries
        // that share a name.
        Iterator nameItr = parameters.getParamNames().iterator();
        while (nameItr.hasNext()) {
            String name = (String) nameItr.next();
            String realValue = parameters.getParam(name);
            
            addParam(name, realValue, parameters.isParamValueEncodingEnabled(name), parameters.isSemicolonAsTheSectionTail(name));
        }
    }
    
    @Override
    public String getParam(String name) {
        return (String) paramValues.get(name);
    }
    
    @Override
    public boolean isParamValueEncodingEnabled(String name) {
        if (this.valueEncodingFlags.containsKey(name)) {
            // The flag defaults to true when the name has no recorded flag, which marshal relies
            // on by writing the flag only when it is false.
            return ((Boolean)this.valueEncodingFlags.get(name)).booleanValue();
        }
        return true;
    }
    
    @Override
    public boolean isSemicolonAsTheSectionTail(String name) {
        if (semicolonTailFlags.containsKey(name)) {
            return ((Boolean) semicolonTailFlags.get(name)).booleanValue();
        }
        // The flag defaults to false, which is why marshal writes it only when it is true.
        return false;
    }
    
    @Override
    public Set getParamNames() {
        // Returns the live key set view, so later additions appear in it in insertion order.
        return paramValues.keySet();
    }
    
    public Map getAlias2RealNameMapping() {
        // Read-only view; changes must go through setAliasNameFor.
        return Collections.unmodifiableMap(this.aliasToRealName);
    }
    
    public static Params getEmptyDefaultParams() {
        return new DefaultParams();
    }
    
    @Override
    public boolean containsName(String name) {
        if (StringUtils.isNotBlank(name)) {
            return paramValues.containsKey(name);
        }
        return false;
    }
    
    public static Converter getStorageConverter() {
        return new DefaultParamsConverter();
    }
    
    @Override
	public boolean keysetEquals(ImmutableParams rside) {
        // Only names are compared, so the order of insertion and the stored values do not matter
        // here.
        return getParamNames().equals(rside.getParamNames());
    }
    
    @Override
    public boolean totoalEquals(ImmutableParams rside) {
        if (keysetEquals(rside)) {
            String key;
            for(Iterator itr = rside.getParamNames().iterator(); itr.hasNext(); ) {
            	key = (String) itr.next();
                // getParam(key) cannot be null at this point, because the key sets are equal and
                // stored values are never null.
                if (!getParam(key).equals(rside.getParam(key))) {
                	return false;
                }
            }
            
            return true;
            
        }
        return false;
    }
    
    @Override
	public int count() {
        return getParamNames().size();
    }
    
    @Override
	public boolean isEmpty() {
        return getParamNames().isEmpty();
    }
    
    @Override
	public boolean isNameToValueFlippedParam(String name) {
        // Checks the whole name against the pattern, not a substring.
        return flippedNamePattern.matcher(name).matches();
    }
    
    @Override
	public boolean containsAliasName(String alias) {
        if (StringUtils.isNotBlank(alias)) {
            return this.aliasToRealName.containsKey(alias);
        }
        return false;
    }
    
    @Override
	public String updateParamByAliasName(String alias, String value) {
        String realName = null;
        if (StringUtils.isNotBlank(alias)) {
            realName = (String) this.aliasToRealName.get(alias);
        }
        
        if (realName != null) {
            // Keeps the real name's existing flags. The caller gets back the real name, or null
            // when the alias is blank or unknown.
            addParam(realName, value, isParamValueEncodingEnabled(realName), isSemicolonAsTheSectionTail(realName));
        }
        
        return realName;
    }
    
    @Override
	public void setAliasNameFor(String name, String alias) {
        // An alias already in use, even by this same name, makes the call a no-op. A blank alias
        // passes this check, because containsAliasName rejects blanks.
        if (containsName(name) && !containsAliasName(alias)) {
        	String oldAlias;
            // Unmapping the previous alias first stops two aliases from pointing at the same name.
            if (null != (oldAlias = (String) this.realNameToAlias.get(name))) {
            	this.aliasToRealName.remove(oldAlias);
            }
            
            this.aliasToRealName.put(alias, name);
            realNameToAlias.put(name, alias);
        }
    }
    
    @Override
	public boolean shouldIgnore(String name) {
        if (StringUtils.isNotBlank(name)) { 
            // Ignore marks are independent of stored parameters, so a name can be ignored before
            // it is added, and nothing here clears a mark.
            Boolean ignore = (Boolean) ignoredNames.get(name);
            if (ignore == null) {
            	return false;
            }
            
            return ignore.booleanValue();
        }
        return false;
    }
    
    @Override
	public void ignore(String name) {
        if (StringUtils.isNotBlank(name)) {
            this.ignoredNames.put(name, Boolean.valueOf(true));
        }
    }
    
    public static class DefaultParamsConverter implements Converter {

		private  static final Logger logger;
		private static final String[] lookupStrings;
		// XOR-decodes the string table with a five-character key
		static {
			String[] encoded = { "", "", "", "", "", "", "", "", "", "" };
			String[] lookupTable = new String[encoded.length];
			for (int i = 0; i < encoded.length; i++) {
				char[] chars = encoded[i].toCharArray();
				int m = 0;
				while (m < chars.length) {
					char key;
					switch (m % 5) {
					case 0:
						key = 57;
						break;
						
					case 1:
						key = 32;
						break;
						
					case 2:
						key = 110;
						break;
						
					case 3:
						key = 34;
						break;
						
					default:
						key = 33;
						break;
					}
					chars[m] = (char) (chars[m] ^ key);
					m++;
				}
				lookupTable[i] = new String(chars).intern();
			}
			lookupStrings = lookupTable;
			logger = LoggerFactory.getLogger(DefaultParamsConverter.class);
		}
		
        @Override
		public boolean canConvert(Class type) {
            // Claims every ImmutableParams implementation, but only DefaultParams instances have
            // their aliases written.
            return ImmutableParams.class.isAssignableFrom(type);
        }

        @Override
		public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context) {

            ImmutableParams paramsToMarshall = (ImmutableParams) source;
            Iterator nameItr = paramsToMarshall.getParamNames().iterator();
            while (nameItr.hasNext()) {
                String name = (String) nameItr.next();
                // One element per parameter, with its child nodes nested between this startNode
                // and the endNode at the end of the loop.
                writer.startNode(lookupStrings[9]);
                {
	                writer.startNode(lookupStrings[6]);
	                writer.setValue(name);
	                writer.endNode();
                }
                
                // The alias map is private to DefaultParams and reachable only from this nested
                // class, so other implementations are written without an alias.
                String alias = paramsToMarshall instanceof DefaultParams
                		? (String) ((DefaultParams) paramsToMarshall).realNameToAlias.get(name) : null;
                if (alias != null) {
	                writer.startNode(lookupStrings[3]);
	                writer.setValue(alias);
	                writer.endNode();
                }
                
                {
	                writer.startNode(lookupStrings[5]);
	                writer.setValue(paramsToMarshall.getParam(name));
	                writer.endNode();
                }
                
                {
                	// Flags equal to their defaults are left out. unmarshal starts from the same
                	// defaults (quoting true, tail false), so an omitted node means the default.
                	if (!paramsToMarshall.isParamValueEncodingEnabled(name)) {
                		writer.startNode(lookupStrings[8]);
                		writer.setValue(String.valueOf(paramsToMarshall.isParamValueEncodingEnabled(name)));
                		writer.endNode();
                	}
                }
                
                {
                	if (paramsToMarshall.isSemicolonAsTheSectionTail(name)) {
                		writer.startNode(lookupStrings[7]);
                		writer.setValue(String.valueOf(paramsToMarshall.isSemicolonAsTheSectionTail(name)));
                		writer.endNode();
                	}
                }
                
                writer.endNode();
            }
        }
        
        @Override
		public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
        	
            DefaultParams paramsInstance = new DefaultParams();
            while (reader.hasMoreChildren()) {
                reader.moveDown();
                // Fields reset for every parameter element; a missing child leaves the value empty
                // and the flags at their defaults.
                String name = "", alias = "", value = "";
                boolean rfc822Quoting = true;
                boolean semicolonSectionTail = false;
                while (reader.hasMoreChildren()) {
                    reader.moveDown();
                    // Child nodes are matched by name against the table, and unmatched nodes are
                    // skipped. When a node name repeats, the last value read wins.
                    if (lookupStrings[1].equals(reader.getNodeName())) {
                        name = reader.getValue();
                    }
                    if (lookupStrings[3].equals(reader.getNodeName())) {
                        alias = reader.getValue();
                    }
                    if (lookupStrings[2].equals(reader.getNodeName())) {
                        value = reader.getValue();
                    }
                    if (lookupStrings[4].equals(reader.getNodeName())) {
                        // Boolean.valueOf yields true only for "true" in any letter case, so any
                        // other text turns the flag off.
                        rfc822Quoting = Boolean.valueOf(reader.getValue());
                    }
                    if (lookupStrings[0].equals(reader.getNodeName())) {
                        semicolonSectionTail = Boolean.valueOf(reader.getValue());
                    }
                    
                    reader.moveUp();
                }
                
                // Elements without a usable name are dropped along with their value and flags.
                if (StringUtils.isNotBlank(name)) {
                	
                    paramsInstance.addParam(name, value, rfc822Quoting, semicolonSectionTail);
                    
                    // Falling back to the name means every restored parameter has an alias. If
                    // that alias is already taken by an earlier entry, setAliasNameFor leaves this
                    // name without one.
                    if (StringUtils.isBlank(alias)) {
                    	alias = name;
                    }
                    
                    paramsInstance.setAliasNameFor(name, alias);
                }
                
                reader.moveUp();
            }
            return paramsInstance;
        }
    }
}
