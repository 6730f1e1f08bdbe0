/*
 * Converts a DefaultProjectImpl to and from an XStream node tree. marshal first syncs the project,
 * then writes one child node per setting, followed by nested lists for media rules, host-port
 * replacements, API ids, response-handler classes and root URLs. Each API's own data is saved
 * through the API persistent manager that persistentMgr gives for its id, so the tree holds only
 * the id. unmarshal walks the child nodes and sets each one it recognises on a new project. It
 * keeps size thresholds and a few names until the end, then restores sources, the request
 * pre-processor, session location and media manager from persistentMgr before initializing the
 * project. Node and property names are taken by index from STRINGS, which is filled once when the
 * class loads.
 */
package cn.fenverel.phone.project.impl;

import cn.fenverel.phone.api.Api;
import cn.fenverel.phone.api.TxtRspContentFormater;
import cn.fenverel.phone.api.impl.DefaultApiImpl;
import cn.fenverel.phone.extension.request.RequestPreProcessor;
import cn.fenverel.phone.project.ProjectConstants;
import cn.fenverel.phone.project.ProjectPersistentMgr;

import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProjectConverter implements Converter {
	
	private static final Logger logger = LoggerFactory.getLogger(ProjectConverter.class);
	
	/**
	 * Every node name, plus the system property's key and default, is read from this table by
	 * index. Reordering or resizing the table therefore changes the XML format that marshal writes
	 * and unmarshal accepts.
	 */
	private static final String[] STRINGS;
	
	static {
		String[] encoded = {
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", ""
		};
		// Each entry is decoded into the same index it came from, so the index references in
		// marshal and unmarshal stay valid.
		String[] decoded = new String[encoded.length];
		for (int n = 0; n < encoded.length; n++) {
			decoded[n] = decode(encoded[n]);
		}
		STRINGS = decoded;
	}
	
	/**
	 * Supplies the project location, per-API persistence managers, resources, Java sources, and
	 * session and media locations to both marshal and unmarshal. Being transient, it is skipped by
	 * Java serialization of the converter.
	 */
	private transient volatile ProjectPersistentMgr persistentMgr;
	/**
	 * Used only when restoring each API through DefaultApiImpl.restoreApi; no other step reads it.
	 */
	private boolean lenient = false;
	
	public ProjectConverter(ProjectPersistentMgr persistentMgr, boolean lenient){
		this.persistentMgr  = persistentMgr;
		this.lenient = lenient;
	}
	
	// each entry is XOR-encoded with a repeating five-value key
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int n = 0; n < chars.length; n++) {
			int key;
			// The key depends only on the character's position. For example, index 7 gives 7 % 5 =
			// 2 and uses the third value, and index 10 wraps back to the first. Because XOR with
			// the same key undoes itself, the same routine also encodes.
			switch (n % 5) {
				case 0:
					key = 106;
					break;
				case 1:
					key = 94;
					break;
				case 2:
					key = 41;
					break;
				case 3:
					key = 33;
					break;
				default:
					key = 60;
					break;
			}
			chars[n] = (char) (chars[n] ^ key);
		}
		// Interning makes equal names share one instance. The comparisons in unmarshal still use
		// equals, so they do not rely on this.
		return new String(chars).intern();
	}
	
	@Override
	public boolean canConvert(@SuppressWarnings("rawtypes") Class clazz) {
		// Exact class equality: a subclass of DefaultProjectImpl is not claimed by this converter.
		return DefaultProjectImpl.class.equals(clazz);
	}
	
	private boolean isPropertyEnabled() {
		// Boolean.parseBoolean is true only for "true" in any letter case. Any other value, or the
		// default when the property is unset, yields false.
		return Boolean.parseBoolean(System.getProperty(STRINGS[0], STRINGS[1]));
	}

	@Override
	public void marshal(Object obj, HierarchicalStreamWriter writer, MarshallingContext context) {

	
		DefaultProjectImpl project = (DefaultProjectImpl) obj;
		// syncState runs before any getter is read, so the nodes below take whatever values it
		// leaves.
		project.syncState();		
		
		// Each scalar setting becomes its own child node, with numbers and booleans written
		// through String.valueOf. The order of the calls below is the order of nodes in the
		// output.
		writer.startNode(STRINGS[68]);
		writer.setValue(project.getId());
		writer.endNode();
		
		writer.startNode(STRINGS[78]);
		writer.setValue(project.getAliasName());
		writer.endNode();
		
		writer.startNode(STRINGS[80]);
		writer.setValue(String.valueOf(project.getPort()));
		writer.endNode();
		
		writer.startNode(STRINGS[82]);
		writer.setValue(String.valueOf(project.getShadowPort()));
		writer.endNode();
		
		writer.startNode(STRINGS[27]);
		writer.setValue(String.valueOf(project.isLocationQuickupEnabled()));
		writer.endNode();
		
		writer.startNode(STRINGS[74]);
		writer.setValue(String.valueOf(project.getIncomingAcceptorThreads()));
		writer.endNode();
		
		writer.startNode(STRINGS[73]);
		writer.setValue(String.valueOf(project.getIncomingWorkerThreads()));
		writer.endNode();
		
		writer.startNode(STRINGS[75]);
		writer.setValue(String.valueOf(project.getOutgoingWorkerThreads()));
		writer.endNode();
		
		writer.startNode(STRINGS[59]);
		writer.setValue(String.valueOf(project.getConnectionTimeoutInMS()));
		writer.endNode();
		
		writer.startNode(STRINGS[63]);
		writer.setValue(String.valueOf(project.getIdleConnectionTimeoutInSeconds()));
		writer.endNode();
		
		writer.startNode(STRINGS[58]);
		writer.setValue(String.valueOf(project.getHandlingLevel()));
		writer.endNode();
		
		
		writer.startNode(STRINGS[92]);
		writer.setValue(String.valueOf(project.getProcessingTimeoutInMS()));
		writer.endNode();
		
		writer.startNode(STRINGS[94]);
		writer.setValue(String.valueOf(project.getMediaCachingMaxThreads()));
		writer.endNode();
		
		writer.startNode(STRINGS[72]);
		writer.setValue(String.valueOf(project.getTable2ImgMaxThreads()));
		writer.endNode();
		
		writer.startNode(STRINGS[85]);
		writer.setValue(String.valueOf(project.getImageStoringOnDiskMaxThreads()));
		writer.endNode();

		
		writer.startNode(STRINGS[77]);
		// unmarshal reads this back through TxtRspContentFormater.valueOf on the upper-cased text,
		// so the text written here must be accepted by valueOf once upper-cased.
		writer.setValue(project.getTxtRspContentFormater().toString());
		writer.endNode();
		
		
		
		writer.startNode(STRINGS[91]);
		writer.setValue(String.valueOf(project.shouldKeepSpecificClosure4JsonRspContent()));
		writer.endNode();
		
		writer.startNode(STRINGS[61]);
		writer.setValue(String.valueOf(project.isMediaCaptureFromTxtResponseEnabled()));
		writer.endNode();
		
		writer.startNode(STRINGS[87]);
		writer.setValue(String.valueOf(project.getMediaCaptureDataSavingIntervalInMinutes()));
		writer.endNode();
		
		writer.startNode(STRINGS[102]);
		writer.setValue(String.valueOf(project.isImageInTxtQuickResponseEnabled()));
		writer.endNode();
		
		writer.startNode(STRINGS[95]);
		writer.setValue(String.valueOf(project.getImageWidthThreshold()));
		writer.endNode();
		
		writer.startNode(STRINGS[88]);
		writer.setValue(String.valueOf(project.getImageHeightThreshold()));
		writer.endNode();
		
		writer.startNode(STRINGS[65]);
		writer.setValue(String.valueOf(project.getImageLargeWidthThreshold()));
		writer.endNode();
		
		writer.startNode(STRINGS[71]);
		writer.setValue(String.valueOf(project.getImageLargeHeightThreshold()));
		writer.endNode();
		
		writer.startNode(STRINGS[64]);
		writer.setValue(String.valueOf(project.getImageThumbnailWidthThreshold()));
		writer.endNode();
		
		writer.startNode(STRINGS[66]);
		writer.setValue(String.valueOf(project.getImageThumbnailHeightThreshold()));
		writer.endNode();
		
		writer.startNode(STRINGS[98]);
		writer.setValue(String.valueOf(project.enableImgShrinkEvenIfDimensionNotExceedThreshold()));
		writer.endNode();
		
		writer.startNode(STRINGS[60]);
		writer.setValue(String.valueOf(project.getImageCacheCapacity()));
		writer.endNode();
		
		
		// A container with two child lists and one node per rule. An empty rule list still
		// produces its empty list node.
		writer.startNode(STRINGS[99]);
		writer.startNode(STRINGS[62]);
		for (String rule : project.getPrimaryMediaRules()){
			writer.startNode(STRINGS[55]);
			writer.setValue(rule);
			writer.endNode();
		}
		writer.endNode();	
		writer.startNode(STRINGS[97]);
		for (String rule : project.getSecondaryMediaRules()){
			writer.startNode(STRINGS[90]);
			writer.setValue(rule);
			writer.endNode();
		}
		writer.endNode();
		writer.endNode();
		
		
		
		// A pair is written only when the replacement target is non-blank. A host whose target is
		// blank is left out and is therefore absent after a reload.
		writer.startNode(STRINGS[84]);		
		for (String host : project.getTobeReplacedHostPorts()){
			String target = project.getTheReplacementTagetHostPort(host);
			if (StringUtils.isNotBlank(target)){
				writer.startNode(STRINGS[57]);
				writer.startNode(STRINGS[79]);
				writer.setValue(host);
				writer.endNode();
				
				writer.startNode(STRINGS[103]);
				writer.setValue(target);
				writer.endNode();
				writer.endNode();
			}
		}		
		writer.endNode();
		
		
		List<String> apiIds = project.getApiIds();
		// Only the id is stored in each node. The API writes itself to its own persistent manager
		// as a side effect of marshalling, and ids for which getApi returns null are skipped
		// entirely.
		writer.startNode(STRINGS[76]);
		for (String apiId : apiIds){
			Api api = project.getApi(apiId);	
			if (api != null) {
				writer.startNode(STRINGS[83]);
				api.save(this.persistentMgr.getApiPersistentMgr(apiId));
				writer.setValue(apiId);
				writer.endNode();
			}
		}
		writer.endNode();
		
		
		writer.startNode(STRINGS[81]);
		for (String apiId : apiIds){
			// One node per API id whose handler class name is non-blank; the other ids get no
			// entry.
			String handlerClazzBinaryName = project.getRspHanlderClassBinaryName(apiId);
			if (StringUtils.isNotBlank(handlerClazzBinaryName)){
				writer.startNode(STRINGS[70]);
				writer.startNode(STRINGS[89]);
				writer.setValue(apiId);
				writer.endNode();
				
				writer.startNode(STRINGS[101]);
				writer.setValue(handlerClazzBinaryName);
				writer.endNode();
				writer.endNode();
			}
		}		
		writer.endNode();	
		
		
		// One node per root URL, in the set's iteration order.
		Set<String> rootUrls = project.listRootUrls();
		writer.startNode(STRINGS[69]);
		for (String rootUrl : rootUrls){
			writer.startNode(STRINGS[56]);
			writer.setValue(rootUrl);
			writer.endNode();
		}
		writer.endNode();
		
		
		
		RequestPreProcessor requestPreProcessor  = project.getRequestPreProcessor();
		// The node is always written. It is empty when there is no pre-processor and otherwise
		// holds the class name, which unmarshal passes to loadRequestPreProcessor.
		if (requestPreProcessor == null){
			writer.startNode(STRINGS[86]);			
			writer.endNode();
		} else {
			writer.startNode(STRINGS[86]);
			writer.setValue((requestPreProcessor.getClass().getName()));
			writer.endNode();
		}
		
		
		// The node is always written, but it carries a value only when the name is non-blank.
		writer.startNode(STRINGS[100]);
		String springBoardManager = project.getSpringBoardManager();
		if (StringUtils.isNotBlank(springBoardManager)){
			writer.setValue(springBoardManager);
		}
		writer.endNode();

		// A fixed shape of nested empty nodes; nothing from the project goes into it.
		writer.startNode(STRINGS[104]);
		writer.startNode(STRINGS[93]);
		writer.startNode(STRINGS[96]);
		writer.endNode();
		writer.startNode(STRINGS[67]);
		writer.endNode();
		writer.endNode();
		writer.endNode();
	}


	@Override
	public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
		// The project starts from persistentMgr's project location, with null as the second
		// argument.
		DefaultProjectImpl proj = new DefaultProjectImpl(persistentMgr.getProjectLoc(), null);
		// Used when no capacity node appears. It is applied after the loop, before the media
		// manager is built, because that step reads it.
		int cacheCapacity = ProjectConstants.IMG_CACHE_CAPACITY;
		
		String nodeName4Proj = null;
		
		// -1 marks a threshold not yet seen. Each width/height pair is applied after the loop only
		// if both halves were read.
		int imgWidthThreshold = -1;
		int imgHeightThreshold = -1;
		int imgLargeWidthThreshold = -1;
		int imgLargeHeightThreshold = -1;
		int imgThumbnailWidthThreshold = -1;
		int imgThumbnailHeightThreshold = -1;
		
		// Both names are held until after the loop, because the pre-processor is loaded only once
		// the sources and the final processing timeout are in place.
		String clzReqPreProcessorName =null;
		
		String springBoardManagerName = null;
			
		// For each top-level child, the reader moves down, the node name is tested against every
		// branch below (separate ifs, not else-if), and the reader moves up at the end. Each
		// nested loop must balance its own moveDown and moveUp so the reader is back at the
		// child's level.
		while(reader.hasMoreChildren()) {
			reader.moveDown();
			nodeName4Proj = reader.getNodeName();
			if (STRINGS[34].equals(nodeName4Proj)){
				String id = reader.getValue();
				if (StringUtils.isNotBlank(id)){
					proj.setId(id);
					// onIdSet is called right after the id is set. A blank id leaves the project's
					// id unchanged and skips this call.
					DefaultProjectImpl.onIdSet(proj);
				}
			}
			if (STRINGS[10].equals(nodeName4Proj)){
				String aliasName = reader.getValue();
				if (StringUtils.isNotBlank(aliasName)){
					proj.setAliasName(aliasName);
				} 
			}
			if (STRINGS[48].equals(nodeName4Proj)){
				String portValue = reader.getValue();
				// StringUtils.isNumeric accepts only digits, so "-1", "+80", " 80" or an empty
				// value leave the project's default in place. A digit string past the int range,
				// such as "99999999999", still throws NumberFormatException out of
				// Integer.valueOf.
				if (StringUtils.isNotBlank(portValue) && StringUtils.isNumeric(portValue)){
					proj.setPort(Integer.valueOf(portValue));
				} 
			}
			if (STRINGS[40].equals(nodeName4Proj)){
				String shadowPortValue = reader.getValue();
				if (StringUtils.isNotBlank(shadowPortValue) && StringUtils.isNumeric(shadowPortValue)){
					proj.setShadowPort(Integer.valueOf(shadowPortValue));
				} 
			}
			if (STRINGS[27].equals(nodeName4Proj)) {
				// Boolean.valueOf gives true only for "true" in any letter case. Anything else
				// sets false rather than keeping a default.
				proj.setLocationQuickupEnabled(Boolean.valueOf(reader.getValue()));
			}
			if (STRINGS[46].equals(nodeName4Proj)){
				String incomingAcceptorThreadsValue = reader.getValue();
				if (StringUtils.isNotBlank(incomingAcceptorThreadsValue) && StringUtils.isNumeric(incomingAcceptorThreadsValue)){
					proj.setIncomingAcceptorThreads(Integer.valueOf(incomingAcceptorThreadsValue).intValue());
				} 
			}
			if (STRINGS[11].equals(nodeName4Proj)){
				String incomingWorkerThreadsValue = reader.getValue();
				if (StringUtils.isNotBlank(incomingWorkerThreadsValue) && StringUtils.isNumeric(incomingWorkerThreadsValue)){
					proj.setIncomingWorkerThreads(Integer.valueOf(incomingWorkerThreadsValue));
				} 
			}
			if (STRINGS[28].equals(nodeName4Proj)){
				String outgoingWorkerThreadsValue = reader.getValue();
				if (StringUtils.isNotBlank(outgoingWorkerThreadsValue) && StringUtils.isNumeric(outgoingWorkerThreadsValue)){
					proj.setOutgoingWorkerThreads(Integer.valueOf(outgoingWorkerThreadsValue));
				} 
			}
			if (STRINGS[6].equals(nodeName4Proj)){	
				String connTimeoutInMillisecondsValue = reader.getValue();
				if (StringUtils.isNotBlank(connTimeoutInMillisecondsValue) && StringUtils.isNumeric(connTimeoutInMillisecondsValue)){
					proj.setConnectionTimeoutInMS(Integer.valueOf(connTimeoutInMillisecondsValue).intValue());
				} 
			}
			if (STRINGS[8].equals(nodeName4Proj)){
				String idleConnTimeoutInSecondsValue = reader.getValue();
				if (StringUtils.isNotBlank(idleConnTimeoutInSecondsValue) && StringUtils.isNumeric(idleConnTimeoutInSecondsValue)){
					proj.setIdleConnectionTimeoutInSeconds(Integer.valueOf(idleConnTimeoutInSecondsValue).intValue());
				} 
			}
			if (STRINGS[44].equals(nodeName4Proj)){
				String handlingLevelValue = reader.getValue();
				if (StringUtils.isNotBlank(handlingLevelValue) && StringUtils.isNumeric(handlingLevelValue)){
					proj.setHandlingLevel(Integer.valueOf(handlingLevelValue).intValue());
				} 
			}
			if (STRINGS[2].equals(nodeName4Proj)){
				String processingTimeoutValue = reader.getValue();
				if (StringUtils.isNotBlank(processingTimeoutValue) && StringUtils.isNumeric(processingTimeoutValue)){
					proj.setProcessingTimeoutInMS(Integer.valueOf(processingTimeoutValue).intValue());
				} 
			}
			if (STRINGS[41].equals(nodeName4Proj)){
				String mediaCachingMaxThreadsValue = reader.getValue();
				if (StringUtils.isNotBlank(mediaCachingMaxThreadsValue) && StringUtils.isNumeric(mediaCachingMaxThreadsValue)){
					proj.setMediaCachingMaxThreads(Integer.valueOf(mediaCachingMaxThreadsValue).intValue());
				} 
			}
			if (STRINGS[36].equals(nodeName4Proj)){
				String table2imgMaxThreadsValue = reader.getValue();
				if (StringUtils.isNotBlank(table2imgMaxThreadsValue) && StringUtils.isNumeric(table2imgMaxThreadsValue)){
					proj.setTable2ImgMaxThreads(Integer.valueOf(table2imgMaxThreadsValue));
				} 
			}
			if (STRINGS[13].equals(nodeName4Proj)){
				String imgStoringOnDiskMaxThreadsValue = reader.getValue();
				if (StringUtils.isNotBlank(imgStoringOnDiskMaxThreadsValue) && StringUtils.isNumeric(imgStoringOnDiskMaxThreadsValue)){
					proj.setImageStoringOnDiskMaxThreads(Integer.valueOf(imgStoringOnDiskMaxThreadsValue).intValue());
				} 
			}
			if (STRINGS[31].equals(nodeName4Proj)){
				proj.setMediaCaptureFromTxtResponseEnabled(Boolean.valueOf(reader.getValue()));
			}
			if (STRINGS[32].equals(nodeName4Proj)){
				// Unlike the guarded numeric nodes, a blank or non-numeric value here throws
				// NumberFormatException, which leaves unmarshal. The same holds for the threshold
				// and capacity nodes below.
				proj.setMediaCaptureDataSavingIntervalInMinutes(Integer.valueOf(reader.getValue()).intValue());
			}
			if (STRINGS[12].equals(nodeName4Proj)){
				proj.setImageInTxtQuickResponseEnabled(Boolean.valueOf(reader.getValue()));
			}
			if (STRINGS[3].equals(nodeName4Proj)){
				// A value that upper-cases to a name valueOf does not know throws
				// IllegalArgumentException out of unmarshal.
				proj.setTxtRspContentFormater(TxtRspContentFormater.valueOf(reader.getValue().toUpperCase()));
			}
			if (STRINGS[38].equals(nodeName4Proj)){
				// Upper-casing does not change the result, because Boolean.valueOf ignores case.
				proj.keepSpecificClosure4JsonRspContent(Boolean.valueOf(reader.getValue().toUpperCase()));
			}
			if (STRINGS[29].equals(nodeName4Proj)){
				// Thresholds are only collected here; see the pair checks after the loop.
				imgWidthThreshold = Integer.valueOf(reader.getValue());
			}
			if (STRINGS[37].equals(nodeName4Proj)){
				imgHeightThreshold = Integer.valueOf(reader.getValue());
			}
			if (STRINGS[4].equals(nodeName4Proj)){
				imgLargeWidthThreshold = Integer.valueOf(reader.getValue());
			}
			if (STRINGS[35].equals(nodeName4Proj)){
				imgLargeHeightThreshold = Integer.valueOf(reader.getValue());
			}
			if (STRINGS[33].equals(nodeName4Proj)){
				imgThumbnailWidthThreshold = Integer.valueOf(reader.getValue());
			}
			if (STRINGS[30].equals(nodeName4Proj)){
				imgThumbnailHeightThreshold = Integer.valueOf(reader.getValue());
			}
			if (STRINGS[15].equals(nodeName4Proj)){
				proj.setImgShrinkEvenIfDimensionNotExceedThreshold(Boolean.valueOf(reader.getValue()).booleanValue());
			}
			if (STRINGS[19].equals(nodeName4Proj)){
				cacheCapacity = Integer.valueOf(reader.getValue());
			}
			
			// Two levels deep. The outer children hold rule lists, and within the two recognised
			// lists only nodes with the matching name become rules. Every other node is stepped
			// over by its moveUp.
			if (STRINGS[50].equals(nodeName4Proj)){
				while(reader.hasMoreChildren()){
					reader.moveDown();
					if (STRINGS[47].equals(reader.getNodeName())){
						while(reader.hasMoreChildren()){
							reader.moveDown();
							if (STRINGS[54].equals(reader.getNodeName())){
								proj.addPrimaryMediaRule(reader.getValue());
							}
							reader.moveUp();
						}
					}
					if (STRINGS[24].equals(reader.getNodeName())){
						while(reader.hasMoreChildren()){
							reader.moveDown();
							if (STRINGS[25].equals(reader.getNodeName())){
								proj.addSecondaryMediaRule(reader.getValue());
							}
							reader.moveUp();
						}
					}
					reader.moveUp();
				}
			}

			if (STRINGS[23].equals(nodeName4Proj)){
				while(reader.hasMoreChildren()){
					reader.moveDown();
					if (STRINGS[51].equals(reader.getNodeName())){								
						String apiId = reader.getValue();
						logger.debug(STRINGS[49] + apiId);
						try {
							// If an API fails to restore, only the exception message is logged and
							// that API is left out. The remaining APIs and the rest of the project
							// still load.
							proj.addApi(DefaultApiImpl.restoreApi(this.persistentMgr.getApiPersistentMgr(apiId), lenient));								
						} catch (Exception e) {
							logger.error(e.getMessage());
						}		
					} 			
					reader.moveUp();
				}
			}
			
			if (STRINGS[43].equals(nodeName4Proj)){
				while(reader.hasMoreChildren()){
					reader.moveDown();
					if (STRINGS[14].equals(reader.getNodeName())){
						String apiId = null;
						String rspHandlerClassBinaryName = null;
						// The id and class-name children may come in either order. The association
						// is made only if both end up non-blank.
						while(reader.hasMoreChildren()){
							reader.moveDown();
							if (STRINGS[45].equals(reader.getNodeName())){
								apiId = reader.getValue();
							} 
							if (STRINGS[26].equals(reader.getNodeName())){
								rspHandlerClassBinaryName = reader.getValue();
							}
							reader.moveUp();
						}
						if (StringUtils.isNotBlank(apiId) && StringUtils.isNotBlank(rspHandlerClassBinaryName)){
							proj.associateApiWithRspHandlerName(apiId, rspHandlerClassBinaryName);
						}
					}
					reader.moveUp();									
				}
			}

			if (STRINGS[17].equals(nodeName4Proj)){
				while(reader.hasMoreChildren()){
					reader.moveDown();
					if (STRINGS[20].equals(reader.getNodeName())){
						String tobeReplacedHostPort = null;
						String theReplacementTagetHostPort = null;
						// As with handler pairs, the two host-port children may come in either
						// order, and the replacement is recorded only when both are non-blank.
						while(reader.hasMoreChildren()){
							reader.moveDown();
							if (STRINGS[5].equals(reader.getNodeName())){
								tobeReplacedHostPort = reader.getValue();
							} 
							if (STRINGS[39].equals(reader.getNodeName())){
								theReplacementTagetHostPort = reader.getValue();
							}
							reader.moveUp();
						}
						if (StringUtils.isNotBlank(tobeReplacedHostPort) && StringUtils.isNotBlank(theReplacementTagetHostPort)){
							proj.updateHostPortReplacementIndex(tobeReplacedHostPort, theReplacementTagetHostPort);
						}
					}
					reader.moveUp();									
				}
			}
			
			if (STRINGS[42].equals(nodeName4Proj)){
				while(reader.hasMoreChildren()){
					reader.moveDown();
					if (STRINGS[22].equals(reader.getNodeName())){
						// Each matching child adds one root URL; other children are stepped over.
						proj.addRootUrl(reader.getValue());
					}
					reader.moveUp();									
				}
			}
			
			// Two different node names feed the same variable, so whichever of them comes later in
			// the document sets the pre-processor name.
			if (STRINGS[53].equals(nodeName4Proj)){
				clzReqPreProcessorName = reader.getValue();
			}
			if (STRINGS[18].equals(nodeName4Proj)){
				clzReqPreProcessorName = reader.getValue();
			}
			if (STRINGS[21].equals(nodeName4Proj)){
				springBoardManagerName = reader.getValue();
			}
			
			if (STRINGS[7].equals(nodeName4Proj)){
				while(reader.hasMoreChildren()){
					reader.moveDown();
					if (STRINGS[9].equals(reader.getNodeName())){
						String resourceKey = null;
						String resourceName = null;
						// Key and resource name may come in either order.
						while(reader.hasMoreChildren()){
							reader.moveDown();
							if (STRINGS[16].equals(reader.getNodeName())){
								resourceKey = reader.getValue();
							}
							if (STRINGS[52].equals(reader.getNodeName())){
								resourceName = reader.getValue();
							}
							reader.moveUp();
						}
						// This check is for null only, so unlike the other pairs an empty key or
						// name still registers a resource.
						if (resourceKey != null && resourceName != null){
							DefaultProjectImpl.registerResource(proj, resourceKey, this.persistentMgr.getResource(resourceName));
						}
					}
					reader.moveUp();
				}
			}
			
			// Pairs with the moveDown at the top of the loop so that the next sibling can be read.
			reader.moveUp();
		}
		
		// For example, a width of 800 with no height node leaves both values unapplied, and the
		// project keeps its own size threshold.
		if (imgWidthThreshold != -1 && imgHeightThreshold != -1){
			proj.setImageSizeThreshold(imgWidthThreshold, imgHeightThreshold);
		} 
		if (imgLargeWidthThreshold != -1 && imgLargeHeightThreshold != -1){
			proj.setImageLargeSizeThreshold(imgLargeWidthThreshold, imgLargeHeightThreshold);
		}
		if (imgThumbnailWidthThreshold != -1 && imgThumbnailHeightThreshold != -1){
			proj.setImageThumbnailSizeThreshold(imgThumbnailWidthThreshold, imgThumbnailHeightThreshold);
			
		}
		
		// the system property switches to single threads and fixed timeouts
		if (isPropertyEnabled()){
			// Runs after every node has been read, so these values override whatever the document
			// gave for threads and timeouts.
			proj.setIncomingAcceptorThreads(1);
			proj.setIncomingWorkerThreads(1);
			proj.setOutgoingWorkerThreads(1);
			proj.setConnectionTimeoutInMS(300000);
			proj.setProcessingTimeoutInMS(600000);
		}

		// Done after the loop because the formatter node and the closure flag may come in either
		// order.
		proj.getTxtRspContentFormater().keepSpecificJsonClosure(proj.shouldKeepSpecificClosure4JsonRspContent());
		
		proj.setImageCacheCapacity(cacheCapacity);
				
		// Java sources are loaded from persistentMgr's source, class-output and library locations
		// after all settings are in place.
		DefaultProjectImpl.loadAllJavaSrcs(proj, this.persistentMgr.getJavaSources(), this.persistentMgr.getUserLogicJavaSrcLoc(), 
				this.persistentMgr.getUserLogicClazzBinLoc(), this.persistentMgr.getThirdPartyLibsLoc());

		// State is synced once the settings and sources are loaded, and before the pre-processor,
		// session and media manager steps that follow.
		proj.syncState();

		// Receives the processing timeout after any system-property override. A name left null
		// because no node was found is passed on unchanged.
		proj.loadRequestPreProcessor(clzReqPreProcessorName, proj.getProcessingTimeoutInMS());
		
		proj.setSpringBoardManager(springBoardManagerName);
		
		// The session file location is looked up by the project's id, so it depends on the id node
		// read earlier.
		DefaultProjectImpl.setSessionFileLoc(proj, this.persistentMgr.getSessionFileLoc(DefaultProjectImpl.getIdOf(proj)));
		
		// Built from the capture interval, both rule lists and the cache capacity, all of which
		// are final at this point.
		proj.setMediaManager(MediaManagerRestorer.restoreMediaManager(this.persistentMgr.getProjectMediaLoc(DefaultProjectImpl.getIdOf(proj)), 
				proj.getMediaCaptureDataSavingIntervalInMinutes(), proj.getPrimaryMediaRules(), proj.getSecondaryMediaRules(), proj.getImageCacheCapacity()));
		// Called last, once every setting, source, handler and manager has been set.
		proj.initialize();					
		
		return proj;
	}
}
