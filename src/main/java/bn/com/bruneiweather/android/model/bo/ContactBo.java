/*
 * Holds a page of user profiles, each with follower, following and post counts, an isfollowing
 * flag, a signature, and facebook and twitter handles.
 */
package bn.com.bruneiweather.android.model.bo;

import java.io.Serializable;
import java.util.List;

public class ContactBo extends BasicBo {

    public Data data;
    

    public static class Data {
        public int page;
        public int perpage;
        public List<Item> items;
        
        public static class Item implements Serializable {
            public long id;
            /**
             * Every string field except createtime starts as an empty string, so it is not null
             * unless something sets it to null.
             */
            public String username = "";
            public String image = "";
            public String thumb = "";
            public String email = "";
            public String signature = "";
            public int followed;
            public int following;
            public int post;
            public String createtime;
            public int isfollowing;
            public String facebook = "";
            public String twitter = "";
        }
        
    }

}
