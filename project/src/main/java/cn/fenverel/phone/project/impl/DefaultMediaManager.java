package cn.fenverel.phone.project.impl;

import cn.fenverel.phone.extension.response.Media;
import cn.fenverel.phone.extension.response.MediaManager;
import cn.fenverel.phone.extension.response.MediaTypesInTxtRsp;
import cn.fenverel.phone.extension.response.TxtMedia;
import cn.fenverel.phone.extension.response.TxtRspObject;
import cn.fenverel.phone.project.MediaSettings;
import cn.fenverel.phone.project.ProjectConstants;
import cn.fenverel.phone.project.ResourceCleanupEvent;
import cn.fenverel.phone.project.ResourceCleanupListener;
import cn.fenverel.phone.utils.HttpMessageUtils;
import cn.fenverel.phone.utils.UUIDGenerator;

import com.google.common.base.CharMatcher;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.swing.JEditorPane;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.safety.Whitelist;
import org.jsoup.select.Elements;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The project's media manager. It records the media links met in text responses (full media url
 * to the page it was found on), saves that record on its interval and on shutdown, and runs the
 * rewrite, parse and strip tasks on its pools, bounded by the thread limits and the timeout of
 * MediaSettings. A task that fails or times out leaves its input as it was.
 */
public class DefaultMediaManager implements MediaManager, ResourceCleanupListener {

	private static final Logger logger = LoggerFactory.getLogger(DefaultMediaManager.class);

	/** the file the captured media data is saved in; a restore reads every file FILE_NAME_PATTERN finds */
	static final String CAPTURER_FILE_NAME = "media-capturer.xml";
	static final Pattern FILE_NAME_PATTERN = Pattern.compile("^media-capturer.*\\.xml$");

	private static final String TABLE_IMG_FORMAT = "png";

	// src or href of a tag: 1 the tag up to the value, 2 the quote, 3 the path, 4 the rest of the tag
	private static final Pattern MEDIA_PATH_PATTERN = Pattern.compile(
			"(<[a-z][^>]*?\\s(?:src|href)\\s*=\\s*)([\"']?)([^\"'\\s>]+)\\2([^>]*>)", Pattern.CASE_INSENSITIVE);

	// the table image placeholders of transformTableTobeImage, grouped as above with the table index in 3
	private static final Pattern IMG_PATTERN = Pattern.compile(
			"(<img\\s+src\\s*=\\s*)([\"'])(\\d+)\\2([^>]*>)", Pattern.CASE_INSENSITIVE);

	// links of images, anchors and embedded media: 1 the link
	private static final Pattern LINK_PATTERN = Pattern.compile(
			"<(?:img|a|embed)\\b[^>]*?\\s(?:src|href)\\s*=\\s*[\"']?([^\"'\\s>]+)", Pattern.CASE_INSENSITIVE);

	// img and a tags: 1 the tag up to the value, 2 the tag name, 3 the attributes before, 4 the attribute,
	// 5 the quote, 6 the link, 7 the attributes after, 8 the tag end, 9 an anchor's text and end tag, 10 its text
	private static final Pattern MEDIA_TAG_PATTERN = Pattern.compile(
			"(<(img|a)\\b([^>]*?)\\s(src|href)\\s*=\\s*)([\"']?)([^\"'\\s>]*)\\5([^>]*?)(/?>)((?:([^<]*)</a>)?)",
			Pattern.CASE_INSENSITIVE);

	// the img tags left in a page cleaned to text: 1 the src
	private static final Pattern TXT_IMG_PATTERN = Pattern.compile(
			"<img\\b[^>]*?\\ssrc\\s*=\\s*[\"']?([^\"'\\s>]+)[^>]*>", Pattern.CASE_INSENSITIVE);

	private static final Whitelist TXT_WHITELIST = Whitelist.none().addTags("img").addAttributes("img", "src");

	private final String mediaLoc;
	/** rules (regular expressions) for image urls; none means every url */
	private final Collection<String> primaryMediaRules;
	/** rules (regular expressions) for document urls; none means every url */
	private final Collection<String> secondaryMediaRules;
	private final Map<String, byte[]> imgCache;
	private final ConcurrentHashMap<String, String> mediaCapturerContent = new ConcurrentHashMap<String, String>();

	/** links that lead to no media */
	private final Pattern ignoredLinkPattern = Pattern.compile("(?i)(?:javascript|mailto|tel|data):.*|#.*");
	/** links to script pages (asp, php, jsp ...), kept out of the page unless forced */
	private final Pattern scriptLinkPattern = Pattern.compile("(?i)[^?#]*\\.(?:asp|aspx|php|jsp|do|cgi)(?:[?#].*)?");

