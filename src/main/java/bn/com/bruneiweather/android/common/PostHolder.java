/*
 * Wraps one post record with the state of three images that can be downloaded separately: the user
 * thumbnail, the full picture and the grid thumbnail. Each image is kept through a SoftReference
 * with its own loading flag, and each holder takes a unique id from a static counter incremented
 * in the constructor.
 */
package bn.com.bruneiweather.android.common;

import android.graphics.drawable.Drawable;

import bn.com.bruneiweather.android.model.bo.PostBo;

import java.lang.ref.SoftReference;

public class PostHolder {
	/**
	 * Shared by all instances; the first holder gets id 1, the second 2, and so on.
	 */
	private static int HolderCount = 0;

	/**
	 * The garbage collector can clear these, so a getter may return null even after its setter
	 * ran, and the image must then be loaded again.
	 */
	private SoftReference<Drawable> thumb = null;
	private SoftReference<Drawable> pic = null;
	private SoftReference<Drawable> gridthumb = null;

	/**
	 * Each flag guards one image's download separately from the other two.
	 */
	private boolean isLoadingThumb = false;
	private boolean isLoadingPic = false;
	private boolean isLoadingGridthumb = false;
	/**
	 * Owned by this holder; setData copies into it rather than replacing it.
	 */
	private PostBo.Data.Item data = new PostBo.Data.Item();
	private int holderId;

	public PostHolder() {
		HolderCount++;
		holderId = HolderCount;
	}

	public Drawable getThumb() {
		return (thumb == null) ? null : thumb.get();
	}

	public void setThumb(Drawable thumb) {
		this.thumb = new SoftReference<Drawable>(thumb);
	}

	public Drawable getPic() {
		return (pic == null) ? null : pic.get();
	}

	public void setPic(Drawable pic) {
		this.pic = new SoftReference<Drawable>(pic);
	}

	public Drawable getGridthumb() {
		return (gridthumb == null) ? null : gridthumb.get();
	}

	public void setGridthumb(Drawable gridthumb) {
		this.gridthumb = new SoftReference<Drawable>(gridthumb);
	}

	public int getHolderId() {
		return holderId;
	}

	public void setHolderId(int holderId) {
		this.holderId = holderId;
	}

	public PostBo.Data.Item getData() {
		return data;
	}

	/**
	 * Copies fields one by one, so later changes to the argument do not reach this holder; a null
	 * argument throws.
	 */
	public void setData(PostBo.Data.Item data) {
		this.data.comments = data.comments;
		this.data.dob = data.dob;
		this.data.flags = data.flags;
		this.data.id = data.id;
		this.data.image = data.image;
		this.data.lat = data.lat;
		this.data.likes = data.likes;
		this.data.placename = data.placename;
		this.data.lon = data.lon;
		this.data.thumb = data.thumb;
		this.data.userid = data.userid;
		this.data.username = data.username;
		this.data.weathertype = data.weathertype;
		this.data.userthumb = data.userthumb;
		this.data.clt = data.clt;
	}

	public boolean isLoadingPic() {
		return isLoadingPic;
	}

	public void setLoadingPic(boolean isLoadingPic) {
		this.isLoadingPic = isLoadingPic;
	}

	public boolean isLoadingThumb() {
		return isLoadingThumb;
	}

	public void setLoadingThumb(boolean isLoadingThumb) {
		this.isLoadingThumb = isLoadingThumb;
	}

	public boolean isLoadingGridthumb() {
		return isLoadingGridthumb;
	}

	public void setLoadingGridthumb(boolean isLoadingGridthumb) {
		this.isLoadingGridthumb = isLoadingGridthumb;
	}
}
