/*
 * Binds NotificationHolder entries to ListView rows that show who acted, what they did, when,
 * their profile picture and, for likes and comments, a thumbnail of the related post. getView
 * reuses rows through an ImageTextCache tag and tags the two image views with string keys made
 * from a prefix and the holder id. ListThumbCallback and ListImageCallback, passed to
 * AsyncImageLoader, rebuild those keys to locate the views after a download. Each holder keeps
 * separate loading flags and soft-referenced drawables for the profile and post images. Tapping
 * the profile opens ProfileActivity, and tapping the post image opens GalleryDetailActivity.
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
import bn.com.bruneiweather.android.ui.gallery.GalleryDetailActivity;
import bn.com.bruneiweather.android.ui.profile.ProfileActivity;
import bn.com.bruneiweather.android.util.AsyncImageLoader;
import bn.com.bruneiweather.android.util.CommonTools;

import java.util.ArrayList;
import java.util.List;
import bn.com.bruneiweather.android.util.http.Configurations;

public class NotificationAdapter extends BaseAdapter {

	public class ImageTextCache {
		TextView name;
		TextView time;
		TextView opt;
		ImageView profile;
		ImageView postedImage;
	}

	/**
	 * Codes compared with the item's type field in getView; only like, following and comment have
	 * branches there.
	 */
	private final static int like = 0;
	private final static int following = 1;
	private final static int comment = 2;
	private final static int warning = 3;

	// Constructor
	public NotificationAdapter(ListView listview, Context context,
			String imageGroup) {
		// holderList is not set here; its field initializer already gives an empty list.
		this.context = context;
		this.listView = listview;
		this.imageGroup = imageGroup;
	}

	public List<NotificationHolder> getHolderList() {
		return holderList;
	}

	public void setHolderList(List<NotificationHolder> holderList) {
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
		ImageTextCache cache;
		final NotificationHolder item = holderList.get(position);

		if (rowView == null) {
			LayoutInflater inflater = LayoutInflater.from(context);
			rowView = inflater.inflate(R.layout.ctrl_notification_list_item,
					null);

			cache = new ImageTextCache();
			cache.profile = (ImageView) rowView
					.findViewById(R.id.imageView_notification_list_profile);
			cache.name = (TextView) rowView
					.findViewById(R.id.textView_notification_list_name);
			cache.opt = (TextView) rowView
					.findViewById(R.id.textView_notification_list_opt);
			cache.time = (TextView) rowView
					.findViewById(R.id.textView_notification_list_time);
			cache.postedImage = (ImageView) rowView
					.findViewById(R.id.imageView_notification_list_pic);
			rowView.setTag(cache);
		} else {
			// 从视图中取出对象
			cache = (ImageTextCache) rowView.getTag();
		}

		// Set type.
		if (item.getData().type == like) {
			// Likes and comments concern a post, so the post image is shown; a follow hides it.
			cache.opt.setText(context.getResources().getString(
					R.string.notification_like));
			cache.postedImage.setVisibility(View.VISIBLE);
		} else if (item.getData().type == comment) {
			cache.opt.setText(context.getResources().getString(
					R.string.notification_comment));
			cache.postedImage.setVisibility(View.VISIBLE);
		} else if (item.getData().type == following) {
			cache.opt.setText(context.getResources().getString(
					R.string.notification_follow));
			cache.postedImage.setVisibility(View.GONE);
		}
		// Set name
		cache.name.setText(item.getData().username);

		// Set time.
		String value = CommonTools.converTime(item.getData().dob);
		cache.time.setText(value);

		// Set profile picture.
		cache.profile.setTag("profile" + item.getHolderId());
		// The prefixes keep the two image tags distinct: holder 7 gives "profile7" and
		// "postedImage7", the same strings the callbacks build.
		cache.postedImage.setTag("postedImage" + item.getHolderId());

		if (item.getData().userthumb != null
				&& item.getData().userthumb.length() > 0) {
			if (item.getThumb() != null) {
				cache.profile.setImageDrawable(item.getThumb());
			} else if (item.isLoadingThumb() == false) {
				item.setLoadingThumb(true);
				String url = Configurations.UrlThumb
						+ item.getData().userthumb;
				AsyncImageLoader imgLoader = AsyncImageLoader
						.getInstance(context);
				// The profile callback carries the "profile" prefix so it updates the thumb field
				// and the matching view.
				Drawable cachedImage = imgLoader.loadDrawable(
						item.getHolderId(), url, imageGroup,
						new ListThumbCallback("profile"));

				if (cachedImage != null) {
					cache.profile.setImageDrawable(cachedImage);
					item.setThumb(cachedImage);
				} else {
					cache.profile.setImageResource(R.drawable.ic_profile_pic);
				}
			} else {
				cache.profile.setImageResource(R.drawable.ic_profile_pic);
			}
		} else {
			cache.profile.setImageResource(R.drawable.ic_profile_pic);
		}

		String postImageUrl = Configurations.UrlThumb
				+ item.getData().postthumb;
		if (postImageUrl != null && !"".equals(postImageUrl)) {
			// A post drawable still held by the soft reference is reused; otherwise at most one
			// fetch runs per holder.
			if (item.getPost() != null) {
				cache.postedImage.setImageDrawable(item.getPost());
			} else if (item.isLoadingPost() == false) {
				item.setLoadingPost(true);
				AsyncImageLoader imgLoader = AsyncImageLoader
						.getInstance(context);
				// Both downloads use the same holder id; the callback type decides whether the
				// post or the thumb field gets updated.
				Drawable cachedImage = imgLoader.loadDrawable(
						item.getHolderId(), postImageUrl, imageGroup,
						new ListImageCallback("postedImage"));

				if (cachedImage != null) {
					cache.postedImage.setImageDrawable(cachedImage);
					item.setPost(cachedImage);
				} else {
					cache.postedImage.setImageDrawable(null);
				}
			} else {
				cache.postedImage.setImageDrawable(null);
			}
		} else {
			cache.postedImage.setVisibility(View.GONE);
		}

		// Rebound on every bind so the click uses this row's current item.
		cache.profile.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent it = new Intent(context, ProfileActivity.class);
				it.putExtra("uid", item.getData().userid + "");
				context.startActivity(it);
			}
		});

		cache.postedImage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent it = new Intent(context, GalleryDetailActivity.class);
				// The post id is passed as a string extra under "postId".
				it.putExtra("postId", item.getData().postid + "");
				context.startActivity(it);
			}
		});

		return rowView;
	}

	private String imageGroup = "";
	private List<NotificationHolder> holderList = new ArrayList<NotificationHolder>(
			0);
	private Context context;
	private ListView listView;

	/**
	 * Finds the holder by id, clears its thumb loading flag, then shows the placeholder for a null
	 * drawable, or caches and shows the drawable, in whichever view still carries the "profile"
	 * tag.
	 */
	public class ListThumbCallback implements AsyncImageLoader.ImageCallback {

		private String tag;

		public ListThumbCallback(String tag) {
			this.tag = tag;
		}

		@Override
		public void imageLoaded(int holderId, Drawable imageDrawable,
				String imageUrl) {

			for (NotificationHolder item : holderList) {
				if (item.getHolderId() == holderId) {

					item.setLoadingThumb(false);
					// Returns null when the row has scrolled away or been rebound to another
					// holder, in which case only the holder is updated.
					ImageView imgView = (ImageView) listView
							.findViewWithTag(tag + holderId);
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

	/**
	 * Handles post images. A null drawable returns at once, leaving the holder's post flag and
	 * view untouched; otherwise the drawable is stored, the flag is cleared and the view is
	 * updated if found.
	 */
	public class ListImageCallback implements AsyncImageLoader.ImageCallback {
		private String tag;

		public ListImageCallback(String tag) {
			this.tag = tag;
		}

		@Override
		public void imageLoaded(int holderId, Drawable imageDrawable,
				String imageUrl) {
			if (imageDrawable == null)
				return;

			for (NotificationHolder item : holderList) {
				if (item.getHolderId() == holderId) {
					item.setPost(imageDrawable);
					item.setLoadingPost(false);
					ImageView imgView = (ImageView) listView
							.findViewWithTag(tag + holderId);
					if (imgView != null) {
						imgView.setImageDrawable(imageDrawable);
						imgView.setBackgroundDrawable(null);
					}
					break;
				}
			}
		}
	}
}
