/*
 * Declares the operations for handling images and other media found in HTML responses. These cover
 * capturing media from tags, filtering bad paths and non-image bytes, and rewriting links into
 * full paths. They also strip tag attributes, turn tables into images, and convert HTML into a
 * TxtMedia of text lines and Media items. Several methods take a reactor host/port, a base URL and
 * an API key parameter alongside the HTML.
 */
package cn.fenverel.phone.extension.response;

import java.util.ArrayList;
import java.util.Hashtable;

public interface MediaManager {

	/**
	 * 在页面的标签中获取媒体文件，即图片，将图片以Media对象方式存放在正文对象里，并将图片从正文中移除
	 */
	void captureMedias(String baseUrl, String html);
	
	/**
	 * 将媒体添加到正文对象中
	 */
	void injectMedias(TxtRspObject txtRspObject, String reactorHostPort, String baseUrl, Hashtable<MediaTypesInTxtRsp,ArrayList<Media>> mediasInfo, String apikeyParam);

	
	/**
	 * 对于Media脏数据进行过滤
	 */
	boolean isValidPath(MediaTypesInTxtRsp mediaTypesInTxtRsp, Media media);
	
	/**
	 * 替换掉asp\php\jsp的脚本， 防止出现非法的图片地址
	 */
	String filterLinkResource(String html,String reactorHostPort,String baseUrl,String apikeyParam,boolean forceTransformLinks);
	
	/**
	 * 移除html正文中标签中的所有属性
	 */
	String removeAllHtmlTagAttributes(String html);
	
	/**
	 * 对于图片是通过table处理的页面，将table转换成图片
	 */
	String transformTableTobeImage(String html,String reactorHostPort,String apikeyParam);
	
	/**
	 * 检查所下载的图片是否是真实的图片
	 */
	boolean isValidImgBytes(byte[] imgBytes);
	
	/**
	 * 将html转换成TxtMedia对象
	 */
	TxtMedia convertHtml2TxtMedia(String html,boolean skipBlankLines,boolean stripLeadingTrailingSpaces,String reactorHostPort,String baseUrl,String apikeyParam);
	
	/**
	 * 将图片，链接等资源取得正确的绝对路径
	 */
	String updateLinksTobeFullPath(String html,String baseUrl);
	
	/**
	 * 去除掉\t字符和空格
	 */
	String trim(String desc);
	
}
