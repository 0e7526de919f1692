/*
 * Opens the event page in a WebViewDialog over AppActivity while GameServer runs, and checks the
 * dialog's layout, link handling, back key and error messages. It also checks the exchange flow:
 * an exchange link asks for confirmation or a code, queries the server and, on success, closes the
 * page and stores the reward in AppActivity.activeInfor. Failures and refusals show a toast and
 * keep the page open.
 */
package util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import org.cocos2dx.lua.AppActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WebViewDialogTest extends AgainstStandIn {
    private static final String PAGE = "http://app.game-server.example:9448/tjmsAct/index.php";
    private AppActivity activity;
    private WebViewDialog dialog;

    @Before
    public void openPage() {
        activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        // activeInfor is static and outlives each activity, so it is cleared here; a wait for it
        // to become non-null then means this test's exchange succeeded.
        AppActivity.activeInfor = null;
        dialog = new WebViewDialog(activity, PAGE);
        dialog.show();
    }

    private ViewGroup page() {
        // The dialog's own layout is the first child of its content view: the WebView is child 0,
        // the spinner child 1 and the exit bar the last child.
        return (ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
    }

    private ImageButton exitButton(ViewGroup page) {
        // The exit button sits two groups deep inside the layout's last child.
        return (ImageButton) ((ViewGroup) ((ViewGroup) page.getChildAt(page.getChildCount() - 1)).getChildAt(0)).getChildAt(0);
    }

    private void follow(String url) {
        // Calls the WebViewClient directly, as a tapped link would, since no page is rendered.
        shadowOf(dialog.mWebView).getWebViewClient().shouldOverrideUrlLoading(dialog.mWebView, url);
    }

    /**
     * Follows the link, confirms the alert that appears and waits for a reward; the page must
     * already be closed by then.
     */
    private String exchange(String link) throws Exception {
        follow(link);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil(() -> AppActivity.activeInfor != null);
        assertFalse(dialog.isShowing());
        return AppActivity.activeInfor;
    }

    private void enterCode(String code) {
        follow("exchange://2");
        AlertDialog al = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(al).getView()).setText(code);
        al.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private void awaitToast(String text) throws Exception {
        idleUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void showsPageSpinnerAndExitBarAndFollowsLinksInPlace() {
        ViewGroup page = page();
        WebView web = (WebView) page.getChildAt(0);
        assertEquals(PAGE, shadowOf(web).getLastLoadedUrl());
        // Finishing the load hides the spinner. An ordinary http link then loads inside the same
        // WebView instead of leaving the dialog.
        shadowOf(web).getWebViewClient().onPageFinished(web, PAGE);
        assertEquals(View.GONE, page.getChildAt(1).getVisibility());

        follow("http://app.game-server.example:9448/tjmsAct/rules.php");
        assertEquals("http://app.game-server.example:9448/tjmsAct/rules.php", shadowOf(web).getLastLoadedUrl());

        exitButton(page).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void backGoesBackInHistoryThenCloses() {
        WebView web = dialog.mWebView;
        shadowOf(web).setCanGoBack(true);
        // With history, back steps the page back once and keeps the dialog open; without history,
        // back closes the dialog.
        dialog.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertTrue(dialog.isShowing());

        shadowOf(web).setCanGoBack(false);
        dialog.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void loadErrorOrOfflineShowsMessage() {
        WebView web = dialog.mWebView;
        // A load error replaces child 0 with a message wrapped in asterisks; a dialog opened with
        // no network starts with the same message without the asterisks.
        shadowOf(web).getWebViewClient().onReceivedError(web, -2, "host lookup", PAGE);
        assertEquals("***连接失败,请检查网络或返回重试***", ((TextView) page().getChildAt(0)).getText().toString());
        shadowOf(web).setCanGoBack(true);

        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        dialog = new WebViewDialog(activity, PAGE);
        dialog.show();
        assertEquals("连接失败,请检查网络或返回重试", ((TextView) page().getChildAt(0)).getText().toString());
        dialog.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(dialog.isShowing());
        // A closed dialog can be shown again, and its exit button still closes it.
        dialog.show();
        exitButton(page()).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void eggsExchangeClosesPageAndHandsRewardToGame() throws Exception {
        // The expected value is the string AppActivity receives, not the server's raw reply for
        // this aid.
        assertEquals("1^11_50^2", exchange("exchange://1"));
    }

    @Test
    public void wheelAndOtherLinksExchangeOnTheirOwnPages() throws Exception {
        assertEquals("3_100", exchange("exchange://4"));
        // Cleared again so that the second wait needs a new reward; the page is shown again
        // because the first exchange closed it.
        AppActivity.activeInfor = null;
        dialog.show();
        assertEquals("2^4_5^1", exchange("exchange://7"));
    }

    @Test
    public void failedExchangeTellsUserAndKeepsPage() throws Exception {
        // With the server down, both a confirmed exchange and a code exchange show the same
        // failure toast, keep the page open and store no reward.
        stopServer();
        try {
            follow("exchange://1");
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            awaitToast("兑换失败,请检查网络或返回重试");
            enterCode("WINTER2026");
            idleUntil(() -> ShadowToast.shownToastCount() == 2);
            assertEquals("兑换失败,请检查网络或返回重试", ShadowToast.getTextOfLatestToast());
            assertTrue(dialog.isShowing());
            assertNull(AppActivity.activeInfor);
        } finally {
            // Restarts the server in finally, so later tests in the class and the @AfterClass stop
            // still find a running server.
            startServer();
        }
    }

    @Test
    public void exchangeCodeAnswers() throws Exception {
        // Empty, unknown and already-used codes each give their own toast and keep the page.
        // GameServer keeps used codes in a static set that survives restarts, so the valid code
        // succeeds only once per JVM; the failure test does not use it up, because its server is
        // down.
        enterCode("");
        awaitToast("兑奖码不能为空");
        enterCode("NOSUCHCODE");
        awaitToast("抱歉，无效兑换码!");
        enterCode("AUTUMN2026");
        awaitToast("该兑换码已使用");
        assertTrue(dialog.isShowing());

        enterCode("WINTER2026");
        idleUntil(() -> AppActivity.activeInfor != null);
        assertEquals("1^11_20^5", AppActivity.activeInfor);
        // A second use of a code that just succeeded is refused as already used.
        enterCode("WINTER2026");
        awaitToast("该兑换码已使用");
    }
}
