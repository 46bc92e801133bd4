/*
 * Holds a page of posts: place, image, weather type, area number, coordinates, like and comment
 * counts, poster details, and a clt list of comment items.
 */
package bn.com.bruneiweather.android.model.bo;

import java.io.Serializable;
import java.util.List;

public class PostBo extends BasicBo {

	public Data data;

	public static class Data {
		public int page;
		public int perpage;
		public List<Item> items;

		/**
		 * Serializable. This works only because the CommentBo items held in clt are Serializable
		 * too.
		 */
		public static class Item implements Serializable {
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
}
