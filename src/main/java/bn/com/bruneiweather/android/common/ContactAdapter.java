/*
 * Binds a list of ContactHolder rows to a ListView, each showing a user's thumbnail and name and,
 * when enabled, a Follow/Following button. getView reuses row views through an ImageTextCache
 * stored in the row's tag. It draws the holder's cached thumbnail or starts an AsyncImageLoader
 * request, and tags the thumbnail and progress bar with the holder id so ListImageCallback can
 * find the right row later. Each holder's isLoadingImage flag and thumbnail are the state shared
 * between getView and the callback. Button clicks only reach a network call when the context is a
 * FollowersListActivity or FollowingListActivity.
 */
package bn.com.bruneiweather.android.common;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import bn.com.bruneiweather.android.BruneiWeatherApplication;
import bn.com.bruneiweather.android.R;
import bn.com.bruneiweather.android.ui.profile.FollowersListActivity;
import bn.com.bruneiweather.android.ui.profile.FollowingListActivity;
import bn.com.bruneiweather.android.ui.profile.ProfileActivity;
import bn.com.bruneiweather.android.util.AsyncImageLoader;
import bn.com.bruneiweather.android.util.CommonTools;

import java.util.ArrayList;
import java.util.List;
import bn.com.bruneiweather.android.util.http.Configurations;

public class ContactAdapter extends BaseAdapter {
    
    /**
     * Image group name passed to every AsyncImageLoader.loadDrawable call made by this adapter.
     */
    private String imageGroup;
    private Context context;
    /**
     * Backing rows; setHolderList replaces this reference with the caller's list, so the adapter
     * reads that list directly and shares it with its owner.
     */
    private List<ContactHolder> holderList = new ArrayList<ContactHolder>();
    /**
     * Searched by ListImageCallback with findViewWithTag to locate a row that may have been
     * recycled or scrolled off since its load began.
     */
    private ListView listView;
    /**
     * Values of the item's isfollowing: 0 draws the Follow button, 1 draws the Following button.
     */
    public static final int follow = 0;
    public static final int following = 1;
    /**
     * When false, the opt button is hidden on every row.
     */
    private boolean isOpt = false;
    
    public ContactAdapter(ListView listview, Context context, String imageGroup, boolean isOpt) {
        this.imageGroup = imageGroup;
        this.context = context;
        this.isOpt = isOpt;
        this.listView = listview;
    }
    
    /**
     * This constructor leaves isOpt false, so rows built this way never show the follow button.
     */
    public ContactAdapter(ListView lv_contact, String imgGroup, Context context) {
        this.imageGroup = imgGroup;
        this.context = context;
        this.listView = lv_contact;
    }

    @Override
    public int getCount() {
        // A null list is counted as empty.
        return holderList == null ? 0 : holderList.size();
    }

    @Override
    public Object getItem(int pos) {
        // Out-of-range positions or a null list give null instead of throwing.
        return (holderList != null && pos >= 0 && pos < holderList.size()) ? holderList.get(pos) : null;
    }

    @Override
    public long getItemId(int id) {
        return 0;
    }
    
    /**
     * Child views of one row, kept in the row's tag so a recycled row needs no findViewById calls.
     */
    public class ImageTextCache {
        ImageView thumb;
        Button opt;
        TextView name;
        TextView time;
        ProgressBar progressBar;
    }
    
