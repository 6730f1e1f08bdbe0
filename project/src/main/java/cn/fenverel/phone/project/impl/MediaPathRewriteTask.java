/*
 * Rewrites the media paths found in text into absolute paths under a base path, and call simply
 * runs rewrite so the task can be used as a Callable. The pattern is shared from
 * DefaultMediaManager, and the text is wrapped in InterruptibleCharSequence so an interrupted
 * worker stops matching.
 */
package cn.fenverel.phone.project.impl;

import cn.fenverel.phone.utils.HttpMessageUtils;

import java.util.concurrent.Callable;
import java.util.regex.Matcher;

class MediaPathRewriteTask implements Callable{
	
    final String text;
    
    final String basePath;
    
    final DefaultMediaManager owner;
	
	
	MediaPathRewriteTask(DefaultMediaManager owner, String text, String basePath) {
		this.owner = owner;
        this.text = text;
        this.basePath = basePath;
    }
    
    public String rewrite() {
        // With no base path or no text there is nothing to resolve, so the input is returned as it
        // is, null included.
        if (this.basePath == null || text == null) {
            return text;
        }
        
        Matcher m = DefaultMediaManager.getMediaPathPattern().matcher(new InterruptibleCharSequence(text));
        StringBuffer buffer = new StringBuffer();
        // The interrupt flag is checked before each find, so no new match is started after an
        // interrupt.
        while (!Thread.currentThread().isInterrupted() && m.find()) {
            String src = m.group(PATH_GROUP).trim();
            // Group 2 is written on both sides of the resolved path, and groups 1 and 4 keep the
            // text around the match; quoteReplacement stops a $ or backslash in the path from
            // being read as a group reference.
            String replace = m.group(1) + m.group(2)
                    + HttpMessageUtils.fixMediaPathTobeAbsolutePath(basePath, src) + m.group(2)
                    + m.group(4);
            m.appendReplacement(buffer,
                    Matcher.quoteReplacement(replace));
        }
        m.appendTail(buffer);
        return buffer.toString();
    
    }
    
    private static final String PATH_GROUP;

    static {
        PATH_GROUP = decode("");
    }

    // Strings are stored XOR-masked with a five-value key.
    private static String decode(String s) {
        int[] key = {80, 116, 22, 114, 107};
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
