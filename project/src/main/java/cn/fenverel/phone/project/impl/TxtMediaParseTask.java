/*
 * Splits text into lines and media for a TxtMedia. First, each image match is cut out of the text
 * and replaced with a marker, and a Media made of prefix, resolved URL and suffix is appended to
 * mediaList. That list is then added to txtMedia. The lines are walked in order: each marker line
 * takes the next media, and every other line becomes a text.
 */
package cn.fenverel.phone.project.impl;

import cn.fenverel.phone.extension.response.Media;
import cn.fenverel.phone.extension.response.TxtMedia;

import com.google.common.base.CharMatcher;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;

import org.apache.commons.lang3.StringUtils;

class TxtMediaParseTask implements Callable{

	final String text;
	
	final String sourceUrl;
	
	final String prefix;
	final String suffix;
	final List<Media> mediaList;
	final TxtMedia txtMedia;
	
	final boolean trimLines;
	final boolean dropEmpty;
	
	final DefaultMediaManager owner;
	
	TxtMediaParseTask(DefaultMediaManager owner, String text, String sourceUrl,
			String prefix, String suffix, List<Media> mediaList,
			TxtMedia txtMedia, boolean trimLines, boolean dropEmpty) {
		this.owner = owner;
		this.text = text;
		this.sourceUrl = sourceUrl;
		this.prefix = prefix;
		this.suffix = suffix;
		this.mediaList = mediaList;
		this.txtMedia = txtMedia;
		this.trimLines = trimLines;
		this.dropEmpty = dropEmpty;
	}

	public TxtMedia parse() {
	    
	    Matcher m = DefaultMediaManager.txtImagePattern().matcher(new InterruptibleCharSequence(text));
		StringBuffer buffer = new StringBuffer();
        while (!Thread.currentThread().isInterrupted() && m.find()) {
            String src = m.group(TOKENS[0]).trim();
            String absoluteSrc = DefaultMediaManager.resolveTagMediaUrl(owner, sourceUrl, src,
                    DefaultMediaManager.getPrimaryMediaRules(owner), DefaultMediaManager.getSecondaryMediaRules(owner), true);
            String replace = prefix + TOKENS[2] + absoluteSrc + suffix;
            // The marker is given to appendReplacement unquoted, so it is parsed as a replacement
            // string. mediaList grows in match order, which is the same order in which marker
            // lines are met later.
            m.appendReplacement(buffer, TOKENS[1]);
            mediaList.add(new Media(replace));
        }
        m.appendTail(buffer);
        String result = buffer.toString();

        txtMedia.addMedias(mediaList);
		String[] lines = result.split("\n");
		
		int mediaIndex = 0;
		for(String line : lines){
			
			if(trimLines){
				// CharMatcher.WHITESPACE trims Unicode whitespace, not only the characters that
				// String.trim removes.
				line = CharMatcher.WHITESPACE.trimFrom(line);
			}
			
			if(dropEmpty && StringUtils.isBlank(line)){
				continue;
			}
			
			// A marker line sets its media's position to txtMedia.getTxtsCnt() as read after the
			// texts of earlier lines were added. mediaIndex counts from 0 into the full list
			// returned by getMedias, so that list must line up with the markers.
			if(line.equals(TOKENS[3])){
				Media media = txtMedia.getMedias().get(mediaIndex);
				media.setPosition(txtMedia.getTxtsCnt());
				mediaIndex++;
			}else{
				txtMedia.addTxt(line);
			}

		}
		
		return txtMedia;
		
	}

	private static final String[] TOKENS;

	static {
		TOKENS = new String[] { decode(""), decode(""), decode(""), decode("") };
	}

	// Strings are stored XOR-masked with a five-value key.
	private static String decode(String s) {
		int[] key = {110, 2, 1, 52, 65};
		char[] chars = s.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			chars[i] = (char) (chars[i] ^ key[i % 5]);
		}
		return new String(chars).intern();
	}
	
    @Override
    public Object call() {
    	return this.parse();
    }
}
