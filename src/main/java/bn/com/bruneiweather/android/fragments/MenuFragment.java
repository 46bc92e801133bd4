/*
 * Side menu for the sliding-menu activity. onActivityCreated creates the preferences and wires the
 * menu rows to onClick. It then shows the signed-in member's name, picture and saved notification
 * count, and only afterwards publishes itself in the static MenuFragmentInstance. onClick either
 * swaps MainMapActivity's content between its map and listing fragments, toggling the menu when
 * that fragment is already shown, or starts a screen. It sends the user to sign-in or a
 * not-logged-in alert where a login is needed. updateNotificationNum shows or hides the count
 * badge and needs initLayout to have run first.
 */
package bn.com.bruneiweather.android.fragments;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import bn.com.bruneiweather.android.BruneiWeatherApplication;
import bn.com.bruneiweather.android.R;
import bn.com.bruneiweather.android.model.bo.MemberBo;
import bn.com.bruneiweather.android.ui.favourite.FavouriteActivity;
import bn.com.bruneiweather.android.ui.gallery.GalleryActivity;
import bn.com.bruneiweather.android.ui.map.MainMapActivity;
import bn.com.bruneiweather.android.ui.notification.NotificationListActivity;
import bn.com.bruneiweather.android.ui.profile.AddContactActivity;
import bn.com.bruneiweather.android.ui.profile.ProfileActivity;
import bn.com.bruneiweather.android.ui.setting.SettingActivity;
import bn.com.bruneiweather.android.ui.start.SigninActivity;
import bn.com.bruneiweather.android.util.AsyncImageLoader;
import bn.com.bruneiweather.android.util.CommonTools;
import bn.com.bruneiweather.android.util.http.Configurations;
import bn.com.bruneiweather.android.util.preferences.SettingPreferences;

import com.slidingmenu.lib.app.SlidingFragmentActivity;

/**
 * The Class MenuFragment.
 */
public class MenuFragment extends Fragment implements View.OnClickListener {
	
	/** The menu fragment instance. */
	public static MenuFragment MenuFragmentInstance;
	/** The tv username. */
	private TextView tvUsername = null;
	/** The tv notification. */
	private TextView tvNotification = null;
	
	/** The tv notification num. */
	private TextView tvNotificationNum = null;
	
	/** The iv pic. */
	private ImageView ivPic = null;
	/**
	 * Created in onActivityCreated before initLayout reads lastNoticeNum from it.
	 */
	private SettingPreferences settingPreferences =  null;
	
