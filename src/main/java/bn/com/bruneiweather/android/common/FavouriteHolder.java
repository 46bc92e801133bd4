/*
 * Per-row model for FavouriteAdapter holding a copy of one favourite place's data, plus a
 * soft-referenced thumbnail slot and a loading flag. Ids come from this class's own static
 * counter, so they can equal ContactHolder ids.
 */
package bn.com.bruneiweather.android.common;

import android.graphics.drawable.Drawable;

import bn.com.bruneiweather.android.model.bo.FavouriteBo;

import java.lang.ref.SoftReference;

public class FavouriteHolder {
    private static int HolderCount = 0;
    private SoftReference<Drawable> thumb = null; // 图片cache
    private boolean isLoadingImage = false; // 是否正在加载图片，预防重复加载同一张图片
    private FavouriteBo.Data.Item data = new FavouriteBo.Data.Item();
    private int holderId = 0;

    public FavouriteHolder(){
        // The first holder gets 1, the next 2, and so on.
        holderId = ++HolderCount;
    }

    public Drawable getThumb() {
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
    
    public FavouriteBo.Data.Item getData() {
        return data;
    }

    public boolean isLoadingImage() {
        return isLoadingImage;
    }

    public void setLoadingImage(boolean isDownloading) {
        this.isLoadingImage = isDownloading;
    }

    /**
     * Copies only id, lon, lat, placename and ison into this holder's own Item; a null argument
     * throws.
     */
    public void setData(FavouriteBo.Data.Item data) {
        this.data.id = data.id;
        this.data.lon = data.lon;
        this.data.lat = data.lat;
        this.data.placename = data.placename;
        this.data.ison = data.ison;
    }
}
