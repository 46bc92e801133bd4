/*
 * Holds one comment entry for ImageTextAdapterTiny together with its image state: a unique id, a
 * soft reference to the downloaded thumbnail and a flag marking a fetch in progress.
 */
package bn.com.bruneiweather.android.common;

import android.graphics.drawable.Drawable;

import bn.com.bruneiweather.android.model.bo.CommentBo;

import java.lang.ref.SoftReference;

public class ImageTextHolderTiny {
	/**
	 * Shared by all instances; the first holder gets id 1, the next 2, and so on.
	 */
	private static int HolderCount = 0;
	private CommentBo.Data.Item data = new CommentBo.Data.Item();
	/**
	 * The garbage collector may clear this under memory pressure, after which getThumb returns
	 * null.
	 */
	private SoftReference<Drawable> thumb = null;
	private boolean isLoadingImage = false;
	private int holderId;

	public ImageTextHolderTiny() {
		HolderCount++;
		holderId = HolderCount;
	}

	public Drawable getThumb() {
		return (thumb == null) ? null : thumb.get();
	}

	public void setThumb(Drawable image) {
		this.thumb = new SoftReference<Drawable>(image);
	}

	public CommentBo.Data.Item getData() {
		return data;
	}

	/**
	 * Copies the fields into this holder's own object, so later changes to the argument do not
	 * reach it; a null argument throws.
	 */
	public void setData(CommentBo.Data.Item data) {
		this.data.id = data.id;
		this.data.postid = data.postid;
		this.data.thumb = data.thumb;
		this.data.userid = data.userid;
		this.data.username = data.username;
		this.data.dob = data.dob;
		this.data.comment = data.comment;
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

	public void setHolderId(int holderId) {
		this.holderId = holderId;
	}
}
