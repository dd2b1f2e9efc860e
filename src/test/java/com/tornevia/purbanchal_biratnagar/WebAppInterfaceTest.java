/*
 * Robolectric tests that call WebActivity's "Android" bridge directly, as page script would, and
 * check the database rows, toasts, page loads and activity restarts that follow. Each test gets a
 * fresh activity from WebActivityTest.launch() and takes the bridge object from the WebView
 * shadow. Some toasts appear only after background work, so awaitToast polls for them, while
 * toasts shown at once are asserted directly.
 */
package com.tornevia.purbanchal_biratnagar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.os.Looper;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The "Android" bridge as the page calls it. Following needs stubs/SchoolServer.java running. */
@RunWith(RobolectricTestRunner.class)
public class WebAppInterfaceTest {
    private WebActivity activity;
    private WebView view;
    /**
     * Cast to the nested bridge class so its methods can be called without a JavaScript engine.
     */
    private WebActivity.WebAppInterface android;

    @Before
    public void launch() {
        activity = WebActivityTest.launch().get();
        view = WebActivityTest.webView(activity);
        android = (WebActivity.WebAppInterface) shadowOf(view).getJavascriptInterface("Android");
    }

    /**
     * Counts the rows getStudent returns for the key; try-with-resources closes the cursor after
     * each call.
     */
    private int students(String key) {
        try (Cursor row = activity.myDb.getStudent(key)) {
            return row.getCount();
        }
    }

    /**
     * Tries up to 200 times with 50 ms pauses, about 10 s in all, idling the main looper each
     * round so work posted to the main thread can show its toast; on timeout it fails naming the
     * missing text.
     */
    private void awaitToast(String text) throws InterruptedException {
        for (int i = 0; i < 200 && !ShadowToast.showedToast(text); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("no toast " + text, ShadowToast.showedToast(text));
    }

    @Test
    public void followAndUnfollowStudent() throws InterruptedException {
        // The same follow is sent twice; one stored row and a single "Subscribed" toast show that
        // repeating an existing follow does nothing.
        android.remember("stu42", "Ram", "Student", "true");
        android.remember("stu42", "Ram", "Student", "true");
        assertEquals(1, students("stu42"));
        assertEquals(1, ShadowToast.shownToastCount());
        assertTrue(ShadowToast.showedToast("Subscribed stu42"));
        // "Done !!" arrives later, so it is awaited instead of asserted, and reset clears the
        // toast record before the unfollow checks.
        awaitToast("Done !!");
        ShadowToast.reset();

        // Unfollowing deletes the row and is expected to restart from MainActivity and finish this
        // activity.
        android.remember("stu42", "Ram", "Student", "false");
        assertEquals(0, students("stu42"));
        assertTrue(ShadowToast.showedToast("UnSubscribed stu42"));
        assertEquals(MainActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
        awaitToast("Done !!");
    }

    @Test
    public void savedTransportComesBackWithoutGpsSubscribesNothing() {
        // With an empty gpsId the transport is still saved and handed back to the page through
        // getUrl, but "Saved !!" is the only toast, so no stop topic is subscribed.
        android.saveTransport("7", "", "stopA", "stopB", "07:10", "15:30", "0111110");
        // The javascript: load runs only once the main looper does, so the looper is idled before
        // the URL is checked.
        shadowOf(Looper.getMainLooper()).idle();
        String saved = "javascript:getUrl('/Mobile/Student/Transport?id=7&gpsId=&pickUp=stopA"
                + "&dropOff=stopB&pick_time=07:10&drop_time=15:30&week_days=0111110')";
        assertEquals(saved, shadowOf(view).getLastLoadedUrl());
        assertTrue(ShadowToast.showedToast("Saved !!"));
        assertEquals(1, ShadowToast.shownToastCount());

        // getTransport rebuilds the same query from the stored values with the id it is given,
        // which the test shows by swapping id=7 for id=8.
        android.getTransport("8");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(saved.replace("id=7", "id=8"), shadowOf(view).getLastLoadedUrl());
    }

    @Test
    public void changedStopMovesItsTopic() {
        // With a gpsId, both the pick-up and drop-off stops become subscribed topics.
        android.saveTransport("7", "bus1", "stopA", "stopB", "07:10", "15:30", "0111110");
        assertTrue(ShadowToast.showedToast("Subscribed stopA"));
        assertTrue(ShadowToast.showedToast("Subscribed stopB"));

        // Only the changed pick-up stop moves: stopA is unsubscribed, stopC subscribed and stopB
        // left alone; the new stop is stored under "pickUp" and, unlike unfollowing a student,
        // nothing restarts.
        android.saveTransport("7", "bus1", "stopC", "stopB", "07:10", "15:30", "0111110");
        assertTrue(ShadowToast.showedToast("UnSubscribed stopA"));
        assertTrue(ShadowToast.showedToast("Subscribed stopC"));
        assertFalse(ShadowToast.showedToast("UnSubscribed stopB"));
        assertEquals("stopC", activity.myDb.getSettings("pickUp"));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());
    }
}
