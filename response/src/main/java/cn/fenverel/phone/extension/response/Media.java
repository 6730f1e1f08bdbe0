/*
 * Describes one media item: a path, an optional caption, a position, inline base64 content and an
 * in-memory thumbnail flag. Constructors and setters ignore null or empty strings and positions
 * below -1, so a value once set cannot be cleared through them. Getters replace an unset field
 * with an empty string or -1 and store that default back into the field.
 */
package cn.fenverel.phone.extension.response;

public final class Media {
	private String caption;
	private String path;
	private Integer position;
	private String base64Content;
	/**
	 * The flag is transient, so Java serialization skips it; it can only be switched on, through
	 * enableThumbnail.
	 */
	private transient boolean thumbnail=false;
	private Media(){};
	public Media(String path){
		if (path!=null&&!path.isEmpty()){
			this.path=path;
		}
	}
	public final boolean hasMeidaPath(){
		return path!=null&&!path.isEmpty();
	}
	public Media(String path,String caption){
		this(path);
		if (caption!=null&&!caption.isEmpty()){
			this.caption=caption;
		}
	}
	public Media(String path,String caption,int position){
		this(path,caption);
		// -1 is the lowest accepted position; for example, -2 leaves position unset, and
		// getPosition then yields -1.
		if (position>=-1){
			this.position=position;
		}
	}
	public Media(String path,int position){
		this(path);
		if (position>=-1){
			this.position=position;
		}
	}
	public String getCaption() {
		if (caption==null){
			caption="";
		}
		return caption;
	}
	public void setCaption(String caption) {
		if (caption!=null&&!caption.isEmpty()){
			this.caption = caption;
		}

	}
	public String getPath() {
		if (path==null){
			path="";
		}
		return path;
	}
	public void setPath(String path) {
		if (path!=null&&!path.isEmpty()){
			this.path = path;
		}
		
	}
	public int getPosition() {
		if (position==null){
			position=-1;
		}
		return position;
	}
	public void setPosition(int position) {
		if (position>=-1){
			this.position = position;
		}
	}
	public boolean isThumbnail() {
		return thumbnail;
	}
	public void enableThumbnail() {
		this.thumbnail = true;
	}
	public String getBase64Content() {
		if (base64Content==null){
			base64Content="";
		}
		return base64Content;
	}
	public void setBase64Content(String base64Content) {
		if (base64Content!=null&&!base64Content.isEmpty()){
			 this.base64Content = base64Content;
		}

	}


	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		// Reads the fields directly, so unset values print as null rather than the getters'
		// defaults.
		return "Media:[path: "+path+" caption: "+caption+" position: "+position+"]";
	}
	
}
