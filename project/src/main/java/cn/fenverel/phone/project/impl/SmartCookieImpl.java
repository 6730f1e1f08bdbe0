/*
 * Extends Netty's DefaultCookie with a creation timestamp and a received/sent flag, and uses them
 * for age-based expiry, cloning and text forms. hasExpired combines the inherited max age with
 * createdTime, while getCookieString picks a bare name-value form for version 0 or lower and a
 * quoted attribute form for higher versions. getId builds its input from name, domain and path
 * only, so cookies differing only in value share an id. Separators and labels come from
 * cookieStrings, a static array filled when the class loads, before any instance method can run.
 */
package cn.fenverel.phone.project.impl;

import cn.fenverel.phone.project.SmartCookie;
import cn.fenverel.phone.utils.UUIDGenerator;

import io.netty.handler.codec.http.DefaultCookie;

import java.io.Serializable;

/**
 * 扩展的Cookie类
 */
public class SmartCookieImpl extends DefaultCookie implements SmartCookie, Cloneable, Serializable {

    /** Cookie构建时间 */
    private long createdTime = 0L;

    /** Cookie标记位 */
    private boolean cookieSource = true;

    /**
     * 构造器
     */
    public SmartCookieImpl(String cookieName, String cookieValue) {
        super(cookieName, cookieValue);
        // This timestamp is the start point that hasExpired measures age from.
        createdTime = System.currentTimeMillis();
    }

    /**
     * createdTime字段本地赋值，独立于对外的构造方法
     */
    void setCreatedTime(long time) {
        // Zero or negative times are ignored, so the cookie keeps the time its own constructor
        // stamped.
        if (time > 0L) {
            this.createdTime = time;
        }
    }

    /**
     * 获取createdTime
     */
    public long whenCreated() {
        return createdTime;
    }

    /**
     * 用于标识cookie的来源，true为接收到的cookie，false为发送出去的cookie
     */
    public void setCookieSource(boolean cookieSource) {
        this.cookieSource = cookieSource;
    }

    /**
     * 是否是response cookie
     */
    public boolean isRspCookie() {
        return this.cookieSource;
    }

    /**
     * 用于判断cookie是否过期
     */
    public boolean hasExpired() {
        long maxAge = this.getMaxAge();
        // A max age of 0 means the cookie is expired at once.
        if (maxAge == 0L) {
            return true;
        }
        // Long.MIN_VALUE is the unset max age in Netty's cookie, so such a cookie never expires by
        // age here.
        if (maxAge == Long.MIN_VALUE) {
            return false;
        }
        long age = System.currentTimeMillis() - createdTime;
        // Age is cut to whole seconds before comparing: created 90,500 ms ago with maxAge 90 gives
        // age 90, not greater, so not expired until age reaches 91. Any other negative max age
        // makes every non-negative age count as expired.
        age = age / 1000;
        return age > maxAge;
    }

    /**
     * 获取cookie信息的集合
     */
    public String getCookieString() {
        // Version 0 or lower gives only name and value; higher versions add quoted attributes.
        if (this.getVersion() <= 0) {
            return nameValuePair();
        } else {
            return buildCookieString();
        }
    }

    /**
     * 仅用于获取cookie键值对
     */
    private String nameValuePair() {
        StringBuilder sb = new StringBuilder();
        sb.append(this.getName()).append("").append(this.getValue());
        // 以键值对的形式描述cookie的内容
        return sb.toString();
    }
    
    /**
     * 获取完整cookie string
     */
    private String buildCookieString() {

        StringBuilder sb = new StringBuilder();
        
        // Each part ends with a double quote after its value; path, domain and ports are added
        // only when present.
        sb.append(this.getName()).append(cookieStrings[0]).append(this.getValue()).append('"');
        
        if (this.getPath() != null) {
            sb.append(cookieStrings[3]).append(this.getPath()).append('"');
        }
        if (this.getDomain() != null) {
            sb.append(cookieStrings[1]).append(this.getDomain()).append('"');
        }
        
        // Ports are written only for a non-empty set, so portsString never returns null on this
        // path.
        if (this.getPorts() != null && !this.getPorts().isEmpty()) {
            sb.append(cookieStrings[2]).append(portsString()).append('"');
        }

        // 以HTTP头信息的形式描述cookie内容
        return sb.toString();
    }