	private final String tableImgDir;
	private final String tableImgBaseUrl;

	private final XStream xstream = new XStream();
	private final ExecutorService mediaPool;
	private final ExecutorService table2ImgPool;
	private final ExecutorService diskPool;
	private final ScheduledExecutorService savingScheduler;
	private final CleanupThread cleanupThread = new CleanupThread(this);

	public DefaultMediaManager(String mediaLoc, int savingIntervalInMinutes, Collection<String> primaryMediaRules,
			Collection<String> secondaryMediaRules, final int imgCacheCapacity) {
		this.mediaLoc = mediaLoc;
		this.primaryMediaRules = primaryMediaRules;
		this.secondaryMediaRules = secondaryMediaRules;
		this.imgCache = Collections.synchronizedMap(new LinkedHashMap<String, byte[]>(16, 0.75f, true) {
			@Override
			protected boolean removeEldestEntry(Map.Entry<String, byte[]> eldest) {
				return size() > imgCacheCapacity;
			}
		});
		this.tableImgDir = new File(mediaLoc, ProjectConstants.IW_TABLE_TO_IMAGE_WORKING_DIR).getPath();
		this.tableImgBaseUrl = StringUtils.appendIfMissing(new File(this.tableImgDir).toURI().toString(), "/");

		MediaSettings settings = MediaSettings.instance();
		ThreadFactory threads = new ThreadFactoryBuilder().setDaemon(true).setNameFormat("media-manager-%d").build();
		this.mediaPool = Executors.newFixedThreadPool(settings.getMediaCachingMaxThreads(), threads);
		this.table2ImgPool = Executors.newFixedThreadPool(settings.getTable2ImgMaxThreads(), threads);
		this.diskPool = Executors.newFixedThreadPool(settings.getImageStoringOnDiskMaxThreads(), threads);
		this.savingScheduler = Executors.newSingleThreadScheduledExecutor(threads);

		this.xstream.registerConverter(new MediaCapturerContentConverter());
		this.xstream.allowTypes(new Class[] { ConcurrentHashMap.class });

		if (savingIntervalInMinutes > 0) {
			this.savingScheduler.scheduleAtFixedRate(new AsyncRunner(this), savingIntervalInMinutes,
					savingIntervalInMinutes, TimeUnit.MINUTES);
		}
		Runtime.getRuntime().addShutdownHook(this.cleanupThread);
	}

	@Override
	public void captureMedias(String baseUrl, String html) {
		runWithTimeout(this.mediaPool, new LinkCaptureTask(this, baseUrl, html), null);
	}

	@Override
	public void injectMedias(TxtRspObject txtRspObject, String reactorHostPort, String baseUrl,
			Hashtable<MediaTypesInTxtRsp, ArrayList<Media>> mediasInfo, String apikeyParam) {
		if (!(txtRspObject instanceof DefaultTxtMediaResponse)) {
			return;
		}
		TxtMedia txtMedia = ((DefaultTxtMediaResponse) txtRspObject).getTxtMedia();
		for (Map.Entry<MediaTypesInTxtRsp, ArrayList<Media>> entry : mediasInfo.entrySet()) {
			String mediaPath = entry.getKey() == MediaTypesInTxtRsp.DOC ? ProjectConstants.IW_DOC_PATH : ProjectConstants.IW_IMG_PATH;
			for (Media media : entry.getValue()) {
				media.setPath(reactorHostPort + mediaPath + resolveTagMediaUrl(this, baseUrl, media.getPath(),
						this.primaryMediaRules, this.secondaryMediaRules, true) + apikeyParam);
				txtMedia.addMedia(media);
			}
		}
	}

	@Override
	public boolean isValidPath(MediaTypesInTxtRsp mediaType, Media media) {
		String path = media.getPath();
		return StringUtils.isNotBlank(path) && !this.ignoredLinkPattern.matcher(path).matches()
				&& matchesRules(mediaType == MediaTypesInTxtRsp.DOC ? this.secondaryMediaRules : this.primaryMediaRules, path);
	}

	@Override
	public String filterLinkResource(String html, String reactorHostPort, String baseUrl, String apikeyParam,
			boolean forceTransformLinks) {
		return runWithTimeout(this.mediaPool,
				new MediaTagRewriteTask(this, html, baseUrl, forceTransformLinks, reactorHostPort, apikeyParam), html);
	}

	@Override
	public String removeAllHtmlTagAttributes(String html) {
		return runWithTimeout(this.mediaPool, new AttributeStripTask(this, html), html);
	}

