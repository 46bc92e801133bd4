/*
 * Holds a page of like entries, each linking a user to a post with thumbnails for both, plus an
 * integer liked field beside page and perpage.
 */
package bn.com.bruneiweather.android.model.bo;

import java.util.List;

public class LikeBo extends BasicBo{
    public Data data;

    public static class Data {
        public int page;
        public int perpage;
        public int liked;
        public List<Item> items;
        
        public static class Item{
            public long id;
            public long postid;
            public String username;
            public long userid;
            public String dob;
            public String thumb;
            public String postthumb;
        }
    }
}
