/*
 * Hosts a WebView that always opens one fixed page, with the user's stored cookie copied into the
 * WebView cookie store before loading. The lifecycle runs in order. onCreate registers the back
 * handler, onCreateView inflates the layout, and onActivityCreated shows a spinner, binds webView,
 * syncs cookies, sets options and loads. Finishing any page hides the spinner, and onDestroyView
 * hides it as well. Arguments are ignored here, unlike the URL choice in the similar web fragment.
 */
package cn.daltaza.chaoxing.view;

import androidx.activity.OnBackPressedCallback;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import app.data.account.UserSession;

import cn.chengzhi.chaoxinh.R;

/**
 * 反馈和云盘WebView的Fragment
 */
public class CloudFragment extends Fragment {

    /**
     * Stays null until onActivityCreated, which the back handler depends on.
     */
    public WebView webView;
    /**
     * Built lazily and kept for reuse.
     */
    public ProgressDialog loadingDialog;

    public View rootView;

    public CloudFragment() {
    }

    public final void showLoadingDialog() {
        // Only the first call builds the dialog; later calls just show it again.
        if (loadingDialog == null) {
            loadingDialog = new ProgressDialog(getContext());

            loadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        }
        loadingDialog.setMessage("正在加载中");
        // The user may cancel the spinner if loading stalls.
        loadingDialog.setCancelable(true);
        loadingDialog.show();
    }

    public final void hideLoadingDialog() {
        // Safe to call repeatedly or before any dialog was created.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    /**
     * Back goes to webView.goBack while the WebView has history; otherwise the callback is
     * disabled and back pops this fragment. webView is only set once onActivityCreated has run.
     */
    public final void setupBackPressed() {
        // Lifecycle-bound to this fragment, so it stops intercepting back once the fragment is
        // stopped.
        requireActivity().getOnBackPressedDispatcher()
                .addCallback(this, new OnBackPressedCallback(true) {
                    @Override
                    public void handleOnBackPressed() {
                        if (webView.canGoBack()) {
                            webView.goBack();
                        } else {
                            // Turned off before re-dispatching, or the dispatcher would call this
                            // handler again.
                            setEnabled(false);
                            requireActivity().getOnBackPressedDispatcher().onBackPressed();
                        }
                    }
                });
    }

    public final void syncCookies() {
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        String cookie = UserSession.getCookie(this.requireContext());
        // Each ";"-separated piece of the stored cookie string is passed to setCookie
        // individually, with surrounding spaces kept.
        for (String item : cookie.split(";")) {
            cookieManager.setCookie(".chaoxing.com", item);
        }
        // Lollipop and later flush the cookie store; earlier versions sync through
        // CookieSyncManager.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cookieManager.flush();
        } else {
            CookieSyncManager.getInstance().sync();
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        showLoadingDialog();

        webView = rootView.findViewById(R.id.web_fankui);
        // Runs before loadUrl so the request is sent with the session cookies.
        syncCookies();
        // 设置WebView属性，能够执行javaScript脚本
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        webView.getSettings().setLoadWithOverviewMode(true);

        // 加载需要显示的网页
        webView.loadUrl("https://netdisk.example");
        // 设置Web视图
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                hideLoadingDialog();
            }
        });
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 设置返回键拦截
        setupBackPressed();
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fankui_fragment, container, false);


        return rootView;
    }

    @Override
    public void onDestroyView() {
        // a page still loading must not leave its dialog on a destroyed window
        hideLoadingDialog();
        super.onDestroyView();
    }
}