	/** The Constant MapOn. */
	private static final int MapOn = 0;
	private static final int ListingAllOn = 1;
	private static final int ListingFollowingOn = 2;
	private int choose = MapOn;
	
	
	/* (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Lifecycle logging happens only in DevMode.
		if(Configurations.DevMode)
			Log.i("MenuFragment", "onCreateView");

		// Inflated without a parent; the rows are later found through getActivity(), which works
		// only once this view is in the activity's hierarchy, so wiring waits for
		// onActivityCreated.
		return inflater.inflate(R.layout.ctrl_sliding_menu, null);
	}

	/* (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onActivityCreated(android.os.Bundle)
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		if(Configurations.DevMode)
			Log.i("MenuFragment", "onActivityCreated");
		
		super.onActivityCreated(savedInstanceState);
		
		
		settingPreferences = new SettingPreferences(getActivity().getApplicationContext());
		
		// create on items click listener
		initLayout();
		
		// Published only after initLayout, so code using the static field finds the views already
		// assigned.
		MenuFragmentInstance = this;
	}

	/**
	 * Inits the layout.
	 */
	private void initLayout() {

		LinearLayout activity = ((LinearLayout) getActivity().findViewById(R.id.linearlayout_menu_activity));
		LinearLayout map = ((LinearLayout) getActivity().findViewById(R.id.linearlayout_menu_map));
		LinearLayout favorite = ((LinearLayout) getActivity().findViewById(R.id.linearlayout_menu_favorite));
		LinearLayout followers = ((LinearLayout) getActivity().findViewById(R.id.linearlayout_menu_followers));
		LinearLayout gallery = ((LinearLayout) getActivity().findViewById(R.id.linearlayout_menu_gallery));
		LinearLayout notification = ((LinearLayout) getActivity().findViewById(R.id.linearlayout_menu_notification));
		LinearLayout profile = ((LinearLayout) getActivity().findViewById(R.id.linearlayout_menu_profile));
		LinearLayout settings = ((LinearLayout) getActivity().findViewById(R.id.linearlayout_menu_settings));
		
		
		
		map.setOnClickListener(this);
		activity.setOnClickListener(this);
		favorite.setOnClickListener(this);
		followers.setOnClickListener(this);
		gallery.setOnClickListener(this);
		notification.setOnClickListener(this);
		profile.setOnClickListener(this);
		settings.setOnClickListener(this);
		
		//SET the username
		
		tvUsername = ((TextView) getActivity().findViewById(R.id.textview_menu_profile));
		tvNotification = ((TextView) getActivity().findViewById(R.id.textview_menu_notification));
		tvNotificationNum = ((TextView) getActivity().findViewById(R.id.textview_menu_notification_num));
		ivPic = ((ImageView) getActivity().findViewById(R.id.imageView_menu_profile));
		
		// With no member loaded, the name, picture and badge keep their layout defaults.
		MemberBo bo = BruneiWeatherApplication.getMemberBo();
		if(bo != null){
			tvUsername.setText(bo.data.username);
			
			String url = Configurations.UrlThumb+bo.data.thumb;
			if(url != null){
				// A drawable returned at once is shown immediately; ProfileImageCallback sets one
				// delivered later. The group is an empty string.
				final Drawable bitmapDrawable = AsyncImageLoader.getInstance(getActivity().getApplicationContext()).loadDrawable(ivPic.getId(), url, "", new ProfileImageCallback());
				if(bitmapDrawable != null){
					ivPic.setImageDrawable(bitmapDrawable);
				}
			}
			
			//get notification number
			String num = settingPreferences.getKeyValue("lastNoticeNum");
			// The badge is updated only for a non-empty saved value, e.g. "3".
			if(num != null && num.length() > 0){
				updateNotificationNum(num);
			}
		}

	}

