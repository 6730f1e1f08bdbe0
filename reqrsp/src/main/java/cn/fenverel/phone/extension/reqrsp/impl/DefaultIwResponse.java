/*
 * Holds one response's headers, body bytes, status, reason phrase, charset and final request URI.
 * Every constructor goes through the private four-argument one, and the public ones then set the
 * charset and, in one case, the URI. The static factories build 200 OK dummies, either empty or
 * with a UTF-8 body from given text.
 */
package cn.fenverel.phone.extension.reqrsp.impl;

import cn.fenverel.phone.extension.reqrsp.IwResponse;
import cn.fenverel.phone.extension.reqrsp.Pair;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Response with lazy defaults: missing contents become an empty array, status 200, reason OK,
 * charset UTF-8.
 */
public class DefaultIwResponse implements IwResponse
{

   private List<Pair<String, String>> headers;

   private byte[] contents;

   /**
    * Every constructor passes its own status through the private one, so this 200 is always
    * replaced, for example by 0, which the getter then reports as 200.
    */
   private int statusCode = 200;

   private String reasonPhrase;

   /**
    * This default survives only on the private-constructor path used by the dummies; both public
    * constructors overwrite it, even with null.
    */
   private Charset charset = Charset.forName("UTF-8");

   /**
    * Stays null unless the six-argument constructor or the setter supplies it; its getter applies
    * no default.
    */
   private String fullReqUriWithoutParams;

   private static class DummyIwResponse extends DefaultIwResponse
   {
      private DummyIwResponse()
      {
         // Null headers and contents become an empty list and an empty array when first read.
         super(null, null, 200, "OK");
      }
   }

   public static IwResponse getDummyIwResponse()
   {
      return new DummyIwResponse();
   }

   /**
    * Non-null info becomes the body, and callers pass exception text; null gives an empty dummy.
    */
   public static IwResponse getDummyIwResponse(String info)
   {
      IwResponse rsp = null;
      if (info != null)
         rsp = new DefaultIwResponse(null, info.getBytes(StandardCharsets.UTF_8), 200, "OK");
      else
         rsp = new DummyIwResponse();

      return rsp;
   }

   /**
    * Leaves charset at its UTF-8 field default and fullReqUriWithoutParams null.
    */
   private DefaultIwResponse(List<Pair<String, String>> headers, byte[] contents, int statusCode, String reasonPhrase)
   {
      this.headers = headers;
      this.contents = contents;
      this.statusCode = statusCode;
      this.reasonPhrase = reasonPhrase;
   }

   public DefaultIwResponse(List<Pair<String, String>> headers, byte[] contents, Charset charset, int statusCode, String reasonPhrase)
   {
      this(headers, contents, statusCode, reasonPhrase);
      // A null charset is stored here and only becomes UTF-8 when getCharset is first called.
      this.charset = charset;
   }

   public DefaultIwResponse(String fullReqUriWithoutParams, List<Pair<String, String>> headers, byte[] contents, Charset charset, int statusCode, String reasonPhrase)
   {
      this(headers, contents, statusCode, reasonPhrase);
      this.charset = charset;
      this.fullReqUriWithoutParams = fullReqUriWithoutParams;
   }

   @Override
   public List<Pair<String, String>> getHeaders()
   {
      if (headers == null)
         headers = new ArrayList<Pair<String, String>>();

      // Wraps the stored list, which is the caller's own list from the constructor, so the
      // caller's later changes show through this read-only view.
      return Collections.unmodifiableList(headers);
   }

   @Override
   public byte[] getContents()
   {
      // Returns the stored array itself, so changes by the caller alter this response.
      if (contents == null)
         contents = new byte[] {};
      return contents;
   }

   @Override
   public int getStatusCode()
   {
      // Any non-positive status, e.g. 0 or -1, is reported as 200.
      if (statusCode <= 0)
         statusCode = 200;
      return statusCode;
   }

   @Override
   public String getReasonPhrase()
   {
      if (reasonPhrase == null || reasonPhrase.isEmpty())
         reasonPhrase = "OK";
      return reasonPhrase;
   }

   @Override
   public Charset getCharset()
   {
      if (charset == null)
         charset = Charset.forName("UTF-8");
      return charset;
   }

   /**
    * Overwrites any URI given to the constructor, accepting null.
    */
   public void setFinalFullRequestUriWithoutParams(String reqUri)
   {
      fullReqUriWithoutParams = reqUri;
   }

   @Override
   public String getFinalFullRequestUriWithoutParams()
   {
      return this.fullReqUriWithoutParams;
   }
}
