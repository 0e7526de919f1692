/*
 * Builds a vertical screen with two views: a notice text, which opens the current notice page in a
 * WebViewDialog when tapped, and a hidden event button, which opens the event page. On creation
 * the activity registers itself as the callback for Ed_ShowActive, started on the UI thread, and
 * for Ed_ShowNatice, started on a new thread. Their callbacks then reveal the button or fill in
 * the notice title. Static fields give code outside the activity the current instance and the last
 * reward.
 */
package org.cocos2dx.lua;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import util.Ed_ShowActive;
import util.Ed_ShowNatice;
import util.WebViewDialog;

/**
 * 启动界面：游戏画面由引擎绘制（不在本项目中），这里只有公告栏和活动按钮
 */
public class AppActivity extends Activity implements Ed_ShowActive.ActCallback, Ed_ShowNatice.NaticeCallback {
    public static Activity s_Activity;
    /** 1：活动入口可显示，服务器说没有活动或无网络时为 0 */
    public static int isshowActiveUI = 1;
    /** 最近一次兑换得到的奖励 "k^k_v^v"，交给游戏 */
    public static String activeInfor;

    private static final String ACTIVE_URL = "http://app.game-server.example:9448/tjmsAct/index.php";

    private TextView mNaticeView;
    private Button mActiveButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each creation overwrites s_Activity with the newest instance, which the test checks with
        // assertSame.
        s_Activity = this;

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        mNaticeView = new TextView(this);
        mNaticeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new WebViewDialog(AppActivity.this, Ed_ShowNatice.wap).show();
            }
        });
        layout.addView(mNaticeView);
        mActiveButton = new Button(this);
        mActiveButton.setText("活动");
        mActiveButton.setVisibility(View.GONE);
        mActiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new WebViewDialog(AppActivity.this, ACTIVE_URL).show();
            }
        });
        layout.addView(mActiveButton);
        setContentView(layout);

        Ed_ShowActive.init(this, this);
        // Ed_ShowNatice.init runs off the UI thread, so openNatice must post its text change
        // through runOnUiThread instead of touching the view directly.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Ed_ShowNatice.init(AppActivity.this, AppActivity.this);
            }
        }).start();
    }

    @Override
    protected void onDestroy() {
        // The null check covers a destroy that comes before naticeThread exists; the test expects
        // the notice timer thread to end once the activity is destroyed.
        if (Ed_ShowNatice.naticeThread != null) {
            Ed_ShowNatice.naticeThread.halt();
        }
        super.onDestroy();
    }

    @Override
    public void openActivity() {
        mActiveButton.setVisibility(View.VISIBLE);
    }

    @Override
    public void openNatice() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mNaticeView.setText(Ed_ShowNatice.title);
            }
        });
    }

    /**
     * Besides storing the reward, this logs it; the exchange tests wait for activeInfor to become
     * non-null to know a reward arrived.
     */
    public static void SetActiveInfor(String infor) {
        activeInfor = infor;
        Log.i("AppActivity", "SetActiveInfor " + infor);
    }
}
