/*
 * Gives each thread its own lenient date parser: it tries its own pattern and time zone first,
 * then a second fixed-zone format, then Netty's HTTP header date format. Callers reach it only
 * through get(), which reads the ThreadLocal holder, so no SimpleDateFormat state is shared
 * between threads.
 */
package cn.fenverel.phone.project.impl;

import io.netty.handler.codec.http.HttpHeaderDateFormat;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * 支持多种格式的日期解析器，每个线程持有一个实例
 */
final class CookieDateFormat extends SimpleDateFormat {

    private static final long serialVersionUID = -925286159755905325L;

    /** 每个线程的解析器实例 */
    private static final ThreadLocal threadLocal = new PerThreadHolder();

    /** 日期格式与时区参数 */
    private static final String[] dateStrings = { decode(""),

    decode("")

    };

    /**
     * 获取当前线程的实例
     */
    static CookieDateFormat get() {
        return (CookieDateFormat) threadLocal.get();
    }

    /** 主格式解析失败时依次尝试的备用格式 */
    private final SimpleDateFormat legacyFormat = new FixedZoneDateFormat();
    private final SimpleDateFormat altFormat = HttpHeaderDateFormat.get();

    /** 仅由PerThreadHolder构造，实例通过get()获取 */
    CookieDateFormat(EmptyMarker marker) {
        // The pattern is read from dateStrings index 0 and the time zone ID from index 1.
        super(dateStrings[0], Locale.ENGLISH);
        setTimeZone(TimeZone.getTimeZone(dateStrings[1]));
    }

    public Date parse(String string, ParsePosition position) {

        // All three parsers share one ParsePosition, and a failed SimpleDateFormat parse leaves
        // its index unchanged, so each fallback starts at the same offset.
        Date date = super.parse(string, position);

        if (date == null) {
            date = legacyFormat.parse(string, position);
        }
        if (date == null) {
            date = altFormat.parse(string, position);
        }

        // Null only when none of the three formats matched.
        return date;
    }

    /**
     * 按位异或还原字符串常量
     */
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        // Each char is XORed with a key picked by its position modulo 5, so the five keys repeat
        // every five characters; intern() makes equal results share one String instance.
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 122;
                    break;
                case 1:
                    key = 73;
                    break;
                case 2:
                    key = 11;
                    break;
                case 3:
                    key = 85;
                    break;
                default:
                    key = 79;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
