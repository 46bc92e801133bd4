package bn.com.bruneiweather.android.common;

import android.graphics.drawable.Drawable;

import bn.com.bruneiweather.android.model.bo.LikeBo;

import java.lang.ref.SoftReference;

/**
 * Holds one like row's data plus the liker's cached thumbnail and load state.
 */
public class PostLikesHolder {
	private static int HolderCount = 0;
	private LikeBo.Data.Item data = new LikeBo.Data.Item();
	/**
	 * Soft reference, so the thumbnail can be reclaimed under memory pressure. getThumb then
	 * returns null.
	 */
	private SoftReference<Drawable> thumb = null;
	private boolean isLoadingImage = false;
	private int holderId;

	/**
	 * Ids come from a static counter, so each holder's id is unique for the life of the process.
	 */
	public PostLikesHolder() {
		HolderCount++;
		holderId = HolderCount;
	}

	public Drawable getThumb() {
		return (thumb == null) ? null : thumb.get();
	}

	public void setThumb(Drawable image) {
		this.thumb = new SoftReference<Drawable>(image);
	}

	public LikeBo.Data.Item getData() {
		return data;
	}

	/**
	 * Copies each field into the holder's own item instead of keeping the caller's object.
	 */
	public void setData(LikeBo.Data.Item data) {
		this.data.id = data.id;
		this.data.postid = data.postid;
		this.data.username = data.username;
		this.data.userid = data.userid;
		this.data.dob = data.dob;
		this.data.thumb = data.thumb;
		this.data.postthumb = data.postthumb;
	}

	public boolean isLoadingImage() {
		return isLoadingImage;
	}

	public void setLoadingImage(boolean isLoadingImage) {
		this.isLoadingImage = isLoadingImage;
	}

	public int getHolderId() {
		return holderId;
	}
}
