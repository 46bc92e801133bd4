/*
 * Supplies grid cells for a GridView of posts from a list of PostHolder items that callers can
 * read or replace. When the footer is enabled, the last list position is drawn as one shared
 * FooterView; tapping it asks the owning GalleryActivity or PostsListActivity to load more data.
 * Every other position inflates or reuses a cell, reads its ImageView from a GalleryGridCache tag,
 * and passes the thumbnail URL to the ImageFetcher, which has to be set before any post cell is
 * bound. PicCallback is a separate path that updates a holder and its tagged views once an
 * asynchronous image load finishes.
 */
package bn.com.bruneiweather.android.common;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;

import bn.com.bruneiweather.android.R;
import bn.com.bruneiweather.android.ui.gallery.GalleryActivity;
import bn.com.bruneiweather.android.ui.profile.PostsListActivity;
import bn.com.bruneiweather.android.util.AsyncImageLoader;
import bn.com.bruneiweather.android.util.http.Configurations;

import com.example.android.bitmapfun.util.ImageFetcher;

import java.util.ArrayList;
import java.util.List;

public class GalleryGridAdapter extends BaseAdapter{

	
	private final String TAG = this.getClass().getSimpleName();
	
	private LayoutInflater mInflater = null;
	private List<PostHolder> holderList = null;
	
	private Context context;
	private GridView gridView = null;
	private Activity activity = null;
	private String imageGroup;
	
	/**
	 * When true, getView draws the last entry of holderList as the footer and never reads that
	 * entry, but getCount still counts it, so the list needs one extra trailing entry.
	 */
	private boolean footerViewEnable = false;
	
	/**
	 * A single instance serves every footer bind; getView creates it with the parent's context if
	 * none has been set.
	 */
	private FooterView footerView;
	
	private FlagPopupWindow menuWindow;
	
	private View.OnClickListener footerClickListener;
	
	private ImageFetcher imageFetcher;
	
	/**
	 * The activity decides which screen a footer tap asks for more data, and PicCallback searches
	 * gridView for tagged views.
	 */
	public GalleryGridAdapter(Activity act, Context c, GridView gridView, String s){
		
		activity = act;
		context = c;
		this.gridView = gridView;
		imageGroup = s;
		
		holderList = new ArrayList<PostHolder>();
		mInflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
	}
	
	/**
	 * Leaves activity and gridView null, so a footer tap matches neither activity type until
	 * setActivity is called.
	 */
	public GalleryGridAdapter(Context c){
		
		context = c;
		
		holderList = new ArrayList<PostHolder>();
		mInflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
	}
	
	public FooterView getFooterView() {
			return footerView;
	}

	public void setFooterView(FooterView footerView) {
			this.footerView = footerView;
	}

	/**
	 * Does nothing while no footer exists, and getView sets the status back to MORE on every
	 * footer bind.
	 */
	public void setFooterViewStatus(int status) {
			if (footerView != null){
				footerView.setStatus(status);
			}
	}
	
	public void setFootreViewEnable(boolean b){
		this.footerViewEnable = b;
	}
	
	public void setOnFooterViewClickListener(View.OnClickListener l){
	    footerClickListener = l;
	}
	
	public boolean isFooterViewEnable(){
		return footerViewEnable;
	}
	
