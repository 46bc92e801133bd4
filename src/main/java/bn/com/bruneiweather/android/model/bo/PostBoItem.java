/*
 * Wraps a single post under data, with the same fields as a PostBo item, including the clt list of
 * comment items. Unlike PostBo's item type, this Data does not implement Serializable.
 */
package bn.com.bruneiweather.android.model.bo;

import java.util.List;

public class PostBoItem extends BasicBo{

	public Data data;

	public static class Data {
	    public long id;
	    public String placename = "";
	    public String image = "";
	    public String thumb = "";
	    public int weathertype;
	    public int areanum;
	    public List<CommentBo.Data.Item> clt;
	    public int comments;
	    public String dob = "";
	    public int likes;
	    public int userid;
	    public int flags;
	    public String username = "";
	    public String userthumb = "";
	    public float lat;
	    public float lon;
	}
}
