/*
 * Holds the map marker icons for one post, along with its item and id. Each time an icon is
 * requested, it alternates between the post image and the weather image.
 */
package bn.com.bruneiweather.android.fragments;

import bn.com.bruneiweather.android.model.bo.PostBo;

import com.google.android.gms.maps.model.BitmapDescriptor;

public class MapFragmemtCache {

	public final static String ImageGroup = "MapFragmemtCache";

	private BitmapDescriptor postImage = null;

	private BitmapDescriptor weatherImage = null;

	private PostBo.Data.Item postItem = null;

	private int lastShow = 0;

	private long id;

	public MapFragmemtCache(PostBo.Data.Item postItem) {
		this.postItem = postItem;

		// id is copied from the item once here, so setPostItem does not change getId. postItem
		// must not be null.
		this.id = this.postItem.id;
	}

	public long getId() {
		return this.id;
	}

	public BitmapDescriptor getWeatherImage() {
		return weatherImage;
	}

	public void setWeatherImage(BitmapDescriptor weatherImage) {
		this.weatherImage = weatherImage;
	}

	public void setPostImage(BitmapDescriptor postImage) {
		this.postImage = postImage;

	}

	public BitmapDescriptor getPostImage() {
		return postImage;
	}

	public PostBo.Data.Item getPostItem() {
		return postItem;
	}

	public void setPostItem(PostBo.Data.Item postItem) {
		this.postItem = postItem;
	}

	/**
	 * Flip-flops through lastShow. With both images set, successive calls return post, weather,
	 * post, and so on. Without a post image it returns weatherImage, which may be null.
	 */
	public BitmapDescriptor selNextImage() {
		BitmapDescriptor ret = null;
		if (postImage == null) {
			ret = weatherImage;
		} else if (lastShow == 0) {
			lastShow = 1;
			ret = postImage;
		} else {
			lastShow = 0;
			ret = weatherImage;
		}
		return ret;
	}

}
