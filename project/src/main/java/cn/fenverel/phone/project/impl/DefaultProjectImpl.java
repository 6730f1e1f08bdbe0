/*
 * Holds one project's state and builds the handlers that process its traffic: captured APIs keyed
 * by id, handler class names, host rewrites, allowed content types, cookies, and media and
 * connection settings. Handler classes come from Java sources compiled in memory. Opening reads
 * the stored entity through XStream with a ProjectConverter; if that fails, a fresh project with a
 * new id is built from the stored sources and locations instead. initialize then starts the
 * session loader thread, the JVM shutdown hook and the source-folder scanner, and dispose stops
 * them and writes the cookie session. Named handler, preprocessor and springboard classes are
 * loaded through the current class loader, which each reload replaces. API, alias, handler-name,
 * root-URL and host-rewrite changes mark the project dirty until save or initialize clears it.
 */
package cn.fenverel.phone.project.impl;

import cn.fenverel.phone.api.Api;
import cn.fenverel.phone.api.ApiRspContentType;
import cn.fenverel.phone.api.TxtRspContentFormater;
import cn.fenverel.phone.api.impl.SmartXppDriver;
import cn.fenverel.phone.extension.reqrsp.ReqRspHandler;
import cn.fenverel.phone.extension.reqrsp.impl.RenderBasedTxtReqRspHandler;
import cn.fenverel.phone.extension.request.RequestPreProcessor;
import cn.fenverel.phone.extension.request.SpringBoardManager;
import cn.fenverel.phone.extension.request.impl.AbstractSpringBoardManager;
import cn.fenverel.phone.extension.response.Context;
import cn.fenverel.phone.extension.response.MediaManager;
import cn.fenverel.phone.extension.response.RspHandler;
import cn.fenverel.phone.extension.response.RspState;
import cn.fenverel.phone.extension.response.impl.AbstractRspHandler;
import cn.fenverel.phone.extension.response.impl.DefaultContext;
import cn.fenverel.phone.extension.response.impl.TxtRspHandler;
import cn.fenverel.phone.project.MediaSettings;
import cn.fenverel.phone.project.Project;
import cn.fenverel.phone.project.ProjectConstants;
import cn.fenverel.phone.project.ProjectPersistentMgr;
import cn.fenverel.phone.project.ResourceCleanupListener;
import cn.fenverel.phone.project.ThreadResourceManager;
import cn.fenverel.phone.project.impl.storage.ProjectPersistent;
import cn.fenverel.phone.utils.UUIDGenerator;

import com.thoughtworks.xstream.XStream;