	/**
	 * Draws every outer table of the page as an image, stores it in the table image folder and puts an
	 * image link to it through the reactor in the table's place.
	 */
	@Override
	public String transformTableTobeImage(final String html, final String reactorHostPort, final String apikeyParam) {
		return runWithTimeout(this.table2ImgPool, new Callable<String>() {
			@Override
			public String call() throws IOException {
				return tablesToImages(html, reactorHostPort, apikeyParam);
			}
		}, html);
	}

	private String tablesToImages(String html, String reactorHostPort, String apikeyParam) throws IOException {
		Document doc = Jsoup.parse(html);
		Elements tables = doc.select("table").not("table table");
		if (tables.isEmpty()) {
			return html;
		}
		String tableKey = UUIDGenerator.generateUUID();
		for (int i = 0; i < tables.size(); i++) {
			Element table = tables.get(i);
			this.diskPool.execute(new FileWriteTask(this, this.tableImgDir, tableKey + "-" + i + "." + TABLE_IMG_FORMAT,
					drawImage(table.outerHtml())));
			table.replaceWith(new Element("img").attr("src", String.valueOf(i)));
		}
		return new ImageUrlRewriter(this, doc.outerHtml(), tableKey, true, reactorHostPort, apikeyParam).rewrite();
	}

	private static byte[] drawImage(String html) throws IOException {
		JEditorPane pane = new JEditorPane("text/html", html);
		pane.setSize(pane.getPreferredSize());
		BufferedImage image = new BufferedImage(Math.max(1, pane.getWidth()), Math.max(1, pane.getHeight()),
				BufferedImage.TYPE_INT_RGB);
		Graphics2D graphics = image.createGraphics();
		pane.print(graphics);
		graphics.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, TABLE_IMG_FORMAT, out);
		return out.toByteArray();
	}

	@Override
	public boolean isValidImgBytes(byte[] imgBytes) {
		try {
			return imgBytes != null && ImageIO.read(new ByteArrayInputStream(imgBytes)) != null;
		} catch (IOException e) {
			return false;
		}
	}

	@Override
	public TxtMedia convertHtml2TxtMedia(String html, boolean skipBlankLines, boolean stripLeadingTrailingSpaces,
			String reactorHostPort, String baseUrl, String apikeyParam) {
		TxtMedia txtMedia = new TxtMedia();
		if (html == null) {
			return txtMedia;
		}
		// the page without its markup, keeping its line breaks and its images
		String text = StringEscapeUtils.unescapeHtml4(
				Jsoup.clean(html, "", TXT_WHITELIST, new Document.OutputSettings().prettyPrint(false)));
		return runWithTimeout(this.mediaPool, new TxtMediaParseTask(this, text, baseUrl, reactorHostPort, apikeyParam,
				new ArrayList<Media>(), txtMedia, stripLeadingTrailingSpaces, skipBlankLines), txtMedia);
	}

	@Override
	public String updateLinksTobeFullPath(String html, String baseUrl) {
		return runWithTimeout(this.mediaPool, new MediaPathRewriteTask(this, html, baseUrl), html);
	}

	/**
	 * Gives the media paths of a response body full urls against the base url.
	 */
	public String fixMediaUrlsTobeFullPath(String httpBody, String baseUrl) {
		return runWithTimeout(this.mediaPool, new MediaUrlFixTask(this, httpBody, baseUrl), httpBody);
	}

	@Override
	public String trim(String desc) {
		return desc == null ? null : CharMatcher.WHITESPACE.trimFrom(StringUtils.remove(desc, '\t'));
	}

	public byte[] getCachedImg(String url) {
		return this.imgCache.get(url);
	}

	/** keeps the image; the least recently used one goes once the cache is over its capacity */
	public void cacheImg(String url, byte[] img) {
		this.imgCache.put(url, img);
	}

	/**
	 * Saves the captured media data and stops the pools; called by the shutdown hook or by the project.
	 */
	@Override
	public void cleanup(ResourceCleanupEvent evt) {
		this.savingScheduler.shutdownNow();
		this.mediaPool.shutdownNow();
		this.table2ImgPool.shutdownNow();
		this.diskPool.shutdown();
		try {
			this.diskPool.awaitTermination(ProjectConstants.THREAD_SHUTDOWN_TIMEOUT_IN_SECONDS, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		saveCapturerContent(this, true);
		if (evt.getSource() != Runtime.getRuntime()) {
			try {
				Runtime.getRuntime().removeShutdownHook(this.cleanupThread);
			} catch (IllegalStateException e) {
				// the JVM is already shutting down and the hook runs anyway
			}
		}
	}

	@SuppressWarnings("unchecked")
	private <T> T runWithTimeout(ExecutorService pool, Callable<?> task, T fallback) {
		Future<?> future = pool.submit(task);
		try {
			return (T) future.get(MediaSettings.instance().getSystemMediaProcessingTimeoutInMS(), TimeUnit.MILLISECONDS);
		} catch (Exception e) {
			future.cancel(true);
			logger.warn("media task {} failed: {}", task.getClass().getName(),
					String.valueOf(e instanceof ExecutionException ? e.getCause() : e));
			return fallback;
		}
	}

	private static boolean matchesRules(Collection<String> rules, String url) {
		if (rules.isEmpty()) {
			return true;
		}
		for (String rule : rules) {
			if (Pattern.compile(rule).matcher(url).find()) {
				return true;
			}
		}
		return false;
	}

	// the members the tasks of this package reach

	static void saveCapturerContent(DefaultMediaManager owner) {
		saveCapturerContent(owner, false);
	}

	private static void saveCapturerContent(DefaultMediaManager owner, boolean now) {
		try {
			FileWriteTask task = new FileWriteTask(owner, owner.mediaLoc, CAPTURER_FILE_NAME,
					owner.xstream.toXML(owner.mediaCapturerContent).getBytes(StandardCharsets.UTF_8));
			if (now) {
				task.run();
			} else {
				owner.diskPool.execute(task);
			}
		} catch (RuntimeException e) {
			logger.error("cannot save the captured media data: {}", e.toString());
		}
	}

	static void writeFile(DefaultMediaManager owner, String directory, String fileName, byte[] data) {
		try {
			FileUtils.writeByteArrayToFile(new File(directory, fileName), data);
		} catch (IOException e) {
			logger.error("cannot write {}: {}", fileName, e.toString());
		}
	}

	@SuppressWarnings("unchecked")
	static void readCapturerFile(DefaultMediaManager owner, String directory, String fileName) {
		try {
			owner.mediaCapturerContent.putAll((Map<String, String>) owner.xstream.fromXML(new File(directory, fileName)));
		} catch (RuntimeException e) {
			logger.warn("cannot read the captured media data of {}: {}", fileName, e.toString());
		}
	}

	/**
	 * Gives the full url of a media path against its base url and, when capturing, records the page
	 * it was met on if the url follows the image or the document rules.
	 */
	static String resolveTagMediaUrl(DefaultMediaManager owner, String baseUrl, String path,
			Collection<String> imgRules, Collection<String> docRules, boolean capture) {
		String fullUrl = HttpMessageUtils.fixMediaPathTobeAbsolutePath(baseUrl, path);
		if (capture && baseUrl != null && (matchesRules(imgRules, fullUrl) || matchesRules(docRules, fullUrl))) {
			owner.mediaCapturerContent.put(fullUrl, baseUrl);
		}
		return fullUrl;
	}

	static Collection<String> getPrimaryMediaRules(DefaultMediaManager owner) {
		return owner.primaryMediaRules;
	}

	static Collection<String> getSecondaryMediaRules(DefaultMediaManager owner) {
		return owner.secondaryMediaRules;
	}

	static String buildFullImgUrl(DefaultMediaManager owner, String tableKey, String index, String baseUrl,
			String imgExtension) {
		return baseUrl + tableKey + "-" + index + imgExtension;
	}

	static String getTableImgBaseUrl(DefaultMediaManager owner) {
		return owner.tableImgBaseUrl;
	}

	static String getTableImgExtension(DefaultMediaManager owner) {
		return "." + TABLE_IMG_FORMAT;
	}

	static Pattern getIgnoredLinkPattern(DefaultMediaManager owner) {
		return owner.ignoredLinkPattern;
	}

	static Pattern getScriptLinkPattern(DefaultMediaManager owner) {
		return owner.scriptLinkPattern;
	}

	static Pattern getImgPattern() {
		return IMG_PATTERN;
	}

	static Pattern getLinkPattern() {
		return LINK_PATTERN;
	}

	static Pattern getMediaPathPattern() {
		return MEDIA_PATH_PATTERN;
	}

	static Pattern mediaTagPattern() {
		return MEDIA_TAG_PATTERN;
	}

	static Pattern txtImagePattern() {
		return TXT_IMG_PATTERN;
	}

	public static class MediaCapturerContentConverter implements Converter {
		private static final Logger logger = LoggerFactory.getLogger(MediaCapturerContentConverter.class);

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
				writer.setValue((String) capturerMap.get(capturerKey));
				writer.endNode();
				//end entry
				writer.endNode();
			}
			writer.endNode();
		}

		public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
			ConcurrentHashMap<String, String> capturerContent = new ConcurrentHashMap<String, String>();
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
									capturerContent.put(capturerKey, content);
								}
							}
						}
						reader.moveUp();
					}
				}
				reader.moveUp();
			}
			return capturerContent;
		}

	}
}
