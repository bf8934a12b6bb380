/*
 * Hosts a WebView page that is loaded by POSTing the signed-in user's details, lets that page pick
 * images through the system content picker, and hands links with the weixin scheme to an external
 * app. After the view is inflated, onActivityCreated shows a spinner and configures the WebView.
 * It then starts a background thread that reads the session, resolves the avatar value over the
 * network, and posts the form body back on the UI thread. The spinner goes away when a page
 * finishes loading. The pending file-chooser callback is shared between onShowFileChooser and
 * onActivityResult under request code 100, and back presses first walk the WebView history.
 */
package cn.daltaza.chaoxing.view;

import androidx.activity.OnBackPressedCallback;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import app.data.account.UserSession;

import cn.chengzhi.chaoxinh.R;

import org.jsoup.Connection;
import org.jsoup.Jsoup;

import java.io.IOException;

public class FankuiFragment extends Fragment {
    private ProgressDialog progressDialog;
    private WebView webView;
    private View rootView;
    /**
     * Pending file-chooser callback from the WebView. It is set when a chooser opens and cleared
     * once it is answered, so at most one request is outstanding.
     */
    private ValueCallback<Uri[]> filePathCallback;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        showProgressDialog();
        // rootView was assigned in onCreateView, which runs before onActivityCreated, so the
        // inflated layout is already available here.
        webView = rootView.findViewById(R.id.web_fankui);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true); //允许加载js
        webSettings.setDomStorageEnabled(true); //开启本地DOM存储
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                // A callback still pending from an earlier chooser is answered with null first, so
                // the page's older request ends before the new one replaces it.
                if (FankuiFragment.this.filePathCallback != null) {
                    FankuiFragment.this.filePathCallback.onReceiveValue(null);
                    FankuiFragment.this.filePathCallback = null;
                }
                FankuiFragment.this.filePathCallback = filePathCallback;
                Intent getContentIntent = new Intent(Intent.ACTION_GET_CONTENT);
                getContentIntent.addCategory(Intent.CATEGORY_OPENABLE);
                getContentIntent.setType("image/*");
                Intent intentChooser = Intent.createChooser(getContentIntent, "Image Chooser");
                try {
                    // The pick comes back to onActivityResult with request code 100, which passes
                    // the chosen Uris to the stored callback.
                    startActivityForResult(intentChooser, 100);
                } catch (ActivityNotFoundException e) {
                    // With no picker app available, the callback is dropped and false tells the
                    // WebView that no chooser was shown.
                    FankuiFragment.this.filePathCallback = null;
                    return false;
                }
                return true;
            }
        });
        // Jsoup does network I/O, which Android forbids on the main thread, so the session lookup
        // and fetch run on a plain background thread.
        new Thread(new Runnable() {      //传递提交数据
            @Override
            public void run() {
                try {
                    String phone = UserSession.getPhone(getContext());
                    String name = UserSession.getName(getContext());
                    String touxiangurl = UserSession.getPic(getContext());
                    Connection connection = Jsoup.connect(touxiangurl);
                    connection.ignoreContentType(true);
                    // Jsoup's get() follows redirects, so location() is the final URL reached from
                    // the avatar address, and that URL is what gets sent as avatar.
                    String touxiangname = connection.get().location();
                    // The form body has three URL-encoded fields: nickname from the name, avatar
                    // from the fetched value, and openid from the phone.
                    String data = "nickname=" + Uri.encode(name) + "&avatar=" + Uri.encode(touxiangname) + "&openid=" + Uri.encode(phone);
                    // WebView may only be touched on the UI thread, so the POST is queued on the
                    // root view.
                    rootView.post(new Runnable() {
                        @Override
                        public void run() {
                            webView.postUrl("#", data.getBytes());
                        }
                    });
                } catch (IOException e) {
                    // On a network failure nothing is posted, so no page loads and the spinner
                    // stays until the user cancels it or the view is destroyed.
                    e.printStackTrace();
                }
            }
        }).start();
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                dismissProgressDialog();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true for these links stops the WebView from loading them itself. When
                // no app can open them, a toast asks the user to install one.
                if (url.startsWith("weixin")) {
                    Uri uri = Uri.parse(url);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    try {
                        startActivityForResult(intent, Activity.RESULT_OK);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(getActivity(), "请先安装微信", Toast.LENGTH_SHORT).show();
                    }
                    return true;
                }
                view.loadUrl(url);
                return false;
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // FileChooserParams.parseResult exists only from API 21, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (requestCode == 100) {
                // A result that arrives after the callback was already answered or dropped is
                // ignored.
                if (filePathCallback == null) {
                    return;
                }
                // parseResult gives null for a cancelled pick, which the page receives as no file
                // chosen.
                Uri[] results = WebChromeClient.FileChooserParams.parseResult(resultCode, data);
                filePathCallback.onReceiveValue(results);
                filePathCallback = null;
            }
        }

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The back press steps back in the WebView. With no history, back leaves the screen.
        registerBackCallback();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fankui_fragment, container, false);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        // a page still loading must not leave its dialog on a destroyed window
        dismissProgressDialog();
        super.onDestroyView();
    }

    /**
     * The dialog is created once and reused on later calls. It is cancelable so the user can
     * dismiss it if the page never finishes.
     */
    private void showProgressDialog() {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(getContext());
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        }
        progressDialog.setMessage("正在加载中");
        progressDialog.setCancelable(true);
        progressDialog.show();
    }

    private void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    private void registerBackCallback() {
        requireActivity().getOnBackPressedDispatcher()
                .addCallback(this, new OnBackPressedCallback(true) {
                    @Override
                    public void handleOnBackPressed() {
                        //Handle the back pressed event
                        if (webView.canGoBack()) {
                            webView.goBack();
                        } else {
                            // Disabling this callback before re-dispatching lets the next callback
                            // or the activity handle the press, instead of the press landing here
                            // again.
                            setEnabled(false);
                            requireActivity().getOnBackPressedDispatcher().onBackPressed();
                        }

                    }
                });

    }

}
