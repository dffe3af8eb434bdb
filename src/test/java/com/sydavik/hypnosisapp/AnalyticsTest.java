/*
 * Checks that opening an ebook row sends an event hit through the shared tracker, and that every
 * AnalyticsApplication instance hands out the same tracker.
 */
package com.sydavik.hypnosisapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.view.View;

import com.google.android.gms.analytics.Tracker;
import com.sydavik.hypnosisapp.Activity.AnalyticsApplication;
import com.sydavik.hypnosisapp.Activity.MainDrawerActivity;

import org.junit.Test;

/** Analytics events (the logout and shop-visit events: DrawerTest). */
public class AnalyticsTest extends AppTest {

    @Test
    public void openingADownloadedEbookIsSentAsAnEvent() throws Exception {
        MainDrawerActivity main = openDownloads("Better_Sleep_Book.epub");
        View book = row(main, 7);
        // Cleared after setup, so hits sent while the screen opened do not sit at index 0.
        SentHits.sent.clear();
        book.performClick();
        assertEquals("epub_played", SentHits.sent.get(0).get("&ea"));
        assertEquals("Better_Sleep_Book.epub", SentHits.sent.get(0).get("&el"));
    }

    @Test
    public void theAppAndItsHelpersShareOneTracker() {
        Tracker tracker = ((AnalyticsApplication) app).getDefaultTracker();
        assertSame(tracker, ((AnalyticsApplication) app).getDefaultTracker());
        // A bare instance, never passed through onCreate, still returns the tracker because the
        // field is static.
        assertSame(tracker, new AnalyticsApplication().getDefaultTracker());
    }
}
