/*
 * Runs AppActivity against GameServer and checks both outcomes of startup. On a channel with an
 * event, the notice title appears, the event button shows, each opens its page in a dialog, and
 * the notice timer thread ends once the activity is destroyed. On another channel or with no
 * network, neither the button nor a notice appears. Conditions are polled with idleUntil because
 * the callbacks arrive from worker threads.
 */
package org.cocos2dx.lua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import util.AgainstStandIn;
import util.Ed_ShowNatice;

@RunWith(RobolectricTestRunner.class)
public class AppActivityTest extends AgainstStandIn {
    private static final String PAGE = "http://app.game-server.example:9448/tjmsAct/index.php";

    private static ActivityController<AppActivity> controller;

    /**
     * Resets the static isshowActiveUI first, since an earlier start in the same test can leave it
     * at 0. It returns the notice view and the event button, checking that the button starts
     * hidden.
     */
    private static View[] start() {
        AppActivity.isshowActiveUI = 1;
        controller = Robolectric.buildActivity(AppActivity.class).setup();
        AppActivity activity = controller.get();
        assertSame(activity, AppActivity.s_Activity);
        // The content view's first child is the layout built in onCreate: child 0 is the notice
        // text and child 1 the button.
        ViewGroup screen = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(View.GONE, screen.getChildAt(1).getVisibility());
        return new View[] {screen.getChildAt(0), screen.getChildAt(1)};
    }

    /**
     * The dialog's WebView is the first child of its own layout; its last loaded URL shows which
     * page the tap opened.
     */
    private static String openedUrl() {
        ViewGroup page = (ViewGroup) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
        return shadowOf((WebView) page.getChildAt(0)).getLastLoadedUrl();
    }

    /**
     * Matches the "Timer-" prefix that java.util.Timer gives its unnamed threads.
     */
    private static Set<Thread> timerThreads() {
        Set<Thread> timers = new HashSet<Thread>();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().startsWith("Timer-")) {
                timers.add(thread);
            }
        }
        return timers;
    }

    @Test
    public void startShowsNoticeAndEventButtonThatOpenEventPages() throws Exception {
        Set<Thread> before = timerThreads();
        View[] views = start();
        final TextView notice = (TextView) views[0];
        final View button = views[1];
        // The button and the title come from separate callbacks, so the wait covers whichever
        // arrives last.
        idleUntil(() -> button.getVisibility() == View.VISIBLE && notice.getText().length() > 0);
        assertEquals("冬季活动开启", notice.getText().toString());
        assertEquals(1, AppActivity.isshowActiveUI);

        button.performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(PAGE, openedUrl());
        notice.performClick();
        assertEquals(PAGE + "?notice=1", openedUrl());

        // Removing the threads that existed before the start leaves only timers started by this
        // activity; exactly one is expected.
        Set<Thread> noticeTimers = timerThreads();
        noticeTimers.removeAll(before);
        assertEquals(1, noticeTimers.size());
        controller.destroy();
        for (Thread timer : noticeTimers) {
            timer.join(5000);
            assertFalse("the notice timer outlived the activity", timer.isAlive());
        }
    }

    @Test
    public void channelWithoutEventOrOfflineGivesNoEntryAndNoNotice() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Sets the manifest channelId to 2002, for which GameServer lists neither an event nor
        // notices; isshowActiveUI is then expected to fall to 0 with an empty notice list.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData.putInt("channelId", 2002);
        final View[] other = start();
        idleUntil(() -> AppActivity.isshowActiveUI == 0 && "{\"result\":[]}".equals(Ed_ShowNatice.result));
        assertEquals(View.GONE, other[1].getVisibility());

        // With no active network the expected notice result is an empty string, so the notice text
        // stays empty and the button stays hidden.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        final View[] offline = start();
        idleUntil(() -> AppActivity.isshowActiveUI == 0 && "".equals(Ed_ShowNatice.result));
        assertEquals("", ((TextView) offline[0]).getText().toString());
        assertEquals(View.GONE, offline[1].getVisibility());
    }
}
