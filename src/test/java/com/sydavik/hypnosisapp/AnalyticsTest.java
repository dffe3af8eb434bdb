package com.sydavik.hypnosisapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import com.google.android.gms.analytics.Tracker;
import com.sydavik.hypnosisapp.Activity.AnalyticsApplication;
import com.sydavik.hypnosisapp.Activity.MainDrawerActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** J18 analytics events. */
@Config(shadows = AnalyticsTest.SentHits.class)
public class AnalyticsTest extends AppTest {

    /** Records the hits the app hands to its tracker (Google Analytics itself sends nothing here). */
    @Implements(Tracker.class)
    public static class SentHits {
        static final List<Map<String, String>> sent = new ArrayList<>();

        @Implementation
        protected void send(Map<String, String> hit) {
            sent.add(hit);
        }
    }

    @Test
    public void openingADownloadedEbookIsSentAsAnEvent() throws Exception {
        signIn();
        File book = new File(downloads(), "Better_Sleep_Book.epub");
        book.getParentFile().mkdirs();
        Files.write(book.toPath(), new byte[] {1, 2, 3});
        final MainDrawerActivity main = Robolectric.buildActivity(MainDrawerActivity.class).setup().get();
        waitUntil(() -> main.adapter != null);
        RecyclerView list = main.findViewById(R.id.rv_download_list);
        list.scrollToPosition(7);
        shadowOf(Looper.getMainLooper()).idle();
        SentHits.sent.clear();
        list.findViewHolderForAdapterPosition(7).itemView.performClick();
        assertEquals("epub_played", SentHits.sent.get(0).get("&ea"));
        assertEquals("Better_Sleep_Book.epub", SentHits.sent.get(0).get("&el"));
    }

    @Test
    public void theAppAndItsHelpersShareOneTracker() {
        Tracker tracker = ((AnalyticsApplication) app).getDefaultTracker();
        assertSame(tracker, ((AnalyticsApplication) app).getDefaultTracker());
        assertSame(tracker, new AnalyticsApplication().getDefaultTracker());
    }
}
