/*
 * Gson serializer that wraps a TxtRspObject under one key equal to its object name. For example,
 * an object named "user" becomes {"user": {...its fields...}}. The inner tree comes from
 * TxtRspContentFormater.gsonWithoutRoot rather than from the context.
 */
package cn.fenverel.phone.api;

import cn.fenverel.phone.api.impl.DefaultApiImpl;
import cn.fenverel.phone.extension.response.TxtRspObject;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>将序列化结果：</p>
 * <br>{</br>
 * <br>  ......</br>
 * <br>}</br>
 * <p>以对象名为键加上一根root节点。</p>
 *
 */
class TxtRspObjectSerializer implements JsonSerializer<TxtRspObject>{
	
	private static final Logger logger = LoggerFactory.getLogger(TxtRspObjectSerializer.class);

	@Override
	/**
	 * 不用处理不同名称的object，只需要输出同一个名称就可以
	 */
	public JsonElement serialize(TxtRspObject txtResponse, Type type,JsonSerializationContext context) {
		int count = TxtRspContentFormater.counter;
		JsonObject objHead = new JsonObject();  
		try{
			String objectName = txtResponse.getObjectName();
			objHead.add(objectName, TxtRspContentFormater.gsonWithoutRoot.toJsonTree(txtResponse));
			
			if(DefaultApiImpl.errorCount!=0) {
				count++;
				TxtRspContentFormater.counter = count;
			}
			return objHead;
		}catch(NullPointerException e){
			throw e;
		}
	}
	
	private TxtRspObjectSerializer(){}

	/**
	 * SerializerAccessTag is package-private, so only code in this package can reach this
	 * constructor.
	 */
	TxtRspObjectSerializer(SerializerAccessTag tag){
		this();
	}

}
