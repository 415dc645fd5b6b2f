/*
 * Checks MainActivity's tab bar, the fragments it swaps into containerView, and the search tab's
 * round trips to the local MeterServer. After every tab click the main looper is idled, because
 * fragment transactions are only committed there; searches also poll until the adapter arrives.
 * Accounts get time-stamped surnames because the same server serves every test, and earlier
 * registrations would otherwise match the same search.
 */
package com.telderen.meterapp;

import static android.os.Looper.getMainLooper;
import static com.telderen.meterapp.TestSupport.prefs;
import static com.telderen.meterapp.TestSupport.server;
import static com.telderen.meterapp.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.GradientDrawable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.util.Collections;
import java.util.HashSet;
import java.util.concurrent.Callable;

import meterserver.MeterServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TabsTest {
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
    }

    /**
     * The fragment currently in the container, or null if none has been committed.
     */
    private Fragment shown() {
        return main.getSupportFragmentManager().findFragmentById(R.id.containerView);
    }

    private void start() {
        main = Robolectric.setupActivity(MainActivity.class);
    }

    @Test
    public void startShowsTheBrowserUnderFiveTabsAndSendsFollowedUsers() throws Exception {
        final MeterServer.Account me = TestSupport.signIn("Gil");
        // Written before start, so MainActivity finds a followed user to send to the server when
        // it is created.
        prefs().edit().putStringSet(MeterConfig.PREF_FOLLOWED_USERS, Collections.singleton("7")).commit();
        start();
        assertTrue(shown() instanceof BrowserFragment);
        assertEquals(MeterConfig.URL_TAHMO, shadowOf((WebView) shown().getView()).getLastLoadedUrl());
        // The bar is expected to hold five children.
        assertEquals(5, ((ViewGroup) main.findViewById(R.id.tabBar)).getChildCount());
        // The server's set must end up exactly equal to the stored one.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return me.followed.equals(Collections.singleton("7"));
            }
        });
    }

    @Test
    public void eachTabShowsItsFragmentAndHighlightsOnlyItself() {
        start();
        int[] buttons = {R.id.tabBrowserButton, R.id.tabSocialButton, R.id.tabNewsButton, R.id.tabProfileButton};
        // Parallel to buttons: for each button, the tab-bar child that should be highlighted;
        // index 2 belongs to none of these buttons.
        int[] positions = {0, 1, 3, 4};
        Class<?>[] fragments = {BrowserFragment.class, SearchFragment.class, NewsFragment.class, ProfileFragment.class};
        ViewGroup tabBar = (ViewGroup) main.findViewById(R.id.tabBar);
        for (int i = 0; i < buttons.length; i++) {
            main.findViewById(buttons[i]).performClick();
            shadowOf(getMainLooper()).idle();
            assertEquals(fragments[i], shown().getClass());
            for (int child = 0; child < tabBar.getChildCount(); child++) {
                // Only the clicked tab's child may have a GradientDrawable background; after the
                // news button, for example, only child 3 does.
                assertEquals(child == positions[i],
                        tabBar.getChildAt(child).getBackground() instanceof GradientDrawable);
            }
        }
    }

    @Test
    public void recreationKeepsTheShownTabAlone() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        controller.get().findViewById(R.id.tabSocialButton).performClick();
        shadowOf(getMainLooper()).idle();
        main = controller.recreate().get();
        // A single child means the restored SearchFragment was not joined by a second fragment
        // when the activity was created again.
        assertEquals(1, ((ViewGroup) main.findViewById(R.id.containerView)).getChildCount());
        assertTrue(shown() instanceof SearchFragment);
    }

    /** Opens the search tab, searches and waits for the listed result. */
    private RecyclerView search(String query) throws Exception {
        // Starts a new MainActivity on every call, so a second search in the same test begins from
        // a fresh screen.
        start();
        main.findViewById(R.id.tabSocialButton).performClick();
        shadowOf(getMainLooper()).idle();
        ((SearchView) main.findViewById(R.id.searchView)).setQuery(query, true);
        final RecyclerView results = (RecyclerView) main.findViewById(R.id.resultsView);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return results.getAdapter() != null;
            }
        });
        // Without measure and layout the RecyclerView creates no row views, and getChildAt(0)
        // would return null.
        results.measure(0, 0);
        results.layout(0, 0, 480, 800);
        return results;
    }

    @Test
    public void searchListsTheMatchingUsers() throws Exception {
        // nanoTime makes the surname unique on the shared server.
        String surname = "Quill" + System.nanoTime();
        server.register("Fay", surname, surname + "@example.org", "pw");
        // This account has the surname only in its email, so getting a single result shows that
        // the search matches names and not emails.
        server.register("Gus", "Other", "gus" + surname + "@example.org", "pw");
        // The query is lower-case, so finding the capitalised surname shows that the search
        // ignores case.
        RecyclerView results = search(surname.toLowerCase());

        assertEquals(1, results.getAdapter().getItemCount());
        assertEquals("Fay " + surname, ((TextView) results.getChildAt(0).findViewById(R.id.nameView)).getText().toString());
        // An unmatched query still gets an adapter, with zero items.
        assertEquals(0, search("nobody by this name").getAdapter().getItemCount());
    }

    @Test
    public void followThenUnfollowTogglesStoredAndServerSets() throws Exception {
        final MeterServer.Account me = TestSupport.signIn("Hal");
        String surname = "Wren" + System.nanoTime();
        MeterServer.Account other = server.register("Ida", surname, surname + "@example.org", "pw");
        RecyclerView results = search(surname);

        results.getChildAt(0).findViewById(R.id.followButton).performClick();
        assertEquals("Followed Ida " + surname, ShadowToast.getTextOfLatestToast());
        // The stored set holds the server id of the followed user.
        assertEquals(Collections.singleton(other.id), prefs().getStringSet(MeterConfig.PREF_FOLLOWED_USERS, null));
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !me.followed.isEmpty();
            }
        });
        assertEquals(Collections.singleton(other.id), me.followed);

        // Layout runs again before the second click, applying any pending update to the list rows.
        results.layout(0, 0, 480, 800);
        results.getChildAt(0).findViewById(R.id.followButton).performClick();
        assertEquals("Unfollowed Ida " + surname, ShadowToast.getTextOfLatestToast());
        // Unfollowing leaves an empty set in the preferences instead of removing the key.
        assertEquals(new HashSet<String>(), prefs().getStringSet(MeterConfig.PREF_FOLLOWED_USERS, null));
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return me.followed.isEmpty();
            }
        });
    }
}
