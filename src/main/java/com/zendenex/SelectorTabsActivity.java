/*
 * Hosts the location tabs: it reads the location string, last connection level and streaming flag
 * from the launching intent, keeps them in fields that each SelectorFragment reads, and builds the
 * pager and tab strip. Search text and favourite changes are passed on to every tab fragment that
 * exists. Select keys are intercepted so a short press clicks the selected row and a one-second
 * hold toggles its favourite. A chosen command is returned as the "cmd" extra with RESULT_OK,
 * after which the activity finishes.
 */
package com.zendenex;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

public class SelectorTabsActivity extends AppCompatActivity {

    public String currentFilter = "";
    private SectionsPagerAdapter pagerAdapter;
    private long selectDownTime = 0;
    public String locationsString;
    public int lastLevel;
    public boolean hasStreaming;
    private Handler selectHandler;
    private Runnable selectRunnable;
    private boolean selectPending = false;
    private boolean selectDown = false;

    /**
     * Acts only when a view has focus and the input method is accepting text, since the focused
     * view supplies the window token.
     */
    public static void hideSoftKeyboard(Activity activity) {
        if (activity.getCurrentFocus() == null) {
            return;
        }

        InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);

        if (inputMethodManager.isAcceptingText()) {
            inputMethodManager.hideSoftInputFromWindow(
                    activity.getCurrentFocus().getWindowToken(),
                    0
            );
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_selector_tabs);

        Intent intent = getIntent();

        // A missing LOCATIONS extra leaves locationsString null; a missing level defaults to 0 and
        // a missing streaming flag to false, which gives the tab layout without streaming.
        locationsString = intent.getStringExtra("LOCATIONS");
        lastLevel = intent.getIntExtra("MAIN_FRAGMENT_LASTLEVEL", 0);
        hasStreaming = intent.getBooleanExtra("HAS_STREAMING", false);

        pagerAdapter = new SectionsPagerAdapter(this, getSupportFragmentManager(), hasStreaming);

        ViewPager viewPager = findViewById(R.id.view_pager);
        viewPager.setAdapter(pagerAdapter);
        TabLayout tabs = findViewById(R.id.tabs);
        tabs.setupWithViewPager(viewPager);

        Toolbar toolbar = findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);

        getSupportActionBar().setTitle(getString(R.string.locations_title));

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The up arrow finishes without setting a result.
                finish();
            }
        });

        // The handler posts to the thread that created it, here the main thread, so the runnable
        // can touch views.
        this.selectHandler = new Handler();
        this.selectRunnable = new Runnable() {
            @Override
            public void run() {
                ListView listView = selectedListView(tabs);

                // This runs when the select key is still held after one second. It toggles the
                // favourite of the selected location row, if any, and clears selectPending so the
                // release does not also click.
                Object item = listView.getSelectedItem();

                if (item instanceof ListItem) {
                    ((ListItem) item).toggleFavourite(listView.getSelectedView());
                }
                selectPending = false;
            }
        };
    }

    /**
     * Tab positions map as 0 standard, 1 streaming and 2 favourites; without streaming, 1 is
     * favourites.
     */
    private ListView selectedListView(TabLayout tabs) {
        // Stays null when no tab is selected, which TabLayout reports as -1.
        ListView listView = null;

        if (tabs.getSelectedTabPosition() == 0) {
            listView = pagerAdapter.standardFragment.listView;
        }

        if (tabs.getSelectedTabPosition() == 1) {
            listView = (hasStreaming ? pagerAdapter.streamingFragment : pagerAdapter.favouritesFragment).listView;
        }

        if (tabs.getSelectedTabPosition() == 2) {
            listView = pagerAdapter.favouritesFragment.listView;
        }
        return listView;
    }

    /**
     * Consumes Enter, numpad Enter and D-pad center on both down and up, turning them into a
     * short-press click or a one-second hold. Auto-repeated downs are ignored through selectDown,
     * so the timer is posted once per press. Example: a press at 0 ms posts the hold for 1000 ms;
     * release at 400 ms finds selectPending set, cancels the hold and clicks the selected row;
     * release at 1500 ms finds it cleared by the hold, so only selectDown resets.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int action = event.getAction();
        int keyCode = event.getKeyCode();
        TabLayout tabs = findViewById(R.id.tabs);

        switch (keyCode) {
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_NUMPAD_ENTER:
            case KeyEvent.KEYCODE_DPAD_CENTER:
                if (action == KeyEvent.ACTION_DOWN) {
                    if (!this.selectDown) {
                        this.selectHandler.postDelayed(this.selectRunnable, 1000); // if still same after 1 sec
                        this.selectPending = true;
                        this.selectDown = true;
                    }
                } else if (action == KeyEvent.ACTION_UP) {
                    if (this.selectPending) {
                        this.selectHandler.removeCallbacks(this.selectRunnable);

                        ListView listView = selectedListView(tabs);

                        listView.performItemClick(
                                listView,
                                listView.getSelectedItemPosition(),
                                listView.getSelectedItemId()
                        );

                        this.selectPending = false;
                    }

                    this.selectDown = false;
                }
                return true;

            default:
                return super.dispatchKeyEvent(event);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // setStatusBarColor exists only from API 21, so older devices keep the default status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(getResources().getColor(R.color.tab_background));
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Hiding the keyboard here keeps it from staying up after the screen is left.
        hideSoftKeyboard(SelectorTabsActivity.this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.locations_filter, menu);

        MenuItem searchMenuItem = menu.findItem(R.id.search);
        SearchView searchView = (SearchView) searchMenuItem.getActionView();

        // Filter every tab as the query changes
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String newText) {
                // Fragments not yet created are skipped; currentFilter keeps the last query.
                if (pagerAdapter.standardFragment != null) {
                    pagerAdapter.standardFragment.setSearch(newText);
                }

                if (pagerAdapter.favouritesFragment != null) {
                    pagerAdapter.favouritesFragment.setSearch(newText);
                }

                if (pagerAdapter.streamingFragment != null) {
                    pagerAdapter.streamingFragment.setSearch(newText);
                }
                currentFilter = newText;
                return true;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false lets the SearchView handle submission itself.
                return false;
            }
        });

        return true;
    }

    /**
     * Ends the selector with RESULT_OK and the command under "cmd", such as "setcity,7,normal" or
     * "connectcity,11,streaming_other_us", for the caller to act on.
     */
    public void returnWithData(String command) {
        Intent intent = new Intent();
        intent.putExtra("cmd", command);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    /**
     * Asks each existing tab fragment to resync with the stored favourites; reached from
     * SelectorFragment.updateFavourites.
     */
    public void updateFavourites() {
        if (pagerAdapter.standardFragment != null) {
            pagerAdapter.standardFragment.favouritesUpdated();
        }

        if (pagerAdapter.favouritesFragment != null) {
            pagerAdapter.favouritesFragment.favouritesUpdated();
        }

        if (pagerAdapter.streamingFragment != null) {
            pagerAdapter.streamingFragment.favouritesUpdated();
        }
    }
}