import io.netty.buffer.Unpooled;
import io.netty.handler.codec.http.DefaultFullHttpRequest;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaders;
import io.netty.handler.codec.http.HttpMessage;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpObject;
import io.netty.handler.codec.http.HttpRequest;
import io.netty.handler.codec.http.HttpResponse;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpVersion;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A project: its captured APIs, the handler classes its own Java code brings, its settings, its
 * cookies and its media manager.
 * <p>
 * Open one for a path with {@link #openProject(String, boolean)}; build one in code with the
 * constructor, {@link #loadAllJavaSrcs}, {@link #setMediaManager} and {@link #initialize()}.
 */
public class DefaultProjectImpl implements Project, ThreadResourceManager {
	private static final Logger logger = LoggerFactory.getLogger(DefaultProjectImpl.class);

	/**
	 * Captures the declared package, e.g. "package a.b;" gives "a.b". MULTILINE lets ^ match at
	 * any line start, so comments or blank lines before the package line do not hide it.
	 */
	private static final Pattern PACKAGE_PATTERN = Pattern.compile("^\\s*package\\s+([\\w.]+)\\s*;", Pattern.MULTILINE);

	private final String projectLoc;
	private final String projectSourceLoc;

	/**
	 * Volatile so the change methods setting it and save or initialize clearing it are seen across
	 * threads.
	 */
	private volatile boolean dirty = false;
	private String id;
	private String aliasName;
	private int port = ProjectConstants.DEFAULT_PORT;
	private int shadowPort = ProjectConstants.DEFAULT_SHADOW_PORT;
	private int incomingAcceptorThreads = ProjectConstants.INCOMING_ACCEPTOR_THREADS;
	private int incomingWorkerThreads = ProjectConstants.INCOMING_WORKER_THREADS;
	private int outgoingWorkerThreads = ProjectConstants.OUTGOING_WORKER_THREADS;
	private int connectionTimeoutInMS = ProjectConstants.CONNECTION_TIMEOUT_IN_MILLISECONDS;
	private int idleConnectionTimeoutInSeconds = ProjectConstants.IDLE_CONNECTION_TIMEOUT_IN_SECONDS;
	private int handlingLevel = 0;
	private int processingTimeoutInMS = ProjectConstants.USER_METHOD_TIMEOUT_IN_MILLISECONDS;
	/**
	 * Thread counts and image thresholds start from the values MediaSettings.instance() holds at
	 * construction. syncState writes the project's own values back there.
	 */
	private int mediaCachingMaxThreads = MediaSettings.instance().getMediaCachingMaxThreads();
	private int table2ImgMaxThreads = MediaSettings.instance().getTable2ImgMaxThreads();
	private int imageStoringOnDiskMaxThreads = MediaSettings.instance().getImageStoringOnDiskMaxThreads();
	private TxtRspContentFormater txtRspContentFormater = TxtRspContentFormater.JSON;
	private boolean keepSpecificClosure4JsonRspContent = false;
	private boolean mediaCaptureFromTxtResponseEnabled = false;
	private int mediaCaptureDataSavingIntervalInMinutes = ProjectConstants.DEFAULT_MEDIA_CAPTURER_DATA_SAVING_INTERVAL_IN_MINUTES;
	private boolean imageInTxtQuickResponseEnabled = false;
	private boolean locationQuickupEnabled = false;
	private int imageWidthThreshold = ProjectConstants.DEFAULT_IMG_WIDTH_THRESHOLD;
	private int imageHeightThreshold = ProjectConstants.DEFAULT_IMG_HEIGHT_THRESHOLD;
	private int imageLargeWidthThreshold = MediaSettings.instance().getLargeImgWidthThreshold();
	private int imageLargeHeightThreshold = MediaSettings.instance().getLargeImgHeightThreshold();
	private int imageThumbnailWidthThreshold = MediaSettings.instance().getThumbnailImgWidthThreshold();
	private int imageThumbnailHeightThreshold = MediaSettings.instance().getThumbnailImgHeightThreshold();
	private boolean imgShrinkEvenIfDimensionNotExceedThreshold = MediaSettings.instance()
			.enableImgFootprintShrinkEvenIfDimensionNotExceedThreshold();
	private int imageCacheCapacity = ProjectConstants.IMG_CACHE_CAPACITY;
	/**
	 * Copy-on-write lists: the getters hand out these live lists, and readers can iterate while
	 * rules are added.
	 */
	private final List<String> primaryMediaRules = new CopyOnWriteArrayList<String>();
	private final List<String> secondaryMediaRules = new CopyOnWriteArrayList<String>();

	/**
	 * Keeps APIs in insertion order. The methods that iterate or copy it lock on the map itself,
	 * as iteration over a synchronized map requires.
	 */
	private final Map<String, Api> apis = Collections.synchronizedMap(new LinkedHashMap<String, Api>());
	/**
	 * API id to the binary name of its handler class. An id missing here makes makeHandler pick a
	 * default handler for a known API.
	 */
	private final Map<String, String> rspHandlerNames = new ConcurrentHashMap<String, String>();
	/**
	 * Host header value to the host it becomes, e.g. "a:80" to "b:8080".
	 */
	private final Map<String, String> hostPortReplacements = new ConcurrentHashMap<String, String>();
	private final Set<String> rootUrls = Collections.synchronizedSet(new LinkedHashSet<String>());
	/**
	 * Trimmed, lower-cased fragments. An empty set means every type is allowed.
	 */
	private final Set<String> reqAcceptTypes = Collections.synchronizedSet(new LinkedHashSet<String>());
	private final Set<String> rspContentTypes = Collections.synchronizedSet(new LinkedHashSet<String>());
	/**
	 * Resources registered by key. The map itself is handed to each default context a handler gets
	 * and is returned by getIwResources.
	 */
	private final Map<String, byte[]> iwResources = new ConcurrentHashMap<String, byte[]>();

	private String requestPreProcessorName;
	private RequestPreProcessor requestPreProcessor;
	private String springBoardManagerName;
	private SpringBoardManager springBoardManager;

	private final SmartCookieManagerImpl cookieManager = new SmartCookieManagerImpl();
	private MediaManager mediaManager;
	/**
	 * Built with the field default, since fields initialise in order before the constructor body
	 * runs. syncState and setProcessingTimeoutInMS push later values.
	 */
	private final DefaultMethodExecutionManager methodExecutionManager = new DefaultMethodExecutionManager(
			this.processingTimeoutInMS);
	private final ProjectThreadResourceManager threadResourceManager = new ProjectThreadResourceManager();

	/**
	 * Source path to source bytes. loadAllJavaSrcs and reload replace the whole map rather than
	 * updating it in place.
	 */
	private Map<String, byte[]> javaSources = new ConcurrentHashMap<String, byte[]>();
	private String javaSrcLoc;
	private String thirdPartyLibsLoc;
	/**
	 * Volatile so handler creation on other threads sees a newly loaded loader; loadClasses swaps
	 * it and disposes the old one.
	 */
	private volatile SmartClassLoader classLoader;
	private FileScanner fileScanner;
	private String sessionFileLoc;
	private Thread shutdownHook;

	/**
	 * @param projectLoc
	 *            where the project is stored
	 * @param projectSourceLoc
	 *            a source folder to watch, or null; its changes are synced into the project's
	 *            Java source folder and reloaded
	 */
	public DefaultProjectImpl(String projectLoc, String projectSourceLoc) {
		this.projectLoc = projectLoc;
		this.projectSourceLoc = projectSourceLoc;
	}

	/**
	 * Opens the project stored at a path: a folder or an archive file.
	 */
	public static DefaultProjectImpl openProject(String projectPath, boolean lenient) {
		// The lenient flag is passed through unchanged to the ProjectConverter used while reading.
		return restoreProject(ProjectPersistent.of(projectPath), lenient);
	}

	/**
	 * Restores a project from its stored data; where that cannot be read, the project starts with
	 * its defaults.
	 */
	public static DefaultProjectImpl restoreProject(ProjectPersistentMgr persistentMgr, boolean lenient) {
		try {
			XStream xstream = new XStream();
			// Default security rejects unlisted types. The wildcard admits cn.fenverel.phone and
			// all its subpackages, so DefaultProjectImpl and the stored parts in those packages
			// can be rebuilt.
			XStream.setupDefaultSecurity(xstream);
			xstream.allowTypesByWildcard(new String[] { "cn.fenverel.phone.**" });
			// save registers the same converter class, so the XML it writes is read back by this
			// one.
			xstream.registerConverter(new ProjectConverter(persistentMgr, lenient));
			return (DefaultProjectImpl) xstream.fromXML(new ByteArrayInputStream(persistentMgr.getProjectEntityData()));
		} catch (Exception e) {
			// Any failure, from reading the bytes to the cast, falls through to building a default
			// project.
			logger.error("project data not restored: " + e);
		}
		// projectSourceLoc is null on this path, so initialize starts no source scanner.
		DefaultProjectImpl proj = new DefaultProjectImpl(persistentMgr.getProjectLoc(), null);
		// A project whose data cannot be read gets a new id on every open. onIdSet then copies
		// that id into the alias.
		proj.setId(UUIDGenerator.generateUUID());
		onIdSet(proj);
		loadAllJavaSrcs(proj, persistentMgr.getJavaSources(), persistentMgr.getUserLogicJavaSrcLoc(),
				persistentMgr.getUserLogicClazzBinLoc(), persistentMgr.getThirdPartyLibsLoc());
		proj.syncState();
		// The session file location is derived from the id, so it is set only after setId.
		setSessionFileLoc(proj, persistentMgr.getSessionFileLoc(proj.getId()));
		// Called last, so the session loader it starts sees sessionFileLoc already set.
		proj.initialize();
		return proj;
	}

	@Override
	public void save(ProjectPersistentMgr persistentMgr) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		XStream xstream = new XStream(new SmartXppDriver(null));
		xstream.registerConverter(new ProjectConverter(persistentMgr, false));
		xstream.toXML(this, baos);
		persistentMgr.storeProjectEntityData(baos.toByteArray());
		// persist runs after the entity bytes are stored. dirty is cleared only if neither call
		// throws.
		persistentMgr.persist();
		this.dirty = false;
	}

	/**
	 * Starts what a ready project runs: the session loading, the shutdown hook and the source
	 * watching.
	 */
	public void initialize() {
		// Session loading runs on a daemon thread, so initialize returns at once and the loader
		// never holds the JVM open.
		Thread loader = new Thread(new ProjectSessionLoader(this));
		loader.setDaemon(true);
		loader.start();
		// The hook runs ProjectRunnable at JVM exit. dispose removes it before writing the session
		// itself.
		this.shutdownHook = new Thread(new ProjectRunnable(this));
		Runtime.getRuntime().addShutdownHook(this.shutdownHook);
		// A scanner starts only when both a watched folder and a Java source folder are set. If it
		// cannot start, the error is logged and the project runs without watching.
		if (StringUtils.isNotBlank(this.projectSourceLoc) && StringUtils.isNotBlank(this.javaSrcLoc)) {
			try {
				this.fileScanner = new FileScanner(this, this.projectSourceLoc, this.javaSrcLoc, null);
				this.fileScanner.start();
			} catch (IOException e) {
				logger.error(e.toString());
			}
		}
		// Changes made while opening do not count as unsaved, so a freshly opened project starts
		// clean.
		this.dirty = false;
	}

	/** The work of the shutdown hook: the session is stored and the thread resources cleaned. */
	static void storeSessionAndCleanup(DefaultProjectImpl project) {
		storeSession(project);
		project.cleanupThreadResource();
	}

	private static void storeSession(DefaultProjectImpl project) {
		byte[] session = project.getSession();
		// Nothing is written without a location or when the cookie manager returns no session.
		// Write errors are logged, not thrown, so the shutdown path and dispose carry on.
		if (StringUtils.isNotBlank(project.sessionFileLoc) && session != null) {
			try {
				FileUtils.writeByteArrayToFile(new File(project.sessionFileLoc), session);
			} catch (IOException | IllegalArgumentException e) {
				logger.error(e.toString());
			}
		}
	}

	static void loadSession(DefaultProjectImpl project, String sessionSource, byte[] currentSession) throws IOException {
		// A blank location, or a path that is not a regular file, means there is nothing to load.
		if (StringUtils.isBlank(sessionSource) || !new File(sessionSource).isFile()) {
			return;
		}
		byte[] stored = FileUtils.readFileToByteArray(new File(sessionSource));
		// The restore is skipped when the file matches the current session byte for byte.
		if (!Arrays.equals(stored, currentSession)) {
			project.restoreSession(stored);
		}
	}

	static String getSessionSource(DefaultProjectImpl project) {
		return project.sessionFileLoc;
	}

	static void setSessionFileLoc(DefaultProjectImpl project, String sessionFileLoc) {
		project.sessionFileLoc = sessionFileLoc;
	}

	static String getIdOf(DefaultProjectImpl project) {
		return project.id;
	}

	static void onIdSet(DefaultProjectImpl project) {
		// The id becomes the alias only when the alias is blank, e.g. id "x" with alias "" gives
		// alias "x". An existing alias is kept.
		if (StringUtils.isBlank(project.aliasName)) {
			project.aliasName = project.id;
		}
	}

	static void registerResource(DefaultProjectImpl project, String key, byte[] resource) {
		// A null resource is skipped, since ConcurrentHashMap rejects null values.
		if (resource != null) {
			project.iwResources.put(key, resource);
		}
	}

	/**
	 * Compiles the project's Java sources in memory and loads them, with the third-party jars of
	 * the libraries location.
	 *
	 * @param javaSources
	 *            source path to source bytes
	 */
	public static void loadAllJavaSrcs(DefaultProjectImpl project, Map javaSources, String javaSrcLoc, String clazzBinLoc,
			String thirdPartyLibsLoc) {
		// Copied into a new map, so later changes to the caller's map do not reach the project. A
		// null key or value in it throws here.
		project.javaSources = new ConcurrentHashMap<String, byte[]>(javaSources);
		project.javaSrcLoc = javaSrcLoc;
		project.thirdPartyLibsLoc = thirdPartyLibsLoc;
		// Compiles at once. The loader installed here is the one later handler and preprocessor
		// loads use.
		project.loadClasses();
	}

	/**
	 * Reloads the project code: from the Java source folder where there is one, else from the
	 * sources loaded before.
	 */
	void reload() {
		// With a source folder present, every .java file under it at any depth replaces the held
		// sources, keyed by absolute path. An unreadable file is logged and left out.
		if (StringUtils.isNotBlank(this.javaSrcLoc) && new File(this.javaSrcLoc).isDirectory()) {
			Map<String, byte[]> sources = new ConcurrentHashMap<String, byte[]>();
			for (File f : FileUtils.listFiles(new File(this.javaSrcLoc), new String[] { "java" }, true)) {
				try {
					sources.put(f.getAbsolutePath(), FileUtils.readFileToByteArray(f));
				} catch (IOException e) {
					logger.error(e.toString());
				}
			}
			this.javaSources = sources;
		}
		loadClasses();
		// Rebuilds the preprocessor from the new loader under the name set before.
		loadRequestPreProcessor(this.requestPreProcessorName, this.processingTimeoutInMS);
		// Dropped so that the next loadSpringBoardManager builds it from the new classes.
		this.springBoardManager = null;
	}

	/**
	 * Synchronized so two loads never compile and swap loaders at the same time.
	 */
	private synchronized void loadClasses() {
		Map<String, String> sources = new HashMap<String, String>();
		for (Map.Entry<String, byte[]> e : this.javaSources.entrySet()) {
			String text = new String(e.getValue(), StandardCharsets.UTF_8);
			Matcher m = PACKAGE_PATTERN.matcher(text);
			String simpleName = FilenameUtils.getBaseName(e.getKey());
			// Keys the text by the name the compiler expects: package plus file base name. For
			// example, /s/Foo.java declaring package a.b becomes a.b.Foo; with no package line it
			// is just Foo.
			sources.put(m.find() ? m.group(1) + "." + simpleName : simpleName, text);
		}
		List<URL> libs = new ArrayList<URL>();
		// The compile class path is the JVM's own class path plus each third-party jar, so project
		// code can refer to application and library classes.
		StringBuilder classPath = new StringBuilder(System.getProperty("java.class.path"));
		if (StringUtils.isNotBlank(this.thirdPartyLibsLoc) && new File(this.thirdPartyLibsLoc).isDirectory()) {
			for (File jar : FileUtils.listFiles(new File(this.thirdPartyLibsLoc), new String[] { "jar" }, true)) {
				try {
					libs.add(jar.toURI().toURL());
					classPath.append(File.pathSeparator).append(jar.getAbsolutePath());
				} catch (IOException e) {
					logger.error(e.toString());
				}
			}
		}
		Map<String, byte[]> classes = MemoryFileManager.compile(sources, classPath.toString());
		// The parent is the loader of this class, so project classes resolve the extension
		// interfaces. The jars are the new loader's own URLs.
		SmartClassLoader loader = new SmartClassLoader(libs.toArray(new URL[libs.size()]),
				DefaultProjectImpl.class.getClassLoader());
		// a class is defined once its super types can be loaded
		Map<String, byte[]> pending = new HashMap<String, byte[]>(classes);
		// Each pass defines every class whose super types already resolve, and passes repeat while
		// a pass defined anything. A chain A extends B extends C is done in at most three passes
		// whatever the map order; a pass that defines nothing ends the loop.
		boolean progress = true;
		while (!pending.isEmpty() && progress) {
			progress = false;
			for (Iterator<Map.Entry<String, byte[]>> it = pending.entrySet().iterator(); it.hasNext();) {
				Map.Entry<String, byte[]> e = it.next();
				try {
					loader.tryDefineClass(e.getKey(), e.getValue());
					it.remove();
					progress = true;
				} catch (Throwable t) {
				}
			}
		}
		// Classes left over are logged by name, and the loader is installed without them.
		if (!pending.isEmpty()) {
			logger.error("classes not loaded: " + pending.keySet());
		}
		// The new loader is published before the old one is disposed, so readers of the field get
		// the new loader from then on.
		SmartClassLoader old = this.classLoader;
		this.classLoader = loader;
		if (old != null) {
			old.dispose();
		}
	}

	private Class<?> loadProjectClass(String binaryName) throws ClassNotFoundException {
		// Read once into a local, so a concurrent swap cannot change it between the null check and
		// the call. Before any load, names resolve through Class.forName with this class's loader.
		SmartClassLoader loader = this.classLoader;
		return loader != null ? loader.loadClass(binaryName) : Class.forName(binaryName);
	}

	/**
	 * Pushes the project's media settings to the shared settings and its processing timeout to
	 * its method execution manager.
	 */
	void syncState() {
		// Values go into the object MediaSettings.instance() returns; readers of it see this
		// project's values until they are set again.
		MediaSettings settings = MediaSettings.instance();
		settings.setLargeImgWidthThreshold(this.imageLargeWidthThreshold);
		settings.setLargeImgHeightThreshold(this.imageLargeHeightThreshold);
		settings.setThumbnailImgWidthThreshold(this.imageThumbnailWidthThreshold);
		settings.setThumbnailImgHeightThreshold(this.imageThumbnailHeightThreshold);
		settings.setImgFootprintShrinkEvenIfDimensionNotExceedThreshold(this.imgShrinkEvenIfDimensionNotExceedThreshold);
		settings.setMediaCachingMaxThreads(this.mediaCachingMaxThreads);
		settings.setTable2ImgMaxThreads(this.table2ImgMaxThreads);
		settings.setImageStoringOnDiskMaxThreads(this.imageStoringOnDiskMaxThreads);
		this.methodExecutionManager.setMethodTimeoutDurationInMilliSeconds(this.processingTimeoutInMS);
	}

	// ---- handlers and other parts made from the project code

	/**
	 * Makes a handler: the class associated with an API id, the default handler of an API that
	 * has none, or else the class of that binary name.
	 */
	private Object makeHandler(String name, Context context, boolean reqRsp) {
		// An explicit association wins: with one, the named class is loaded even when the API
		// exists.
		String binaryName = this.rspHandlerNames.get(name);
		Api api = getApi(name);
		try {
			Object handler;
			// Defaults apply only to a known API with no association. IMAGE APIs get image
			// handlers sized by the project's thresholds, any other content type gets a text
			// handler, and reqRsp picks the request-response kind.
			if (binaryName == null && api != null) {
				boolean image = api.getRspContentType() == ApiRspContentType.IMAGE;
				if (reqRsp) {
					handler = image ? new DefaultImageReqRspHandler(this.imageWidthThreshold, this.imageHeightThreshold)
							: new DefaultTxtReqRspHandler();
				} else {
					handler = image ? new DefaultImageRspHandler(this.imageWidthThreshold, this.imageHeightThreshold)
							: new DefaultTxtRspHandler();
				}
			} else {
				// With no association and no API, the name itself is used as a binary class name.
				// newInstance needs a public no-argument constructor; any failure is logged and
				// yields null.
				handler = loadProjectClass(binaryName != null ? binaryName : name).newInstance();
			}
			// Such handlers get the project's execution manager. Without a given context they get
			// one with an empty header map and the resource map.
			if (handler instanceof AbstractRspHandler) {
				((AbstractRspHandler) handler).setMethodExecutionManager(this.methodExecutionManager);
				((AbstractRspHandler) handler).setContext(
						context != null ? context : new DefaultContext(new HashMap<String, String>(), this.iwResources));
			}
			// Text handlers receive the media manager only if one is set when they are made.
			if (handler instanceof TxtRspHandler && this.mediaManager != null) {
				((TxtRspHandler) handler).setMediaManager(this.mediaManager);
			}
			// Each render-based handler gets its own page manager built with the current
			// processing timeout, so later timeout changes do not reach it.
			if (handler instanceof RenderBasedTxtReqRspHandler) {
				((RenderBasedTxtReqRspHandler) handler).setWebPageManager(new PhantomWebPageManager(this.processingTimeoutInMS));
			}
			return handler;
		} catch (Exception e) {
			logger.error("handler " + name + " not made: " + e);
			return null;
		}
	}

	@Override
	public RspHandler getRspHandler(String rspHandlerName, Context context, Map javaSourceToSpoonCompiledClazzReference) {
		Object handler = makeHandler(rspHandlerName, context, false);
		// Null both when creation failed and when the object made is not an RspHandler.
		return handler instanceof RspHandler ? (RspHandler) handler : null;
	}

	@Override
	public ReqRspHandler getReqRspHandler(String rspHandlerName, Context context, Map javaSourceToSpoonCompiledClazzReference) {
		Object handler = makeHandler(rspHandlerName, context, true);
		// Null both when creation failed and when the object made is not a ReqRspHandler.
		return handler instanceof ReqRspHandler ? (ReqRspHandler) handler : null;
	}

	public void loadRequestPreProcessor(String clazzBinaryName, int timeoutInMS) {
		this.requestPreProcessorName = clazzBinaryName;
		// Cleared first, so a blank name or a failed load leaves no preprocessor rather than the
		// previous one.
		this.requestPreProcessor = null;
		if (StringUtils.isNotBlank(clazzBinaryName)) {
			try {
				this.requestPreProcessor = (RequestPreProcessor) loadProjectClass(clazzBinaryName).newInstance();
			} catch (Exception e) {
				logger.error("request preprocessor " + clazzBinaryName + " not loaded: " + e);
			}
		}
	}

	@Override
	public RequestPreProcessor getRequestPreProcessor() {
		return this.requestPreProcessor;
	}

	public void setSpringBoardManager(String springBoardManagerName) {
		this.springBoardManagerName = springBoardManagerName;
		// Dropping the cached instance makes the next loadSpringBoardManager build the newly named
		// class.
		this.springBoardManager = null;
	}

	@Override
	public String getSpringBoardManager() {
		return this.springBoardManagerName;
	}

	@Override
	public synchronized SpringBoardManager loadSpringBoardManager() {
		// Built lazily and cached; synchronized so concurrent callers share one instance. A failed
		// load leaves it null, so each later call tries again.
		if (this.springBoardManager == null && StringUtils.isNotBlank(this.springBoardManagerName)) {
			try {
				SpringBoardManager manager = (SpringBoardManager) loadProjectClass(this.springBoardManagerName).newInstance();
				if (manager instanceof AbstractSpringBoardManager) {
					((AbstractSpringBoardManager) manager).setMethodExecutionManager(this.methodExecutionManager);
				}
				this.springBoardManager = manager;
			} catch (Exception e) {
				logger.error("springboard manager " + this.springBoardManagerName + " not loaded: " + e);
			}
		}
		return this.springBoardManager;
	}

	// ---- the API registry

	@Override
	public void addApi(Api api) {
		if (api != null) {
			// An API with an id already present replaces the old one but keeps its place in the
			// order, as LinkedHashMap does on re-put.
			this.apis.put(api.getId(), api);
			dirty();
		}
	}

	@Override
	public Api getApi(String apiId) {
		// A null id gives null without touching the map.
		return apiId == null ? null : this.apis.get(apiId);
	}

	@Override
	public List<String> getApiIds() {
		synchronized (this.apis) {
			// Copied under the map's lock, so callers can iterate the result while APIs are added.
			return new ArrayList<String>(this.apis.keySet());
		}
	}

	@Override
	public Api getApiByAliasName(String aliasName) {
		synchronized (this.apis) {
			// Returns the first API in insertion order whose alias equals the argument.
			// StringUtils.equals treats null as equal to null, so a null alias finds an API
			// without one.
			for (Api api : this.apis.values()) {
				if (StringUtils.equals(api.getAliasName(), aliasName)) {
					return api;
				}
			}
		}
		return null;
	}

	@Override
	public boolean setApiAliasName(String apiId, String alias) {
		Api api = getApi(apiId);
		if (api == null) {
			return false;
		}
		Api owner = getApiByAliasName(alias);
		// Aliases stay unique: the call fails if a different API holds the alias. Setting an API's
		// own alias again is allowed.
		if (owner != null && owner != api) {
			return false;
		}
		boolean set = api.setAliasName(alias);
		// dirty is set whatever setAliasName returns.
		dirty();
		return set;
	}

	@Override
	public void associateApiWithRspHandlerName(String apiId, String rspHandlerName) {
		// Blank ids or names are ignored. Entries are overwritten and never removed in this class,
		// so changing a handler means associating again.
		if (StringUtils.isNotBlank(apiId) && StringUtils.isNotBlank(rspHandlerName)) {
			this.rspHandlerNames.put(apiId, rspHandlerName);
			dirty();
		}
	}

	@Override
	public String getRspHanlderClassBinaryName(String apiId) {
		return apiId == null ? null : this.rspHandlerNames.get(apiId);
	}

	@Override
	public void addRootUrl(String rootUrl) {
		if (StringUtils.isNotBlank(rootUrl)) {
			this.rootUrls.add(rootUrl);
			dirty();
		}
	}

	@Override
	public Set<String> listRootUrls() {
		synchronized (this.rootUrls) {
			// A copy taken under the set's lock, in first-added order; adding a URL again changes
			// nothing.
			return new LinkedHashSet<String>(this.rootUrls);
		}
	}

	@Override
	public void addReqAcceptType(String acceptType) {
		if (StringUtils.isNotBlank(acceptType)) {
			// Stored trimmed and lower-cased, e.g. " Text/HTML " becomes "text/html", to suit
			// isAllowed's lower-cased check. These additions do not mark the project dirty.
			this.reqAcceptTypes.add(acceptType.trim().toLowerCase());
		}
	}

	@Override
	public void addRspContentType(String rspContentType) {
		if (StringUtils.isNotBlank(rspContentType)) {
			this.rspContentTypes.add(rspContentType.trim().toLowerCase());
		}
	}

	@Override
	public String getReqAcceptTypes() {
		synchronized (this.reqAcceptTypes) {
			// Joined with commas in insertion order, e.g. "text/html,application/json"; an empty
			// set gives an empty string.
			return StringUtils.join(this.reqAcceptTypes, ',');
		}
	}

	@Override
	public String getRspContentTypes() {
		synchronized (this.rspContentTypes) {
			return StringUtils.join(this.rspContentTypes, ',');
		}
	}

	@Override
	public boolean allowedReqAcceptType(String acceptType) {
		return isAllowed(this.reqAcceptTypes, acceptType);
	}

	@Override
	public boolean allowedRspContentType(String contentType) {
		return isAllowed(this.rspContentTypes, contentType);
	}

	/** with no type given, every type is allowed; else the value must name one of them */
	private static boolean isAllowed(Set<String> allowed, String value) {
		synchronized (allowed) {
			if (allowed.isEmpty()) {
				return true;
			}
			if (value == null) {
				return false;
			}
			String lower = value.toLowerCase();
			for (String type : allowed) {
				// A substring test: allowed "json" admits "application/json; charset=utf-8".
				if (lower.contains(type)) {
					return true;
				}
			}
			return false;
		}
	}

	public void updateHostPortReplacementIndex(String tobeReplacedHostPort, String theReplacementTagetHostPort) {
		if (StringUtils.isNotBlank(tobeReplacedHostPort)) {
			// A blank target deletes the mapping, so one method both sets and clears an entry.
			if (StringUtils.isBlank(theReplacementTagetHostPort)) {
				this.hostPortReplacements.remove(tobeReplacedHostPort);
			} else {
				this.hostPortReplacements.put(tobeReplacedHostPort, theReplacementTagetHostPort);
			}
			dirty();
		}
	}

	public Set<String> getTobeReplacedHostPorts() {
		// A copy, so callers cannot change the mapping through it. Order follows the concurrent
		// map's iteration, not insertion.
		return new LinkedHashSet<String>(this.hostPortReplacements.keySet());
	}

	public String getTheReplacementTagetHostPort(String tobeReplacedHostPort) {
		return this.hostPortReplacements.get(tobeReplacedHostPort);
	}

	@Override
	public void replaceHostPortIfNecessary(HttpRequest request) {
		// The Host header is matched exactly as sent, so "a.com:8080" does not match a key
		// "a.com".
		String host = HttpHeaders.getHost(request);
		String target = host == null ? null : this.hostPortReplacements.get(host);
		if (target != null) {
			HttpHeaders.setHost(request, target);
			request.setUri(StringUtils.replaceOnce(request.getUri(), "//" + host, "//" + target));
		}
	}

	@Override
	public Map<String, byte[]> getIwResources() {
		// The live map, not a copy.
		return this.iwResources;
	}

	// ---- cookies

	@Override
	public void doCacheCookieFromAndAttachCookieToHttpRequest(String creator, String host, HttpRequest httpRequest,
			boolean allowedRspCookies) {
		this.cookieManager.doCacheCookieFromAndAttachCookieToHttpRequest(creator, host, httpRequest, allowedRspCookies);
	}

	@Override
	public void cacheCookieFromHttpResponse(String creator, String host, String content, HttpResponse nettyResponse,
			boolean allowedRspCookies) {
		try {
			// Caching failures are logged as warnings, not thrown to the response path.
			this.cookieManager.cacheCookieFromHttpResponse(creator, host, content, nettyResponse, allowedRspCookies);
		} catch (Exception e) {
			logger.warn(e.toString());
		}
	}

	public byte[] getSession() {
		// May be null; the callers in this class check for that.
		return this.cookieManager.getSession();
	}

	public void restoreSession(byte[] session) {
		this.cookieManager.restoreSession(session);
	}

	/** Adds a session another reactor sends to this project's own. */
	public void mergeSession(byte[] session) {
		this.cookieManager.mergeSession(session);
	}

	@Override
	public void synchronizeStateWith(Project another) {
		if (another instanceof DefaultProjectImpl) {
			// Only another DefaultProjectImpl shares state; any other Project is ignored.
			this.cookieManager.synchronizeStateWith(((DefaultProjectImpl) another).cookieManager);
		}
	}

	@Override
	public void equalizeStateWith(Project another) {
		if (another instanceof DefaultProjectImpl) {
			// Replaces this session with the other's current one. If the other has no session,
			// this one is left unchanged.
			byte[] session = ((DefaultProjectImpl) another).getSession();
			if (session != null) {
				restoreSession(session);
			}
		}
	}

	// ---- media

	public void setMediaManager(MediaManager mediaManager) {
		// The old manager stops receiving cleanup calls and the new one starts, so only the
		// current one is registered through this setter.
		if (this.mediaManager instanceof ResourceCleanupListener) {
			removeThreadResourceCleanupListener((ResourceCleanupListener) this.mediaManager);
		}
		this.mediaManager = mediaManager;
		if (mediaManager instanceof ResourceCleanupListener) {
			addThreadResourceCleanupListener((ResourceCleanupListener) mediaManager);
		}
	}

	@Override
	public MediaManager getMediaManager() {
		return this.mediaManager;
	}

	/**
	 * An image the media manager has cached, or else one held at the local location, is answered
	 * from there; otherwise the image is requested from its web address.
	 */
	@Override
	public HttpMessage buildImgMessage(String httpUrl, String localUrl) {
		// Only a DefaultMediaManager has a cache to look in; with other managers the local file is
		// tried directly.
		byte[] img = this.mediaManager instanceof DefaultMediaManager ? ((DefaultMediaManager) this.mediaManager).getCachedImg(httpUrl) : null;
		try {
			if (img == null && StringUtils.isNotBlank(localUrl) && new File(localUrl).isFile()) {
				img = FileUtils.readFileToByteArray(new File(localUrl));
			}
		} catch (IOException e) {
			logger.error(e.toString());
		}
		if (img == null) {
			// With neither a cached image nor a file, a GET request for the address is returned
			// instead of a response, so the caller must tell the two apart.
			return buildDocRequest(httpUrl);
		}
		FullHttpResponse rsp = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK, Unpooled.wrappedBuffer(img));
		// The type is guessed from the local path unless it is null, else from the address, e.g.
		// "a.png" gives image/png. An unknown extension leaves the header unset.
		String type = URLConnection.guessContentTypeFromName(StringUtils.defaultString(localUrl, httpUrl));
		if (type != null) {
			rsp.headers().set(HttpHeaders.Names.CONTENT_TYPE, type);
		}
		HttpHeaders.setContentLength(rsp, img.length);
		return rsp;
	}

	@Override
	public HttpRequest buildDocRequest(String fileUrl) {
		HttpRequest request = new DefaultFullHttpRequest(HttpVersion.HTTP_1_1, HttpMethod.GET, fileUrl);
		try {
			URI uri = new URI(fileUrl);
			if (uri.getHost() != null) {
				HttpHeaders.setHost(request, uri.getPort() > 0 ? uri.getHost() + ":" + uri.getPort() : uri.getHost());
			}
		} catch (Exception e) {
			logger.error(e.toString());
		}
		return request;
	}

	/**
	 * An image response is scaled to the project's thresholds by the default image handler and
	 * kept in the media manager's image cache under its address.
	 */
	@Override
	public HttpResponse transformAndCacheImgRspIfNecessary(String url, HttpResponse httpResponse, String projectResPath) {
		// Only full responses whose Content-Type starts with "image" are changed; chunks and other
		// types pass through as they are.
		if (!(httpResponse instanceof FullHttpResponse)
				|| !StringUtils.startsWithIgnoreCase(httpResponse.headers().get(HttpHeaders.Names.CONTENT_TYPE), "image")) {
			return httpResponse;
		}
		FullHttpResponse rsp = (FullHttpResponse) httpResponse;
		// Bytes are read from readerIndex without moving it. The buffer is then cleared and
		// refilled, so the same response object carries the scaled image.
		byte[] img = new byte[rsp.content().readableBytes()];
		rsp.content().getBytes(rsp.content().readerIndex(), img);
		byte[] scaled = (byte[]) new DefaultImageRspHandler(this.imageWidthThreshold, this.imageHeightThreshold)
				.processRspContent(RspState.Login, img);
		rsp.content().clear().writeBytes(scaled);
		// Content-Length is reset because scaling changes the size.
		HttpHeaders.setContentLength(rsp, scaled.length);
		// Cached under the address, which buildImgMessage checks first.
		if (this.mediaManager instanceof DefaultMediaManager && url != null) {
			((DefaultMediaManager) this.mediaManager).cacheImg(url, scaled);
		}
		return rsp;
	}

	@Override
	public HttpObject fixMediaUrlsTobeFullPath4RspIfNecessary(HttpObject httpObject, HttpRequest httpRequest, String shost,
			Charset charset) {
		String baseUrl = shost;
		if (httpRequest != null && StringUtils.startsWithIgnoreCase(httpRequest.getUri(), "http")) {
			baseUrl = httpRequest.getUri();
		} else if (httpRequest != null) {
			baseUrl = "http://" + shost + httpRequest.getUri();
		}
		return fixMediaUrlsTobeFullPath4Rsp(httpObject, baseUrl, charset, this.mediaCaptureFromTxtResponseEnabled);
	}

	/**
	 * The media manager gives the media paths of a text response full addresses against the host.
	 */
	@Override
	public HttpObject fixMediaUrlsTobeFullPath4Rsp(HttpObject httpObject, String host, Charset charset, boolean enabled) {
		// All four must hold: the switch on, a DefaultMediaManager, a full response, and a
		// Content-Type containing "text". Otherwise the object is returned untouched.
		if (!enabled || !(this.mediaManager instanceof DefaultMediaManager) || !(httpObject instanceof FullHttpResponse)
				|| !StringUtils.containsIgnoreCase(((FullHttpResponse) httpObject).headers().get(HttpHeaders.Names.CONTENT_TYPE), "text")) {
			return httpObject;
		}
		FullHttpResponse rsp = (FullHttpResponse) httpObject;
		String baseUrl = StringUtils.startsWithIgnoreCase(host, "http") ? host : "http://" + host;
		byte[] fixed = ((DefaultMediaManager) this.mediaManager).fixMediaUrlsTobeFullPath(rsp.content().toString(charset), baseUrl)
				.getBytes(charset);
		rsp.content().clear().writeBytes(fixed);
		HttpHeaders.setContentLength(rsp, fixed.length);
		return rsp;
	}

	// ---- thread resources

	@Override
	public void addThreadResourceCleanupListener(ResourceCleanupListener tcl) {
		this.threadResourceManager.addThreadResourceCleanupListener(tcl);
	}

	@Override
	public void removeThreadResourceCleanupListener(ResourceCleanupListener tcl) {
		this.threadResourceManager.removeThreadResourceCleanupListener(tcl);
	}

	@Override
	public void cleanupThreadResource() {
		this.threadResourceManager.cleanupThreadResource();
	}

	@Override
	public void dispose() {
		if (this.shutdownHook != null) {
			try {
				// Removing a hook throws IllegalStateException once the JVM is shutting down. That
				// case is ignored so dispose can finish.
				Runtime.getRuntime().removeShutdownHook(this.shutdownHook);
			} catch (IllegalStateException e) {
			}
			this.shutdownHook = null;
		}
		if (this.fileScanner != null) {
			this.fileScanner.stop();
			this.fileScanner = null;
		}
		// Written here directly, since the hook that would have written it at exit is gone.
		storeSessionAndCleanup(this);
		// Interrupts running calls; the manager takes no new calls after this.
		this.methodExecutionManager.shutdown();
		if (this.classLoader != null) {
			this.classLoader.dispose();
			this.classLoader = null;
		}
	}

	/** No licence can be had for this copy: the check never passes. */
	@Override
	public boolean isLicenseValid() {
		return false;
	}

	// ---- settings

	@Override
	public void dirty() {
		this.dirty = true;
	}

	@Override
	public boolean isDirty() {
		return this.dirty;
	}

	@Override
	public String getId() {
		return this.id;
	}

	@Override
	public void setId(String projectId) {
		this.id = projectId;
	}

	@Override
	public String getAliasName() {
		return this.aliasName;
	}

	@Override
	public void setAliasName(String aliasName) {
		this.aliasName = aliasName;
	}

	@Override
	public int getPort() {
		return this.port;
	}

	@Override
	public void setPort(int port) {
		this.port = port;
	}

	@Override
	public int getShadowPort() {
		return this.shadowPort;
	}

	@Override
	public void setShadowPort(int shadowPort) {
		this.shadowPort = shadowPort;
	}

	@Override
	public int getIncomingAcceptorThreads() {
		return this.incomingAcceptorThreads;
	}

	public void setIncomingAcceptorThreads(int incomingAcceptorThreads) {
		this.incomingAcceptorThreads = incomingAcceptorThreads;
	}

	@Override
	public int getIncomingWorkerThreads() {
		return this.incomingWorkerThreads;
	}

	public void setIncomingWorkerThreads(int incomingWorkerThreads) {
		this.incomingWorkerThreads = incomingWorkerThreads;
	}

	@Override
	public int getOutgoingWorkerThreads() {
		return this.outgoingWorkerThreads;
	}

	public void setOutgoingWorkerThreads(int outgoingWorkerThreads) {
		this.outgoingWorkerThreads = outgoingWorkerThreads;
	}

	@Override
	public int getConnectionTimeoutInMS() {
		return this.connectionTimeoutInMS;
	}

	public void setConnectionTimeoutInMS(int connectionTimeoutInMS) {
		this.connectionTimeoutInMS = connectionTimeoutInMS;
	}

	@Override
	public int getIdleConnectionTimeoutInSeconds() {
		return this.idleConnectionTimeoutInSeconds;
	}

	public void setIdleConnectionTimeoutInSeconds(int idleConnectionTimeoutInSeconds) {
		this.idleConnectionTimeoutInSeconds = idleConnectionTimeoutInSeconds;
	}

	public int getHandlingLevel() {
		return this.handlingLevel;
	}

	public void setHandlingLevel(int handlingLevel) {
		this.handlingLevel = handlingLevel;
	}

	public int getProcessingTimeoutInMS() {
		return this.processingTimeoutInMS;
	}

	public void setProcessingTimeoutInMS(int processingTimeoutInMS) {
		this.processingTimeoutInMS = processingTimeoutInMS;
		// Pushed at once, so calls from now on use it. Page managers made earlier keep their own
		// timeout.
		this.methodExecutionManager.setMethodTimeoutDurationInMilliSeconds(processingTimeoutInMS);
	}

	public int getMediaCachingMaxThreads() {
		return this.mediaCachingMaxThreads;
	}

	public void setMediaCachingMaxThreads(int mediaCachingMaxThreads) {
		this.mediaCachingMaxThreads = mediaCachingMaxThreads;
	}

	public int getTable2ImgMaxThreads() {
		return this.table2ImgMaxThreads;
	}

	public void setTable2ImgMaxThreads(int table2ImgMaxThreads) {
		this.table2ImgMaxThreads = table2ImgMaxThreads;
	}

	public int getImageStoringOnDiskMaxThreads() {
		return this.imageStoringOnDiskMaxThreads;
	}

	public void setImageStoringOnDiskMaxThreads(int imageStoringOnDiskMaxThreads) {
		this.imageStoringOnDiskMaxThreads = imageStoringOnDiskMaxThreads;
	}

	@Override
	public TxtRspContentFormater getTxtRspContentFormater() {
		return this.txtRspContentFormater;
	}

	@Override
	public void setTxtRspContentFormater(TxtRspContentFormater formater) {
		// Null is ignored and keeps the current formatter, which starts as JSON.
		if (formater != null) {
			this.txtRspContentFormater = formater;
		}
	}

	@Override
	public boolean shouldKeepSpecificClosure4JsonRspContent() {
		return this.keepSpecificClosure4JsonRspContent;
	}

	@Override
	public void keepSpecificClosure4JsonRspContent(boolean shouldKeepSpecificClosure) {
		this.keepSpecificClosure4JsonRspContent = shouldKeepSpecificClosure;
	}

	@Override
	public boolean isMediaCaptureFromTxtResponseEnabled() {
		return this.mediaCaptureFromTxtResponseEnabled;
	}

	@Override
	public void setMediaCaptureFromTxtResponseEnabled(boolean shouldUseTxtUrlCapturer) {
		this.mediaCaptureFromTxtResponseEnabled = shouldUseTxtUrlCapturer;
	}

	public int getMediaCaptureDataSavingIntervalInMinutes() {
		return this.mediaCaptureDataSavingIntervalInMinutes;
	}

	public void setMediaCaptureDataSavingIntervalInMinutes(int minutes) {
		this.mediaCaptureDataSavingIntervalInMinutes = minutes;
	}

	@Override
	public boolean isImageInTxtQuickResponseEnabled() {
		return this.imageInTxtQuickResponseEnabled;
	}

	@Override
	public void setImageInTxtQuickResponseEnabled(boolean shouldUseTxtUrlLastCatched) {
		this.imageInTxtQuickResponseEnabled = shouldUseTxtUrlLastCatched;
	}

	@Override
	public boolean isLocationQuickupEnabled() {
		return this.locationQuickupEnabled;
	}

	@Override
	public void setLocationQuickupEnabled(boolean enabled) {
		this.locationQuickupEnabled = enabled;
	}

	@Override
	public int getImageWidthThreshold() {
		return this.imageWidthThreshold;
	}

	@Override
	public int getImageHeightThreshold() {
		return this.imageHeightThreshold;
	}

	public void setImageSizeThreshold(int width, int height) {
		// Read each time a default image handler is made, so only handlers made afterwards use the
		// new pair.
		this.imageWidthThreshold = width;
		this.imageHeightThreshold = height;
	}

	public int getImageLargeWidthThreshold() {
		return this.imageLargeWidthThreshold;
	}

	public int getImageLargeHeightThreshold() {
		return this.imageLargeHeightThreshold;
	}

	public void setImageLargeSizeThreshold(int width, int height) {
		// Reaches MediaSettings only at the next syncState, like the thread counts and thumbnail
		// sizes.
		this.imageLargeWidthThreshold = width;
		this.imageLargeHeightThreshold = height;
	}

	public int getImageThumbnailWidthThreshold() {
		return this.imageThumbnailWidthThreshold;
	}

	public int getImageThumbnailHeightThreshold() {
		return this.imageThumbnailHeightThreshold;
	}

	public void setImageThumbnailSizeThreshold(int width, int height) {
		this.imageThumbnailWidthThreshold = width;
		this.imageThumbnailHeightThreshold = height;
	}

	public boolean enableImgShrinkEvenIfDimensionNotExceedThreshold() {
		return this.imgShrinkEvenIfDimensionNotExceedThreshold;
	}

	public void setImgShrinkEvenIfDimensionNotExceedThreshold(boolean shrink) {
		this.imgShrinkEvenIfDimensionNotExceedThreshold = shrink;
	}

	public int getImageCacheCapacity() {
		return this.imageCacheCapacity;
	}

	public void setImageCacheCapacity(int imageCacheCapacity) {
		this.imageCacheCapacity = imageCacheCapacity;
	}

	public List<String> getPrimaryMediaRules() {
		// The live list: additions through it skip the blank check of addPrimaryMediaRule.
		return this.primaryMediaRules;
	}

	public void addPrimaryMediaRule(String rule) {
		// Blank rules are dropped; a duplicate is added again, since this is a list.
		if (StringUtils.isNotBlank(rule)) {
			this.primaryMediaRules.add(rule);
		}
	}

	public List<String> getSecondaryMediaRules() {
		return this.secondaryMediaRules;
	}

	public void addSecondaryMediaRule(String rule) {
		if (StringUtils.isNotBlank(rule)) {
			this.secondaryMediaRules.add(rule);
		}
	}

	@Override
	public String getProjectSourceLoc() {
		return this.projectSourceLoc;
	}
}
