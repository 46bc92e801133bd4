/*
 * Holds a page of saved places. Each place has a name, a latitude, a longitude and an ison value
 * that starts at 0.
 */
package bn.com.bruneiweather.android.model.bo;

import java.util.List;

public class FavouriteBo extends BasicBo{
    public Data data;
    

    public static class Data {
	public int page;
	public int perpage;
	public List<Item> items;
	
	public static class Item {
	    public long id;
	    public String placename = "";
	    public float lat;
	    public float lon;
	    public int ison = 0;

        }
    }
    
}
