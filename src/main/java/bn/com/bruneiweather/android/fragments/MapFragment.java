/*
 * Shows a Google map with the device's position and weather-post markers, and wires location
 * updates, camera tracking and the toolbar buttons together. onActivityCreated connects a
 * LocationClient whose onConnected callback reads the last fix, saves it to SettingPreferences and
 * centres the map on it; later fixes only update the static mLocation. Post data arrives through
 * initMakerCache or initPostMakerCache, which fill makerMap and redraw markers, recording each
 * marker id's post Item in map so the info window adapter and the like request can find it. Camera
 * moves raise a flag that needReload reports once the camera has been still for over a second, and
 * an open info window blocks every marker redraw.
 */
package bn.com.bruneiweather.android.fragments;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import bn.com.bruneiweather.android.BruneiWeatherApplication;
import bn.com.bruneiweather.android.R;
import bn.com.bruneiweather.android.common.MapWrapperLayout;
import bn.com.bruneiweather.android.common.WeatherType;
import bn.com.bruneiweather.android.model.bo.BasicBo;
import bn.com.bruneiweather.android.model.bo.GeoBo.Data;
import bn.com.bruneiweather.android.model.bo.LoginBo;
import bn.com.bruneiweather.android.model.bo.PostBo;
import bn.com.bruneiweather.android.model.bo.PostBo.Data.Item;
import bn.com.bruneiweather.android.ui.favourite.FavouriteSearchActivity;
import bn.com.bruneiweather.android.ui.map.MainMapActivity;
import bn.com.bruneiweather.android.ui.map.WarningActivity;
import bn.com.bruneiweather.android.ui.post.PostWeatherActivity;
import bn.com.bruneiweather.android.ui.start.SplashActivity;
import bn.com.bruneiweather.android.util.AsyncImageLoader;
import bn.com.bruneiweather.android.util.CommonTools;
import bn.com.bruneiweather.android.util.ImageUtil;
import bn.com.bruneiweather.android.util.MapUtils;
import bn.com.bruneiweather.android.util.asynctask.AsyncTaskCallback;
import bn.com.bruneiweather.android.util.asynctask.AsyncTaskHanlder;
import bn.com.bruneiweather.android.util.http.Configurations;
import bn.com.bruneiweather.android.util.http.Configurations.ApiType;
import bn.com.bruneiweather.android.util.http.HttpTaskHelperImpl;
import bn.com.bruneiweather.android.util.preferences.SettingPreferences;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMap.CancelableCallback;
import com.google.android.gms.maps.GoogleMap.OnCameraChangeListener;
import com.google.android.gms.maps.GoogleMap.OnInfoWindowClickListener;
import com.google.android.gms.maps.GoogleMap.OnMarkerClickListener;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.Gson;
import com.slidingmenu.lib.app.SlidingFragmentActivity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MapFragment extends Fragment implements
		GooglePlayServicesClient.ConnectionCallbacks,
		GooglePlayServicesClient.OnConnectionFailedListener, LocationListener {
	private final String TAG = getClass().getSimpleName();

	private EditText etSearch;
	/**
	 * Last camera target built here; rebuilt by updateToNewLocation, refreshPostMarker and the
	 * marker click listener before each animation.
	 */
	private CameraPosition cameraPosition;

	public GoogleMap mMap = null;
	private Context ctx = null;
	/**
	 * Both are written by the camera change listener and read and reset by needReload; the time is
	 * 0 until the first camera move.
	 */
	private long cameraChangeTime = 0;
	private boolean cameraChange = false;

	/**
	 * Marker id to post Item, shared with MapInfoWindowAdapter through setMap. This class only
	 * adds entries; mMap.clear removes markers but leaves this map as it is.
	 */
	private Map<String, Item> map = new HashMap<String, Item>();
	/**
	 * Post id to cache entry holding the post and its lazily built marker bitmaps; a later item
	 * with the same id overwrites the earlier one.
	 */
	private Map<Long, MapFragmemtCache> makerMap = new HashMap<Long, MapFragmemtCache>();
	private MapWrapperLayout mapWrapperLayout = null;
	private ArrayAdapter listAdapter = null;
	private List<Data> geolist = new ArrayList<Data>();
	private RelativeLayout layoutSearch = null;
	/**
	 * Request codes for activities started through the host activity's startActivityForResult, so
	 * their results reach the activity rather than this fragment.
	 */
	private static final int REQUEST_CODE_GEO = 0;
	private static final int REQUEST_CODE_POST = 1;
	private ImageView warnimageview = null;
	/**
	 * Zoom used when centring on the device. With the locate button it alternates: zoom 12 then
	 * becomes 13, zoom 13 then becomes 14, and 14 is reset to 12 before use, so taps give 12, 13,
	 * 12, 13.
	 */
	private int initZoom = 12;
	private boolean locationSwitch = false;
	/**
	 * Pending camera move stored by ForceToPos and applied, then cleared, by the next needReload
	 * call.
	 */
	private CameraUpdate forceCameraPosition = null;
	private MapInfoWindowAdapter mapInfoWindowAdapter;
	/**
	 * Marker whose info window this fragment opened last; while that window is showing,
	 * refreshMarkers, refreshPostMarker and initMakerCache leave the map untouched.
	 */
	public Marker lastOpened = null;

	private MarkerOptions markerOpt;
	private LocationClient mLocationClient;
	/**
	 * Latest known fix, shared statically; null until a fix arrives and possibly null after
	 * onConnected.
	 */
	public static Location mLocation;
	private LocationManager locationManager;
	private String bestProvider;
	private ProgressDialog progressDialog;
	private SettingPreferences settingPreference;
	/**
	 * High-accuracy updates, delivered only after the device has moved at least 100 metres.
	 */
	private static final LocationRequest REQUEST = LocationRequest.create()
			.setInterval(5000) // 5 seconds
			.setFastestInterval(16) // 16ms = 60fps
			.setSmallestDisplacement(100)
			.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
	public static Location LocationInit = null;

	/**
	 * Task type handed to TaskCallBack; it must be a constant because it is used as a switch case
	 * label.
	 */
	private final int AddLikeTask = 2;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Keeps this instance, with its caches and map reference, when the host activity is
		// recreated.
		setRetainInstance(true);
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		ViewGroup viewGroup;
		// Any failure while inflating or wiring the view makes this method return null, so the
		// fragment shows no layout.
		try {
			if (Configurations.DevMode) {
				Log.i(TAG, "onCreateView called ----");
			}

			super.onCreateView(inflater, container, savedInstanceState);

			viewGroup = (ViewGroup) inflater.inflate(
					R.layout.fragment_map_layout, container, false);

			// Runs over the freshly inflated tree before the map is obtained.
			setMapTransparent(viewGroup);

			// The application context is used later by loadMarker and WeatherType;
			// setUpMapIfNeeded configures the map only once this is set, so this method must run
			// first.
			ctx = getActivity().getApplicationContext();
			listAdapter = new ArrayAdapter<String>(getActivity()
					.getApplicationContext(), R.layout.ctrl_geo_addr_item);
			layoutSearch = (RelativeLayout) viewGroup
					.findViewById(R.id.layout_mapview_search);

			initButtons(viewGroup);

		} catch (Exception e) {
			viewGroup = null;
		}
		return viewGroup;
	}

	@Override
	public void onResume() {
		super.onResume();
		// mMap is nulled in onDestroyView, so resuming fetches and configures the map again when
		// needed.
		setUpMapIfNeeded();
	}

	@Override
	public void onPause() {
		super.onPause();

	}

	@Override
	public void onDestroy() {
		// Stops location callbacks to this fragment when it is destroyed.
		if (mLocationClient != null)
			mLocationClient.disconnect();

		super.onDestroy();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		try {
			// Removes the nested map fragment so it is gone before the view is built again, and
			// nulls mMap so setUpMapIfNeeded fetches a new one. An IllegalStateException, such as
			// a commit after the state was saved, is ignored.
			SupportMapFragment f = ((SupportMapFragment) getActivity()
					.getSupportFragmentManager()
					.findFragmentById(R.id.fragment_map));

			if (f != null) {
				getFragmentManager().beginTransaction().remove(f).commit();
			}

			mMap = null;
		} catch (IllegalStateException e) {
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		if (Configurations.DevMode) {
			Log.i(TAG, "onActivityCreated called ----");
		}

		// Order matters: the location client connects first, then the map is obtained, then the
		// first camera move runs. Any exception restarts the app through the splash screen.
		try {
			super.onActivityCreated(savedInstanceState);

			initProvider();
			setUpMapIfNeeded();
			setUpMap();

			LocationInit = null;
			// Because cameraChangeTime starts at 0, the first needReload call after this returns
			// true right away.
			cameraChange = true;

		} catch (Exception ex) {
			ex.printStackTrace();
			restartApp();
		}

	}

	/**
	 * Finishes the main activity through its static instance and starts SplashActivity from it.
	 */
	public void restartApp() {
		MainMapActivity.MainMapActivityInstance.finish();

		if (Configurations.DevMode)
			Log.e("restart app", "restart");

		Intent it = new Intent(MainMapActivity.MainMapActivityInstance,
				SplashActivity.class);

		MainMapActivity.MainMapActivityInstance.startActivity(it);
	}

	/**
	 * Walks the view tree depth first: nested groups are searched and every SurfaceView found gets
	 * a transparent background; other views stay as they are.
	 */
	private void setMapTransparent(ViewGroup group) {
		if (group == null)
			return;

		int childCount = group.getChildCount();
		for (int i = 0; i < childCount; i++) {
			View child = group.getChildAt(i);

			if (child instanceof ViewGroup) {
				setMapTransparent((ViewGroup) child);
			} else if (child instanceof SurfaceView) {
				child.setBackgroundColor(Color.TRANSPARENT);
			}
		}
	}

	/**
	 * Replaces the whole cache with the non-null items and redraws. If an info window is open, the
	 * update is dropped and the old cache stays. postBo.data.items must not be null.
	 */
	public void initMakerCache(PostBo postBo) {
		if (lastOpened == null || !lastOpened.isInfoWindowShown()) {
			makerMap.clear();
			for (Item postItem : postBo.data.items) {
				if (postItem == null)
					continue;
				makerMap.put(postItem.id, new MapFragmemtCache(postItem));
			}

			refreshMarkers();
		}
	}

	/**
	 * The cache is cleared even for a null item, but the markers then stay on screen; otherwise
	 * this single post is drawn and focused.
	 */
	public void initPostMakerCache(Item item) {
		makerMap.clear();
		if (item == null)
			return;
		makerMap.put(item.id, new MapFragmemtCache(item));

		refreshPostMarker(item.id);
	}

	/**
	 * Converts screen pixel (0, 0) to map coordinates through the current projection; mMap must be
	 * set.
	 */
	public LatLng getTopLeftLatLng() {
		Projection projection = mMap.getProjection();
		Point point = new Point(0, 0);
		LatLng position = projection.fromScreenLocation(point);

		return position;
	}

	/**
	 * Uses the display's full width and height in pixels as the screen point, not the map view's
	 * own size.
	 */
	public LatLng getButtomRightLatLng() {
		Projection projection = mMap.getProjection();
		Point point = new Point(getResources().getDisplayMetrics().widthPixels,
				getResources().getDisplayMetrics().heightPixels);
		LatLng position = projection.fromScreenLocation(point);

		return position;
	}

	/**
	 * With neither the GPS nor the Wi-Fi provider available, only a toast is shown. Otherwise the
	 * map is cleared, a centred my-location icon is placed and the camera animates there, either
	 * over 2000 ms followed by the callback, or with the default animation followed by a zoom
	 * bump.
	 */
	public void updateToNewLocation(Location location,
			CancelableCallback callback) {
		boolean isGPSAvaliable = MapUtils
				.isGPSProviderAvaliable(getActivity().getApplicationContext());
		boolean isWIFIAvaliable = MapUtils
				.isWIFIProviderAvaliable(getActivity().getApplicationContext());

		if (!isGPSAvaliable && !isWIFIAvaliable) {
			Toast.makeText(
					getActivity().getApplicationContext(),
					getResources()
							.getString(R.string.location_error_default),
					50).show();
		} else if (mMap != null) {
			{
				// A null fix falls back to a fixed coordinate so the map can still be centred.
				if (location == null) {
					location = new Location("dummyprovider");
					location.setLatitude(4.479226);
					location.setLongitude(114.662933);
				}

				// This removes post markers too; only the device marker remains until markers are
				// refreshed.
				mMap.clear();
				markerOpt = new MarkerOptions();

				double dLong = location.getLongitude();
				double dLat = location.getLatitude();

				markerOpt.position(new LatLng(dLat, dLong));
				markerOpt.draggable(false);
				markerOpt.visible(true);
				markerOpt.anchor(0.5f, 0.5f);
				markerOpt.icon(BitmapDescriptorFactory
						.fromResource(android.R.drawable.ic_menu_mylocation));
				mMap.addMarker(markerOpt);

				if (initZoom > 13)
					initZoom = 12;

				cameraPosition = new CameraPosition.Builder()
						.target(new LatLng(dLat, dLong)).zoom(initZoom)
						.bearing(0).tilt(30).build();

				// The callback path leaves initZoom alone here; PostCancelableCallback.onFinish
				// adjusts it instead.
				if (callback != null)
					mMap.animateCamera(
							CameraUpdateFactory.newCameraPosition(cameraPosition),
							2000, callback);
				else {
					initZoom++;
					mMap.animateCamera(CameraUpdateFactory
							.newCameraPosition(cameraPosition));
				}
			}
		}
	}

	/**
	 * The connection result arrives later in onConnected or onConnectionFailed.
	 */
	private void initProvider() {
		setUpLocationClientIfNeeded();
		mLocationClient.connect();
	}

	/**
	 * This fragment serves as both the connection and the failure callback of the client.
	 */
	private void setUpLocationClientIfNeeded() {
		if (mLocationClient == null) {
			mLocationClient = new LocationClient(getActivity()
					.getApplicationContext(), // ApplicationContext
					this, // ConnectionCallbacks
					this); // OnConnectionFailedListener
		}
	}

	/**
	 * Obtains the map from the SupportMapFragment and configures it, unless
	 * it has already been obtained.
	 */

	@SuppressLint("NewApi")
	private void setUpMapIfNeeded() {
		// Do a null check to confirm that we have not already instantiated the
		// map.
		if (mMap == null) {
			// Try to obtain the map from the SupportMapFragment.
			mMap = ((SupportMapFragment) getActivity()
					.getSupportFragmentManager().findFragmentById(
							R.id.fragment_map)).getMap();
			// Check if we were successful in obtaining the map.
			if (mMap != null && ctx != null) {
			
				// The wrapper gets the map and 75 dp in pixels; at density 2.0 that is 75 * 2 +
				// 0.5 = 150.5, truncated to 150.
				mapWrapperLayout = (MapWrapperLayout) getActivity()
						.findViewById(R.id.map_relative_layout);
				
				mapWrapperLayout.init(mMap, getPixelsFromDp(ctx, 75));

				mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
				mMap.getUiSettings().setZoomControlsEnabled(false);
				mMap.getUiSettings().setCompassEnabled(false);
				// The adapter receives the same marker-to-Item map, so it can look up each
				// marker's post when drawing a window.
				mapInfoWindowAdapter = new MapInfoWindowAdapter(getActivity());
				mapInfoWindowAdapter.setMap(map);
				mapInfoWindowAdapter.setActivity(getActivity());
				mapInfoWindowAdapter.setMapWrapperLayout(mapWrapperLayout);
				mMap.setInfoWindowAdapter(mapInfoWindowAdapter);
				mMap.setOnMarkerClickListener(getMarkerClickListener());

				// Every camera move marks the view for reload, records the time for needReload's
				// one-second wait and hides the search results layout.
				mMap.setOnCameraChangeListener(new OnCameraChangeListener() {

					@Override
					public void onCameraChange(CameraPosition arg0) {
						cameraChange = true;
						cameraChangeTime = System.currentTimeMillis();
						getLayoutSearch().setVisibility(View.GONE);
					}
				});
			} else {
				Log.e("", "map is null");
			}
		}
	}

	/**
	 * Meant to be polled: it first applies any pending forced move, then returns true once per
	 * settled camera change. Example: a change at t = 10000 ms, a poll at 10500 gives false, a
	 * poll at 11001 gives true and resets the flag, and later polls give false until the next
	 * move.
	 */
	public boolean needReload() {
		boolean sucess = false;

		if (forceCameraPosition != null) {
			mMap.animateCamera(forceCameraPosition);
			forceCameraPosition = null;
		}

		if (cameraChange && System.currentTimeMillis() - cameraChangeTime > 1000) {
			cameraChange = false;
			sucess = true;
		}

		return sucess;
	}

	/**
	 * The search field hides its cursor and acts as a button that opens FavouriteSearchActivity
	 * for a result.
	 */
	private void initButtons(ViewGroup view) {
		etSearch = (EditText) view.findViewById(R.id.editText_map_search);
		etSearch.setCursorVisible(false);
		etSearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent it = new Intent(getActivity().getApplicationContext(),
						FavouriteSearchActivity.class);

				getActivity().startActivityForResult(it, REQUEST_CODE_GEO);

			}
		});

		ImageView locate = (ImageView) view
				.findViewById(R.id.imageView_map_locate);
		ImageView menu = (ImageView) view.findViewById(R.id.imageView_map_menu);
		warnimageview = (ImageView) view
				.findViewById(R.id.imageView_map_warning);
		ImageView post = (ImageView) view.findViewById(R.id.imageView_map_post);

		locate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Uses the static last fix, which may be null and then falls back to the fixed
				// coordinate.
				updateToNewLocation(mLocation, null);
			}
		});

		menu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The host activity must be a SlidingFragmentActivity, otherwise this cast throws.
				SlidingFragmentActivity sfa = ((SlidingFragmentActivity) getActivity());
				sfa.toggle();
			}
		});

		// Hidden until updateWarning receives data with warningOn set.
		warnimageview.setVisibility(View.INVISIBLE);
		warnimageview.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The tag is set by updateWarning; before that it is null, and null is what
				// WarningActivity receives through its static field.
				bn.com.bruneiweather.android.model.bo.WarningBo.Data result = (bn.com.bruneiweather.android.model.bo.WarningBo.Data) warnimageview
						.getTag();

				WarningActivity.warning = result;
				Intent it = new Intent(getActivity(), WarningActivity.class);
				getActivity().startActivity(it);
			}
		});

		post.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Posting needs a login; when logged in, the map centres on the device and
				// PostCancelableCallback opens the post screen once the 2-second animation
				// finishes.
				LoginBo loginBo = BruneiWeatherApplication.getLoginBo();

				if (loginBo == null)
					CommonTools.showNotLoginAlert(getActivity());
				else {
					updateToNewLocation(mLocation, new PostCancelableCallback());
				}
			}
		});

	}

	/**
	 * result must not be null; it is kept as the icon's tag so a later tap can hand it to
	 * WarningActivity.
	 */
	public void updateWarning(bn.com.bruneiweather.android.model.bo.WarningBo.Data result) {
		if (warnimageview != null) {
			if (result.warningOn == true)
				warnimageview.setVisibility(View.VISIBLE);
			else
				warnimageview.setVisibility(View.INVISIBLE);

			warnimageview.setTag(result);
		}
	}

	/**
	 * Initial camera move to a fixed coordinate at zoom 10; onConnected's call to
	 * updateToNewLocation later moves the camera to the device.
	 */
	@SuppressLint("NewApi")
	private void setUpMap() {
		if (mMap != null) {
			CameraUpdate center = CameraUpdateFactory.newLatLngZoom(
					new LatLng(20, 20), 10);
			mMap.animateCamera(center);
		}
	}

	/**
	 * onFinish runs only when the animation completes; onCancel does nothing, so an interrupted
	 * animation opens no post screen. The zoom nudge maps 12 to 13 and 13 to 12.
	 */
	public class PostCancelableCallback implements CancelableCallback {
		@Override
		public void onCancel() {

		}

		@Override
		public void onFinish() {
			Intent it = new Intent(getActivity().getApplicationContext(),
					PostWeatherActivity.class);
			getActivity().startActivityForResult(it, REQUEST_CODE_POST);
			
			if(initZoom <= 12)
				initZoom++;
			else
				initZoom--;
		}
	}

	/**
	 * Returning false from onMarkerClick lets the map apply its default marker behaviour.
	 */
	public class MarkerClick implements OnMarkerClickListener,
			OnInfoWindowClickListener {

		@Override
		public void onInfoWindowClick(Marker arg0) {
		}

		@Override
		public boolean onMarkerClick(Marker arg0) {
			return false;
		}
	}

	/**
	 * Draws only the cached post with this id, opens its window and zooms to 15. The camera target
	 * sits 0.01 degrees north of the marker, which places the marker below the screen centre with
	 * room above for its window.
	 */
	public void refreshPostMarker(long id) {
		if (mMap != null) {
			if (lastOpened != null && lastOpened.isInfoWindowShown()) {
				return;
			}

			mMap.clear();

			MapFragmemtCache item = makerMap.get(id);

			// The weather bitmap is built once and kept in the cache entry; a resource id of 0 or
			// less leaves it unset.
			if (item.getWeatherImage() == null) {
				int res = WeatherType.getMapWeatherRes(ctx, item.getPostItem().weathertype, item.getPostItem().userid);

				if (res > 0)
					item.setWeatherImage(BitmapDescriptorFactory
							.fromBitmap(loadMarker(getResources().getDrawable(res), item.getPostItem().userid, item.getPostItem().areanum)));

			}

			LatLng latlng = new LatLng(item.getPostItem().lat, item.getPostItem().lon);

			// A null descriptor from the cache entry means no marker is added for this post.
			BitmapDescriptor desc = item.selNextImage();

			if (desc != null) {

				Marker marker = mMap.addMarker(new MarkerOptions().position(latlng).icon(desc));
				// Links the new marker id to its post for the info window adapter and the like
				// request.
				map.put(marker.getId(), item.getPostItem());
				marker.showInfoWindow();

				lastOpened = marker;

				LatLng target = new LatLng(lastOpened.getPosition().latitude + 0.01, lastOpened.getPosition().longitude);

				cameraPosition = new CameraPosition.Builder()
						.target(target)
						.zoom(15)
						.bearing(0)
						.tilt(30)
						.build();
				mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
			}
		}
	}

	/**
	 * Redraws every cached post unless a window is open. lastOpened is reset because mMap.clear
	 * removes the marker it refers to.
	 */
	public void refreshMarkers() {

		if (mMap != null) {
			
		if(lastOpened != null && lastOpened.isInfoWindowShown()){
			return;
		}

			lastOpened = null;
			mMap.clear();
			Collection<MapFragmemtCache> c = makerMap.values();
			Iterator<MapFragmemtCache> it = c.iterator();

			while (it.hasNext()) {
				MapFragmemtCache item = it.next();

				// Only posts with a non-empty thumb path try the thumbnail; a null drawable from
				// the loader leaves the image unset, so a later refresh tries again.
				if (item.getPostImage() == null
						&& item.getPostItem().thumb.length() > 0) {

					Drawable drawable = AsyncImageLoader
							.getInstance(ctx)
							.loadDrawable(
									0,
									Configurations.UrlThumb
											+ item.getPostItem().thumb,
									"MapFragmemtCache", null);

					if (drawable != null) {
						// A failure while building the thumbnail bitmap is ignored, leaving the
						// post image unset.
						try {
							Bitmap b = loadMarker(drawable, item.getPostItem().userid, item.getPostItem().areanum);
							item.setPostImage(BitmapDescriptorFactory
									.fromBitmap(b));
						} catch (Exception ex) {

						}
					}
				}

				// Built lazily and cached in the same way as in refreshPostMarker.
				if (item.getWeatherImage() == null) {
					int res = WeatherType.getMapWeatherRes(ctx, item
							.getPostItem().weathertype, item.getPostItem().userid);

					if (res > 0)
						item.setWeatherImage(BitmapDescriptorFactory
								.fromBitmap(loadMarker(getResources()
										.getDrawable(res), item.getPostItem().userid, item.getPostItem().areanum)));

				}

				LatLng latlng = new LatLng(item.getPostItem().lat, item
						.getPostItem().lon);

				BitmapDescriptor desc = item.selNextImage();

				if (desc != null) {
					Marker marker = mMap.addMarker(new MarkerOptions().position(
							latlng).icon(desc));
					map.put(marker.getId(), item.getPostItem());
				}
			}
		}
	}

	/**
	 * Inflates the marker layout, picks a green background for admin ids and white for others, and
	 * renders it to a bitmap. The count shows only above 1, so 3 shows "3" while 0 or 1 is hidden;
	 * INVISIBLE keeps its space, so marker sizes stay the same.
	 */
	private Bitmap loadMarker(Drawable maker, long uid, int leftnumber) {
		View view = LayoutInflater.from(ctx).inflate(
				R.layout.ctrl_map_makerview, null);

		ImageView makerView = (ImageView) view
				.findViewById(R.id.imageview_map_marker);
		TextView number = (TextView) view
				.findViewById(R.id.textview_map_number);
		RelativeLayout rl = (RelativeLayout) view
				.findViewById(R.id.relativeLayout_map_makerview);
		
		if(CommonTools.isAdminId(uid)){
			rl.setBackgroundResource(R.drawable.bg_maker_green);
		}else{
			rl.setBackgroundResource(R.drawable.bg_maker_white);
		}

		makerView.setImageDrawable(maker);

		if (leftnumber > 1)
			number.setText("" + leftnumber);
		else
			number.setVisibility(View.INVISIBLE);

		Bitmap image = ImageUtil.createBitmapFromView(view);
		return image;
	}

	/**
	 * Adds 0.5 before truncating so the result is rounded to the nearest pixel.
	 */
	public static int getPixelsFromDp(Context context, float dp) {
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dp * scale + 0.5f);
	}

	/**
	 * Only stores the move at zoom 10; nothing happens until needReload is next called.
	 */
	public void ForceToPos(double latitude, double longitude) {
		forceCameraPosition = CameraUpdateFactory.newLatLngZoom(new LatLng(
				latitude, longitude), 10);
	}

	public OnMarkerClickListener getMarkerClickListener() {
		return new OnMarkerClickListener() {

			@Override
			public boolean onMarkerClick(Marker arg0) {
				// Returning true in every branch stops the map's default handling, so this
				// listener alone decides which window shows and where the camera goes.
				if (lastOpened != null) {
					// Close the info window
					lastOpened.hideInfoWindow();

					// Is the marker the same marker that was already open
					if (lastOpened.getId().equals(arg0.getId())) {
						// Nullify the lastOpened object
						lastOpened = null;
						// Return so that the info window isn't opened again
						return true;
					}
				}

				// The device's own marker holds no post, so it opens no window.
				if (map.get(arg0.getId()) == null) {
					lastOpened = null;
					return true;
				}

				arg0.showInfoWindow();
				lastOpened = arg0;

				// Same 0.01-degree northward offset and zoom 15 as in refreshPostMarker.
				LatLng target = new LatLng(lastOpened.getPosition().latitude + 0.01, lastOpened.getPosition().longitude);

				cameraPosition = new CameraPosition.Builder().target(target).zoom(15).bearing(0).tilt(30).build();
				mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));

				return true;
			}
		};
	}

	public RelativeLayout getLayoutSearch() {
		return layoutSearch;
	}

	/**
	 * Needs a login. Shows a progress dialog, then sends email, password and post id to the like
	 * API on an async task; TaskCallBack keeps the post id and marker so a success can update that
	 * marker's window.
	 */
	public void doAddLikeHttp(long postId, Marker marker) {
		LoginBo loginBo = BruneiWeatherApplication.getLoginBo();

		if (loginBo == null) {
			CommonTools.showNotLoginAlert(getActivity());
		} else {
			progressDialog = new ProgressDialog(getActivity());
			progressDialog.setMessage(getText(R.string.post_add_like_ing));
			progressDialog.show();

			HashMap<String, String> params = new HashMap<String, String>();
			params.put("email", loginBo.email);
			params.put("pwd", loginBo.password);
			params.put("postId", postId + "");

			HttpTaskHelperImpl httpTaskHelper = new HttpTaskHelperImpl(
					getActivity().getApplicationContext());
			httpTaskHelper.setApiType(ApiType.AddLikeApi);
			httpTaskHelper.setRequestMap(params);

			AsyncTaskHanlder myTask = new AsyncTaskHanlder(new TaskCallBack(
					AddLikeTask, postId, marker), httpTaskHelper);

			myTask.executeTask("");
		}
	}

	/**
	 * Raises the local like count of the marker's post by one and shows the window again so the
	 * adapter redraws it; the marker must be in map.
	 */
	public void updateInfoWindow(Marker marker) {
		Item item = map.get(marker.getId());
		item.likes = item.likes + 1;
		marker.showInfoWindow();
	}

	/**
	 * Returns true only when the JSON parses to a BasicBo that reports success. A parsed failure
	 * copies the server's error into the callback for its toast; unparsable JSON keeps the
	 * callback's default message.
	 */
	public boolean parseAddLikeResult(String jsonStr, TaskCallBack callBack) {
		boolean result = false;
		Gson gson = new Gson();
		BasicBo basicInfo = CommonTools.fromJson(gson, jsonStr, BasicBo.class);
		if (basicInfo != null) {
			if (basicInfo.isSucceed())
				result = true;
			else {
				if (basicInfo != null && callBack != null) {
					callBack.setErrMsg(basicInfo.getErr());
				}
			}
		}
		return result;
	}

	/**
	 * Carries the task type, post id and marker of one request; errMsg starts at a default network
	 * message and is shown on any failure.
	 */
	private class TaskCallBack implements AsyncTaskCallback {
		private int taskType;
		private Long postId;
		private Marker marker;
		private String errMsg = "network error";

		public TaskCallBack(int taskType) {
			this.taskType = taskType;
		}

		public TaskCallBack(int taskType, Long _postId, Marker _marker) {
			this.taskType = taskType;
			this.marker = _marker;
			postId = _postId;
		}

		public String getErrMsg() {
			return errMsg;
		}

		public void setErrMsg(String errMsg) {
			this.errMsg = errMsg;
		}

		@Override
		public void OnTaskBegin() {
		}

		@Override
		public void OnTaskComplete(Object result) {
			// The dialog is dismissed on every outcome, including cancel and failure.
			if (progressDialog != null)
				progressDialog.dismiss();

			// A null result skips parsing, so it ends in OnTaskFailed with the current message.
			String jsonStr = (String) result;
			boolean boolReturn = false;

			if (jsonStr != null) {
				switch (taskType) {
				case AddLikeTask:
					boolReturn = parseAddLikeResult(jsonStr, this);
					break;
				default:
					break;
				}
			}

			// Success toasts and updates the marker's info window; every other outcome goes to
			// OnTaskFailed.
			if (boolReturn) {
				switch (taskType) {
				case AddLikeTask:
					Toast.makeText(getActivity().getApplicationContext(),
							getResources().getString(R.string.post_add_like_success), 50)
							.show();
					updateInfoWindow(marker);
					break;
				default:
					break;
				}
			} else {
				OnTaskFailed();
			}
		}

		@Override
		public void OnTaskCancel() {
			if (progressDialog != null)
				progressDialog.dismiss();
		}

		@Override
		public void OnTaskFailed() {
			if (progressDialog != null)
				progressDialog.dismiss();

			// Shows errMsg, which is either the default or the server error set by
			// parseAddLikeResult.
			Toast.makeText(getActivity().getApplicationContext(),
					errMsg, 50)
					.show();
		}
	}

	// Location Listener part

	@Override
	public void onLocationChanged(Location location) {

		// Each new fix replaces the static mLocation and saves its latitude and longitude as
		// strings; a null fix stores empty strings. The map is not moved here, only by the locate
		// or post buttons.
		if (Configurations.DevMode) {
			Log.i(TAG, "onLocationChanged...");
		}

		mLocation = location;

		// Created lazily because either this method or onConnected may run first.
		if (settingPreference == null) {
			settingPreference = new SettingPreferences(getActivity()
					.getApplicationContext());
		}

		if (mLocation != null) {
			settingPreference.setLastLat("" + mLocation.getLatitude());
			settingPreference.setLastLng("" + mLocation.getLongitude());
		} else {
			settingPreference.setLastLat("");
			settingPreference.setLastLng("");
		}
	}

	/**
	 * Any connection failure restarts the app through the splash screen.
	 */
	@Override
	public void onConnectionFailed(ConnectionResult result) {
		if (Configurations.DevMode) {
			Log.i(TAG, "onConnectionFailed...");
		}

		restartApp();
	}

	/**
	 * Once connected, registers for updates with REQUEST, reads the last known fix, saves it and
	 * centres the map on it or on the fallback coordinate. Any exception restarts the app.
	 */
	@Override
	public void onConnected(Bundle connectionHint) {
		try {
			if (Configurations.DevMode) {
				Log.i(TAG, "onConnected...");
			}

			mLocationClient.requestLocationUpdates(REQUEST, this);
			mLocation = mLocationClient.getLastLocation();
			if (settingPreference == null) {
				settingPreference = new SettingPreferences(getActivity()
						.getApplicationContext());
			}

			if (mLocation != null) {
				settingPreference.setLastLat(""
						+ mLocation.getLatitude());
				settingPreference.setLastLng(""
						+ mLocation.getLongitude());
			} else {
				settingPreference.setLastLat("");
				settingPreference.setLastLng("");
			}

			updateToNewLocation(mLocation, null);
		} catch (Exception ex) {
			ex.printStackTrace();
			restartApp();
		}
	}

	/**
	 * A dropped connection is ignored; mLocation keeps its last value.
	 */
	@Override
	public void onDisconnected() {
	}
}
