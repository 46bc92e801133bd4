/*
 * Binds a list of PostLikesHolder rows to a ListView, reusing row views through a cache object
 * kept in each row's tag. Thumbnails load through AsyncImageLoader: getView starts at most one
 * load per holder, using the holder's loading flag, and shows a placeholder meanwhile.
 * ListImageCallback then finds the holder and its on-screen ImageView by holder id and fills them
 * in. The callback reads the adapter's current list, so a result for a holder no longer in that
 * list changes nothing.
 */
package bn.com.bruneiweather.android.common;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import bn.com.bruneiweather.android.R;
import bn.com.bruneiweather.android.ui.profile.ProfileActivity;
import bn.com.bruneiweather.android.util.AsyncImageLoader;
import bn.com.bruneiweather.android.util.CommonTools;
import bn.com.bruneiweather.android.util.http.Configurations;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for the users who liked a post. Each row shows the user's name, the time of the like
 * and a thumbnail loaded over the network. Tapping the name or the thumbnail opens that user's
 * profile.
 */
public class PostLikesAdapter extends BaseAdapter {

	/**
	 * Child views of one row, stored as the row's tag so a recycled row skips the findViewById
	 * lookups.
	 */
	public class PostLikesCache {
		TextView name;
		TextView time;
		ImageView thumb;
	}

	public PostLikesAdapter(ListView listview, Context context,
			String imageGroup) {
		this.imageGroup = imageGroup;
		// Starts empty; getCount and getItem also treat a null list as having no rows.
		this.holderList = new ArrayList<PostLikesHolder>(0);
		this.context = context;
		this.listView = listview;
	}

	public List<PostLikesHolder> getHolderList() {
		return holderList;
	}

	public void setHolderList(List<PostLikesHolder> holderList) {
		this.holderList = holderList;
	}

	@Override
	public int getCount() {
		return holderList == null ? 0 : holderList.size();
	}

	@Override
	public Object getItem(int position) {
		if (holderList == null || position < 0 || position >= holderList.size())
			return null;
		return holderList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		if (context == null)
			return null;

		View rowView = convertView;
		PostLikesCache cache;
		final PostLikesHolder item = holderList.get(position);

		// A null convertView means there is no recycled row, so the row is inflated and its cache
		// is built once here.
		if (rowView == null) {
			LayoutInflater inflater = LayoutInflater.from(context);
			rowView = inflater.inflate(R.layout.ctrl_post_likes_item, null);

			cache = new PostLikesCache();
			cache.name = (TextView) rowView
					.findViewById(R.id.textView_post_likes_name);
			cache.thumb = (ImageView) rowView
					.findViewById(R.id.imageView_post_likes_thumb);
			cache.time = (TextView) rowView
					.findViewById(R.id.textView_post_likes_time);
			rowView.setTag(cache);
		} else {
			cache = (PostLikesCache) rowView.getTag();
		}

		// dob must parse as a long; otherwise the time is left empty.
		try {
			cache.time.setText(CommonTools.converTime(
					Long.parseLong(item.getData().dob)));
		} catch (Exception e) {
			cache.time.setText("");
		}
		cache.name.setText(item.getData().username);

		// The thumb view is tagged with the holder id so ListImageCallback can find it with
		// findViewWithTag. A recycled row takes the new item's id.
		cache.thumb.setTag(item.getHolderId());
		if (item.getData().thumb != null && item.getData().thumb.length() > 0) {
			// There are three cases here. The holder may still have its drawable, which it keeps
			// only through a soft reference. A load may need to be started. Or a load may already
			// be pending, and the placeholder then stays until the callback runs.
			if (item.getThumb() != null) {
				cache.thumb.setImageDrawable(item.getThumb());
			} else if (item.isLoadingImage() == false) {
				item.setLoadingImage(true);
				String url = Configurations.UrlThumb + item.getData().thumb;
				AsyncImageLoader imgLoader = AsyncImageLoader.getInstance(context);
				// A non-null return is shown at once and clears the loading flag; on null the
				// placeholder stays until ListImageCallback gets this holder id.
				Drawable cachedImage = imgLoader.loadDrawable(item.getHolderId(),
						url, imageGroup, new ListImageCallback());
				if (cachedImage != null) {
					item.setLoadingImage(false);
					cache.thumb.setImageDrawable(cachedImage);
					item.setThumb(cachedImage);
				} else {
					cache.thumb.setImageResource(R.drawable.ic_profile_pic);
				}
			} else {
				cache.thumb.setImageResource(R.drawable.ic_profile_pic);
			}
		} else {
			cache.thumb.setImageResource(R.drawable.ic_profile_pic);
		}

		// The listener captures this bind's item, so a recycled row's name and thumb open the
		// newly bound user, not the previous one.
		View.OnClickListener openProfile = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent it = new Intent(context, ProfileActivity.class);
				it.putExtra("uid", item.getData().userid + "");
				context.startActivity(it);
			}
		};
		cache.name.setOnClickListener(openProfile);
		cache.thumb.setOnClickListener(openProfile);
		return rowView;
	}

	private String imageGroup = "";
	private List<PostLikesHolder> holderList;
	private Context context;
	private ListView listView;

	public class ListImageCallback implements AsyncImageLoader.ImageCallback {
		@Override
		public void imageLoaded(int holderId, Drawable imageDrawable,
				String imageUrl) {

			// The search stops at the first match, since holder ids are unique within the process.
			for (PostLikesHolder item : holderList) {
				if (item.getHolderId() == holderId) {

					item.setLoadingImage(false);
					// This is null when the row has scrolled away or was rebound to another
					// holder. The drawable is still stored on the holder, so the next getView
					// shows it.
					ImageView imgView = (ImageView) listView
							.findViewWithTag(holderId);
					// A failed load leaves the thumb unset with the flag cleared, so the next
					// getView for this row starts another load.
					if (imageDrawable == null) {
						if (imgView != null) {
							imgView.setImageResource(R.drawable.ic_profile_pic);
						}
					} else {
						item.setThumb(imageDrawable);
						if (imgView != null) {
							imgView.setImageDrawable(imageDrawable);
						}
					}

					break;
				}
			}
		}
	}

}
