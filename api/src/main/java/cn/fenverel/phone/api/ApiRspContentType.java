/*
 * Names the kinds of response content an Api can transform: text, image or anything else.
 */
package cn.fenverel.phone.api;

public enum ApiRspContentType {
	TXT, IMAGE, OTHER
}
