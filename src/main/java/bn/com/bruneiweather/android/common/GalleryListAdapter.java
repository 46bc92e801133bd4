/*
 * Binds a list of post holders into list rows. Each row shows a post image, the author picture,
 * place, time, like and comment counts, a weather icon and up to three comment previews, and its
 * taps lead to the profile, comments, likes, map and flag/delete screens. getView inflates a row
 * once, caches its child views in a GalleryListCache tag, then rebinds text, images and listeners
 * on every call. Author pictures load through AsyncImageLoader, and ProfileCallback finds the
 * visible row again by its "profile"+holderId tag. menuWindow is shared between the flag tap and
 * itemsOnClick, and a double-tap like reads the postId recorded by the last touch on a post image.
 */
package bn.com.bruneiweather.android.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import bn.com.bruneiweather.android.BruneiWeatherApplication;
import bn.com.bruneiweather.android.R;
import bn.com.bruneiweather.android.fragments.FollowingFragment;
import bn.com.bruneiweather.android.fragments.ListingFragment;
import bn.com.bruneiweather.android.model.bo.CommentBo;
import bn.com.bruneiweather.android.model.bo.MemberBo;
import bn.com.bruneiweather.android.ui.gallery.GalleryActivity;
import bn.com.bruneiweather.android.ui.map.MainMapActivity;
import bn.com.bruneiweather.android.ui.post.CommentsListActivity;
import bn.com.bruneiweather.android.ui.post.LikesListActivity;
import bn.com.bruneiweather.android.ui.profile.PostsListActivity;
import bn.com.bruneiweather.android.ui.profile.ProfileActivity;
import bn.com.bruneiweather.android.util.AsyncImageLoader;
import bn.com.bruneiweather.android.util.CommonTools;

import com.example.android.bitmapfun.util.ImageFetcher;

import java.util.ArrayList;
import java.util.List;
import bn.com.bruneiweather.android.util.http.Configurations;

public class GalleryListAdapter extends BaseAdapter {
	/**
	 * Taken from the activity in both constructors and used only to inflate new rows.
	 */
	private LayoutInflater mInflater = null;
	/**
	 * Backing data for the list. getCount treats null as an empty list, but getView and
	 * ProfileCallback read it directly, so setHolderList should not be given null while the list
	 * is shown.
	 */
	private List<PostHolder> holderList = null;
	private Activity activity=null;
	private Context context;
	/**
	 * Passed through to AsyncImageLoader with every author-picture request.
	 */
	private String imageGroup;
	/**
	 * Built on each flag tap and read later by itemsOnClick, so the popup's id must still belong
	 * to the post whose menu is open.
	 */
	private FlagPopupWindow menuWindow;
	/**
	 * Searched by ProfileCallback for the row showing a given holder; it stays null with the
	 * single-argument constructor.
	 */
	private ListView listView;
	/**
	 * Overwritten by each touch on a post image, so a double tap likes whichever post was touched
	 * last.
	 */
	private Long postId;
	private GestureDetector gestureDetector = new GestureDetector(context,
			new GestureListener());
	/**
	 * getView calls loadImage on this without a null check, so setImageFetcher must be called
	 * before any row is bound.
	 */
	private ImageFetcher imageFetcher;

