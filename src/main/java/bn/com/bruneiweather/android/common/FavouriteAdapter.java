/*
 * Binds FavouriteHolder rows to a ListView, each showing a place name and an on/off icon. Row
 * child views are cached in the row tag. Tapping the icon hands the holder id and row position to
 * the hosting FavouriteActivity, which performs the request.
 */
package bn.com.bruneiweather.android.common;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import bn.com.bruneiweather.android.R;
import bn.com.bruneiweather.android.ui.favourite.FavouriteActivity;

import java.util.ArrayList;
import java.util.List;

public class FavouriteAdapter extends BaseAdapter {
    
    private Context context;
    private List<FavouriteHolder> holderList = new ArrayList<FavouriteHolder>();
    private ListView listView;
    /**
     * Values of the item's ison; only off is compared, so any value other than 0 shows the on
     * icon.
     */
    private static final int on = 1;
    private static final int off = 0;
    
    public FavouriteAdapter(ListView listview, Context context) {
        this.context = context;
        this.listView = listview;
    }

    @Override
    public int getCount() {
        return holderList == null ? 0 : holderList.size();
    }

    @Override
    public Object getItem(int pos) {
        return (holderList != null && pos >= 0 && pos < holderList.size()) ? holderList.get(pos) : null;
    }

    @Override
    public long getItemId(int id) {
        return 0;
    }
    
    public class ImageTextCache {
        TextView name;
        ImageView opt;
    }
    
    /**
     * pos is final because the click listener below captures it.
     */
    public View getView(final int pos, View view_convert, ViewGroup parent)
    {
        if (context == null) {
            view_convert = null;
        } else {
            // No bounds check; pos comes from the ListView.
            final FavouriteHolder item = holderList.get(pos);
            ImageTextCache cache;

            if (view_convert == null) {
                view_convert = LayoutInflater.from(context).inflate(R.layout.ctrl_favourite_list_item, null);
                
                cache = new ImageTextCache();
                
                // 缓存
                cache.name = (TextView) view_convert.findViewById(R.id.textView_favourite_list_name);
                cache.opt = (ImageView) view_convert.findViewById(R.id.imageview_favourite_list_opt);
                
                view_convert.setTag(cache);
            } else {
                cache = (ImageTextCache) view_convert.getTag();
            }
            
            cache.name.setText(item.getData().placename);
            // For example, ison 0 shows ic_off, while ison 1 or any other value shows ic_on.
            if (item.getData().ison == off) {
            	cache.opt.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_off));
            } else {
            	cache.opt.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_on));
            }
            
            // Set again on each bind, since a recycled row would otherwise keep the listener of
            // the holder it showed before.
            cache.opt.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Clicks do nothing unless the context is a FavouriteActivity.
					if (context instanceof FavouriteActivity) {
						FavouriteActivity activity = (FavouriteActivity)context;
						activity.addFavouriteHttp(item.getHolderId(), pos);
					}
				}
			});
        }
        return view_convert;
    }

    public List<FavouriteHolder> getHolderList() {
        return holderList;
    }
    
    /**
     * Keeps the caller's list itself rather than a copy.
     */
    public void setHolderList(List<FavouriteHolder> holders) {
        this.holderList = holders;
    }
}
