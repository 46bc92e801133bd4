/*
 * Holds a page of notifications. NotificationService merges each fetched page into a stored copy,
 * keeps the last 20 items and saves the result as JSON.
 */
package bn.com.bruneiweather.android.model.bo;

import java.util.List;

public class NotificationBo extends BasicBo{
    public Data data;

    public static class Data {
        public int page;
        public int perpage;
        public List<Item> items;
        
        public static class Item {
            public long id;
            /**
             * dob is a long here, while comments and likes carry dob as a string.
             */
            public long dob;
            public int type;
            public String userthumb = "";
            public long userid;
            public String postthumb = "";
            public long postid;
            public String username = "";
        }
    }
}
