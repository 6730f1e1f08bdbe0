/*
 * Collects the text lines and Media items produced from an HTML response in two separate ordered
 * lists. The getters create an empty list when a field is null. Every add, count and toString path
 * goes through those getters, so callers never see null.
 */
package cn.fenverel.phone.extension.response;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 
 * @ClassName: TxtMedia
 * @Description: Text include images and medias
 *
 */
public final class TxtMedia {

	
	List<String> txts;
	List<Media> medias;
	
	
	public TxtMedia(){
		txts=new ArrayList<String>();
		medias=new ArrayList<Media>();
	}

	/**
	 * Stores the given lists by reference, so the caller's later changes show here. Null arguments
	 * are tolerated and replaced on first access.
	 */
	public TxtMedia(List<String> txts, List<Media> medias) {
		super();
		this.txts = txts;
		this.medias = medias;
	}
	
	/**
	 * @return txts
	 */
	public List<String> getTxts() {
		if (txts==null){
			return txts=new ArrayList<String>();
		}
		return txts;
	}

	
	/**
	 * @return medias
	 */
	public List<Media> getMedias() {
		if (medias==null){
			return medias=new ArrayList<Media>();
		}
		return medias;
	}
	
	public int getMediaCnt(){
		return getMedias().size();
	}
	
	public int getTxtsCnt(){
		return getTxts().size();
	}

	public void addTxt(String txt){
		getTxts().add(txt);
	}
	
	public void addTxts(List<String> txt){
		getTxts().addAll(txt);
	}
	
	/**
	 * Wraps the varargs with Arrays.asList; calling it with no arguments adds nothing.
	 */
	public void addTxts(String... txt){
		getTxts().addAll(Arrays.asList(txt));
	}
	
	public void addMedia(Media media){
		getMedias().add(media);
	}
	
	public void addMedias(List<Media> media){
		getMedias().addAll(media);
	}
	
	public void addMedias(Media... media){
		getMedias().addAll(Arrays.asList(media));
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		StringBuilder sb=new StringBuilder();
		sb.append("==txts==\n");
		for (String txt : getTxts()) {
			sb.append(txt+"\n");
		}
		sb.append("==medias==\n");
		for (Media media : getMedias()) {
			sb.append(media);
		}
		return sb.toString();
	}
	

}