	@Override
	public int getCount() {
		return holderList == null ? 0 : holderList.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns null only when the list itself is null; an out-of-range position makes List.get
		// throw.
		return holderList == null ? null : holderList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	private int getDisplayWidth(Activity activity) {
		Display mDisplay = activity.getWindowManager().getDefaultDisplay();  
    	int mDisplayWidth = mDisplay.getWidth(); 
    	return mDisplayWidth;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View convertResult = null;
		// For example, with 21 entries and the footer enabled, position 20 becomes the footer and
		// positions 0 to 19 show posts.
		if(footerViewEnable && position == holderList.size() - 1){
			
			// The last cell acts as a "load more" footer
			if(footerView == null){
				if(Configurations.DevMode){
					Log.i(TAG, "footerView == null" );
				}
				footerView = new FooterView(parent.getContext());
			}
			
				if(Configurations.DevMode){
					Log.i(TAG, "footerView != null" );
				}
			
				// The cast needs the context given at construction to be an Activity, and the
				// screen width makes the footer fill a whole row.
				android.widget.AbsListView.LayoutParams pl = new android.widget.AbsListView.LayoutParams(getDisplayWidth((Activity)context), AbsListView.LayoutParams.WRAP_CONTENT);
				footerView.setLayoutParams(pl);

	            // Each bind installs a fresh listener in place of the one from the previous bind.
	            footerView.setOnClickListener(new View.OnClickListener() {
	 
	            @Override
	            public void onClick(View v) {
	            
	            	if(Configurations.DevMode){
	            		Log.i(TAG, "onClick");
	            	}
	            	
	            	if(activity instanceof GalleryActivity){
	            		GalleryActivity act = (GalleryActivity)activity;
	            		act.loadMoreData();
	            	}
	            	else if(activity instanceof PostsListActivity){
	            		PostsListActivity act = (PostsListActivity)activity;
	            		act.loadMoreData();
	            	}
	            }
	            });
	         
	            // Each bind resets the status to MORE, overriding any status set earlier through
	            // setFooterViewStatus.
	            setFooterViewStatus(FooterView.MORE);
	            
	            convertResult = footerView;
			
		}else{
			
			
			GalleryGridCache gridCache = null;
			final PostHolder item = holderList.get(position);
			
	        
	        // A null entry gets back whatever recycled view was passed in, with nothing bound to
	        // it.
	        if(item == null){
	        	
	        	convertResult = convertView;
	        	
	        }else{
	        
				// The footer is one shared view, so if the grid recycles it into a post position,
				// a new cell is inflated rather than reusing it.
				if (convertView == null || (convertView != null && convertView == footerView)) {
					gridCache = new GalleryGridCache();
		            convertView = LayoutInflater.from(context).inflate(R.layout.ctrl_gallery_grid_item,
		                    parent, false);
		            gridCache.postPic = (ImageView) convertView.findViewById(R.id.imageview_gallery_grid_pic);
		            convertView.setTag(gridCache);         
				} else {
					gridCache = (GalleryGridCache) convertView.getTag();
				}
		 
		        
		        
		        // The holder's thumb path is appended to the base thumbnail URL.
		        final String pic_path = Configurations.UrlThumb + item.getData().thumb;
		        
				imageFetcher.loadImage(pic_path, gridCache.postPic);
				
				convertResult = convertView;
	        
	        }
		}
		return convertResult;
		
	}
	
	/**
	 * Finds the first holder whose id matches and clears its loading flag. Only when a drawable
	 * arrived and a progress bar tagged "progressBar" plus the id is found does it hide the bar,
	 * store the drawable, and show it on the view tagged with the id. The loop stops after that
	 * first match.
	 */
	public class PicCallback implements AsyncImageLoader.ImageCallback {  
        @Override  
        public void imageLoaded(int id, Drawable imageDrawable, String imageUrl) {  
    
                for (PostHolder item : holderList){
    	    		if(item != null && item.getHolderId() == id){
    	    			//这里是我为item添加的一个标识，因为需要知道当前的图片加载完成后，应该更新和哪个holder  
    	    			
    	    			item.setLoadingGridthumb(false);
    	    			
    	    			ProgressBar bar = (ProgressBar)gridView.findViewWithTag("progressBar" + id);
    	    			if(imageDrawable != null && bar != null){
    	    				
    	    				
    	    				bar.setVisibility(View.INVISIBLE);
        	    			item.setGridthumb(imageDrawable);
        	    			
        	    			ImageView thumb = (ImageView)gridView.findViewWithTag(id); 
        	    			
        	    			if (thumb != null){
        	    					if(Configurations.DevMode){
        		                		Log.i("PicCallback  thumb------>", " not null");
        		                	}
        	    					thumb.setImageDrawable(imageDrawable);
        	    					// Clears the background so that only the loaded image shows.
        	    					thumb.setBackgroundDrawable(null); 
        	    			}
    	    			}
    	    			break;
    	    			    	    	    			
    	    		}
    	    	} 
        }  
          
    }
	
	
	public Activity getActivity() {
		return activity;
	}

	public void setActivity(Activity activity) {
		this.activity = activity;
	}

	public List<PostHolder> getHolderList() {
		return holderList;
	}

	/**
	 * Keeps the caller's list itself, so later changes to it appear once the adapter is told its
	 * data changed.
	 */
	public void setHolderList(List<PostHolder> holderList) {
		this.holderList = holderList;
	}
	
	public ImageFetcher getImageFetcher() {
		return imageFetcher;
	}

	public void setImageFetcher(ImageFetcher imageFetcher) {
		this.imageFetcher = imageFetcher;
	}

	/**
	 * Stored as each cell's tag so that a recycled cell can skip findViewById.
	 */
	public static class GalleryGridCache {
		
	    public ImageView postPic;
	    
	}
}
