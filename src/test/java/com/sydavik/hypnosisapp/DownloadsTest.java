package com.sydavik.hypnosisapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sydavik.hypnosisapp.Activity.MainDrawerActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

/** J3 My Downloads list. */
public class DownloadsTest extends AppTest {

    @Test
    public void historyFromTheServerBecomesHeaderAndItemRows() throws Exception {
        signIn();
        final MainDrawerActivity main = Robolectric.buildActivity(MainDrawerActivity.class).setup().get();
        waitUntil(() -> main.adapter != null);
        assertEquals(15, main.adapter.getItemCount());
        assertEquals("My Downloads", main.mTitleText.getText().toString());
        waitUntil(() -> "Anna".equals(main.firstname.getText().toString()));
        assertTrue(texts(main.findViewById(R.id.rv_download_list)).toString(), texts(main.findViewById(R.id.rv_download_list)).contains("Sleep & Relax"));
    }
}
