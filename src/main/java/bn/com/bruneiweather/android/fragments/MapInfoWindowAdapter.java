/*
 * Supplies a custom Google Maps info window for post markers. It fills one reused inflated layout
 * with the post item that `map` holds under the marker's id. getInfoWindow renders the view,
 * records the marker and passes the marker and view to the MapWrapperLayout. render binds the text
 * and starts two image loads; when a picture arrives, PicCallback re-shows the open window. It
 * also attaches touch listeners that open profile, comments or likes screens, show a flag or
 * delete popup, or pass a double tap on the picture to GestureListener to add a like, through the
 * host activity given to setActivity.
 */
package bn.com.bruneiweather.android.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import bn.com.bruneiweather.android.BruneiWeatherApplication;
import bn.com.bruneiweather.android.R;
import bn.com.bruneiweather.android.common.FlagPopupWindow;
import bn.com.bruneiweather.android.common.MapWrapperLayout;
import bn.com.bruneiweather.android.common.WeatherType;
import bn.com.bruneiweather.android.model.bo.MemberBo;
import bn.com.bruneiweather.android.model.bo.PostBo;
import bn.com.bruneiweather.android.ui.gallery.GalleryActivity;
import bn.com.bruneiweather.android.ui.map.MainMapActivity;
import bn.com.bruneiweather.android.ui.post.CommentsListActivity;
import bn.com.bruneiweather.android.ui.post.LikesListActivity;
import bn.com.bruneiweather.android.ui.profile.PostsListActivity;
import bn.com.bruneiweather.android.ui.profile.ProfileActivity;
import bn.com.bruneiweather.android.util.AsyncImageLoader;
import bn.com.bruneiweather.android.util.CommonTools;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import java.util.HashMap;
import java.util.Map;
import bn.com.bruneiweather.android.util.http.Configurations;

public class MapInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {
	
	private static final String TAG = MapInfoWindowAdapter.class.getSimpleName();
	
	
	/**
	 * Post items keyed by marker id; render looks up the item with marker.getId(), so entries must
	 * use the ids the markers carry or the item comes back null.
	 */
	Map<String, PostBo.Data.Item> map = new HashMap<String, PostBo.Data.Item>();
	
	/**
	 * Given the marker and view on every getInfoWindow call, which dereferences it, so
	 * setMapWrapperLayout must be called before the first window is shown.
	 */
	private MapWrapperLayout mapWrapperLayout;

	/**
	 * Replaced on each flag press; itemsOnClick dismisses it and reads its id, so it refers to the
	 * most recent popup.
	 */
	private FlagPopupWindow menuWindow;
	/**
	 * Host used for the flag popup, the dialogs and the like, flag and delete requests; null until
	 * setActivity is called.
	 */
	private Activity activity = null;
	
	/**
	 * The single view inflated in the constructor and returned for every marker, so render has to
	 * reset anything an earlier post left on it.
	 */
	private ViewGroup infoWindow;
	
	private Context ctx;
	/**
	 * Group name passed to AsyncImageLoader for both pictures loaded here.
	 */
	private String imageGroup = "map_pic";
	/**
	 * Marker whose window was built last; PicCallback re-shows its window when an image is
	 * delivered.
	 */
	private Marker lastMarker = null;
	private ImageView ivProfile;
	private ImageView postBg;
	/**
	 * Marker from the latest render, handed to doAddLikeHttp on a double tap.
	 */
	private Marker tempMarker;
	
	/**
	 * Post id stored on every touch of the background picture and read by onDoubleTap once the
	 * gesture completes.
	 */
	private Long postId;
	
	
	public Map<String, PostBo.Data.Item> getMap() {
		return map;
	}


	public void setMap(Map<String, PostBo.Data.Item> map) {
		this.map = map;
	}


