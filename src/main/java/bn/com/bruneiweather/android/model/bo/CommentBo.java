/*
 * Holds one page of comments: the page number, the page size and the comment items, each tying a
 * post id to its author, a dob string and a thumbnail.
 */
package bn.com.bruneiweather.android.model.bo;

import java.io.Serializable;
import java.util.List;

public class CommentBo extends BasicBo {

    public Data data;

    public static class Data {
        public int page;
        public int perpage;
        public List<Item> items;

        /**
         * Serializable, which PostBo items need because their clt lists hold these comment items.
         */
        public static class Item implements Serializable {
        	public long id;
        	public long postid;
        	public String username;
        	public long userid;
        	public String dob;
        	public String comment;
        	public String thumb;
        }
    }
}
