/*
 * Drives a headless PhantomJS browser through Selenium so a page can be loaded and its rendered
 * HTML returned as responses. getWebDriver goes through startDriver, which first tears down any
 * earlier session with destroy, builds the capabilities, starts a local-only intercepting proxy on
 * a free port with a cookie filter source, launches the driver and seeds it with cookies from the
 * request's matching header. waitForLoading waits for a script condition and then polls the page
 * for outstanding requests. getRenderedWebPages runs a bundled script and wraps each string it
 * returns in a DefaultIwResponse. A fair read-write lock guards the driver, proxy and cookie
 * manager: startDriver and destroy take the write lock, and getRenderedWebPages takes the read
 * lock.
 */
package cn.fenverel.phone.project.impl;

import cn.fenverel.phone.api.impl.SmartQueryStringEncoder;
import cn.fenverel.phone.engine.HttpFiltersSourceAdapter;
import cn.fenverel.phone.engine.HttpProxyServer;
import cn.fenverel.phone.engine.HttpProxyServerBootstrap;
import cn.fenverel.phone.engine.extras.SmartMitmManager;
import cn.fenverel.phone.engine.impl.DefaultHttpProxyServer;
import cn.fenverel.phone.extension.reqrsp.IwParam;
import cn.fenverel.phone.extension.reqrsp.IwRequest;
import cn.fenverel.phone.extension.reqrsp.Pair;
import cn.fenverel.phone.extension.reqrsp.WebPageManager;
import cn.fenverel.phone.extension.reqrsp.impl.DefaultIwResponse;
import cn.fenverel.phone.project.SmartCookie;
import cn.fenverel.phone.project.SmartCookieManager;
import cn.fenverel.phone.utils.HttpMessageUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.openqa.selenium.Cookie;
import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.Proxy;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.phantomjs.PhantomJSDriver;
import org.openqa.selenium.remote.DesiredCapabilities;
import org.openqa.selenium.support.ui.WebDriverWait;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class PhantomWebPageManager implements WebPageManager{
    /**
     * Text used throughout the class is looked up here by fixed index, so each index must keep its
     * position in the table below.
     */
    private static final String[] STRINGS;

    static {
        // Encoded string table, decoded once when the class is loaded
        String[] encoded = {
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                ""
        };
        // The output has the same length as the input, so STRINGS[i] is always the decoded form of
        // encoded[i].
        STRINGS = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            STRINGS[index] = decode(encoded[index]);
        }
    }

    /**
     * XORs each character with a key picked by its position modulo five, so characters 0, 5, 10
     * and so on share one key. XOR is its own inverse, so the same routine would also produce the
     * encoded form. An empty input gives an empty result.
     */
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int position = 0; position < chars.length; position++) {
            int key;
            switch (position % 5) {
                case 0:
                    key = 82;
                    break;
                case 1:
                    key = 36;
                    break;
                case 2:
                    key = 91;
                    break;
                case 3:
                    key = 81;
                    break;
                default:
                    key = 27;
                    break;
            }
            chars[position] = (char) (chars[position] ^ key);
        }
        // Interning lets equal decoded strings share a single instance.
        return new String(chars).intern();
    }

    private static final Logger logger = LoggerFactory.getLogger(PhantomWebPageManager.class);

    /**
     * Timeout in milliseconds, used by the implicit wait, the load wait and the idle polling.
     */
    private int waitTimeout = 1000;

    /**
     * Static cache shared by every instance and filled on first use by loadRenderScript.
     */
    private static String renderScript = null;
    private WebDriver driver;
    private Charset charset;
    /**
     * Fair mode hands the lock to waiting threads roughly in arrival order, so a startDriver or
     * destroy call is not starved by repeated readers.
     */
    private ReentrantReadWriteLock lock;
    private WebPageManager.NetTrafficSniffer sniffer;
    private HttpProxyServer proxyServer;
    private SmartCookieManager cookieManager;
    private final String fallbackUrl;

    /**
     * Only a positive argument replaces the default: 3000 sets 3000 ms, while 0 or -5 keep 1000
     * ms.
     */
    public PhantomWebPageManager(int _waitTimeout)
    {
        driver = null;
        // This is only an initial value; getWebDriver replaces it with the request's charset, and
        // destroy resets it.
        charset = Charset.forName(STRINGS[19]);
        lock = new ReentrantReadWriteLock(true);
        sniffer = null;
        proxyServer = null;
        cookieManager = null;
        fallbackUrl = STRINGS[18];
        if (_waitTimeout > 0){
            waitTimeout = _waitTimeout;
        };
    }

    /**
     * Reads the classpath resource once. On failure the empty string is cached, so later calls do
     * not retry and the driver is handed an empty script.
     */
    private static String loadRenderScript(){
        if (renderScript == null) {
            String script = "";
            try (InputStream in = PhantomWebPageManager.class.getResourceAsStream(STRINGS[50])) {
                script = IOUtils.toString(in);
            } catch (Exception ex) {
                ex.printStackTrace();
                logger.error(ex.toString());
                script = "";
            }
            renderScript = script;
        }
        return renderScript;
    }

    /**
     * Returns an empty list when no driver is running or when any step throws. The read lock lets
     * several callers render at once while keeping startDriver and destroy out.
     */
    public List getRenderedWebPages() {
        List output = new ArrayList();
        lock.readLock().lock();
        try {
            if (driver != null) {
                String pageContent = null;
                Object scriptReturn = ((JavascriptExecutor)driver).executeScript(loadRenderScript());
                // The script's result is expected to be a list of strings. A null result yields
                // zero pages, and any other type throws ClassCastException, which the catch below
                // turns into an empty result.
                List scriptReturnInfo = scriptReturn != null ?(List) scriptReturn : new ArrayList(0);
                logger.debug((new StringBuilder()).append(STRINGS[29]).append(scriptReturnInfo.size()).append(STRINGS[34]).toString());
                List headers = new ArrayList();
                String realUrl = driver.getCurrentUrl();
                // A URL without an http or https scheme gets a prefix from the table.
                if (!HttpMessageUtils.isUriBeginsWithHttpOrHttpsScheme(realUrl))
                    realUrl = (new StringBuilder()).append(STRINGS[30]).append(realUrl).toString();
                // When the proxy is running, cookies come from its cookie manager as raw strings.
                // Otherwise they are read from the browser's cookie jar through Selenium's
                // Cookie.toString.
                if (cookieManager != null) {
                    List iwcookies = cookieManager.fetchCookies(STRINGS[28]);
                    String cookie;
                    // Every response built below shares this one headers list.
                    for (Iterator iterator = iwcookies.iterator(); iterator.hasNext(); headers.add(new Pair(STRINGS[33], cookie)))
                        cookie = (String)iterator.next();
                } else {
                    Set cookies = driver.manage().getCookies();
                    Cookie cookie;
                    for (Iterator iterator = cookies.iterator(); iterator.hasNext(); headers.add(new Pair(STRINGS[35], cookie.toString())))
                        cookie = (Cookie)iterator.next();
                }
                logger.debug((new StringBuilder()).append(STRINGS[32]).append(realUrl).toString());
                DefaultIwResponse response;
                // Each string from the script becomes one response with status 200 and the same
                // URL and headers, so a script returning two strings yields two responses.
                for (Iterator pageIterator = scriptReturnInfo.iterator(); pageIterator.hasNext(); output.add(response)) {
                    pageContent = (String)pageIterator.next();
                    // getCharset supplies a fallback when the charset is null, so this line does
                    // not fail on a null charset.
                    response = new DefaultIwResponse(realUrl, headers, pageContent.getBytes(getCharset()), getCharset(), 200, STRINGS[31]);
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
            logger.error(e.toString());
        } finally {
            // Unlocking in finally keeps a failing script from leaving the read lock held, which
            // would block every later startDriver and destroy.
            lock.readLock().unlock();
        }
        return output;
    }

    /**
     * Turns the millisecond budget into whole seconds by truncation: 2500 gives two polls, and
     * anything under 1000 gives none. Each poll runs a script and stops early on a Long of 0. A
     * result that is not a Long triggers stopPageLoading, and the polling goes on.
     */
    private void waitUntilIdle(WebDriver driver, int waitSeconds){
        try{
            waitSeconds = (int)(waitSeconds / 1000.0);
            if (!(driver instanceof JavascriptExecutor)) {
                System.err.println((new StringBuilder()).append(STRINGS[23]).append(driver).append(STRINGS[26]).toString());
                logger.error((new StringBuilder()).append(STRINGS[22]).append(driver).append(STRINGS[24]).toString());
                return;
            }
            JavascriptExecutor executor = (JavascriptExecutor)driver;
            for (int i = 0; i < waitSeconds; i++) {
                Object remainingRequests = executor.executeScript(STRINGS[21]);
                if (remainingRequests instanceof Long) {
                    Long remaining = (Long)remainingRequests;
                    logger.debug((new StringBuilder()).append(STRINGS[25]).append(remaining).toString());
                    if (remaining.longValue() == 0L){
                        break;
                    }
                } else {
                    logger.debug(STRINGS[20]);
                    stopPageLoading(driver);
                }
                // The one-second sleep makes the poll count match the number of seconds computed
                // above.
                java.lang.Thread.sleep(1000L);
            }
        } catch (Exception e) {
            System.err.println(e);
            logger.error(e.toString());
        }
    }

    /**
     * Runs a check script and leaves the page alone if it returns a Long; otherwise it runs a
     * second script. Errors are logged and not rethrown.
     */
    private void stopPageLoading(WebDriver driver) {
        try {
            if (!(driver instanceof JavascriptExecutor)) {
                System.err.println((new StringBuilder()).append(STRINGS[41]).append(driver).append(STRINGS[39]).toString());
                logger.error((new StringBuilder()).append(STRINGS[38]).append(driver).append(STRINGS[36]).toString());
                return;
            }
            JavascriptExecutor executor = (JavascriptExecutor)driver;
            Object remainingRequests = executor.executeScript(STRINGS[37]);
            if (remainingRequests instanceof Long)
            {
                return;
            }
            executor.executeScript(STRINGS[40]);
        } catch (Exception e) {
            System.err.println(e);
            logger.error(e.toString());
        }
    }

    /**
     * destroy runs before the write lock is taken because it takes and releases that lock itself.
     * The executable path comes from a system property and must name an existing file; otherwise
     * the thrown exception ends in destroy, driver stays null and getWebDriver throws.
     */
    private void startDriver(IwRequest request){
        destroy();
        lock.writeLock().lock();
        try{
            String phantomJsExecutable = System.getProperty(STRINGS[4], "");
            if (StringUtils.isBlank(phantomJsExecutable) || !((new File(phantomJsExecutable)).exists()))
                throw new Exception(STRINGS[8]);

            // Starts from Selenium's Internet Explorer preset; the entries set below add the
            // PhantomJS-specific settings.
            DesiredCapabilities dcap = DesiredCapabilities.internetExplorer();
            dcap.setJavascriptEnabled(true);
            dcap.setCapability(STRINGS[1], phantomJsExecutable);
            String acceptableCiphers[] = {
                    STRINGS[7], STRINGS[6], STRINGS[10],
                    STRINGS[12], STRINGS[9], STRINGS[2]
            };
            dcap.setCapability(STRINGS[14], acceptableCiphers);
            String userAgent[] = { STRINGS[11], STRINGS[13] };
            dcap.setCapability(STRINGS[5], userAgent);
            // Must run before the driver is constructed, because PhantomJSDriver reads the proxy
            // capability at startup.
            configureProxy(dcap);
            driver = new PhantomJSDriver(dcap);
            driver.manage().timeouts().implicitlyWait(waitTimeout, TimeUnit.MILLISECONDS);
            // Walks the request headers. Only a key matching the table entry, compared
            // case-insensitively, is parsed as cookies, and each cookie is copied with a null
            // expiry.
            Iterator iterator = request.getHeaders().iterator();
            do
            {
                if (!iterator.hasNext())
                {
                    break;
                }
                Pair kv = (Pair)iterator.next();
                String key = (String)kv.first();
                if (key.equalsIgnoreCase(STRINGS[3])) {
                    String rawCookies = (String)kv.second();
                    Set cookies = SmartCookieDecoder.decode(rawCookies, false);
                    for (Iterator cookieIterator = cookies.iterator(); cookieIterator.hasNext(); )
                    {
                        SmartCookie cookie = (SmartCookie)cookieIterator.next();
                        Cookie seleniumCookie = new Cookie(cookie.getName(), cookie.getValue(), cookie.getDomain(), cookie.getPath(), null, cookie.isSecure(), cookie.isHttpOnly());
                        try {
                            // Each cookie is added on its own, so one rejected cookie does not
                            // stop the rest.
                            driver.manage().addCookie(seleniumCookie);
                        } catch (Exception ignored) {
                            // cookies the driver rejects are skipped
                        }
                    }
                }
            } while (true);

        } catch (Exception e) {
            e.printStackTrace();
            logger.error(e.toString());
            // The write lock is reentrant, so destroy can take it again here from the same thread;
            // its unlock brings the hold count back to one, and the finally below releases it.
            destroy();
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * If no free port is found, it returns without a proxy and leaves cookieManager null, so
     * getRenderedWebPages falls back to browser cookies. The cookie manager is created before the
     * proxy starts and is cleared again if the start fails.
     */
    private void configureProxy(DesiredCapabilities dcap){
        if (dcap != null)
        {
            int port = findFreePort();
            if (port == -1)
            {
                return;
            }
            cookieManager = new SmartCookieManagerImpl();
            HttpFiltersSourceAdapter filtersSource = createFiltersSource();
            // Accepts only local connections on a non-wildcard address. The man-in-the-middle
            // manager lets HTTPS traffic pass through the cookie filters as well.
            HttpProxyServerBootstrap bootstrap = DefaultHttpProxyServer.bootstrap().withPort(port).withFiltersSource(filtersSource).withManInTheMiddle(new SmartMitmManager()).withAllowLocalOnly(true).withListenOnAllAddresses(false).withLocationHeaderQuickup(false);
            try
            {
                proxyServer = bootstrap.start();
            }
            catch (Exception e)
            {
                logger.error(e.toString());
                cookieManager = null;
                return;
            }
            // One address, a table prefix followed by the port, is used for HTTP, FTP and SSL
            // alike.
            String serverInfo = (new StringBuilder()).append(STRINGS[44]).append(port).toString();
            Proxy proxy = new Proxy();
            proxy.setHttpProxy(serverInfo).setFtpProxy(serverInfo).setSslProxy(serverInfo);
            dcap.setCapability(STRINGS[47], true);
            dcap.setCapability(STRINGS[48], true);
            // This sets a JVM-wide system property, so it affects the whole process and not just
            // this driver.
            System.setProperty(STRINGS[45], STRINGS[46]);
            dcap.setCapability(STRINGS[49], proxy);
        }
    }

    /**
     * The filters source gets this manager so it can reach the cookie manager and sniffer through
     * the static accessors at the end of the class.
     */
    private HttpFiltersSourceAdapter createFiltersSource(){
        return new CookieFiltersSource(this);
    }

    /**
     * Binding port 0 makes the operating system pick a free port. The socket is closed right away,
     * so the port is only reported, and -1 is returned if binding fails.
     */
    private static int findFreePort(){
        int port = -1;
        ServerSocket serverSocket = null;
        try{
            serverSocket = new ServerSocket(0);
            port = serverSocket.getLocalPort();
        } catch (IOException ex) {
            ex.printStackTrace();
        }finally {
            try{
                if (serverSocket != null) {
                    serverSocket.close();
                }
            }catch (IOException ex){}
        }
        return port;
    }


    /**
     * Works in two phases: WebDriverWait polls the condition for up to waitTimeout ms, then
     * waitUntilIdle polls for outstanding requests. Selenium's TimeoutException from the first
     * phase is not caught here. With no driver, the method just sleeps for the full timeout.
     */
    @Override
    public void waitForLoading() {
        if (driver != null){
            ScriptResultCondition condition = new ScriptResultCondition(this);
            //wait until driver loaded
            new WebDriverWait(driver, 0).withTimeout(waitTimeout, TimeUnit.MILLISECONDS).until(condition);
            //wait until rendering & idling.
            waitUntilIdle(driver, waitTimeout);
        }else{
            try {
                java.lang.Thread.sleep(waitTimeout);
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * Parameters are encoded in list order with each one's own encoding and semicolon flags. Blank
     * encoder output becomes an empty string before the URL is built from scheme, separator, host,
     * port and the encoded part.
     */
    public String getFullRequestPathWithParams(IwRequest request){
        SmartQueryStringEncoder encoder = new SmartQueryStringEncoder(request.getRequestPath(), charset) ;
        List iwparams = request.getRequestPathIwParams();
        if (!iwparams.isEmpty())
        {
            IwParam param;
            for (Iterator iterator = iwparams.iterator(); iterator.hasNext(); encoder.addParam(param.getName(), param.getValue(), param.isValueEncodingEnabled(), param.isSemicolonSectionTail()))
                param = (IwParam)iterator.next();
        }
        String queryString = encoder.toString();
        if (StringUtils.isBlank(queryString))
        {
            queryString = "";
        }
        String requestPath = (new StringBuilder()).append(request.getScheme()).append(STRINGS[43]).append(request.getHost()).append("").append(request.getPort()).append(queryString).toString();
        logger.debug((new StringBuilder()).append(STRINGS[42]).append(requestPath).toString());
        return requestPath;
    }

    /**
     * The nested finally stops the proxy and clears the cookie manager even if deleting cookies or
     * quitting the driver throws. An Exception is swallowed, while other Throwables are rethrown;
     * every path unlocks and resets charset to a table entry. With nothing running, only the lock
     * and the charset reset take effect.
     */
    public void destroy()
    {
        lock.writeLock().lock();
        try
        {
            try
            {
                if (driver != null)
                {
                    try
                    {
                        driver.manage().deleteAllCookies();
                    }
                    finally
                    {
                        // The field is cleared before quit, so a failing quit still leaves driver
                        // null.
                        WebDriver running = driver;
                        driver = null;
                        running.quit();
                    }
                }
            }
            finally
            {
                if (proxyServer != null)
                {
                    proxyServer.stop();
                    proxyServer = null;
                }
                if (cookieManager != null)
                {
                    cookieManager = null;
                }
            }
        }
        catch (Exception e)
        {
            lock.writeLock().unlock();
            charset = Charset.forName(STRINGS[17]);
            return;
        }
        catch (Throwable t)
        {
            lock.writeLock().unlock();
            charset = Charset.forName(STRINGS[16]);
            throw t;
        }
        lock.writeLock().unlock();
        charset = Charset.forName(STRINGS[15]);
    }

    /**
     * Falls back to a table entry when charset is null, for example after a request supplied no
     * charset.
     */
    private Charset getCharset()
    {
        if (charset == null){
            charset = Charset.forName(STRINGS[0]);
        }
        return charset;
    }

    /**
     * Each call starts a fresh session and discards the previous one. The request's charset is
     * applied after startup, and a failed start surfaces here as a NullPointerException.
     */
    @Override
    public WebDriver getWebDriver(IwRequest request) {
        startDriver(request);
        this.charset = request.getCharset();
        if (driver == null){
            throw new NullPointerException(STRINGS[27]);
        }
        return driver;
    }

    @Override
    public void setNetTrafficSniffer(NetTrafficSniffer sniffer) {
        this.sniffer = sniffer;
    }

    /**
     * Garbage collection of an unused manager runs destroy on the finalizer thread, which shuts
     * down any driver and proxy still running.
     */
    @Override
    public void finalize(){
        destroy();
    }

    // Package-level access to internal state for helper classes
    static SmartCookieManager getCookieManager(PhantomWebPageManager manager) {
        return manager.cookieManager;
    }

    static WebPageManager.NetTrafficSniffer getNetTrafficSniffer(PhantomWebPageManager manager) {
        return manager.sniffer;
    }

    static Logger getLogger() {
        return logger;
    }
}