	/**
	 * Instantiates a new map info window adapter.
	 *
	 * @param context the context
	 */
	public MapInfoWindowAdapter(Context context) {
	            
		// Touches on the post picture are fed to this detector, which reports double taps to
		// GestureListener; the field is declared further down the class.
		this.gestureDetector = new GestureDetector(context, new GestureListener());
	    ctx = context;
	    infoWindow = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.ctrl_map_info_window, null);
	}



	/* (non-Javadoc)
	 * @see com.google.android.gms.maps.GoogleMap.InfoWindowAdapter#getInfoContents(com.google.android.gms.maps.model.Marker)
	 */
	@Override
	public View getInfoContents(Marker marker) {
		// The Maps API falls back to this method only when getInfoWindow returns null, and
		// getInfoWindow here always returns a view.
		return null;
	}

	/* (non-Javadoc)
	 * @see com.google.android.gms.maps.GoogleMap.InfoWindowAdapter#getInfoWindow(com.google.android.gms.maps.model.Marker)
	 */
	@Override
	public View getInfoWindow(Marker marker) {
		render(marker, infoWindow);
		// Recorded before the view is returned so an image that is delivered later re-shows this
		// marker's window.
		lastMarker = marker;
		mapWrapperLayout.setMarkerWithInfoWindow(marker, infoWindow);
	  	
	  	// The map draws the returned view as an image at this moment, so later changes to it
	  	// appear only after showInfoWindow is called again, as PicCallback does.
	  	return infoWindow;
	}

	/**
	 * Render.
	 *
	 * @param marker the marker
	 * @param view the view
	 */
	@SuppressLint("NewApi")
	private void render(final Marker marker, View view) {
		tempMarker = marker;
		// Null when the marker id has no entry; the text fields then keep what an earlier post
		// set.
		final PostBo.Data.Item item = map.get(marker.getId());
		
	    TextView tvName = ((TextView) view.findViewById(R.id.textview_post_profile_name));
	    TextView tvLocation = ((TextView) view.findViewById(R.id.textview_post_location));
	    TextView tvTime = ((TextView) view.findViewById(R.id.textview_post_time));
	    TextView tvLikes = ((TextView) view.findViewById(R.id.textview_post_like));
	    TextView tvComments = ((TextView) view.findViewById(R.id.textview_post_comment));
	    ivProfile = ((ImageView) view.findViewById(R.id.imageview_post_profile));
	    ImageView ivWeather = ((ImageView) view.findViewById(R.id.ic_post_weather));
	    
	    ImageView ivFlag = ((ImageView) view.findViewById(R.id.imageView_post_flag));
	    
	    postBg = ((ImageView) view.findViewById(R.id.imageview_post_bg));
	    
	    if(item != null){
		    tvName.setText(item.username);
		    tvLocation.setText(item.placename);
		    // dob is parsed as a long before formatting; a non-numeric value throws
		    // NumberFormatException.
		    tvTime.setText(CommonTools.converTime(Long.parseLong(item.dob)));
	
		    // Appending "" turns the counts into strings; an int passed to setText would be taken
		    // as a resource id.
		    tvLikes.setText(item.likes+"");
		    tvComments.setText(item.comments+"");
		    ivWeather.setImageResource(WeatherType.getWeatherRes(ctx, item.weathertype, item.userid));
	    }
	    
	    String imageUrl = Configurations.UrlImage+item.image;
	    // The view's id goes to the loader as the request id; a non-null result is shown at once,
	    // and PicCallback handles a drawable delivered afterwards.
	    final Drawable imageDrawable = AsyncImageLoader.getInstance(ctx).loadDrawable(postBg.getId(), imageUrl, this.imageGroup, new PicCallback());
	    // Cleared first because the view is reused: without it a null result would leave the
	    // previous post's picture in place.
	    postBg.setImageDrawable(null);
		if(imageDrawable != null){
			postBg.setImageDrawable(imageDrawable);
		}
	    
	    String userThumbUrl = Configurations.UrlThumb+item.userthumb;
	    
	    final Drawable userThumbDrawable = AsyncImageLoader.getInstance(ctx).loadDrawable(ivProfile.getId(), userThumbUrl, this.imageGroup, new PicCallback());

	    // Cleared like the post's picture, so the previous poster's picture does not stay behind.
	    ivProfile.setImageResource(R.drawable.ic_profile_pic);
	    if(userThumbDrawable != null){
			ivProfile.setImageDrawable(userThumbDrawable);
		}
	    
	    ivProfile.setOnTouchListener(new View.OnTouchListener() {
			  public boolean onTouch(View v, MotionEvent event) {
			    // Any action but ACTION_DOWN is consumed without acting, so only the press opens
			    // the profile.
			    if (event.getAction() != MotionEvent.ACTION_DOWN) {
			      return true;
			    }
			    Intent intent = new Intent(ctx, ProfileActivity.class);
			    intent.putExtra("uid", item.userid+"");
			    ctx.startActivity(intent);
			    return false;
			  }
			});
	    
	    // With no item or a userid of 0, the flag is hidden and its listener removed, so a
	    // listener attached for an earlier post cannot fire.
	    if(item == null || item.userid == 0){
	    	ivFlag.setOnTouchListener(null);
	    	ivFlag.setVisibility(View.INVISIBLE);
	    }else{
	    	ivFlag.setVisibility(View.VISIBLE);
	    	ivFlag.setOnTouchListener(new View.OnTouchListener() {
				  public boolean onTouch(View v, MotionEvent event) {
				    if (event.getAction() != MotionEvent.ACTION_DOWN) {
				      return true;
				    }
				    
				    // A new popup per press, carrying the post id as text; itemsOnClick later
				    // reads it back through getId.
				    menuWindow =new FlagPopupWindow(getActivity(), itemsOnClick, item.id+"");
				    // Delete is offered only on the signed-in member's own post.
				    MemberBo bo = BruneiWeatherApplication.getMemberBo();
				    menuWindow.setDeleteVisible(bo != null && bo.data.id == item.userid);
				    // Anchored at the bottom of layout_main_map in the host activity, so the
				    // activity must be set and must contain that layout.
				    menuWindow.showAtLocation((View) activity.findViewById(R.id.layout_main_map), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
				    
				    return false;
				  }
				});
	    }
	    
	    // The name opens the same profile as the picture does.
	    tvName.setOnTouchListener(new View.OnTouchListener() {
			  public boolean onTouch(View v, MotionEvent event) {
			    if (event.getAction() != MotionEvent.ACTION_DOWN) {
			      return true;
			    }
			    Log.d(TAG, "ivProfile clicked");
			    Intent intent = new Intent(ctx, ProfileActivity.class);
			    intent.putExtra("uid", item.userid+"");
			    ctx.startActivity(intent);
			    return false;
			  }
			});
	    
	    tvComments.setOnTouchListener(new View.OnTouchListener() {
			  public boolean onTouch(View v, MotionEvent event) {
			    if (event.getAction() != MotionEvent.ACTION_DOWN) {
			      return true;
			    }
			    
			    // When hosted by MainMapActivity, the map fragment's lastOpened is cleared and
			    // this window hidden before the comments screen opens.
			    if(ctx instanceof MainMapActivity){
				     ((MainMapActivity)ctx).getMapFragment().lastOpened = null;
				     marker.hideInfoWindow();
				     
			    }
			    
			    Intent intent = new Intent(ctx, CommentsListActivity.class);
			    // The item is passed through a static field rather than the intent, so it must be
			    // assigned before startActivity.
			    CommentsListActivity.item = item;
			    ctx.startActivity(intent);
			    
			    return false;
			  }
			});
	    
	    tvLikes.setOnTouchListener(new View.OnTouchListener() {
			  public boolean onTouch(View v, MotionEvent event) {
			    if (event.getAction() != MotionEvent.ACTION_DOWN) {
			      return true;
			    }
			    Intent intent = new Intent(ctx, LikesListActivity.class);
			    // Same static hand-off as for comments, here to the likes list.
			    LikesListActivity.item = item;
			    ctx.startActivity(intent);
			    
			    return false;
			  }
			});
	  
	    // Every action goes to the detector, not only ACTION_DOWN, because it needs the whole
	    // sequence to recognise a double tap.
	    postBg.setOnTouchListener(new View.OnTouchListener() {
			  public boolean onTouch(View v, MotionEvent event) {
				  postId = item.id;
				  return gestureDetector.onTouchEvent(event);
			  }
			});
	    	    
	  }
	
	/**
	 * The Class GestureListener.
	 */
	public class GestureListener extends GestureDetector.SimpleOnGestureListener{
	    /**
	     * Returning true from onDown keeps the detector tracking the gesture, which onDoubleTap
	     * depends on.
	     */
	    @Override
		public boolean onDown(MotionEvent e) {
			return true;
		}
		 
	    @Override
	    public boolean onDoubleTap(MotionEvent e) {
	        // Without a login, an alert is shown; otherwise the like is sent only when the host is
	        // MainMapActivity showing a MapFragment, using postId and tempMarker from the last
	        // touch and render.
	        if(BruneiWeatherApplication.getLoginBo() == null){
	        	CommonTools.showNotLoginAlert(getActivity());
	        }else{
	        	if(activity instanceof MainMapActivity){
	        		MainMapActivity act = (MainMapActivity)activity;
	        		Fragment fragment = act.getmContent();
	        		if(fragment instanceof MapFragment){
	        			act.getMapFragment().doAddLikeHttp(postId, tempMarker);
	        		}
	        	}
	        }
	        return true;
	    }
	}
	
	private GestureDetector gestureDetector;
	
	/**
	 * Handles the popup's buttons: the popup is dismissed, then a confirmation dialog sends the
	 * post id on OK. Flag goes to whichever of three activity types is the host; delete only to
	 * MainMapActivity.
	 */
	private View.OnClickListener itemsOnClick = new View.OnClickListener(){
		public void onClick(View v) {
			menuWindow.dismiss();
			switch (v.getId()) {
			case R.id.button_post_flag:
				new AlertDialog.Builder(getActivity())
				.setTitle("Flag")
				.setMessage(getActivity().getResources().getString(R.string.post_add_flag_title))
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if(activity instanceof MainMapActivity){
							((MainMapActivity)activity).doAddFlagHttp(menuWindow.getId());
						}else if(activity instanceof GalleryActivity){
							((GalleryActivity)activity).doAddFlagHttp(menuWindow.getId());							
						}else if(activity instanceof PostsListActivity){
							((PostsListActivity)activity).doAddFlagHttp(menuWindow.getId());
						}
					}
				})
				.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					// Cancel only closes the dialog.
					public void onClick(DialogInterface dialog, int which) {
					}
				})
				.show();
				
				break;
			case R.id.button_post_delete:
				new AlertDialog.Builder(getActivity())
				.setTitle("Delete")
				.setMessage(getActivity().getResources().getString(R.string.post_delete_post_title))
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if(activity instanceof MainMapActivity){
							((MainMapActivity)activity).doDelPostHttp(menuWindow.getId());
						}
					}
				})
				.setNegativeButton("Cancel", null)
				.show();
				break;
			}
		}
	};

	/**
	 * Shared by both picture loads; a null drawable is logged and ignored.
	 */
	public class PicCallback implements AsyncImageLoader.ImageCallback{
		public void imageLoaded(int id, Drawable imageDrawable, String imageUrl) {
			Log.e("imageLoaded", imageUrl);
			
			if(imageDrawable == null){
				Log.e("imageLoaded but null", imageUrl);
				return;
			}
			
			// re-show the info window so the loaded image is drawn
			if(lastMarker != null && lastMarker.isInfoWindowShown()){
				lastMarker.showInfoWindow();
			}
		}
	
	}

	public MapWrapperLayout getMapWrapperLayout() {
		return mapWrapperLayout;
	}


	/**
	 * Must be set before the first getInfoWindow call.
	 */
	public void setMapWrapperLayout(MapWrapperLayout mapWrapperLayout) {
		this.mapWrapperLayout = mapWrapperLayout;
	}


	public Activity getActivity() {
		return activity;
	}


	/**
	 * Must be set before the flag popup, its dialogs or a double tap are used.
	 */
	public void setActivity(Activity activity) {
		this.activity = activity;
	}
	
}
