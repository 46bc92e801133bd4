package bn.com.bruneiweather.android.profile;

import android.app.Activity;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;

import java.util.HashMap;

import org.robolectric.RuntimeEnvironment;

import bn.com.bruneiweather.android.model.bo.MemberBo;
import bn.com.bruneiweather.android.model.bo.SearchBo;
import bn.com.bruneiweather.android.util.http.HttpMethod;

/** For the profile tests: what other people do, through the app's own HTTP calls, and screen reading. */
final class People {
	private People() {
	}

	static HttpMethod http() {
		return new HttpMethod(RuntimeEnvironment.getApplication());
	}

	/** Login params of a user made by Backend.newUser. */
	static HashMap<String, String> as(MemberBo who) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("email", who.data.email);
		params.put("pwd", "secret");
		return params;
	}

	static void follow(MemberBo who, MemberBo whom) {
		HashMap<String, String> params = as(who);
		params.put("uid", whom.data.id + "");
		http().doAddFollowing(params);
	}

	static void post(MemberBo who, int count) {
		for (int i = 0; i < count; i++) {
			HashMap<String, String> params = as(who);
			params.put("weathertype", "" + i % 8);
			params.put("lat", "4.89");
			params.put("lon", "114.93");
			params.put("placename", "Place " + i);
			http().doPostSimpleWeather(params);
		}
	}

	/** The user as the server now holds it, seen by viewer (null: anonymous). */
	static SearchBo.Data query(MemberBo user, MemberBo viewer) {
		HashMap<String, String> params = viewer == null ? new HashMap<String, String>() : as(viewer);
		params.put("uids", user.data.id + "");
		return new Gson().fromJson(http().doProfileQuery(params), SearchBo.class).data.get(0);
	}

	static String text(Activity a, int id) {
		return text(a.findViewById(id), 0);
	}

	/** Text of the view id inside parent, or of parent itself for id 0. */
	static String text(View parent, int id) {
		return ((TextView) (id == 0 ? parent : parent.findViewById(id))).getText().toString();
	}

	/** The list's own adapter, laid out on a 480x800 screen so its rows exist as views. */
	static ListAdapter layout(ListView list) {
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		ListAdapter adapter = list.getAdapter();
		return adapter instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) adapter).getWrappedAdapter() : adapter;
	}
}
