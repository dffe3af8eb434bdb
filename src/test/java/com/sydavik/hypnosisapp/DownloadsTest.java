/*
 * Drives MainDrawerActivity's downloads screen under Robolectric and checks several things: the
 * rows its adapter holds, the server reply cached in the MyPREFERENCES1 preferences, search
 * filtering and first-run file renaming. Tests open the screen through the shared openDownloads
 * helper. They then read results either from the adapter's private filteredData list by reflection
 * (rows) or from the laid-out RecyclerView children (names). The cache and cached helpers write
 * and read the OfflineData key directly, so a test can seed a reply before the activity starts and
 * inspect what it stored afterwards. Order matters: going offline or seeding the cache has to
 * happen before the activity is built.
 */
package com.sydavik.hypnosisapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.scottyab.aescrypt.AESCrypt;
import com.sydavik.hypnosisapp.Activity.MainDrawerActivity;
import com.sydavik.hypnosisapp.Adapter.DownloadRecycleviewAdapter;
import com.sydavik.hypnosisapp.Pojo.DownlaodListModel;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** My Downloads list, search, and the history parsing and offline cache they rest on. */
@Config(qualifiers = "w400dp-h1600dp") // tall enough to lay out all 15 rows
public class DownloadsTest extends AppTest {

    /** The shown rows as "# name [type] file" (headers) or "name [type] file". */
    @SuppressWarnings("unchecked")
    static List<String> rows(MainDrawerActivity main) throws Exception {
        // filteredData is private, so reflection is the only way to read the list the adapter
        // actually shows; renaming that field breaks every test that calls rows.
        Field shown = DownloadRecycleviewAdapter.class.getDeclaredField("filteredData");
        shown.setAccessible(true);
        List<String> rows = new ArrayList<>();
        // The unchecked cast is why the method carries SuppressWarnings; main.adapter must not be
        // null here, or reading the instance field throws NullPointerException.
        for (DownlaodListModel m : (List<DownlaodListModel>) shown.get(main.adapter)) {
            // The "# " prefix keeps a header and an item row with the same name apart, so a
            // product without subproducts appears twice; empty type or file slots stay blank, as
            // in "# Kit [] ".
            rows.add((m.isHeader ? "# " : "") + m.lbl_downlaod_name + " [" + m.isPdfOrNot + "] " + m.fileName);
        }
        return rows;
    }

