/*
 * Drives the favourites screen and the place search under Robolectric against the Backend stub,
 * which server() starts before each test. The first test opens the screen once offline to see the
 * network-error toast, then opens it again online. It adds a place through the search screen's
 * result, switches the place on from its row so the server gives it an id, and deletes it through
 * the row's context menu, checking the server's favourite list after each step. The second test
 * drives the search screen alone with an empty query, a query with matches and a query with none.
 */
package bn.com.bruneiweather.android.favourite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import bn.com.bruneiweather.android.Backend;
import bn.com.bruneiweather.android.R;
import bn.com.bruneiweather.android.common.FavouriteAdapter;
import bn.com.bruneiweather.android.ui.favourite.FavouriteActivity;
import bn.com.bruneiweather.android.ui.favourite.FavouriteSearchActivity;
import bn.com.bruneiweather.android.util.http.HttpMethod;

/** Favourite places: found through the geocoder, switched on, kept by the server, deleted. */
@RunWith(RobolectricTestRunner.class)
public class FavouriteTest {

	@Before
	public void server() throws Exception {
		Backend.start();
	}

	/**
	 * Gives the list an 480 by 800 size and lays it out so that row 0 exists as a child view;
	 * without this, getChildAt(0) would have no view to open a context menu for. Item 0 of the
	 * dialog that opens is clicked, and the test relies on that item being delete.
	 */
	private static void deleteFirstRow(ListView list) {
		list.measure(480, 800);
		list.layout(0, 0, 480, 800);
		list.showContextMenuForChild(list.getChildAt(0));
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
	}

	@Test
	public void placeFoundSwitchedOnKeptAndDeleted() throws Exception {
		Backend.newUser("Fav");
		Intent open = new Intent(RuntimeEnvironment.getApplication(), FavouriteActivity.class);
		// The first screen is built while offline only to see the failure toast; a second,
		// separate screen is built online for the rest of the test.
		Backend.online(false); // offline, the list says so
		Robolectric.buildActivity(FavouriteActivity.class, open).setup();
		Backend.waitFor(() -> "network error".equals(ShadowToast.getTextOfLatestToast()));
		Backend.online(true);
		FavouriteActivity fav = Robolectric.buildActivity(FavouriteActivity.class, open).setup().get();
		ListView list = (ListView) fav.findViewById(R.id.listView_favourite);
		FavouriteAdapter rows = (FavouriteAdapter) list.getAdapter();
		// The condition is that the loading dialog has closed, so the empty count is read after
		// the load and not before it.
		Backend.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertEquals(0, rows.getCount());

		fav.findViewById(R.id.imageview_favourite_add).performClick();
		// The add button starts the search for a result; its intent goes to pickPlace and is later
		// handed back with the search's result intent, as the system would do.
		Intent search = shadowOf(fav).getNextStartedActivityForResult().intent;
		FavouriteSearchActivity find = Backend.pickPlace(search, "kiulap");
		assertEquals(Activity.RESULT_OK, shadowOf(find).getResultCode());
		shadowOf(fav).receiveResult(search, Activity.RESULT_OK, shadowOf(find).getResultIntent());
		assertEquals("Kiulap, Bandar Seri Begawan, Brunei", rows.getHolderList().get(0).getData().placename);

		rows.getView(0, null, list).findViewById(R.id.imageview_favourite_list_opt).performClick();
		// The condition is a positive server id, which the row gets only once the switch's request
		// is answered, so the ison and toast checks read the answered state.
		Backend.waitFor(() -> rows.getHolderList().get(0).getData().id > 0);
		assertEquals(1, rows.getHolderList().get(0).getData().ison);
		assertEquals(fav.getString(R.string.favourite_add_success), ShadowToast.getTextOfLatestToast());
		assertTrue(new HttpMethod(fav).doGetFavorite(Backend.credentials()).contains("\"ison\":1"));

		// Deleted in the same visit, it goes from the server too.
		deleteFirstRow(list);
		// The count reaching zero shows the row left the adapter; the GET that follows shows it
		// left the server as well.
		Backend.waitFor(() -> rows.getCount() == 0);
		assertEquals(fav.getString(R.string.favourite_del_sucess), ShadowToast.getTextOfLatestToast());
		assertTrue(new HttpMethod(fav).doGetFavorite(Backend.credentials()).contains("\"items\":[]"));
	}

	@Test
	public void searchWarnsOnEmptyShowsFiveAndKeepsMatchesOnNoResult() throws Exception {
		FavouriteSearchActivity find = Robolectric.buildActivity(FavouriteSearchActivity.class).setup().get();
		TextView field = (TextView) find.findViewById(R.id.editText_favourite_search);
		ListView found = (ListView) find.findViewById(R.id.listView_favourite_search);
		// Clicking search with the field still empty should raise only the warning toast.
		find.findViewById(R.id.imageView_favourite_search).performClick();
		assertEquals(find.getString(R.string.favourite_search_warn), ShadowToast.getTextOfLatestToast());

		field.setText("brunei");
		find.findViewById(R.id.imageView_favourite_search).performClick();
		Backend.waitFor(() -> found.getAdapter().getCount() > 0);
		assertEquals(5, found.getAdapter().getCount());

		field.setText("atlantis");
		find.findViewById(R.id.imageView_favourite_search).performClick();
		// The empty query gave the first toast, so a second toast marks the answer to the query
		// with no match; the five rows from the earlier query stay in the list.
		Backend.waitFor(() -> ShadowToast.shownToastCount() == 2);
		assertEquals("No Result", ShadowToast.getTextOfLatestToast());
		assertEquals(5, found.getAdapter().getCount());
	}
}
