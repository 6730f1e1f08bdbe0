/*
 * Declares a received response: headers, body bytes, status code, reason phrase, charset and the
 * final request URI without its parameters.
 */
package cn.fenverel.phone.extension.reqrsp;

import java.nio.charset.Charset;
import java.util.List;

public interface IwResponse
{

   public List<Pair<String, String>> getHeaders();

   public byte[] getContents();

   public int getStatusCode();

   public String getReasonPhrase();

   public Charset getCharset();

   public String getFinalFullRequestUriWithoutParams();

}
