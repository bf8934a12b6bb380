/*
 * Offers two buttons that open exam pages in the web fragment; both need a stored cookie. The
 * first button goes straight to a fixed exam-code page. The second fetches that page with the
 * cookie on a background thread, takes the first uid and enc pair from the response, and appends
 * it to the exam-list URL. It then navigates on the UI thread through rootView.post.
 * onActivityCreated wires both buttons to this fragment's onClick.
 */
package cn.daltaza.chaoxing.view;

import androidx.navigation.Navigation;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import app.data.account.HttpUtil;
import app.data.account.UserSession;

import cn.chengzhi.chaoxinh.R;

import com.google.android.material.snackbar.Snackbar;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 简单的图标页面，跳转搽书的考试页面
 */
public class ExamFragment extends Fragment implements View.OnClickListener {
    public View rootView;

    public ExamFragment() {
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // 获取页面的两个按钮，并设置点击事件
        Button button = rootView.findViewById(R.id.kaoshi_btn);
        Button allBtn = rootView.findViewById(R.id.kaoshi_all);
        button.setOnClickListener(this);
        allBtn.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Read on each click, so logging in later enables the buttons without recreating the
        // fragment.
        final String cookie = UserSession.getCookie(requireContext());
        if (cookie.isEmpty()) {
            Snackbar.make(requireView(), "请先登录", Snackbar.LENGTH_LONG).show();
            return;
        }

        final Bundle bundle = new Bundle();
        // Dispatches on the clicked button's id; clicks from other views fall through and do
        // nothing.
        switch (v.getId()) {
            case R.id.kaoshi_btn:
                bundle.putString("url", "https://mooc1-api.chaoxing.com/exam/phone/examcode");
                Navigation.findNavController(requireView()).navigate(R.id.action_nav_juan_to_webFragment,bundle);
                break;
            case R.id.kaoshi_all:
                // 附加uid和enc
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        String content = HttpUtil.fetchWithCookie("https://mooc1-api.chaoxing.com/exam/phone/examcode", cookie);
                        // Matches uid with 5 to 11 digits followed by enc of exactly 32 word
                        // characters; find takes the first occurrence.
                        Pattern pattern = Pattern.compile("uid=\\d{5,11}&enc=\\w{32}");
                        Matcher matcher = pattern.matcher(content);
                        // Without a match the URL ends in a bare "?" and the list page opens with
                        // no parameters.
                        String param = "";
                        if (matcher.find()) {
                            param = content.substring(matcher.start(), matcher.end());
                        }
                        bundle.putString("url",
                                "https://mooc1-api.chaoxing.com/exam/phone/examcode/examlist?" + param);

                        // Navigation has to run on the main thread, so it is posted to the view's
                        // message queue.
                        rootView.post(new Runnable() {
                            @Override
                            public void run() {
                                Navigation.findNavController(requireView()).navigate(R.id.action_nav_juan_to_webFragment,bundle);
                            }
                        });
                    }
                }).start();
                break;
        }

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.exam_fragment, container, false);
        return rootView;
    }
}