    /** The names on the laid-out rows. */
    static List<String> names(RecyclerView list) {
        List<String> names = new ArrayList<>();
        // Only laid-out children are read, so this reflects what the RecyclerView drew rather than
        // the adapter's count; the tall Config qualifier is what lets all 15 rows be laid out.
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.lbl_downlaod_name)).getText().toString());
        }
        return names;
    }

    private void cache(String response) {
        // commit writes synchronously, so the value is in place before the activity under test
        // reads it.
        app.getSharedPreferences("MyPREFERENCES1", Context.MODE_PRIVATE).edit().putString("OfflineData", response).commit();
    }

    private String cached() {
        // Returns null when nothing is cached, so callers that call contains on the result assume
        // a reply was stored.
        return app.getSharedPreferences("MyPREFERENCES1", Context.MODE_PRIVATE).getString("OfflineData", null);
    }

    @Test
    public void historyFromTheServerBecomesHeaderAndItemRows() throws Exception {
        final MainDrawerActivity main = openDownloads();
        // 15 is the header-plus-item row count the stubbed server history produces; the search
        // test below relies on the same total.
        assertEquals(15, main.adapter.getItemCount());
        assertEquals("My Downloads", main.mTitleText.getText().toString());
        // The profile names come from a separate request, so the test waits for them instead of
        // asserting right after opening.
        waitUntil(() -> "Anna".equals(main.firstname.getText().toString()));
        assertTrue(texts(main.findViewById(R.id.rv_download_list)).toString(), texts(main.findViewById(R.id.rv_download_list)).contains("Sleep & Relax"));
    }

    @Test
    public void historyParsingKeepsSubproductsMapsTypesAndDecodesHtmlNames() throws Exception {
        // Going offline first makes the activity fall back to the seeded cache instead of the
        // server, so the JSON below alone decides the rows.
        goOffline();
        cache("{\"error\":\"0\",\"auth\":\"true\",\"rev\":\"4\",\"latestrev\":\"4\",\"history\":["
                + "{\"prodid\":\"A-1\",\"prodname\":\"Tom &amp; Jerry\",\"downloadtype\":\"PDF\",\"filename\":\"Tom.pdf\",\"link\":\"u\"},"
                + "{\"prodid\":\"A-0\",\"prodname\":\"Kit\",\"subproducts\":[{\"name\":\"Kit Audio\",\"downloadtype\":\"mp3\",\"filename\":\"k.mp3\",\"link\":\"u\"}]},"
                + "{\"prodid\":\"A-2\",\"prodname\":\"Lone Book\",\"downloadtype\":\"epub\",\"filename\":\"Lone.epub\",\"link\":\"u\"},"
                + "{\"prodid\":\"A-3\",\"prodname\":\"Box\",\"downloadtype\":\"mp3\",\"subproducts\":["
                + "{\"name\":\"Box &lt;Audio&gt;\",\"prodid\":\"A-31\",\"downloadtype\":\"MP3\",\"filename\":\"a.mp3\",\"link\":\"u\"},"
                + "{\"name\":\"Box ePub\",\"prodid\":\"A-32\",\"downloadtype\":\"epub\",\"filename\":\"b.epub\",\"link\":\"u\"},"
                + "{\"name\":\"Box Kindle\",\"prodid\":\"A-33\",\"downloadtype\":\"mobi\",\"filename\":\"c.mobi\",\"link\":\"u\"},"
                + "{\"name\":\"Box Video\",\"prodid\":\"A-34\",\"downloadtype\":\"mp4\",\"filename\":\"d.mp4\",\"link\":\"u\"}]}]}");
        MainDrawerActivity main = openDownloads();
        // Traced from the reply: each product gives a header row, then one item for itself or one
        // per subproduct, in which case the header has no file name; rows keep the reply's order
        // even though A-0 follows A-1. PDF and MP3 are lower-cased, mp4 maps to an empty type, and
        // epub keeps its type only inside subproducts (Lone Book shows []). Escaped names are
        // decoded, so "Box &lt;Audio&gt;" becomes "Box <Audio>".
        assertEquals(Arrays.asList(
                "# Tom & Jerry [pdf] Tom.pdf", "Tom & Jerry [pdf] Tom.pdf", "# Kit [] ", "Kit Audio [mp3] k.mp3",
                "# Lone Book [] Lone.epub", "Lone Book [] Lone.epub",
                "# Box [mp3] ", "Box <Audio> [mp3] a.mp3", "Box ePub [epub] b.epub", "Box Kindle [mobi] c.mobi", "Box Video [] d.mp4"),
                rows(main));
    }

    @Test
    public void serverResponseIsCachedForOfflineUseAndWithoutCacheNoDataIsFound() throws Exception {
        // The online run both builds the rows and stores the server reply; a title from the
        // reply's last entry shows the whole reply was cached.
        List<String> online = rows(openDownloads());
        assertTrue(cached(), cached().contains("Better Sleep Book (Kindle)"));

        goOffline();
        // Offline, the same rows must come back from the cache alone, element for element.
        assertEquals(online, rows(openDownloads()));

        // putString with null removes the OfflineData key, so there is no cache to fall back on.
        cache(null);
        // With neither network nor cache the activity shows a toast and never creates its adapter.
        final MainDrawerActivity main = Robolectric.buildActivity(MainDrawerActivity.class).setup().get();
        waitUntil(() -> ShadowToast.showedToast("No Data Found"));
        assertNull(main.adapter);
    }

    @Test
    public void credentialsThatNoLongerDecryptAreAskedForAndRefused() throws Exception {
        // The credentials are encrypted with a different key from the one the sign-in screen uses,
        // so the activity cannot decrypt them.
        prefs().edit()
                .putString("user_email", AESCrypt.encrypt("another key", EMAIL))
                .putString("user_password", AESCrypt.encrypt("another key", PASSWORD))
                .commit();
        Robolectric.buildActivity(MainDrawerActivity.class).setup();
        // Waits for both the profile error and a cached reply, because the history request
        // completes independently of the profile toast.
        waitUntil(() -> ShadowToast.showedToast("Error getting profile details") && cached() != null);
        // The server's refusal is cached as received, with auth false.
        assertTrue(cached(), cached().contains("\"auth\":\"false\""));
    }

    @Test
    public void aFailedFirstLoadSaysSoAndLeavesSearchAndTheRenamingForLater() throws Exception {
        downloads().mkdirs();
        signIn();
        System.setProperty("stubs.dir", "no-store-here"); // the store server answers with an error
        try {
            final MainDrawerActivity main = Robolectric.buildActivity(MainDrawerActivity.class).setup().get();
            // Waiting for searchView as well as the toast ensures the menu exists before the
            // search button is clicked.
            waitUntil(() -> ShadowToast.showedToast("Something went wrong") && main.searchView != null);
            main.findViewById(R.id.action_search).performClick();
            ((TextView) main.searchView.findViewById(android.support.v7.appcompat.R.id.search_src_text)).setText("sleep");
            // A query typed while no adapter exists must neither create one nor crash.
            assertNull(main.adapter);
        } finally {
            // Clearing in finally keeps the error stub from leaking into later tests even when an
            // assertion fails.
            System.clearProperty("stubs.dir");
        }
        // last_version in app_name2 still reading its -1 default shows the first-run renaming did
        // not run after the failed load.
        assertEquals(-1, app.getSharedPreferences("app_name2", Context.MODE_PRIVATE).getInt("last_version", -1));
    }

    @Test
    public void refreshButtonFetchesTheHistoryAgain() throws Exception {
        MainDrawerActivity main = openDownloads();
        // The first adapter is kept so the wait below can tell when the refresh has replaced it.
        final DownloadRecycleviewAdapter first = main.adapter;
        // An empty cached history proves the refresh goes to the server: 15 rows and a cache
        // holding the server's titles come back, not the empty list.
        cache("{\"error\":\"0\",\"auth\":\"true\",\"rev\":\"4\",\"latestrev\":\"4\",\"history\":[]}");
        main.findViewById(R.id.btn_toolbar_refresh).performClick();
        waitUntil(() -> main.adapter != first);
        assertEquals(15, main.adapter.getItemCount());
        assertTrue(cached().contains("Relaxation Script"));
    }

    @Test
    public void firstRunRenamesFilesSavedUnderTheirOldNames() throws Exception {
        downloads().mkdirs();
        // Both files use names without separators; the first open renames them to the underscore
        // forms while keeping their contents.
        Files.write(new File(downloads(), "Sleep&Relax.mp3").toPath(), "song".getBytes());
        Files.write(new File(downloads(), "RelaxationScript.pdf").toPath(), "script".getBytes());
        openDownloads();
        assertEquals("song", new String(Files.readAllBytes(new File(downloads(), "Sleep_and_Relax.mp3").toPath())));
        assertEquals("script", new String(Files.readAllBytes(new File(downloads(), "Relaxation_Script.pdf").toPath())));
        // The old name must be gone, so the rename moves the file rather than copying it.
        assertFalse(new File(downloads(), "Sleep&Relax.mp3").exists());

        // later runs leave such names alone
        Files.write(new File(downloads(), "BetterSleepGuide.pdf").toPath(), "guide".getBytes());
        // The second open is a later run, so a file still under an old-style name is left as
        // written.
        openDownloads();
        assertTrue(new File(downloads(), "BetterSleepGuide.pdf").exists());
        assertFalse(new File(downloads(), "Better_Sleep_Guide.pdf").exists());
    }

    @Test
    public void searchFiltersRowsByNameIgnoringCaseAndEmptyQueryShowsAllAgain() throws Exception {
        final MainDrawerActivity main = openDownloads();
        main.findViewById(R.id.action_search).performClick();
        // This is the SearchView's inner text field; setting its text drives the filter as typing
        // would.
        final TextView query = main.searchView.findViewById(android.support.v7.appcompat.R.id.search_src_text);
        final RecyclerView list = main.findViewById(R.id.rv_download_list);
        query.setText("SLEEP");
        // Waits on both the adapter count and the laid-out children, so the names read next come
        // from rows already drawn.
        waitUntil(() -> main.adapter.getItemCount() == 7 && list.getChildCount() == 7);
        // Upper-case SLEEP matches mixed-case names, and both the header and the item of Sleep &
        // Relax match, giving 7 of the 15 rows.
        assertEquals(Arrays.asList("Sleep & Relax", "Sleep & Relax", "Better Sleep Bundle", "Better Sleep Audio",
                "Better Sleep Guide", "Better Sleep Book (ePub)", "Better Sleep Book (Kindle)"), names(list));
        // A query that matches nothing leaves no rows; the empty query then restores all 15,
        // including rows without the word.
        query.setText("zzz");
        waitUntil(() -> list.getChildCount() == 0);
        query.setText("");
        waitUntil(() -> list.getChildCount() == 15);
        assertTrue(names(list).contains("Stop Smoking CD Set"));
    }
}
