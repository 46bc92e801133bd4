/*
 * Holds one notification record for NotificationAdapter along with the state of its two
 * downloadable images, the user's profile thumbnail and the related post thumbnail. Each image has
 * its own soft reference and loading flag, and every holder gets a unique id from a static
 * counter.
 */
package bn.com.bruneiweather.android.common;

import android.graphics.drawable.Drawable;

import bn.com.bruneiweather.android.model.bo.NotificationBo;

import java.lang.ref.SoftReference;

public class NotificationHolder {
	/**
	 * Shared by all instances and incremented in the constructor, giving ids 1, 2, 3 in creation
	 * order.
	 */
	private static int HolderCount = 0;

	/**
	 * Soft references let memory pressure free the images; the getters then return null and the
	 * adapter loads them again.
	 */
	private SoftReference<Drawable> thumb = null;
	private SoftReference<Drawable> post = null;

	/**
	 * True from the start of a download until its callback runs, so getView does not start a
	 * duplicate fetch.
	 */
	private boolean isLoadingThumb = false;
	private boolean isLoadingPost = false;
	private NotificationBo.Data.Item data = new NotificationBo.Data.Item();
	private int holderId;

	public NotificationHolder() {
		HolderCount++;
		holderId = HolderCount;
	}

	public Drawable getThumb() {
		return (thumb == null) ? null : thumb.get();
	}

	public Drawable getPost() {
		return (post == null) ? null : post.get();
	}

	public void setThumb(Drawable thumb) {
		this.thumb = new SoftReference<Drawable>(thumb);
	}

	public void setPost(Drawable post) {
		this.post = new SoftReference<Drawable>(post);
	}

	public int getHolderId() {
		return holderId;
	}

	public void setHolderId(int holderId) {
		this.holderId = holderId;
	}

	public NotificationBo.Data.Item getData() {
		return data;
	}

	/**
	 * Copies each field into this holder's own data object instead of keeping the argument; a null
	 * argument throws.
	 */
	public void setData(NotificationBo.Data.Item data) {
		this.data.id = data.id;
		this.data.dob = data.dob;
		this.data.postid = data.postid;
		this.data.postthumb = data.postthumb;
		this.data.type = data.type;
		this.data.userid = data.userid;
		this.data.username = data.username;
		this.data.userthumb = data.userthumb;
	}

	public boolean isLoadingThumb() {
		return isLoadingThumb;
	}

	public void setLoadingThumb(boolean isLoadingThumb) {
		this.isLoadingThumb = isLoadingThumb;
	}

	public boolean isLoadingPost() {
		return isLoadingPost;
	}

	public void setLoadingPost(boolean isLoadingPost) {
		this.isLoadingPost = isLoadingPost;
	}
}
