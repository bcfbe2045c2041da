/*
 * Exercises the location picker. It is launched with a colon-separated list of comma-separated
 * city entries, a connection level and a streaming flag, and it builds one SelectorFragment per
 * tab: normal, streaming when offered, and favourites. Tests find tabs by node_type, read rows
 * from each fragment's items and click through its ListView adapter. Choosing a row ends the
 * activity with a result intent whose cmd extra holds a command string. Favourite changes are
 * written to the s_favourites preference and appear in every tab at once. Every test starts with
 * current and best city 7 of type normal.
 */
package com.zendenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** Jobs 9 and 10: choosing a location in the tabs, searching, and favourites. */
public class SelectorTest extends AppTestBase {
    /** The list as MainFragment.locationsString gives it for the server stand-in's data. */
    private static final String LOCATIONS = "50,Sydney,Australia,normal,:50,Sydney,Australia,streaming,"
            + ":30,Toronto,Canada,normal,:20,Frankfurt,Germany,normal,:7,London,United Kingdom,normal,"
            + ":7,London,United Kingdom,streaming,:12,Los Angeles,United States,normal,"
            + ":11,New York City,United States,normal,:11,New York City,United States,streaming,";

    /**
     * Set by open and read by every helper, so open must run first in each test.
     */
    private SelectorTabsActivity activity;

    @Before
    public void storedChoices() {
        // Current city 7 is what puts London at the top of the normal tab.
        prefs().edit().putInt("best_city", 7).putInt("current_city", 7).putString("current_city_type", "normal").apply();
    }

    private void open(int lastLevel) {
        open(lastLevel, true);
    }

