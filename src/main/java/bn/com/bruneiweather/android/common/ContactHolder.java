/*
 * Per-row model for ContactAdapter: a copy of one contact's data, a soft-referenced thumbnail and
 * a flag for a pending image request. Each instance gets a distinct id from a static counter,
 * which the adapter uses as the view tag pairing async image results with rows.
 */
package bn.com.bruneiweather.android.common;

import android.graphics.drawable.Drawable;

import bn.com.bruneiweather.android.model.bo.ContactBo;

import java.lang.ref.SoftReference;

public class ContactHolder {
    /**
     * Shared by every instance; ids start at 1 and rise by one per construction.
     */
    private static int HolderCount = 0;
    private SoftReference<Drawable> thumb = null; // 图片cache
    private boolean isLoadingImage = false; // 是否正在加载图片，预防重复加载同一张图片
    private ContactBo.Data.Item data = new ContactBo.Data.Item();
    private int holderId = 0;

    public ContactHolder(){
        holderId = ++HolderCount;
    }

    public Drawable getThumb() {
        // Null both when never set and when the garbage collector has cleared the soft reference,
        // which makes the adapter load the image again.
        return thumb == null ? null : thumb.get();
    }

    public void setThumb(Drawable thumb) {
        this.thumb = new SoftReference<Drawable>(thumb);
    }

    public int getHolderId() {
        return holderId;
    }
    
    public void setHolderId(int holderId) {
        this.holderId = holderId;
    }
    
    public ContactBo.Data.Item getData() {
        return data;
    }

    public boolean isLoadingImage() {
        return isLoadingImage;
    }

    public void setLoadingImage(boolean isDownloading) {
        this.isLoadingImage = isDownloading;
    }

    /**
     * Copies field by field into this holder's own Item, so later changes to the argument are not
     * seen; a null argument throws.
     */
    public void setData(ContactBo.Data.Item data) {
        this.data.id = data.id;
        this.data.email = data.email;
        this.data.facebook = data.facebook;
        this.data.twitter = data.twitter;
        this.data.followed = data.followed;
        this.data.username = data.username;
        this.data.following = data.following;
        this.data.post = data.post;
        this.data.thumb = data.thumb;
        this.data.image = data.image;
        this.data.signature = data.signature;
        this.data.isfollowing = data.isfollowing;
    }
}
