/*
 * Turns a raw text response into a TxtRspObject by handing it to the subclass's
 * processTxtRspContent. When a media manager is set and the core.enableAutoMediaProcessing system
 * property is true, it also captures media from the raw text first and injects the registered
 * media into the result afterwards. The register methods fill mediasInfo while the subclass is
 * processing, and that map is handed to injectMedias. The link, trim, table and HTML-to-text
 * helpers pass work to the media manager, filling in host, context path and key parameters from
 * getContextInfo; most of them return their input when no manager is set.
 */
package cn.fenverel.phone.extension.response.impl;

import cn.fenverel.phone.extension.response.Media;
import cn.fenverel.phone.extension.response.MediaManager;
import cn.fenverel.phone.extension.response.MediaTypesInTxtRsp;
import cn.fenverel.phone.extension.response.RspState;
import cn.fenverel.phone.extension.response.TxtMedia;
import cn.fenverel.phone.extension.response.TxtRspObject;

import java.util.ArrayList;
import java.util.Hashtable;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.safety.Whitelist;
import org.jsoup.select.Elements;

public abstract class TxtRspHandler extends AbstractRspHandler {
	/**
	 * Set at most once by setMediaManager; while it is null, media capture, injection, link
	 * rewriting and registration do nothing.
	 */
	private MediaManager mediaManager = null;
	/**
	 * Holds one list per media type; the lists grow with each registration and the whole map goes
	 * to injectMedias.
	 */
	private Hashtable<MediaTypesInTxtRsp , ArrayList<Media>> mediasInfo = new Hashtable<MediaTypesInTxtRsp , ArrayList<Media>>();
	
	public final Object processRspContentWithTimeout(RspState rspState,Object originalRspContent){
		// The property is read on every call, so it can change at run time; Boolean.valueOf is
		// false for any value except "true", ignoring case.
		boolean autoMediaProcessing = Boolean.valueOf(System.getProperty("core.enableAutoMediaProcessing", "false"));
		if(mediaManager!=null&&autoMediaProcessing){
			// The content must be a String here; the casts fail for any other type.
			mediaManager.captureMedias(getContextInfo("request_context_path"), (String)originalRspContent);
		}
		// Capture uses the raw content before the subclass runs, and injection runs after it, so
		// images or docs registered during processing are in mediasInfo by then.
		TxtRspObject txtRspObj = processTxtRspContent(rspState,(String)originalRspContent);
		if(mediaManager!=null&&autoMediaProcessing){
			mediaManager.injectMedias(txtRspObj,getContextInfo("reactor_hostport"),
										getContextInfo("request_context_path"),
										mediasInfo,
										getContextInfo("apikey_param"));
		}
		if(txtRspObj==null)
			txtRspObj = new ExceptionResponse("Internal Server Error!");
		return txtRspObj;
	}
	
	public final RspState checkRspContentStateWithTimeout(Object originalRspContent){
		// A non-String response is marked Exception, and a null state from the subclass falls back
		// to Login.
		RspState state = RspState.Login;
		if(!(originalRspContent instanceof String))
			state=RspState.Exception;
		else
			state = checkTxtRspContentState((String)originalRspContent);
		if(state==null)
			state = RspState.Login;
		return state;
	}
	
	public final boolean isTextHandler(){
		return true;
	}
	
	public final boolean isImageHandler(){
		return false;
	}
	
	protected String removeAllHtmlTags(String originalContent){
        // text() collapses whitespace, so line breaks are lost; the next method keeps them.
        return Jsoup.parse(originalContent).text();
	}

	protected String removeAllHtmlTagsAndKeepLineBreaks(String originalContent){
		// With no tags allowed, clean strips all markup, and prettyPrint(false) keeps the source
		// line breaks. Clean escapes entities, so unescaping turns "&amp;" back into "&".
		return StringEscapeUtils.unescapeHtml4(
				Jsoup.clean(originalContent, "",Whitelist.none(), new Document.OutputSettings().prettyPrint(false))
		);
	}
	
	protected String removeAllHtmlTagAttributes(String originalContent){
		// The relaxed whitelist keeps common structural tags plus id, name and class on every tag;
		// other attributes are dropped and newlines are taken out of the result.
		return StringUtils.remove(Jsoup.clean(originalContent,Whitelist.relaxed().addAttributes(":all", "id").addAttributes(":all", "name").addAttributes(":all", "class")),"\n");
	}
	
