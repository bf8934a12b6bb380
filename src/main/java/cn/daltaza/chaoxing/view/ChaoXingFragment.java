/*
 * Hosts a WebView that opens the "url" argument, or a fixed interaction page when there is none,
 * after copying the session cookie into the WebView cookie store. onCreate registers a back
 * handler, and onCreateView inflates the layout. onActivityCreated shows a spinner, finds the
 * WebView, syncs cookies, applies settings and starts loading. The page-finished callback and
 * onDestroyView both dismiss the spinner. The back handler reads the webView field, which is set
 * only in onActivityCreated.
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
public class ChaoXingFragment extends Fragment {

    /**
     * Null until onActivityCreated assigns it.
     */
    public WebView webView;
    /**
     * Created on the first show and reused for later loads.
     */
    public ProgressDialog loadingDialog;

    public View rootView;

    public ChaoXingFragment() {
    }

    public final void showLoadingDialog() {
        // Reuses one dialog, so repeated calls do not stack several spinners.
        if (loadingDialog == null) {
            loadingDialog = new ProgressDialog(getContext());

            loadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        }
        loadingDialog.setMessage("正在加载中");
        // Cancelable, so the user can close the spinner when a page never finishes.
        loadingDialog.setCancelable(true);
        loadingDialog.show();
    }

    public final void hideLoadingDialog() {
        // The guard makes the call harmless before the dialog exists or after it is dismissed.
        // That lets both onPageFinished and onDestroyView call it.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    /**
     * Back steps back in the WebView while it has history; otherwise the callback is disabled and
     * back leaves the fragment. webView is assigned in onActivityCreated, after this callback is
     * registered in onCreate.
     */
    public final void setupBackPressed() {
        // Added with this fragment as lifecycle owner, so the callback is active only while the
        // fragment is at least started.
        requireActivity().getOnBackPressedDispatcher()
                .addCallback(this, new OnBackPressedCallback(true) {
                    @Override
                    public void handleOnBackPressed() {
                        if (webView.canGoBack()) {
                            webView.goBack();
                        } else {
                            // Disabling comes first; otherwise re-dispatching back would land in
                            // this same handler again.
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
        // The stored string is split on ";" and each piece is set on its own. For "a=1; b=2",
        // setCookie gets "a=1" and then " b=2", with the space kept.
        for (String item : cookie.split(";")) {
            cookieManager.setCookie(".chaoxing.com", item);
        }
        // From Lollipop on, flush persists the store; older releases use CookieSyncManager
        // instead.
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
        // Shown before loading starts, so the spinner covers the whole first page load.
        showLoadingDialog();

        webView = rootView.findViewById(R.id.web_fankui);
        // Cookies are stored before loadUrl, so the first request already carries the session.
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
        webView.loadUrl(getArguments() != null && getArguments().getString("url") != null ? getArguments().getString("url") : "https://mooc2-ans.chaoxing.com/visit/interaction");
        // 设置Web视图
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // The only page event handled; every finished page, including later navigations,
                // dismisses the spinner if it is showing.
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
