/*
 * Holds the parts of a request as given to the constructor and fills in defaults lazily. Each
 * getter that finds a missing value writes the default back into its field, so later calls see the
 * same value. Path and content parameters are kept as IwParam lists. The map views are rebuilt on
 * every call, and the single-name lookups read from those maps.
 */
package cn.fenverel.phone.extension.reqrsp.impl;

import cn.fenverel.phone.extension.reqrsp.IwParam;
import cn.fenverel.phone.extension.reqrsp.IwRequest;
import cn.fenverel.phone.extension.reqrsp.Pair;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DefaultIwRequest implements IwRequest
{
   private String host;

   private String scheme;

   private int port;

   private List<IwParam> reqPathParams;

   private List<IwParam> reqContentParams;

   private String requestPath;

   private List<Pair<String, String>> headers;

   /**
    * The constructor overwrites this initializer and may pass null; getCharset then falls back to
    * UTF-8.
    */
   private Charset charset = Charset.forName("UTF-8");

   private static class DummyIwRequest extends DefaultIwRequest
   {
      private DummyIwRequest()
      {
         super(null, null, -1, null, null, null, null, Charset.forName("UTF-8"));
      }
   }

   public static IwRequest getDummyIwRequest()
   {
      return new DummyIwRequest();
   }

   /**
    * Stores the arguments as given without copying the lists, so later changes to the caller's
    * lists show through the getters.
    */
   public DefaultIwRequest(String scheme, String host, int port, String requestPathWithoutQueryString,
                           List<Pair<String, String>> httpRequestHeaders, List<IwParam> reqPathParams,
                           List<IwParam> reqContentParams, Charset charset)
   {
      this.scheme = scheme;
      this.host = host;
      this.port = port;
      this.requestPath = requestPathWithoutQueryString;
      this.headers = httpRequestHeaders;
      this.reqPathParams = reqPathParams;
      this.reqContentParams = reqContentParams;
      this.charset = charset;
   }

   @Override
   public String getHost()
   {
      if (host == null || host.isEmpty())
         host = "iw-host";
      return host;
   }

   @Override
   public String getScheme()
   {
      if (scheme == null || scheme.isEmpty())
         scheme = "http";
      // Any scheme other than http or https, compared without case, is replaced by http. For
      // example, "ftp" yields "http", while "HTTPS" is kept as given.
      if (!scheme.equalsIgnoreCase("http") && !scheme.equalsIgnoreCase("https"))
         scheme = "http";

      return scheme;
   }

   @Override
   public int getPort()
   {
      // A zero or negative port, including the dummy's -1, becomes the scheme's: 443 for https, else 80.
      if (port <= 0)
         port = getScheme().equalsIgnoreCase("https") ? 443 : 80;
      return port;
   }

   @Override
   public Map<String, String> getRequestPathParams()
   {
      // LinkedHashMap keeps the list order. If two parameters share a name, the later value
      // replaces the earlier one, but the key keeps its first position.
      Map<String, String> retReqPathParams = new LinkedHashMap<String, String>();

      for (IwParam iwParam : getRequestPathIwParams()) {
         retReqPathParams.put(iwParam.getName(), iwParam.getValue());
      }
      return Collections.unmodifiableMap(retReqPathParams);
   }

   @Override
   public List<IwParam> getRequestPathIwParams()
   {
      // Unlike the map views, the list itself is returned, so callers can add or remove parameters
      // and change what the maps show.
      if (reqPathParams == null)
         reqPathParams = new ArrayList<IwParam>();

      return reqPathParams;
   }

   @Override
   public Map<String, String> getRequestContentParams()
   {
      Map<String, String> retReqContentParams = new LinkedHashMap<String, String>();

      for (IwParam iwParam : getRequestContentIwParams()) {
         retReqContentParams.put(iwParam.getName(), iwParam.getValue());
      }
      return Collections.unmodifiableMap(retReqContentParams);
   }

   @Override
   public List<IwParam> getRequestContentIwParams()
   {
      if (reqContentParams == null)
         reqContentParams = new ArrayList<IwParam>();

      return reqContentParams;
   }

   @Override
   public String getRequestPath()
   {
      if (requestPath == null || requestPath.isEmpty())
         requestPath = "/";
      return requestPath;
   }

   @Override
   public List<Pair<String, String>> getHeaders()
   {
      // Headers come back as a read-only view, unlike the parameter lists.
      if (headers == null)
         headers = new ArrayList<Pair<String, String>>();
      return Collections.unmodifiableList(headers);
   }

   @Override
   public Charset getCharset()
   {
      // Covers a null charset passed to the constructor.
      if (charset == null)
         charset = Charset.forName("UTF-8");
      return charset;
   }

   @Override
   public String getRequestPathParam(String key)
   {
      // Builds the whole map on each lookup. Returns null for an unknown name or for a parameter
      // whose value is null.
      return getRequestPathParams().get(key);
   }

   @Override
   public String getRequestContentParam(String key)
   {
      return getRequestContentParams().get(key);
   }
}
