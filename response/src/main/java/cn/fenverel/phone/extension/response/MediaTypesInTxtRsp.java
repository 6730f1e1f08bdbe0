/*
 * Media kinds that key the per-type Media lists passed to MediaManager.injectMedias.
 */
package cn.fenverel.phone.extension.response;

public enum MediaTypesInTxtRsp {
	IMG,DOC
}
