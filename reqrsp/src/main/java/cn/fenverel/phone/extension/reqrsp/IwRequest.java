/*
 * Declares an outgoing request: host, scheme, port and path, path and content parameters both as
 * ordered IwParam lists and as name-to-value maps, headers and charset. The single-name lookups
 * give one parameter value without walking the lists.
 */
package cn.fenverel.phone.extension.reqrsp;

import java.nio.charset.Charset;
import java.util.List;
import java.util.Map;

public interface IwRequest
{
   public String getHost();

   public String getScheme();

   public int getPort();

   public String getRequestPath();

   public Map<String, String> getRequestPathParams();

   public List<IwParam> getRequestPathIwParams();

   public Map<String, String> getRequestContentParams();

   public List<IwParam> getRequestContentIwParams();

   public List<Pair<String, String>> getHeaders();

   public Charset getCharset();

   public String getRequestPathParam(String name);

   public String getRequestContentParam(String name);

}