	public final String updateLinksTobeFullPath(String originalContent){
		return updateLinksTobeFullPath(originalContent,getContextInfo("request_context_path"));
	}
	
	public final String updateLinksTobeFullPath(String originalContent,String contextPath){
		// Only null falls back to the request context path; an empty string is passed on as given.
		if(contextPath==null)
			contextPath = getContextInfo("request_context_path");
		if(mediaManager!=null)
			return mediaManager.updateLinksTobeFullPath(originalContent, contextPath);
		return originalContent;
	}
	
	public final String filterLinkResources(String originalContent){
		return filterLinkResources(originalContent,getContextInfo("request_context_path"));
	}
	
	public final String filterLinkResources(String originalContent,String contextPath){
		if(contextPath==null)
			contextPath = getContextInfo("request_context_path");
		if(mediaManager!=null)
			return mediaManager.filterLinkResource(originalContent,getContextInfo("reactor_hostport"), contextPath, getContextInfo("apikey_param"),false);
		return originalContent;
	}
	
	public final String filterLinkResources(String originalContent,boolean forceTransformLinks){
		return filterLinkResources(originalContent,getContextInfo("request_context_path"),forceTransformLinks);
	}
	
	public final String filterLinkResources(String originalContent,String contextPath,boolean forceTransformLinks){
		if(contextPath==null)
			contextPath = getContextInfo("request_context_path");
		if(mediaManager!=null)
			return mediaManager.filterLinkResource(originalContent,getContextInfo("reactor_hostport"), contextPath, getContextInfo("apikey_param"),forceTransformLinks);
		return originalContent;
	}
	
	public final String trim(String originalContent){
		// With a manager its trim is used; without one a null input comes back as null.
		if(mediaManager!=null){
			return mediaManager.trim(originalContent);
		}
		else if(originalContent!=null)
			return originalContent.trim();
		else
			return originalContent;
	}
	
	public final String filterImageLinkResources(String imgPath){
		return filterImageLinkResources(imgPath,getContextInfo("request_context_path"));
	}
	
	public final String filterImageLinkResources(String imgPath,String contextPath){
		if(contextPath==null)
			contextPath = getContextInfo("request_context_path");
		if(mediaManager!=null){
			// Wraps the bare path in an img tag so the manager's HTML filter can rewrite it with
			// forced transformation, then reads src back out. For example, "a.png" becomes <img
			// src="a.png"/> before filtering.
			String newImgSrcHtml = mediaManager.filterLinkResource("<img src=\""+imgPath+"\"/>",getContextInfo("reactor_hostport"), contextPath, getContextInfo("apikey_param"),true);
    		Elements elements = Jsoup.parse(newImgSrcHtml).select("img");
    		if(elements!=null)
    			return elements.first().attr("src");
		}
		return imgPath;
	}
	
	public final String filterDocLinkResources(String docPath){
		return filterDocLinkResources(docPath,getContextInfo("request_context_path"));
	}
	
	public final String filterDocLinkResources(String docPath,String contextPath){
		if(contextPath==null)
			contextPath = getContextInfo("request_context_path");
		if(mediaManager!=null){
			// Same round trip as for images, using an empty anchor and reading href back.
			String newDocLocHtml = mediaManager.filterLinkResource("<a href=\""+docPath+"\">"+"</a>",getContextInfo("reactor_hostport"), contextPath, getContextInfo("apikey_param"),true);
    		Elements elements = Jsoup.parse(newDocLocHtml).select("a");
    		if(elements!=null)
    			return elements.first().attr("href");
		}
		return docPath;
	}
	
	public final String transformTableToBeImage(String originalTxtRspContent){
		if(mediaManager!=null){
			// Without a manager the content comes back unchanged.
			return mediaManager.transformTableTobeImage(originalTxtRspContent, getContextInfo("reactor_hostport"), getContextInfo("apikey_param"));
		}
		return originalTxtRspContent;
	}
	
	protected abstract TxtRspObject processTxtRspContent(RspState rspState,String originalTxtRspContent);
	protected abstract RspState checkTxtRspContentState(String originalTxtRspContent);
	