    public View getView(int pos, View view_convert, ViewGroup parent)
    {
        // Without a context nothing can be inflated, so null is returned as the row view.
        if (context == null) {
            view_convert = null;
        } else {
            // No bounds check here; pos comes from the ListView and is expected to be below
            // getCount.
            final ContactHolder item = holderList.get(pos);
            ImageTextCache cache;

            if (view_convert == null) {
                view_convert = LayoutInflater.from(context).inflate(R.layout.ctrl_contact_list_item, null);
                
                cache = new ImageTextCache();
                
                // 缓存
                cache.thumb = (ImageView) view_convert.findViewById(R.id.imageView_contact_list_profile);
                cache.name = (TextView) view_convert.findViewById(R.id.textView_contact_list_name);
                cache.opt = (Button) view_convert.findViewById(R.id.button_contact_list_opt);
                cache.progressBar = (ProgressBar) view_convert.findViewById(R.id.progressbar_image_loading);
                
                view_convert.setTag(cache);
            } else {
                // A recycled row may still show the previous row's spinner; it is hidden here and
                // shown again only if a new load starts below.
                cache = (ImageTextCache) view_convert.getTag();
                cache.progressBar.setVisibility(View.INVISIBLE);
            }
            
            cache.name.setText(item.getData().username);
            
            // These tags link the views to the holder: holder id 7 tags the thumbnail with Integer
            // 7 and the progress bar with "ProgressBar7", the same keys ListImageCallback searches
            // for. Retagging a recycled row also keeps an older holder's load from finding it.
            cache.thumb.setTag(item.getHolderId());
            cache.progressBar.setTag("ProgressBar" + item.getHolderId());
            
            // A thumbnail still held by the holder's SoftReference is shown directly with no
            // request.
            if(item.getThumb() != null)
            {
            	cache.thumb.setImageDrawable(item.getThumb());
            }
            else
            {
            	if (!item.isLoadingImage()) //isLoadingImage为true，则不加载图片，预防重复加载同一张图片
                {
                    // Built before the emptiness check below and only used when thumb is
                    // non-empty.
                    String imagePath = Configurations.UrlThumb + item.getData().thumb;

                    if (item.getData().thumb != null && item.getData().thumb.length() > 0)
                    {
                        // Set before the request, so another bind of the same holder while it is
                        // pending falls to the placeholder branch instead of starting a second
                        // request.
                        item.setLoadingImage(true);
                        cache.progressBar.setVisibility(View.VISIBLE);
                        // A non-null return is shown at once and cached on the holder; null leaves
                        // the placeholder and spinner until ListImageCallback.imageLoaded is
                        // called with this holder id.
                        Drawable drawable = AsyncImageLoader.getInstance(context).loadDrawable(item.getHolderId(), imagePath, imageGroup, new ListImageCallback());
                        if (drawable != null)
                        {
                            cache.progressBar.setVisibility(View.INVISIBLE);
                            cache.thumb.setBackgroundDrawable(null);
                            cache.thumb.setImageDrawable(drawable);
                            item.setThumb(drawable);
                        }
                        else
                        {
                            cache.thumb.setImageResource(R.drawable.ic_profile_pic);
                        }

                    }
                    else
                    {
                        // No thumbnail path means the default profile picture.
                        cache.thumb.setImageResource(R.drawable.ic_profile_pic);
                    }
                }
                else
                {
                    // A request for this holder is already pending, so only the placeholder is
                    // drawn.
                    cache.thumb.setImageResource(R.drawable.ic_profile_pic);
                }
            }
            
            if (isOpt) {
            	cache.opt.setVisibility(View.VISIBLE);

		    	// The listener is set again on every bind because the row may be recycled from
		    	// another holder; each listener captures item, so a click acts on the holder bound
		    	// last.
		    	if (item.getData().isfollowing == follow) {
		    		cache.opt.setText(context.getResources().getText(R.string.prfile_contact_follow));
		    		cache.opt.setTextColor(context.getResources().getColor(R.color.grey));
		    		cache.opt.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.bg_click_follow));
		    		
		    		cache.opt.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							// Without a logged-in user a login alert is shown and no request is
							// made.
							if (BruneiWeatherApplication.getLoginBo() == null) {
								CommonTools.showNotLoginAlert(context);
								return;
							}
							
							// The request is handed to the host activity with the user id as a
							// string and the holder id, so the activity can find the row to
							// update; any other context type makes the click do nothing.
							if (context instanceof FollowersListActivity) {
								FollowersListActivity activity = (FollowersListActivity)context;
								activity.addFollowingHttp(""+item.getData().id, item.getHolderId());
							} else if (context instanceof FollowingListActivity) {
								FollowingListActivity activity = (FollowingListActivity)context;
								activity.addFollowingHttp(""+item.getData().id, item.getHolderId());
							}
						}
					});
		    	} else if (item.getData().isfollowing == following) {
		    		cache.opt.setText(context.getResources().getText(R.string.prfile_contact_following));
		    		cache.opt.setTextColor(context.getResources().getColor(R.color.white));
		    		cache.opt.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.bg_click_following));
					
					cache.opt.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							if (BruneiWeatherApplication.getLoginBo() == null) {
								CommonTools.showNotLoginAlert(context);
								return;
							}
							
							// Same dispatch as the Follow branch, but to doDelFollowingHttp.
							if (context instanceof FollowersListActivity) {
								FollowersListActivity activity = (FollowersListActivity)context;
								activity.doDelFollowingHttp(""+item.getData().id, item.getHolderId());
							} else if (context instanceof FollowingListActivity) {
								FollowingListActivity activity = (FollowingListActivity)context;
								activity.doDelFollowingHttp(""+item.getData().id, item.getHolderId());
							}
						}
					});
		    	}
		    } else {
		    	// GONE, not INVISIBLE, so the button takes no space in the row.
		    	cache.opt.setVisibility(View.GONE);
		    }
            
            // Thumbnail and name both open ProfileActivity for this user, passing the id as the
            // string extra "uid".
            cache.thumb.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Intent it = new Intent(context, ProfileActivity.class);
					it.putExtra("uid", "" + item.getData().id);
					context.startActivity(it);
				}
			});
            
            cache.name.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Intent it = new Intent(context, ProfileActivity.class);
					it.putExtra("uid", "" + item.getData().id);
					context.startActivity(it);
				}
			});
        }
        return view_convert;
    }
    
    /**
     * Both buttons only dismiss the dialog; neither choice triggers anything else.
     */
    public void showAlert(){   
    	AlertDialog.Builder builder = new AlertDialog.Builder(context);   
    	builder.setMessage("You have not logined");   
    	builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {   
    		public void onClick(DialogInterface dialog, int which) {   
    			dialog.dismiss();
    		}   
    	});   
    	builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dialog, int which) {
    			dialog.dismiss();
    		}   
    	});
    	builder.create().show();//显示警告框   
    }
    
    /**
     * Receives AsyncImageLoader results keyed by holder id and updates the holder's cache and, if
     * it is still on screen, its row.
     */
    public class ListImageCallback implements AsyncImageLoader.ImageCallback {

        @Override
        public void imageLoaded(int id, Drawable imageDrawable, String imageUrl) {
            // Linear scan over holderList; the first holder with a matching id is updated and the
            // loop stops, so with duplicate ids only the first is updated.
            for (ContactHolder item : holderList) {
                if (item.getHolderId() == id) {
                    ImageView imageView;
                    ProgressBar progressBar;
                    
                    // On failure the cached thumbnail is cleared and isLoadingImage reset, so the
                    // next getView for this holder starts a fresh request.
                    if (imageDrawable == null) { // 加载出错
                        item.setThumb(null);
                        item.setLoadingImage(false);
                        // findViewWithTag returns null when the row now shows another holder or is
                        // off screen, hence the null checks; the holder state above is still
                        // updated for the next bind.
                        imageView = (ImageView) listView.findViewWithTag(id);
                        progressBar = (ProgressBar) listView.findViewWithTag("ProgressBar" + id);

                        if (progressBar != null)
                        {
                            progressBar.setVisibility(View.INVISIBLE);
                        }

                        if (imageView != null)
                        {
                            imageView.setImageResource(R.drawable.ic_profile_pic);
                        }
                    } else {
                        // Caching the drawable lets the next getView show it without a new
                        // request, as long as the SoftReference is not cleared.
                        item.setThumb(imageDrawable);
                        item.setLoadingImage(false);
                        imageView = (ImageView) listView.findViewWithTag(id);
                        progressBar = (ProgressBar) listView.findViewWithTag("ProgressBar" + id);

                        if (progressBar != null) {
                        	progressBar.setVisibility(View.INVISIBLE);
                        }
                        if (imageView != null) {
                            imageView.setImageDrawable(imageDrawable);
                            imageView.setBackgroundDrawable(null);
                        }
                    }

                    break;
                }
            }
        }
    }
    
    public List<ContactHolder> getHolderList() {
        return holderList;
    }
    
    public void setHolderList(List<ContactHolder> holders) {
        this.holderList = holders;
    }

    public String getImageGroup() {
        return imageGroup;
    }

    public void setImageGroup(String imageGroup) {
        this.imageGroup = imageGroup;
    }
}
