/*
 * Rewrites media tags in text so that each tag's source becomes a prefix, a resolved address and a
 * suffix. The result has its newlines, tabs and carriage returns turned into spaces. The tag
 * pattern, the script-link pattern and both rule sets come from DefaultMediaManager through the
 * owner, and call runs rewrite so the task can be used as a Callable.
 */
package cn.fenverel.phone.project.impl;

import java.util.concurrent.Callable;
import java.util.regex.Matcher;

import org.apache.commons.lang3.StringUtils;

class MediaTagRewriteTask implements Callable{

    final String text;
    
    final String url;
    
    final boolean forceTransform;
    
    final String prefix;
    
    final String suffix;
    
    final DefaultMediaManager owner;
    
    MediaTagRewriteTask(DefaultMediaManager owner, String text, String url, boolean forceTransform, String prefix, String suffix) {
    	this.owner = owner;
        this.text = text;
        this.url = url;
        this.forceTransform = forceTransform;
        this.prefix = prefix;
        this.suffix = suffix;
    }
    
    public String rewrite() {
        // Without a url or text nothing is resolved and the input is returned unchanged, so the
        // whitespace flattening at the end is skipped as well.
        if (url == null || text == null) {
            return text;
        }
        
        Matcher m = DefaultMediaManager.mediaTagPattern().matcher(new InterruptibleCharSequence(text));
        StringBuffer buffer = new StringBuffer();
        while (!Thread.currentThread().isInterrupted() && m.find()) {
            String src = StringUtils.strip(StringUtils.strip(m.group(TOKENS[2]).trim(), ""),
                    "");
            String replace;
            // Unless forceTransform is set, a source that matches the owner's script-link pattern
            // is replaced by the trimmed group named by TOKENS[3]; every other source is resolved
            // against url using both rule sets.
            if (forceTransform || !DefaultMediaManager.getScriptLinkPattern(owner).matcher(src).matches()) {
            	src = DefaultMediaManager.resolveTagMediaUrl(owner, url, src, DefaultMediaManager.getPrimaryMediaRules(owner),
            	        DefaultMediaManager.getSecondaryMediaRules(owner), true);
                // The rebuilt tag keeps group 1 before the new source, and after it keeps group 5,
                // the group named by TOKENS[1] and group 9.
                replace = m.group(1) + ""
                      + prefix + TOKENS[0] + src + suffix + ""
                      + m.group(5)
                      + m.group(TOKENS[1])
                      + m.group(9);
                
            } else {
                replace = m.group(TOKENS[3]).trim();
            }
            m.appendReplacement(buffer,
                    Matcher.quoteReplacement(replace));
        }
        m.appendTail(buffer);
        
        return buffer.toString().replaceAll("\n", " ").replaceAll("\t", " ").replaceAll("\r", " ");
    
    }

    private static final String[] TOKENS;

    static {
        TOKENS = new String[] { decode(""), decode(""), decode(""), decode("") };
    }

    // Strings are stored XOR-masked with a five-value key.
    private static String decode(String s) {
        int[] key = {4, 7, 75, 27, 71};
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            chars[i] = (char) (chars[i] ^ key[i % 5]);
        }
        return new String(chars).intern();
    }
    
    @Override
    public Object call() {
    	return this.rewrite();
    }
}
