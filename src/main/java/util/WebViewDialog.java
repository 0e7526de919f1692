/*
 * Shows a full-screen dialog that loads a given page in a WebView, with a spinner and a bottom
 * exit bar. If NetStateManager reports no connection, it shows a failure text with the same bar
 * instead. Links starting with "exchange" are caught by QMWebViewClient, which asks the user to
 * confirm or enter a code and then starts one of the four exchange_* methods. Each method posts
 * fields to the server on a worker thread and hands the reply to readResult. On the main thread,
 * readResult parses the "|"-separated reply with getMapByString, closes this dialog and passes a
 * flattened key/value string to AppActivity.SetActiveInfor.
 */
package util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cybt.xcmtjms.R;

import java.util.HashMap;
import java.util.Map;

import org.cocos2dx.lua.AppActivity;

public class WebViewDialog extends Dialog {
    private String mUrl;
    /**
     * 用于显示进度及网页加载时间过长时执行的操作
     */
    private ProgressBar mProgressBar;

    /**
     * Builds the whole view tree at construction time, so the network check happens once, when the
     * dialog is created, not when it is shown. mWebView and mProgressBar are only created on the
     * online path.
     */
    public WebViewDialog(Context context, String url) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        //设置Webview要显示的网页
        mUrl = url;
        RelativeLayout rl = new RelativeLayout(getContext());
        // 将Webview添加至dialog中
        if (NetStateManager.isOnline(getContext())) {
            // Online path: attaching QMWebViewClient here is what routes page events and link
            // clicks through this dialog. JavaScript is enabled so that pages can run their
            // scripts.
            mWebView = new WebView(getContext());
            mWebView.setWebViewClient(new QMWebViewClient());
            mWebView.setWebChromeClient(new WebChromeClient());
            mWebView.setVerticalScrollBarEnabled(false);
            WebSettings settings = mWebView.getSettings();
            settings.setJavaScriptEnabled(true);//设置使用够执行JS脚本
            settings.setCacheMode(WebSettings.LOAD_NORMAL);//设置缓存

            // The spinner starts visible so it covers the time before the first onPageStarted
            // callback arrives.
            mProgressBar = new ProgressBar(getContext(), null, android.R.attr.progressBarStyleLarge);
            mProgressBar.setVisibility(View.VISIBLE);
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.addRule(RelativeLayout.CENTER_IN_PARENT);
            mProgressBar.setLayoutParams(lp);

            // Children are added in drawing order: the WebView fills the parent, then the centred
            // spinner and the bottom bar are drawn on top of it.
            rl.addView(mWebView, ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
            rl.addView(mProgressBar);
            rl.addView(getBottomToolsBar());
            setContentView(rl);
            // Loading starts only after the content view is set, so the client callbacks always
            // find mProgressBar in place.
            mWebView.loadUrl(mUrl);
        } else {
            // Offline path: no WebView or spinner is created, so mWebView stays null and onKeyDown
            // falls through to dismiss.
            TextView mTextView = new TextView(getContext());
            mTextView.setText("连接失败,请检查网络或返回重试");

            RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            lp1.addRule(RelativeLayout.CENTER_IN_PARENT);
            rl.addView(mTextView, lp1);
            rl.setBackgroundColor(Color.WHITE);
            rl.addView(getBottomToolsBar());
            setContentView(rl);
        }
        // The window size is set after setContentView so the dialog fills the screen instead of
        // wrapping its content.
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    /**
     * The null initializer runs after super() but before the rest of the constructor body, so it
     * never overwrites the WebView assigned there.
     */
    WebView mWebView = null;

    /**
     * Consumes every key event by always returning true. Back with page history steps back inside
     * the WebView; any other case, including other keys, closes the dialog.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (KeyEvent.KEYCODE_BACK == keyCode && mWebView != null && mWebView.canGoBack()) {/**
         * 如果按返回键，且可回退
         */
            mWebView.goBack();
            /**
             * 后退至上一个历史记录
             */
        }
        else{
            dismiss();
        }
        return true;
    }

    /**
     * 添加返回按钮，并设置按钮的事件
     */
    private View getBottomToolsBar() {
        // Builds a new bar on every call, which lets the constructor and onReceivedError each
        // attach a fresh bar to their own layout. The bar is pinned to the parent's bottom and is
        // 44dp tall, converted with DensityUtil.
        RelativeLayout mBottomLayout = new RelativeLayout(getContext());
        RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, DensityUtil.DipToPixels(getContext(), 44));
        lp2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        mBottomLayout.setBackgroundResource(R.drawable.lcwx_banner);
        mBottomLayout.setLayoutParams(lp2);
        LinearLayout mLayout = new LinearLayout(getContext());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        mLayout.setOrientation(LinearLayout.HORIZONTAL);
        mBottomLayout.addView(mLayout, lp);
        ImageButton mImageButton = new ImageButton(getContext());
        mImageButton.setBackgroundResource(android.R.color.transparent);
        mImageButton.setImageResource(R.drawable.lcwx_exit);
        lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // With weight 1 as the only weighted child, the button takes all the horizontal space, so
        // its image sits centred in the bar.
        lp.weight = 1.0f;
        mLayout.addView(mImageButton, lp);
        mImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        // Swaps the button image on press and release to give pressed feedback.
        mImageButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                ImageButton button = (ImageButton) view;
                if (button.isEnabled()) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN)
                        button.setImageResource(R.drawable.lcwx_exit_on);
                    else if (event.getAction() == MotionEvent.ACTION_UP)
                        button.setImageResource(R.drawable.lcwx_exit);
                }
                // Returning false leaves the event unconsumed, so the click listener above still
                // fires and dismisses the dialog.
                return false;
            }
        });
        return mBottomLayout;
    }

    /**
     * 继承WebViewClient()，用以完成网页中链接的操作
     */
    private class QMWebViewClient extends WebViewClient {
        /**
         * Every new navigation shows the spinner again. bringToFront keeps it above the WebView,
         * which fills the same layout.
         */
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            mProgressBar.setVisibility(View.VISIBLE);
            mProgressBar.bringToFront();
        }

        /**
         * Replaces the whole content view with a white failure screen and a new bottom bar. The
         * WebView is no longer shown, although mWebView still refers to it, so onKeyDown can still
         * call goBack on it.
         */
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            RelativeLayout rl = new RelativeLayout(getContext());
            TextView mTextView = new TextView(getContext());
            mTextView.setText("***连接失败,请检查网络或返回重试***");

            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.addRule(RelativeLayout.CENTER_IN_PARENT);
            rl.addView(mTextView, lp);
            rl.setBackgroundColor(Color.WHITE);
            rl.addView(getBottomToolsBar());
            setContentView(rl);
        }

        /**
         * Hides the spinner once any page finishes, including pages loaded through
         * shouldOverrideUrlLoading.
         */
        @Override
        public void onPageFinished(WebView view, String url) {
            mProgressBar.setVisibility(View.GONE);
        }

        /**
         * 拦截以 exchange 开头的链接并弹出对应的兑换对话框，其他链接在当前 WebView 中打开。
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Always returns true, so the WebView never handles a link itself. Non-exchange links
            // are loaded explicitly, and exchange links never navigate.
            if (url.startsWith("exchange")) {
                // The key is everything from index 11 onward. For example, "exchange" followed by
                // three more characters and then "4" gives key "4". A URL of 11 characters or
                // fewer is silently ignored.
                if (url.length() > 11) {
                    final String key = url.substring(11);
                    // Keys "1" and "4" go to their own endpoints, and "2" asks for a code. Every
                    // other key, such as "3" or "12", goes to exchange_all with the key as aid.
                    if ("1".equals(key)) {
                        AlertDialog alertDialog = new AlertDialog.Builder(getContext())
                                .setTitle("温馨提示")
                                .setMessage("确认兑换奖品？")
                                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        exchange_zajindan(key);
                                    }
                                })
                                .setNegativeButton("取消", null)
                                .create();
                        alertDialog.show();
                    } else if ("2".equals(key)) {
                        final EditText edit = new EditText(getContext());
                        AlertDialog al = new AlertDialog.Builder(getContext())
                                .setTitle("兑换码兑换").setView(edit)
                                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Concatenating with "" turns the Editable into a String.
                                        // Only an exactly empty entry is rejected, so input made
                                        // only of spaces is still sent.
                                        String awardCode = edit.getText() + "";
                                        if (awardCode.equals("")) {
                                            Toast.makeText(getContext(), "兑奖码不能为空", Toast.LENGTH_SHORT).show();
                                        } else {
                                            exchange_duihuan(awardCode);
                                        }
                                    }
                                }).setNegativeButton("取消", null).create();
                        al.show();
                    } else if ("4".equals(key)) {
                        AlertDialog alertDialog = new AlertDialog.Builder(getContext())
                                .setTitle("温馨提示")
                                .setMessage("确认兑换奖品？")
                                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        exchange_zhuanpan(key);
                                    }
                                })
                                .setNegativeButton("取消", null)
                                .create();
                        alertDialog.show();
                    } else {
                        AlertDialog alertDialog = new AlertDialog.Builder(getContext())
                                .setTitle("温馨提示")
                                .setMessage("确认兑换奖品？")
                                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        exchange_all(key);
                                    }
                                })
                                .setNegativeButton("取消", null)
                                .create();
                        alertDialog.show();
                    }
                }
            } else {//调转到其他链接，防止回退至错误页面
                view.loadUrl(url);
            }
            return true;
        }
    }

    final Runnable mnewtoast = new Runnable() {
        @Override
        public void run() {
            Toast.makeText(getContext(), "使用三分钟即可获得积分", Toast.LENGTH_LONG).show();
        }
    };

    final Runnable mMakeNotice = new Runnable() {
        public void run() {
            Toast.makeText(getContext(), "应用已经开始下载", Toast.LENGTH_LONG).show();
        }
    };

    final Runnable mDuplicateDownload = new Runnable() {
        public void run() {
            Toast.makeText(getContext(), "该应用已经在下载中，不需重复下载", Toast.LENGTH_LONG).show();
        }
    };

    final Runnable mInstalledApp = new Runnable() {
        public void run() {
            Toast.makeText(getContext(), "该应用已经安装过", Toast.LENGTH_SHORT).show();
        }
    };

    private String urp = "";

    //砸金蛋兑换
    public void exchange_zajindan(final String key) {
        // The spinner cannot be dismissed by touching outside it, so it stays up until the worker
        // thread dismisses it after the request.
        final ProgressDialog pd1 = new ProgressDialog(getContext());
        pd1.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        pd1.setMessage("处理中...");
        pd1.setCanceledOnTouchOutside(false);
        pd1.show();
        new Thread() {
            @Override
            public void run() {
                String res = null;
                // Any exception from reading the phone data or from the POST is swallowed, leaving
                // res null; readResult then shows the network-failure toast.
                try {
                    String url = "http://app.game-server.example:9448/tjmsAct/eggs/isExchange.php";
                    Map<String, Object> m = new HashMap<String, Object>();
                    m.put("aid", key);
                    m.put("ProID", "8");
                    m.put("imsi", TelephoneUtils.getIMSI(getContext()));
                    m.put("ChannelID", TelephoneUtils.getChannelID(AppActivity.s_Activity, "channelId"));
                    res = ApiClient.http_post(url, m, null);
                } catch (Exception e) {
                }
                Log.i("EDLOG", "天降美食活动-砸金蛋 res = " + res);
                pd1.dismiss();
                readResult(res);
            }
        }.start();
    }

    //兑换
    public void exchange_duihuan(final String awardCode) {
        // Same request pattern as exchange_zajindan, but it sends the user's code as awardCode
        // instead of an aid.
        final ProgressDialog pd1 = new ProgressDialog(getContext());
        pd1.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        pd1.setMessage("处理中...");
        pd1.setCanceledOnTouchOutside(false);
        pd1.show();
        new Thread() {
            @Override
            public void run() {
                String res = null;
                try {
                    String url = "http://app.game-server.example:9448/tjmsAct/Exchange/isExchange.php";
                    Map<String, Object> m = new HashMap<String, Object>();
                    m.put("imsi", TelephoneUtils.getIMSI(getContext()));
                    m.put("ProID", "8");
                    m.put("ChannelID", TelephoneUtils.getChannelID(AppActivity.s_Activity, "channelId"));
                    m.put("awardCode", awardCode);
                    res = ApiClient.http_post(url, m, null);
                } catch (Exception e) {
                }
                Log.i("EDLOG", "天降美食活动-兑换码 res = " + res);
                final String theRes = res;
                // The reply is checked on the main thread because it may show toasts. The strings
                // "0" and "-1" get their own messages, and any other reply, including null, goes
                // to readResult.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        pd1.dismiss();
                        if ("0".equals(theRes)) {
                            Toast.makeText(getContext(), "该兑换码已使用", Toast.LENGTH_SHORT).show();
                        } else if ("-1".equals(theRes)) {
                            Toast.makeText(getContext(), "抱歉，无效兑换码!", Toast.LENGTH_SHORT).show();
                        } else {
                            // readResult posts to the main looper again, so its parsing runs one
                            // message later than this check.
                            readResult(theRes);
                        }
                    }
                });

            }
        }.start();
    }

    //转盘
    public void exchange_zhuanpan(final String key) {
        // Same flow as exchange_zajindan, posting the key as aid to the award endpoint.
        final ProgressDialog pd1 = new ProgressDialog(getContext());
        pd1.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        pd1.setMessage("处理中...");
        pd1.setCanceledOnTouchOutside(false);
        pd1.show();
        new Thread() {
            @Override
            public void run() {
                String res = null;
                try {
                    String url = "http://app.game-server.example:9448/tjmsAct/award/isExchange.php";
                    Map<String, Object> m = new HashMap<String, Object>();
                    m.put("imsi", TelephoneUtils.getIMSI(getContext()));
                    m.put("aid", key);
                    m.put("ProID", "8");
                    m.put("ChannelID", TelephoneUtils.getChannelID(AppActivity.s_Activity, "channelId"));
                    res = ApiClient.http_post(url, m, null);
                } catch (Exception e) {
                }
                Log.i("EDLOG", "天降美食活动-转盘 res = " + res);
                pd1.dismiss();
                readResult(res);
            }
        }.start();
    }

    //全部通用
    public void exchange_all(final String key) {
        // Fallback for every key other than "1", "2" and "4"; posts the key as aid to the allAct
        // endpoint.
        final ProgressDialog pd1 = new ProgressDialog(getContext());
        pd1.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        pd1.setMessage("处理中...");
        pd1.setCanceledOnTouchOutside(false);
        pd1.show();
        new Thread() {
            @Override
            public void run() {
                String res = null;
                try {
                    String url = "http://app.game-server.example:9448/tjmsAct/allAct/isExchange.php";
                    Map<String, Object> m = new HashMap<String, Object>();
                    m.put("aid", key);
                    m.put("ProID", "8");
                    m.put("imsi", TelephoneUtils.getIMSI(getContext()));
                    m.put("ChannelID", TelephoneUtils.getChannelID(AppActivity.s_Activity, "channelId"));
                    res = ApiClient.http_post(url, m, null);
                    Log.i("EDLOG", "res " + res);
                } catch (Exception e) {
                }
                Log.i("EDLOG", "天降美食活动-所有 res = " + res);
                pd1.dismiss();
                readResult(res);
            }
        }.start();
    }

    /**
     * Can be called from any thread because all of its work is posted to the main looper.
     */
    private void readResult(final String result) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // A null reply keeps the dialog open so the user can retry. Any non-null reply,
                // even an empty one, closes it.
                if (result == null) {
                    Toast.makeText(getContext(), "兑换失败,请检查网络或返回重试", Toast.LENGTH_SHORT).show();
                    return;
                }
                WebViewDialog.this.dismiss();
                HashMap<CharSequence, CharSequence> m = getMapByString(result);
                String keys = "";
                String values = "";
                // Joins keys and values with "^" in the same iteration order, so they stay paired
                // by position. For example, a reply "a1|b2" gives the map {a=1, b=2}, which
                // becomes "a^b_1^2" if a comes first. HashMap order is not fixed, so the pairing
                // by position is the only guarantee. An empty map yields "_".
                for (Map.Entry<CharSequence, CharSequence> entry : m.entrySet()) {
                    // Keys are single characters from getMapByString, so this turns the key "6"
                    // into "11" and leaves every other key as it is.
                    String key = entry.getKey().toString().replace("6","11");
                    if (keys == null || "".equals(keys)) {
                        keys = key;
                        values = "" + entry.getValue();
                    } else {
                        keys = keys + "^" + key;
                        values = values + "^" + entry.getValue();
                    }
                }
                AppActivity.SetActiveInfor(keys + "_" + values);
            }
        });
    }

    /**
     * Splits the reply on "|". In each segment, the first character is the key and the rest is the
     * value; for example "a1|b23" gives a=1 and b=23. If a key appears twice, the later segment
     * wins. A null or empty input returns an empty map.
     */
    private HashMap<CharSequence, CharSequence> getMapByString(String line) {
        HashMap<CharSequence, CharSequence> hashMap = new HashMap<CharSequence, CharSequence>();
        CharSequence sLine, index, value;
        while (line != null && !"".equals(line)) {
            try {
                // Each pass cuts off one segment and shortens line. The loop ends when no "|" is
                // left (line set to null) or when a trailing "|" leaves line empty.
                if (line.contains("|")) {
                    sLine = "" + line.subSequence(0, line.indexOf("|"));
                    line = "" + line.subSequence(line.indexOf("|") + 1, line.length());
                } else {
                    sLine = line;
                    line = null;
                }
                if (sLine != null || "".equals(sLine)) {
                    // An empty segment, such as the middle of "a1||b2", makes subSequence throw.
                    // The catch below skips that segment, and the loop goes on, because line was
                    // already shortened.
                    index = sLine.subSequence(0, 1);
                    value = sLine.subSequence(1, sLine.length());
                    hashMap.put(index, value);
                }
            } catch (Exception e) {
            }
        }
        return hashMap;
    }

}