    private void open(int lastLevel, boolean hasStreaming) {
        Intent intent = new Intent(app, SelectorTabsActivity.class).putExtra("LOCATIONS", LOCATIONS)
                .putExtra("MAIN_FRAGMENT_LASTLEVEL", lastLevel).putExtra("HAS_STREAMING", hasStreaming);
        activity = Robolectric.buildActivity(SelectorTabsActivity.class, intent).setup().get();
        // Runs the posted work so the tab fragments and their lists exist before a test looks at
        // them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Searches only the fragments the fragment manager already holds, which is why tests show the
     * third tab before asking for favourites; the cast assumes every fragment is a
     * SelectorFragment, and a missing tab fails the test.
     */
    private SelectorFragment tab(String nodeType) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            SelectorFragment selector = (SelectorFragment) fragment;
            if (selector.node_type.equals(nodeType)) {
                return selector;
            }
        }
        throw new AssertionError("no " + nodeType + " tab");
    }

    private void showTab(int position) {
        ((ViewPager) activity.findViewById(R.id.view_pager)).setCurrentItem(position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ListItem row(SelectorFragment tab, int position) {
        return (ListItem) tab.items.get(position);
    }

    /**
     * Builds a fresh row view from the adapter and passes it to the list's click handling, using
     * the position as the id as well.
     */
    private static void clickRow(SelectorFragment tab, int position) {
        ListView list = tab.listView;
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    /**
     * Fails unless the picker set RESULT_OK, before the command is read.
     */
    private String returnedCommand() {
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        return shadowOf(activity).getResultIntent().getStringExtra("cmd");
    }

    @Test
    public void chosenRowIsReturnedToTheMainScreen() {
        // At level 5 all three tabs appear. The normal tab holds the six normal cities with the
        // current city, London, first, so row 1 is Sydney (50).
        open(5);
        assertEquals(3, ((TabLayout) activity.findViewById(R.id.tabs)).getTabCount());
        SelectorFragment standard = tab("normal");
        assertEquals("London", row(standard, 0).cityName);
        assertEquals(6, standard.items.size());
        clickRow(standard, 1);
        assertEquals("setcity,50,normal", returnedCommand());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void whileConnectedAChoiceAsksBeforeReconnecting() {
        // At level 0 the current city is left out, leaving five rows in list order: Sydney,
        // Toronto, Frankfurt and so on. Row 2 is therefore Frankfurt (20).
        open(0);
        SelectorFragment standard = tab("normal");
        assertEquals(5, standard.items.size());
        assertEquals("Sydney", row(standard, 0).cityName);
        clickRow(standard, 2);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.about_to_connect, "Frankfurt, Germany"),
                shadowOf(dialog).getMessage().toString());
        // Confirming the dialog returns connectcity rather than setcity.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("connectcity,20,normal", returnedCommand());
    }

    @Test
    public void streamingTabListsTheServicesOfOfferedCities() {
        open(5);
        SelectorFragment streaming = tab("streaming");
        // Lists 25 service rows for the three cities that have a streaming entry.
        assertEquals(25, streaming.items.size());
        ListView list = streaming.listView;
        View first = list.getAdapter().getView(0, null, list);
        assertEquals("Netflix UK", text(first, R.id.tvTitle));
        // The first streaming row's star is invisible.
        assertEquals(View.INVISIBLE, first.findViewById(R.id.ivFavourite).getVisibility());
        clickRow(streaming, 0);
        // The row returns its city 7 with a type taken from the row, not plain streaming.
        assertEquals("setcity,7,streaming_netflix_uk", returnedCommand());
    }

    @Test
    public void searchFiltersEveryTab() {
        open(5);
        showTab(2);
        SearchView search = (SearchView) ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu()
                .findItem(R.id.search).getActionView();
        // The query filters every tab: "syd" leaves one normal row, 13 streaming rows and no
        // favourites, so the favourites tab shows its placeholder.
        search.setQuery("syd", false);
        assertEquals(1, tab("normal").items.size());
        assertEquals(13, tab("streaming").items.size());
        assertTrue(tab("favourites").items.get(0) instanceof NoFavourites);
        // Matching ignores case and includes the country, so "UNITED" finds London, Los Angeles
        // and New York City.
        search.setQuery("UNITED", false);
        assertEquals(3, tab("normal").items.size());
        search.setQuery("", false);
        // Clearing the query brings back all six normal rows.
        assertEquals(6, tab("normal").items.size());
    }

    @Test
    public void starTogglesTheFavouriteInEveryTab() {
        open(5);
        showTab(2);
        SelectorFragment standard = tab("normal");
        SelectorFragment favourites = tab("favourites");
        assertTrue(favourites.items.get(0) instanceof NoFavourites);
        ListView list = standard.listView;
        View londonRow = list.getAdapter().getView(0, null, list);
        // The star on London's normal row stores 7, and the favourites tab lists London at once.
        londonRow.findViewById(R.id.ivFavourite).performClick();
        assertEquals("7", prefs().getString("s_favourites", ""));
        assertEquals("London", row(favourites, 0).cityName);
        assertTrue(row(standard, 0).isFavourite);

        // Clicking the same star again removes 7, which leaves an empty string and brings back the
        // placeholder.
        londonRow.findViewById(R.id.ivFavourite).performClick();
        assertEquals("", prefs().getString("s_favourites", ""));
        assertTrue(favourites.items.get(0) instanceof NoFavourites);
        assertFalse(row(standard, 0).isFavourite);
    }

    @Test
    public void streamingFavouritesAreKeptApartFromTheirCity() {
        open(5);
        SelectorFragment streaming = tab("streaming");
        ListView list = streaming.listView;
        // Favouriting the first streaming row through its item stores 5007, not 7, so London's
        // normal row stays unmarked.
        row(streaming, 0).toggleFavourite(list.getAdapter().getView(0, null, list));
        assertEquals("5007", prefs().getString("s_favourites", ""));
        assertFalse(row(tab("normal"), 0).isFavourite);
    }

    @Test
    public void longSelectOnTvTogglesTheFavourite() {
        open(5);
        ListView list = tab("normal").listView;
        list.requestFocus();
        // Toronto is row 2, below London and Sydney.
        list.setSelection(2);
        assertEquals("Toronto", ((ListItem) list.getSelectedItem()).cityName);
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        // Holding the centre key for 1100 ms makes a long press, which toggles Toronto (30) as a
        // favourite and leaves the picker open.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER));
        assertEquals("30", prefs().getString("s_favourites", ""));
        assertFalse(activity.isFinishing());

        // A quick press on the same row chooses it instead.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER));
        assertEquals("setcity,30,normal", returnedCommand());
    }

    @Test
    public void longSelectWithoutStreamingWorksInTheFavouritesTab() {
        prefs().edit().putString("s_favourites", "20").apply();
        // Without streaming there are only two tabs, so favourites is at index 1.
        open(5, false);
        assertEquals(2, ((TabLayout) activity.findViewById(R.id.tabs)).getTabCount());
        ((TabLayout) activity.findViewById(R.id.tabs)).getTabAt(1).select();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = tab("favourites").listView;
        list.requestFocus();
        list.setSelection(0);
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        // The long press there removes the stored favourite 20.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER));
        assertEquals("", prefs().getString("s_favourites", ""));
    }

    @Test
    public void longPressesWithoutALocationRowChangeNothing() {
        open(5);
        showTab(2);
        ListView list = tab("favourites").listView;
        list.requestFocus();
        // The favourites tab's only row is its placeholder, so a long press on it changes nothing.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
        ((TabLayout) activity.findViewById(R.id.tabs)).getTabAt(0).select();
        ((SearchView) ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.search)
                .getActionView()).setQuery("Paris", false);
        // After switching to the normal tab and searching "Paris", which matches no listed city,
        // the centre key has no location row to act on.
        shadowOf(Looper.getMainLooper()).idle();
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER));
        // Neither press stored a favourite or chose a location.
        assertEquals("", prefs().getString("s_favourites", ""));
        assertFalse(activity.isFinishing());
    }
}
