/*
 * Binds a list of ImageTextHolderTiny comment entries to ListView rows that show the user name,
 * the comment text, a formatted time and a thumbnail downloaded by AsyncImageLoader. getView
 * inflates a row or reuses one, keeping its child views in an ImageTextCache stored as the row
 * tag. It also tags the thumbnail view with the holder id, so ListImageCallback can find that view
 * with findViewWithTag once a download finishes. Each holder's loading flag and soft-referenced
 * drawable are shared by getView and the callback: they keep a single fetch per holder in flight
 * and let later binds reuse the image. Tapping the name or the thumbnail opens ProfileActivity for
 * that user.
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

import java.util.ArrayList;
import java.util.List;
import bn.com.bruneiweather.android.util.http.Configurations;

public class ImageTextAdapterTiny extends BaseAdapter {

	/**
	 * Per-row view holder kept as the row tag, so a reused row skips the findViewById lookups.
	 */
	public class ImageTextCache {
		TextView name;
		TextView time;
		TextView desc;
		ImageView thumb;
	}

	// Constructor
	public ImageTextAdapterTiny(ListView listview, Context context,
			String imageGroup) {
		this.imageGroup = imageGroup;
		// Starts empty so getCount and getView work before setHolderList is called.
		this.holderList = new ArrayList<ImageTextHolderTiny>(0);
		this.context = context;
		this.listView = listview;
	}

	public List<ImageTextHolderTiny> getHolderList() {
		return holderList;
	}

	/**
	 * Swaps the list by reference, and ListImageCallback searches this same list; the adapter
	 * itself does not notify the ListView of the change.
	 */
	public void setHolderList(List<ImageTextHolderTiny> holderList) {
		this.holderList = holderList;
	}

	@Override
	public int getCount() {
		// A null list counts as zero rows.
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
		// Every row reports id 0, so ids cannot tell rows apart.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// Without a context no row can be inflated, so the row view is null.
		if (context == null)
			return null;

		View rowView = convertView;
		ImageTextCache cache;
		// The position comes from the ListView and must be below getCount, or get throws.
		final ImageTextHolderTiny item = holderList.get(position);

		if (rowView == null) {
			LayoutInflater inflater = LayoutInflater.from(context);
			rowView = inflater.inflate(R.layout.ctrl_tinyimagetextlist_item,
					null);

			cache = new ImageTextCache();
			cache.name = (TextView) rowView
					.findViewById(R.id.textView_tinyimagetextlist_name);
			cache.thumb = (ImageView) rowView
					.findViewById(R.id.imageView_tinyimagetextlist_thumb);
			cache.time = (TextView) rowView
					.findViewById(R.id.textView_tinyimagetextlist_time);
			cache.desc = (TextView) rowView
					.findViewById(R.id.textView_tinyimagetextlist_desc);
			rowView.setTag(cache);
		} else {
			// 从视图中取出对象
			cache = (ImageTextCache) rowView.getTag();
		}

		// dob must parse as a long. If the value is null or not a number, the time text is empty.
		try {
			String str = CommonTools.converTime(
					Long.parseLong(item.getData().dob));
			cache.time.setText(str);
		} catch (Exception e) {
			cache.time.setText("");
		}
		cache.desc.setText(item.getData().comment);
		cache.name.setText(item.getData().username);

		// 更新图片(由于图片是从网络获取的，所以需要单独处理)
		cache.thumb.setTag(item.getHolderId());
		// An entry with no thumb path gets the default profile picture and starts no download.
		if (item.getData().thumb != null && item.getData().thumb.length() > 0) {
			// getThumb is null when no image has been stored yet or when the soft reference was
			// cleared; either case falls through to a new load.
			if (item.getThumb() != null) {
				cache.thumb.setImageDrawable(item.getThumb());
			} else if (item.isLoadingImage() == false) {
				item.setLoadingImage(true);
				String url = Configurations.UrlThumb
						+ item.getData().thumb;
				Drawable cachedImage = null;
				if (url != null) {
					AsyncImageLoader imgLoader = AsyncImageLoader
							.getInstance(context);
					// A non-null return is shown and stored at once; otherwise the placeholder
					// stays until ListImageCallback runs with this holder id.
					cachedImage = imgLoader.loadDrawable(item.getHolderId(),
							url, imageGroup, new ListImageCallback());
					if (cachedImage != null) {
						cache.thumb.setImageDrawable(cachedImage);
						item.setThumb(cachedImage);
					} else {
						cache.thumb
								.setImageResource(R.drawable.ic_profile_pic);
					}
				}
			} else {
				cache.thumb.setImageDrawable(null);
			}
		} else {
			cache.thumb.setImageResource(R.drawable.ic_profile_pic);
		}

		// Listeners are set again on every bind so they capture this row's current item, not the
		// item of a recycled row.
		cache.name.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent it = new Intent(context, ProfileActivity.class);
				it.putExtra("uid", item.getData().userid + "");
				context.startActivity(it);
			}
		});

		cache.thumb.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent it = new Intent(context, ProfileActivity.class);
				it.putExtra("uid", item.getData().userid + "");
				context.startActivity(it);
			}
		});
		return rowView;
	}

	private String imageGroup = "";
	private List<ImageTextHolderTiny> holderList;
	private Context context;
	private ListView listView;

	/**
	 * Finds the holder by id with a linear scan and clears its loading flag, so a later bind can
	 * retry. A null drawable puts the placeholder in the view; otherwise the drawable is cached on
	 * the holder and shown if the view is still present.
	 */
	public class ListImageCallback implements AsyncImageLoader.ImageCallback {
		@Override
		public void imageLoaded(int holderId, Drawable imageDrawable,
				String imageUrl) {

			for (ImageTextHolderTiny item : holderList) {
				if (item.getHolderId() == holderId) {

					item.setLoadingImage(false);
					// The tag set in getView is an autoboxed Integer and findViewWithTag compares
					// tags with equals; the result is null when no visible row carries this id.
					ImageView imgView = (ImageView) listView
							.findViewWithTag(holderId);
					if (imageDrawable == null) {
						if (imgView != null) {
							imgView.setImageResource(R.drawable.ic_profile_pic);
						}
					} else {
						item.setThumb(imageDrawable);
						if (imgView != null) {
							imgView.setImageDrawable(imageDrawable);
							imgView.setBackgroundDrawable(null);
						}
					}

					break;
				}
			}
		}
	}

}