	public final void setMediaManager(MediaManager mediaCatcher){
		// The first non-null manager wins, and later calls are ignored.
		if(mediaManager==null)
			mediaManager = mediaCatcher;
	}
	
	/**
	 * Null media or media without a path are skipped; otherwise the IMG list is created if absent,
	 * but a media is added only when a manager exists and accepts its path.
	 */
	public final void registerImage(Media img){
		if(img==null)
			return;
		if( !img.hasMeidaPath())
			return;
		ArrayList<Media> imgList = mediasInfo.get(MediaTypesInTxtRsp.IMG);
		if(imgList==null){
			imgList = new ArrayList<Media>();
			mediasInfo.put(MediaTypesInTxtRsp.IMG, imgList);
		}
		if(mediaManager!=null){
			if(mediaManager.isValidPath(MediaTypesInTxtRsp.IMG, img))
				imgList.add(img);
		}
	}
	
	/**
	 * Like registerImage but skips the manager's isValidPath check; a manager is still needed for
	 * the add.
	 */
	public final void registerImageAnyway(Media img){
		if(img==null)
			return;
		if( !img.hasMeidaPath())
			return;
		ArrayList<Media> imgList = mediasInfo.get(MediaTypesInTxtRsp.IMG);
		if(imgList==null){
			imgList = new ArrayList<Media>();
			mediasInfo.put(MediaTypesInTxtRsp.IMG, imgList);
		}
		if(mediaManager!=null)
			imgList.add(img);
	}
	
	/**
	 * Mirrors registerImage for the DOC list, including the manager's path check.
	 */
	public final void registerDoc(Media doc){
		if(doc==null)
			return;
		if( !doc.hasMeidaPath())
			return;
		ArrayList<Media> docList = mediasInfo.get(MediaTypesInTxtRsp.DOC);
		if(docList==null){
			docList = new ArrayList<Media>();
			mediasInfo.put(MediaTypesInTxtRsp.DOC, docList);
		}
		if(mediaManager!=null){
			if(mediaManager.isValidPath(MediaTypesInTxtRsp.DOC, doc))
				docList.add(doc);
		}
	}
	
	/**
	 * Mirrors registerImageAnyway for the DOC list.
	 */
	public final void registerDocAnyway(Media doc){
		if(doc==null)
			return;
		if( !doc.hasMeidaPath())
			return;
		ArrayList<Media> docList = mediasInfo.get(MediaTypesInTxtRsp.DOC);
		if(docList==null){
			docList = new ArrayList<Media>();
			mediasInfo.put(MediaTypesInTxtRsp.DOC, docList);
		}
		if(mediaManager!=null)
			docList.add(doc);
	}

	public String getNewPathPrefix(){
		// A blank shadow host (null, empty or whitespace) falls back to reactor_hostport.
		String pathPrefix = getContextInfo("shadow_reactor_hostport");
		if(StringUtils.isBlank(pathPrefix)){
			pathPrefix = getContextInfo("reactor_hostport");
		}
		return pathPrefix;
	}

	public String getAdditionalLinkParamStr(){
		// Returns the same apikey_param context value that the link filters pass to the manager.
		return getContextInfo("apikey_param");
	}

	protected TxtMedia convertHtml2TxtMedia(String originalContent,boolean skipBlankLines,boolean stripLeadingTrailingSpaces) {
		return convertHtml2TxtMedia(originalContent,getContextInfo("request_context_path"),skipBlankLines,stripLeadingTrailingSpaces);
	}
	
	/**
	 * A null contextPath falls back to the request context path, as in the link helpers.
	 */
	protected TxtMedia convertHtml2TxtMedia(String originalContent,String contextPath,boolean skipBlankLines,boolean stripLeadingTrailingSpaces){
		if(contextPath==null)
			contextPath = getContextInfo("request_context_path");
		if(mediaManager!=null){
			return mediaManager.convertHtml2TxtMedia(originalContent, skipBlankLines,stripLeadingTrailingSpaces,getContextInfo("reactor_hostport"), contextPath, getContextInfo("apikey_param"));
		}
		// Without a manager, returns an empty TxtMedia instead of null.
		return new TxtMedia();
	}
	
}
