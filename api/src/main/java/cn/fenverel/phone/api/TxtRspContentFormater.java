/*
 * Formats a text response object as JSON with Gson, writing each parameter collection as an object
 * of names to values, and sets a JSON Content-Type with the given charset. Whether the output is
 * wrapped in a root named after the object depends on a flag held by the single JSON constant, so
 * all callers share that flag until it is reset.
 */
package cn.fenverel.phone.api;

import cn.fenverel.phone.extension.response.TxtRspObject;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import io.netty.handler.codec.http.HttpHeaders;

import java.lang.reflect.Type;
import java.util.Iterator;

/**
 * 将文本响应对象格式化为输出内容
 */
public enum TxtRspContentFormater {
	JSON;

	static int counter;

	/** 参数集合输出为 名称:值 */
	private static final JsonSerializer<ImmutableParams> PARAMS_SERIALIZER = new JsonSerializer<ImmutableParams>() {
		@Override
		public JsonElement serialize(ImmutableParams params, Type type, JsonSerializationContext context) {
			JsonObject obj = new JsonObject();
			for (Iterator it = params.getParamNames().iterator(); it.hasNext();) {
				String name = (String) it.next();
				obj.addProperty(name, params.getParam(name));
			}
			return obj;
		}
	};

	/** 不加根节点的序列化 */
	static final Gson gsonWithoutRoot = new GsonBuilder().registerTypeHierarchyAdapter(ImmutableParams.class, PARAMS_SERIALIZER).create();

	/** 以对象名为根节点的序列化 */
	private static final Gson gsonWithRoot = new GsonBuilder().registerTypeHierarchyAdapter(ImmutableParams.class, PARAMS_SERIALIZER)
			.registerTypeHierarchyAdapter(TxtRspObject.class, new TxtRspObjectSerializer(new SerializerAccessTag())).create();

	/**
	 * Set through keepSpecificJsonClosure: false gives {} and true gives {"page":{}} for an empty
	 * object named page.
	 */
	private boolean keepClosure = false;

	public String doFormat(TxtRspObject txtRspObject) {
		return (keepClosure ? gsonWithRoot : gsonWithoutRoot).toJson(txtRspObject);
	}

	public void fixContentType(HttpHeaders headers, String charsetName) {
		headers.set(HttpHeaders.Names.CONTENT_TYPE, "application/json; charset=" + charsetName);
	}

	public void keepSpecificJsonClosure(boolean keep) {
		this.keepClosure = keep;
	}
}
