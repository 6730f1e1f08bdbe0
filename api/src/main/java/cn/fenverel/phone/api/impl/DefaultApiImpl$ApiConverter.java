package cn.fenverel.phone.api.impl;

import cn.fenverel.phone.api.ApiPersistentMgr;
import cn.fenverel.phone.api.ApiType;
import cn.fenverel.phone.utils.HttpMessageUtils;

import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.nio.charset.Charset;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultApiImpl$ApiConverter implements Converter {
   private static final Logger logger;
   private boolean storeEnabled;
   private ApiPersistentMgr persistentMgr;
   private static final String[] tagNames;

   static {
      String[] encoded = new String[] {
            "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", ""
      };
      String[] decoded = new String[encoded.length];
      for (int index = 0; index < encoded.length; index++) {
         // tag names are stored XOR-encoded with a five-value rotating key
         char[] chars = encoded[index].toCharArray();
         for (int position = 0; position < chars.length; position++) {
            int key;
            switch (position % 5) {
            case 0:
               key = 104;
               break;
            case 1:
               key = 46;
               break;
            case 2:
               key = 72;
               break;
            case 3:
               key = 89;
               break;
            default:
               key = 120;
               break;
            }
            chars[position] = (char) (chars[position] ^ key);
         }
         decoded[index] = new String(chars).intern();
      }
      tagNames = decoded;
      logger = LoggerFactory.getLogger(DefaultApiImpl$ApiConverter.class);
   }

   public DefaultApiImpl$ApiConverter(ApiPersistentMgr persistentMgr, boolean storeEnabled) {
      this.persistentMgr = persistentMgr;
      this.storeEnabled = storeEnabled;
   }

   public boolean canConvert(Class type) {
      return DefaultApiImpl.class.equals(type);
   }

   public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context) {
      int guard = DefaultHeaders.guard;
      DefaultApiImpl api = (DefaultApiImpl) source;
      writer.startNode(tagNames[13]);
      writer.setValue(api.getId());
      writer.endNode();
      writer.startNode(tagNames[8]);
      writer.setValue(api.getAliasName());
      writer.endNode();
      writer.startNode(tagNames[12]);
      context.convertAnother(DefaultApiImpl.requestHolderOf(api), HttpRequestWrapper.getStorageConverter(this.persistentMgr, this.storeEnabled));
      writer.endNode();
      writer.startNode(tagNames[10]);
      writer.setValue(String.valueOf(api.isTextualRequest()));
      writer.endNode();
      if (guard != 0) {
         return;
      }

      // response-related nodes are only written when a sample response exists
      if (DefaultApiImpl.sampleResponseHolderOf(api) != null) {
         writer.startNode(tagNames[9]);
         context.convertAnother(DefaultApiImpl.sampleResponseHolderOf(api), HttpResponseWrapper.getStorageConverter(this.persistentMgr, this.storeEnabled));
         writer.endNode();
         writer.startNode(tagNames[15]);
         writer.setValue(String.valueOf(api.isRspContentInvariable()));
         writer.endNode();
         writer.startNode(tagNames[11]);
         writer.setValue(api.getRspContentDecodingCharset().name());
         writer.endNode();
      }

      writer.startNode(tagNames[14]);
      writer.setValue(api.getApiType().getType());
      writer.endNode();
   }

   public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
      int guard = DefaultHeaders.guard;
      String id = null;
      String aliasName = null;
      HttpRequestWrapper request = null;
      HttpResponseWrapper sampleResponse = null;
      boolean rspContentInvariable = false;
      Charset charset = HttpMessageUtils.DEFAULT_CHARSET;
      boolean textualRequest = true;
      ApiType type = ApiType.NATURAL;

      while (reader.hasMoreChildren()) {
         reader.moveDown();
         if (guard != 0) {
            return null;
         }

         if (tagNames[3].equals(reader.getNodeName())) {
            id = reader.getValue();
         }

         if (tagNames[0].equals(reader.getNodeName())) {
            aliasName = reader.getValue();
         }

         if (tagNames[2].equals(reader.getNodeName())) {
            request = (HttpRequestWrapper) context.convertAnother(context.currentObject(), HttpRequestWrapper.class, HttpRequestWrapper.getStorageConverter(this.persistentMgr, this.storeEnabled));
         }

         if (tagNames[6].equals(reader.getNodeName())) {
            textualRequest = Boolean.valueOf(reader.getValue());
         }

         if (tagNames[5].equals(reader.getNodeName())) {
            sampleResponse = (HttpResponseWrapper) context.convertAnother(context.currentObject(), HttpResponseWrapper.class, HttpResponseWrapper.getStorageConverter(this.persistentMgr, this.storeEnabled));
         }

         if (tagNames[4].equals(reader.getNodeName())) {
            rspContentInvariable = Boolean.valueOf(reader.getValue());
         }

         if (tagNames[1].equals(reader.getNodeName())) {
            try {
               charset = Charset.forName(reader.getValue());
            } catch (Exception e) {
               charset = HttpMessageUtils.DEFAULT_CHARSET;
            }
         }

         if (tagNames[7].equals(reader.getNodeName())) {
            try {
               type = ApiType.restoreType(reader.getValue());
            } catch (Exception e) {
               type = ApiType.NATURAL;
            }
         }

         reader.moveUp();
      }

      if (id == null || aliasName == null || request == null) {
         return null;
      }

      return new DefaultApiImpl(aliasName, id, request, sampleResponse, rspContentInvariable, charset, textualRequest, type, null);
   }
}
