/*
 * Rewrites image references in an HTML string. Each match of DefaultMediaManager's image pattern
 * is replaced by markup built from fixed template pieces, the caller's prefix and suffix, and a
 * full image URL that DefaultMediaManager builds from the owner's base URL and extension.
 * Implementing Callable lets the work run on another thread, and call just returns rewrite.
 */
package cn.fenverel.phone.project.impl;

import cn.fenverel.phone.project.MediaSettings;

import java.util.concurrent.Callable;
import java.util.regex.Matcher;

class ImageUrlRewriter implements Callable{
  final String html;
  final String tableKey;
  final boolean withDimensions;
  final String urlPrefix;
  final String urlSuffix;
  final DefaultMediaManager owner;

  /**
   * Filled once in the static block. Index 5 names the regex group that holds the image index, and
   * the other entries are joined into the replacement markup.
   */
  private static final String templateParts[];

  static{
    String[] parts = new String[6];
    parts[0] = decode("");
    parts[1] = decode("");
    parts[2] = decode("");
    parts[3] = decode("");
    parts[4] = decode("");
    parts[5] = decode("");
    templateParts = parts;
  }

  // XOR-decodes an obfuscated string literal
  private static String decode(String s){
    char[] cs = s.toCharArray();
    for (int i = 0; i < cs.length; i++){
      int key;
      switch (i % 5){
        case 0:
          key = 19;
          break;
        case 1:
          key = 68;
          break;
        case 2:
          key = 117;
          break;
        case 3:
          key = 29;
          break;
        default:
          key = 116;
          break;
      }
      cs[i] = (char) (cs[i] ^ key);
    }
    return new String(cs).intern();
  }

  ImageUrlRewriter(
    DefaultMediaManager owner,
    String html,
    String tableKey,
    boolean withDimensions,
    String urlPrefix,
    String urlSuffix){
      this.owner = owner;
      this.html = html;
      this.tableKey = tableKey;
      this.withDimensions = withDimensions;
      this.urlPrefix = urlPrefix;
      this.urlSuffix = urlSuffix;
  }

  public String rewrite(){
    //no processing without a table key, just return.
    if (null == this.tableKey) return this.html;

    if(null==this.html) return this.html;

    final Matcher m = DefaultMediaManager.getImgPattern().matcher(new InterruptibleCharSequence(this.html));
    final StringBuffer sb = new StringBuffer();

	  // The interrupt flag is checked before each find, so the loop stops once the thread is
	  // interrupted. Matches already found stay replaced, and appendTail copies the rest
	  // unchanged.
	  while(!Thread.currentThread().isInterrupted() && m.find()){
      // trim removes whitespace around the captured index before it goes into the URL.
      final String imgIndex = m.group(templateParts[5]).trim();
      String fullImgUrl = DefaultMediaManager.buildFullImgUrl(this.owner, this.tableKey,
                                                             imgIndex,
                                                             DefaultMediaManager.getTableImgBaseUrl(this.owner),
                                                             DefaultMediaManager.getTableImgExtension(this.owner));

      String template="";
          // With dimensions, prefix, URL and suffix appear twice, and the second copy is followed
          // by the large-image dimension marker from MediaSettings. Groups 1 and 4 of the match
          // surround the new text in both branches.
          if (this.withDimensions){
            template +=
             m.group(1) + "" +
              urlPrefix + templateParts[3] + fullImgUrl + urlSuffix + "" +
              templateParts[0] + urlPrefix + templateParts[1] + fullImgUrl + urlSuffix + "" + MediaSettings.instance().getLargeImgDimMarkerParam() +
                templateParts[2] + m.group(4);
          } else{
            template +=
              m.group(1) + "" +
                urlPrefix + templateParts[4] + fullImgUrl + urlSuffix + "" +
                m.group(4);
          }

      // quoteReplacement keeps any $ or backslash in the URL from being read as a group reference.
      m.appendReplacement(sb, Matcher.quoteReplacement(template));
    }

    //append tail
	  m.appendTail(sb);
    // Newlines, tabs and carriage returns become spaces, which puts the result on one line. For
    // example, "a\r\nb" becomes "a  b", with two spaces.
    return sb.toString().replaceAll("\n", " ").replaceAll("\t", " ").replaceAll("\r", " ");
  }

  @Override
  public Object call() {
  
      return rewrite();
  }
}