	/* (non-Javadoc)
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v) {
		// Only the cases that start a plain activity leave an intent here; the others navigate
		// themselves and leave it null or return.
		Intent intent = null;
		switch(v.getId()){
		case R.id.linearlayout_menu_profile:
			
			// Sign-in opens when there is no login, in place of the profile.
			if(BruneiWeatherApplication.getLoginBo() == null){
				Intent signinIntent = new Intent(getActivity(),SigninActivity.class);
 				startActivity(signinIntent);
 				return;
			}
			
			MemberBo bo = BruneiWeatherApplication.getMemberBo();
			if(bo != null){
				intent = new Intent(getActivity().getApplicationContext(),ProfileActivity.class);
				intent.putExtra("uid", bo.data.id+"");
				
				// Started through the activity with REQUEST_CODE_LOGOUT, so the result goes to the
				// activity's onActivityResult.
				getActivity().startActivityForResult(intent, MainMapActivity.REQUEST_CODE_LOGOUT);
				// Cleared so the shared startActivity at the end does not open the profile a
				// second time.
				intent = null;
			}else{
				// Logged in but with no member loaded, the tap does nothing.
				return;
			}
			
			break;
		case R.id.linearlayout_menu_map:
			
			// getActivity() is null once the fragment is detached.
			if (getActivity() == null) {
				return;
			}

			if (getActivity() instanceof MainMapActivity) {
				MainMapActivity mma = (MainMapActivity) getActivity();

				// If the map is already the content, the menu is only toggled instead of the
				// fragment being replaced.
				if (mma.getmContent() instanceof MapFragment) {
					SlidingFragmentActivity sfa = (SlidingFragmentActivity) getActivity();
					sfa.toggle();
				} else {
					// The activity's stored MapFragment is reused; a new one is created and stored
					// only when none exists, so later switches get the same instance.
					MapFragment mf = mma.getMapFragment();
					if (mf == null) {
						mf = new MapFragment();
						mma.setMapFragment(mf);
					}
					switchFragment(mf);
				}
			}
			
			break;
		case R.id.linearlayout_menu_activity:
			
			if (getActivity() == null) {
				return;
			}

			if (getActivity() instanceof MainMapActivity) {
				MainMapActivity mma = (MainMapActivity) getActivity();

				if (mma.getmContent() instanceof ListingFragment) {
					SlidingFragmentActivity sfa = (SlidingFragmentActivity) getActivity();
					sfa.toggle();
				} else {
					// Same reuse rule as the map, for the listing fragment.
					ListingFragment lf = mma.getListingFragment();
					if (lf == null) {
						lf = new ListingFragment();
						mma.setListingFragment(lf);
					}
					switchFragment(lf);
				}
			}
			
			break;
		case R.id.linearlayout_menu_notification:
			intent = new Intent(getActivity().getApplicationContext(),NotificationListActivity.class);
			
			//update notification number
			updateNotificationNum("");
			
			break;
		case R.id.linearlayout_menu_favorite:
			// Favourites need a login; without one an alert is shown and nothing opens.
			if(BruneiWeatherApplication.getLoginBo() == null){
				CommonTools.showNotLoginAlert(getActivity());	
				return;
			}
			intent = new Intent(getActivity().getApplicationContext(),FavouriteActivity.class);
			
			break;
		case R.id.linearlayout_menu_gallery:
			
			intent = new Intent(getActivity().getApplicationContext(),GalleryActivity.class);
			break;
		case R.id.linearlayout_menu_followers:
			
			intent = new Intent(getActivity().getApplicationContext(),AddContactActivity.class);
			break;
		case R.id.linearlayout_menu_settings:
			
			intent = new Intent(getActivity().getApplicationContext(),SettingActivity.class);
			break;
		}
		// Shared launch for the cases that set an intent.
		if (intent != null) {
			startActivity(intent);
		}
	}

	/**
	 * Only a MainMapActivity host can swap content; other hosts ignore the request.
	 */
	private void switchFragment(Fragment fragment) {
		if (getActivity() == null) {
			return;
		}
		if (getActivity() instanceof MainMapActivity) {
			MainMapActivity mma = (MainMapActivity) getActivity();
			mma.switchContent(fragment);
		}
	}
	
	/**
	 * Update notification num.
	 *
	 * @param num the num
	 */
	public void updateNotificationNum(String num){
		// Null or "" hides the badge; any other text, e.g. "5", is shown as given.
		// tvNotificationNum is null until initLayout has run.
		if(num == null || "".equals(num)){
			tvNotificationNum.setVisibility(View.GONE);
		}else{
			tvNotificationNum.setVisibility(View.VISIBLE);
			tvNotificationNum.setText(num);
		}
	}
	
	/**
	 * Gets the tv username.
	 *
	 * @return the tv username
	 */
	public TextView getTvUsername() {
		return tvUsername;
	}

	/**
	 * Sets the tv username.
	 *
	 * @param tvUsername the new tv username
	 */
	public void setTvUsername(TextView tvUsername) {
		this.tvUsername = tvUsername;
	}

	/**
	 * Gets the tv notification.
	 *
	 * @return the tv notification
	 */
	public TextView getTvNotification() {
		return tvNotification;
	}

	/**
	 * Sets the tv notification.
	 *
	 * @param tvNotification the new tv notification
	 */
	public void setTvNotification(TextView tvNotification) {
		this.tvNotification = tvNotification;
	}

	/**
	 * Gets the iv pic.
	 *
	 * @return the iv pic
	 */
	public ImageView getIvPic() {
		return ivPic;
	}

	/**
	 * Sets the iv pic.
	 *
	 * @param ivPic the new iv pic
	 */
	public void setIvPic(ImageView ivPic) {
		this.ivPic = ivPic;
	}
	
	/**
	 * A non-null drawable from the loader replaces the menu picture; a null one leaves the current
	 * picture.
	 */
	public class ProfileImageCallback implements AsyncImageLoader.ImageCallback{
		public void imageLoaded(int id, Drawable imageDrawable, String imageUrl) {
			if(imageDrawable != null){
				ivPic.setImageDrawable(imageDrawable);
			}
		}
	
	}

}
