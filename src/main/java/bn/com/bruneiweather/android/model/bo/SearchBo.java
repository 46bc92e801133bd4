/*
 * Holds search results as a bare list of user profiles under data. Unlike the contact list, it has
 * no page or perpage fields.
 */
package bn.com.bruneiweather.android.model.bo;

import java.util.List;

public class SearchBo extends BasicBo {
    public List<Data> data;


    public static class Data {
        public String username = "";
        public String image = "";
        public String thumb = "";
        public String email = "";
        public String signature = "";
        public int following;
        public int followed;
        public int isfollowing;
        public int post;
        /**
         * createtime is the only string field here with no empty-string default.
         */
        public String createtime;
        public long id;
        public String facebook = "";
        public String twitter = "";
        
    }

}