	/**
	 * Both context and activity become the given activity, so flag and delete popups, dialogs and
	 * activity-type checks work for rows built this way.
	 */
	public GalleryListAdapter(Activity act, Context ctx, ListView listView,
			String group) {
		this.activity = act;
		this.context = act;
		this.imageGroup = group;
		this.listView = listView;
		this.holderList = new ArrayList<PostHolder>();
		this.mInflater = (LayoutInflater) act
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * Leaves activity and listView null. Loaded author pictures are then only stored on holders
	 * and appear on the next bind, and getActivity returns null until setActivity is called.
	 */
	public GalleryListAdapter(Context context) {
		this.context = context;
		this.holderList = new ArrayList<PostHolder>();
		this.mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public int getCount() {
		return (null == this.holderList) ? 0 : this.holderList.size();
	}

	public Object getItem(int position) {
		return (null == this.holderList) ? null : this.holderList.get(position);
	}

	/**
	 * The position doubles as the id, so ids are not stable when the list changes.
	 */
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Everything on a recycled row, including its listeners, is reset here, because the row may
	 * have shown a different post before. Listeners capture the final item, so a tap always acts
	 * on the post currently bound.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		final PostHolder item = this.holderList.get(position);
		if (null != item) {
			GalleryListCache listCache = null;
			// First use of a row: inflate it and look up each child once, so later binds skip the
			// view lookups.
			if (null == convertView) {
				listCache = new GalleryListCache();
				convertView = this.mInflater.inflate(
						R.layout.ctrl_gallery_list_item, parent, false);
				listCache.postBg = (ImageView) convertView
						.findViewById(R.id.imageview_gallery_list_bg);
				listCache.profile = (ImageView) convertView
						.findViewById(R.id.imageview_gallery_list_profile);
				listCache.comments = (TextView) convertView
						.findViewById(R.id.textview_gallery_list_comment);
				listCache.likes = (TextView) convertView
						.findViewById(R.id.textview_gallery_list_like);
				listCache.name = (TextView) convertView
						.findViewById(R.id.textview_gallery_list_name);
				listCache.location = (TextView) convertView
						.findViewById(R.id.textview_gallery_list_location);
				listCache.time = (TextView) convertView
						.findViewById(R.id.textview_gallery_list_time);
				listCache.flag = (ImageView) convertView
						.findViewById(R.id.imageView_gallery_list_flag);
				listCache.weather = (ImageView)convertView.findViewById(R.id.imageView_gallery_list_weather);
				listCache.firstCommentName = (TextView) convertView
						.findViewById(R.id.textview_comment_first_name);
				listCache.firstCommentContent = (TextView) convertView
						.findViewById(R.id.textview_comment_first_content);
				listCache.secondCommentName = (TextView) convertView
						.findViewById(R.id.textview_comment_second_name);
				listCache.secondCommentContent = (TextView) convertView
						.findViewById(R.id.textview_comment_second_content);
				listCache.thirdCommentName = (TextView) convertView
						.findViewById(R.id.textview_comment_third_name);
				listCache.thirdCommentContent = (TextView) convertView
						.findViewById(R.id.textview_comment_third_content);
				listCache.viewAllComment = (TextView) convertView
						.findViewById(R.id.textview_comment_view_all);
				listCache.postBottom = (LinearLayout) convertView
						.findViewById(R.id.layout_post_bottom);
				listCache.postFirst = (LinearLayout) convertView
						.findViewById(R.id.layout_post_bottom_first);
				listCache.postSecond = (LinearLayout) convertView
						.findViewById(R.id.layout_post_bottom_second);
				listCache.postThird = (LinearLayout) convertView
						.findViewById(R.id.layout_post_bottom_third);

				convertView.setTag(listCache);
			} else {
				// A recycled row may still show the previous post's author picture, so it is
				// cleared before the new one is chosen.
				listCache = (GalleryListCache) convertView.getTag();
				listCache.profile.setImageDrawable(null);
			}
			// the tag lets the async callback find this row's profile image
			listCache.profile.setTag("profile" + item.getHolderId());
			// Three cases. A picture already on the holder is reused. A holder with no request in
			// flight starts one. A request already in flight gets the placeholder until
			// ProfileCallback replaces it.
			if (item.getThumb() != null) {
				listCache.profile.setImageDrawable(item.getThumb());
			} else if (!item.isLoadingThumb()) {
				// Set before the request, so rebinding the row while the load runs does not start
				// a second request for the same holder.
				item.setLoadingThumb(true);
				String url = Configurations.UrlThumb
						+ item.getData().userthumb;
				// With an empty or null userthumb the loading flag stays set, so every later bind
				// takes the last branch and keeps the placeholder picture.
				if (item.getData().userthumb != null
						&& item.getData().userthumb.length() > 0) {

					Drawable drawable = AsyncImageLoader.getInstance(context)
							.loadDrawable(item.getHolderId(), url, imageGroup,
									new ProfileCallback("profile"));
					// A non-null return means the loader already had the image, so no callback is
					// awaited and the flag is cleared here.
					if (drawable != null) {
						item.setLoadingThumb(false);
						listCache.profile.setBackgroundDrawable(null);
						listCache.profile.setImageDrawable(drawable);
						item.setThumb(drawable);
					} else {

						listCache.profile
								.setImageResource(R.drawable.ic_profile_pic);
					}
				} else {
					listCache.profile.setImageResource(R.drawable.ic_profile_pic);
				}
			} else {
				listCache.profile.setImageResource(R.drawable.ic_profile_pic);
			}

			String url = Configurations.UrlImage
					+ item.getData().image;
			imageFetcher.loadImage(url, listCache.postBg);
			listCache.location.setText(item.getData().placename);
			listCache.name.setText(item.getData().username);
			// dob is parsed as a number of the kind CommonTools.converTime takes; a non-numeric
			// value throws NumberFormatException from Long.parseLong.
			listCache.time
					.setText(CommonTools.converTime(Long.parseLong(item
							.getData().dob)));
			listCache.likes.setText(item.getData().likes + "");
			listCache.comments.setText(item.getData().comments + "");
			listCache.weather.setImageResource(WeatherType.getWeatherRes(context, item.getData().weathertype,item.getData().userid));
			// clt holds the comment previews. The bottom section is hidden when it is null or
			// empty, otherwise up to its first three entries are shown.
			List<CommentBo.Data.Item> list = item.getData().clt;

			if (null == list || list.size() == 0) {
				listCache.postBottom.setVisibility(View.GONE);

			} else {
				listCache.postBottom.setVisibility(View.VISIBLE);
				// The "view all" link appears only when the post's total exceeds three. For
				// example, comments = 5 with three previews shows all three rows plus "view all 5
				// comments".
				if (item.getData().comments <= 3) {
					listCache.viewAllComment.setVisibility(View.GONE);
				} else {
					listCache.viewAllComment.setText("view all "
							+ item.getData().comments + " comments");
					listCache.viewAllComment.setVisibility(View.VISIBLE);
				}
				CommentBo.Data.Item comment = list.get(0);
				listCache.firstCommentName.setText(comment.username);
				listCache.firstCommentContent.setText(comment.comment);
				// A recycled row may have shown more previews before, so rows two and three are
				// hidden or shown again on each bind to match the list size.
				if (list.size() == 1) {
					listCache.postSecond.setVisibility(View.GONE);
					listCache.postThird.setVisibility(View.GONE);
				} else {
					listCache.postSecond.setVisibility(View.VISIBLE);
					if (list.get(1) != null) {
						listCache.secondCommentName
								.setText(list.get(1).username);
						listCache.secondCommentContent
								.setText(list.get(1).comment);
					}

					if (list.size() == 2) {

						listCache.postThird.setVisibility(View.GONE);
					} else {
						listCache.postThird.setVisibility(View.VISIBLE);
						if (list.get(2) != null) {
							listCache.thirdCommentName
									.setText(list.get(2).username);
							listCache.thirdCommentContent
									.setText(list.get(2).comment);
						}
					}
				}

			}
			listCache.name.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {

					Intent it = new Intent(context, ProfileActivity.class);
					it.putExtra("uid", item.getData().userid + "");
					it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(it);
				}
			});
			// The post's coordinates are copied into the listener so the map can be moved to them
			// when the place name is tapped.
			PosClickListener lis = new PosClickListener();
			lis.lat =item.getData().lat;
			lis.lon =item.getData().lon;
			listCache.location.setOnClickListener(lis);
			listCache.profile.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {

					Intent it = new Intent(context, ProfileActivity.class);
					it.putExtra("uid", item.getData().userid + "");
					it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(it);
				}
			});
			listCache.comments.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {

					// The comments and likes screens read the post from a static field, so it must
					// be assigned before startActivity.
					Intent it = new Intent(context, CommentsListActivity.class);
					it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					CommentsListActivity.item = item.getData();
					context.startActivity(it);
				}
			});

			listCache.viewAllComment.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {

					Intent it = new Intent(context, CommentsListActivity.class);
					it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					CommentsListActivity.item = item.getData();
					context.startActivity(it);
				}
			});
			listCache.likes.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {
					Intent it = new Intent(context, LikesListActivity.class);
					it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					LikesListActivity.item = item.getData();
					context.startActivity(it);
				}
			});
			listCache.flag.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Order of checks: a logged-out user gets the login alert, a post by an admin
					// id gets the admin alert, and only otherwise does the flag popup open.
					if (BruneiWeatherApplication.getLoginBo() == null) {
						CommonTools.showNotLoginAlert(getActivity());
					} else if(CommonTools.isAdminId(item.getData().userid)){
							CommonTools.showAdminFlagAlert(getActivity());
					}else {
						MemberBo bo = BruneiWeatherApplication.getMemberBo();
						// The popup is given this post's id, which itemsOnClick later reads back
						// through menuWindow.getId().
						menuWindow = new FlagPopupWindow(activity, itemsOnClick,""+item.getData().id);
						
						
						// The delete button is offered only when the logged-in member's id equals
						// the post author's id.
						if (bo != null && bo.data.id == item.getData().userid) {
							menuWindow.setDeleteVisible(true);
						}
						// The popup is anchored to a layout chosen by activity type. Activities
						// other than these three create the popup but never show it.
						if (activity instanceof MainMapActivity) {
							menuWindow
									.showAtLocation((View) activity
											.findViewById(R.id.layout_main_listing),
											Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
						}else if(activity instanceof GalleryActivity){
								menuWindow.showAtLocation((View) activity.findViewById(R.id.layout_gallery_main),
										Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
						}else if(activity instanceof PostsListActivity){
							menuWindow.showAtLocation((View) activity.findViewById(R.id.layout_gallery_main),
									Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
						}
					}
				}
			});
			// Returning true from the touch listener consumes every event, so the gesture detector
			// gets the full down/up sequence it needs to recognise a double tap.
			listCache.postBg.setClickable(true);
			listCache.postBg.setOnTouchListener(new View.OnTouchListener() {
				
				public boolean onTouch(View v1, MotionEvent event) {
					// Records which post this touch belongs to before the detector can fire
					// onDoubleTap, which reads postId.
					postId=item.getData().id;
					gestureDetector.onTouchEvent(event);
					return true;
				}
			});

			
			
		}

		return convertView;
	}

	private void setNull(GalleryListCache listCache) {
		listCache.postBg.setImageDrawable(null);
		listCache.profile.setImageDrawable(null);
	}

	public Activity getActivity() {
		return activity;
	}

	public void setActivity(Activity activity) {
		this.activity = activity;
	}

	/**
	 * Holds a row's child views; the inflated row carries one as its tag.
	 */
	public class GalleryListCache {
		ImageView postBg;
		ImageView profile;
		TextView comments;
		TextView likes;
		TextView name;
		TextView location;
		TextView time;
		ImageView weather;
		ImageView flag;
		TextView firstCommentName;
		TextView firstCommentContent;
		LinearLayout postFirst;
		LinearLayout postSecond;
		TextView secondCommentName;
		TextView secondCommentContent;
		LinearLayout postThird;
		TextView thirdCommentName;
		TextView thirdCommentContent;
		LinearLayout postBottom;
		TextView viewAllComment;
	}

	public List<PostHolder> getHolderList() {
		return holderList;
	}

	public void setHolderList(List<PostHolder> holderList) {
		this.holderList = holderList;
	}


	/**
	 * Receives finished author-picture loads. tag is the prefix that, joined with the holder id,
	 * matches the tag getView puts on the profile image.
	 */
	public class ProfileCallback implements AsyncImageLoader.ImageCallback {

		private String tag;

		public ProfileCallback(String tag) {
			this.tag = tag;
		}

		/**
		 * Finds the holder by id and clears its loading flag. On success the drawable is stored on
		 * the holder and shown if the row is visible; on failure the visible row gets the
		 * placeholder and nothing is stored, so a later bind of that row can request it again.
		 */
		public void imageLoaded(int holderId, Drawable imageDrawable,
				String imageUrl) {
			for (PostHolder item : holderList) {
				if (item.getHolderId() != holderId)
					continue;
				item.setLoadingThumb(false);
				// If the row has scrolled away, or there is no list view, there is no image view.
				// The drawable is still stored on the holder and is shown on the next bind.
				ImageView image = listView == null ? null : (ImageView) listView.findViewWithTag(tag
						+ holderId);
				if (imageDrawable == null) {
					if (image != null)
						image.setImageResource(R.drawable.ic_profile_pic);
				} else {
					item.setThumb(imageDrawable);
					if (image != null)
						image.setImageDrawable(imageDrawable);
				}
				// Holder ids are treated as unique, so the search stops at the first match.
				return;
			}
		}
	}

	/**
	 * Handles the flag popup's buttons: it closes the popup, then asks for confirmation before
	 * passing the popup's post id to the hosting activity or fragment.
	 */
	private View.OnClickListener itemsOnClick = new View.OnClickListener() {

		public void onClick(View v) {
			menuWindow.dismiss();
			switch (v.getId()) {
			case R.id.button_post_flag:
				new AlertDialog.Builder(getActivity())
						.setTitle("Flag")
						.setMessage(context.getResources().getString(R.string.post_add_flag_title))
						.setPositiveButton("OK",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {

										// Only these three activity types can send the flag
										// request; with any other host, OK does nothing.
										if (activity instanceof MainMapActivity) {
											((MainMapActivity) activity)
													.doAddFlagHttp(menuWindow.getId());
										}else if (activity instanceof GalleryActivity) {
											((GalleryActivity) activity)
													.doAddFlagHttp(menuWindow.getId());
										}else if (activity instanceof PostsListActivity) {
											((PostsListActivity) activity)
													.doAddFlagHttp(menuWindow.getId());
										}
									}
								})
						.setNegativeButton("Cancel",
								new DialogInterface.OnClickListener() {

									public void onClick(DialogInterface dialog,
											int whichButton) {

									}
								}).show();
				break;
			case R.id.button_post_delete:
				new AlertDialog.Builder(getActivity())
						.setTitle("Delete")
						.setMessage(context.getResources().getString(R.string.post_delete_post_title))
						.setPositiveButton("OK",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {

										if (activity instanceof MainMapActivity) {
											MainMapActivity act = (MainMapActivity) activity;
											Fragment frgment = act.getmContent();
									        // In the map activity, delete goes through the listing
									        // fragment only when it is the content being shown;
									        // with any other content, OK does nothing.
									        if (frgment instanceof ListingFragment) {
									        	act.getListingFragment().
												doDelPostHttp(menuWindow.getId());
									        } 
									     
										}else if (activity instanceof GalleryActivity) {
											((GalleryActivity) activity)
													.doDelPostHttp(menuWindow.getId());
										}else if (activity instanceof PostsListActivity) {
											((PostsListActivity) activity)
													.doDelPostHttp(menuWindow.getId());
										}
									}
								})
						.setNegativeButton("Cancel",
								new DialogInterface.OnClickListener() {

									public void onClick(DialogInterface dialog,
											int whichButton) {

									}
								}).show();
				break;
			default:
				break;
			}

		}


	};
	// a double tap on a post image likes that post
	public class GestureListener extends
			GestureDetector.SimpleOnGestureListener {

		/**
		 * Returning true on down lets the detector keep receiving the rest of the gesture, which
		 * double-tap detection depends on.
		 */
		@Override
		public boolean onDown(MotionEvent e) {

			return true;
		}

		@Override
		public boolean onDoubleTap(MotionEvent e) {

			if (BruneiWeatherApplication.getLoginBo() == null) {
				CommonTools.showNotLoginAlert(getActivity());
			} else {

				// The like request goes to whichever screen hosts the list: the map activity's
				// visible listing or following fragment, or the posts or gallery activity. postId
				// is sent as a string.
				if (activity instanceof MainMapActivity) {
					MainMapActivity act = (MainMapActivity) activity;
					Fragment frgment = act.getmContent();
			        if (frgment instanceof ListingFragment) {
						act.getListingFragment().doAddLikeHttp(postId+"");
			        }else if (frgment instanceof FollowingFragment) {
					act.getFollowingFragment().doAddLikeHttp(postId+"");
			        }
				}else if (activity instanceof PostsListActivity) {
					PostsListActivity act = (PostsListActivity) activity;
					act.doAddLikeHttp(postId+"");
			    }else if (activity instanceof GalleryActivity) {
					GalleryActivity act = (GalleryActivity) activity;
					act.doAddLikeHttp(postId+"");
		        }
			}
			return true;
		}
	}
	/**
	 * Opens the map at a post's coordinates. It works through the map activity's static instance
	 * and menu fragment, so that activity must already exist.
	 */
	class PosClickListener implements View.OnClickListener {
		double lat;
		double lon;
		
		public void onClick(View view) {
			// The tapped view's id is replaced so the menu fragment treats the tap as its map menu
			// item. The location view keeps this id afterwards.
			view.setId(R.id.linearlayout_menu_map);
			MainMapActivity.getMenuFrag().onClick(view);
			MainMapActivity.MainMapActivityInstance.getMapFragment().ForceToPos(lat, lon);
			// From the gallery or a user's posts, the map screen underneath comes to the front.
			if (context != MainMapActivity.MainMapActivityInstance)
				context.startActivity(new Intent(context, MainMapActivity.class)
						.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));

		}

	}
	public ImageFetcher getImageFetcher() {
		return imageFetcher;
	}

	/**
	 * Must be called before the list first binds rows, because getView loads every post image
	 * through this fetcher.
	 */
	public void setImageFetcher(ImageFetcher imageFetcher) {
		this.imageFetcher = imageFetcher;
	}

}
