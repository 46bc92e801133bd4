/*
 * Holds one user's profile: name, images, email, social handles, and follower, following and post
 * counts. Unlike the contact and search types, its follow flag is spelled isFollowing, which
 * matters to any name-based JSON mapping.
 */
package bn.com.bruneiweather.android.model.bo;

public class MemberBo extends BasicBo{
    public Data data;

    public static class Data {
        public String username = "";
        public String image = "";
        public String thumb = "";
        public String signature = "";
        public int followed;
        public String email = "";
        public int following;
        public int post;
        public String createtime;
        public long id;
        public String facebook = "";
        public String twitter = "";
        public String postpush;
        public int isFollowing;
 

    }

}