    /**
     * 获取端口string
     */
    private String portsString() {
        if (this.getPorts() == null) {
            return null;
        }
        if (!this.getPorts().isEmpty()) {
            // Joins ports with single spaces in the collection's iteration order; for 80 and 8080
            // the loop builds "80 8080 " and trim drops the trailing space.
            String value = new String();
            for (Integer port : this.getPorts()) {
                value = value + port + " ";
            }
            return value.trim();
        } else {
            return null;
        }
    }

    /**
     * 带cookie属性的clone方法
     */
    public SmartCookie clone() {
        // A fresh instance first gets its own createdTime from the constructor; setCreatedTime
        // below replaces it with the source's time when that time is positive.
        SmartCookieImpl cookieInstance = new SmartCookieImpl(this.getName(), this.getValue());
        cookieInstance.setComment(this.getComment());
        cookieInstance.setCommentUrl(this.getCommentUrl());
        cookieInstance.setDiscard(this.isDiscard());
        cookieInstance.setDomain(this.getDomain());
        cookieInstance.setHttpOnly(this.isHttpOnly());
        cookieInstance.setMaxAge(this.getMaxAge());
        cookieInstance.setPath(this.getPath());
        cookieInstance.setPorts(this.getPorts());
        cookieInstance.setSecure(this.isSecure());
        cookieInstance.setValue(this.getValue());
        cookieInstance.setVersion(this.getVersion());
        cookieInstance.setCreatedTime(this.whenCreated());
        // Copying the flag keeps the clone on the same received or sent side as the source.
        cookieInstance.setCookieSource(this.isRspCookie());

        return cookieInstance;
    }

    /**
     * cookie各属性的字符串描述
     */
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(this.getName()).append("").append(this.getValue());
        if (this.getDomain() != null) {
            sb.append(cookieStrings[11]).append(this.getDomain());
        }
        if (this.getPath() != null) {
            sb.append(cookieStrings[10]).append(this.getPath());
        }
        // The Secure and HttpOnly labels appear only when those flags are set.
        sb.append(isSecure() ? cookieStrings[6] : "");
        sb.append(isHttpOnly() ? cookieStrings[7] : "");
        sb.append("").append(cookieStrings[9]).append("").append(this.getMaxAge())
                .append("").append(cookieStrings[8]).append("").append(this.whenCreated());
        // The last label is chosen by the source flag, index 13 for a received cookie and 12 for a
        // sent one, lowercased.
        sb.append(isRspCookie() ? ("" + cookieStrings[13].toLowerCase()) : ("" + cookieStrings[12].toLowerCase()));
        return sb.toString();
    }

    /**
     * 根据名称、域和路径生成cookie的标识
     */
    @Override
    public String getId() {
        StringBuilder sb = new StringBuilder();
        // A null domain or path is appended as the text null, so such a cookie still yields an id
        // string.
        sb.append(this.getName()).append("").append(cookieStrings[5]).append(this.getDomain());
        sb.append(cookieStrings[4]).append(this.getPath());
        return UUIDGenerator.generateUUIDFromString(sb.toString());
    }

    /**
     * 按位异或还原字符串常量
     */
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        // Cyclic five-key XOR with this class's keys, used only to fill cookieStrings.
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 84;
                    break;
                case 1:
                    key = 8;
                    break;
                case 2:
                    key = 66;
                    break;
                case 3:
                    key = 64;
                    break;
                default:
                    key = 81;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    /**
     * Indexes 0 to 13 are read by the string builders above, so changing the order or count of
     * entries changes their output.
     */
    private static final String[] cookieStrings = { decode(""),

    decode(""),

    decode(""),

    decode(""),

    decode(""),

    decode(""),

    decode(""),

    decode(""),

    decode(""),

    decode(""),

    decode(""),

    decode(""),

    decode(""),

    decode(""),

    };

}
