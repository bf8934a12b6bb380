/*
 * Main course list screen. onCreate registers a double-press-to-exit back handler. The first
 * onCreateView inflates the data-bound layout, binds CourseViewModel, calls MainActivity.init and
 * starts loading courses; later calls reuse the cached view. Each onCreateView attaches the course
 * observer. onActivityCreated checks the stored cookie and attaches observers for invite codes or
 * messages and for load errors. Tapping a course opens a menu that starts a pick service, opens
 * the task, activity or web screen, or removes the course and saves the remaining list.
 */
package cn.daltaza.chaoxing.view;

import androidx.databinding.DataBindingUtil;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.navigation.Navigation;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.CourseItemAdapter;
import app.databinding.CourseFragmentBinding;
import app.model.ActivityItem;
import app.data.account.UserSession;
import app.viewmodel.CourseViewModel;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import cn.chengzhi.chaoxinh.R;
import cn.daltaza.chaoxing.MainActivity;

import com.google.android.material.snackbar.Snackbar;

import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 课程列表Fragment
 */
public class CourseFragment extends Fragment {
    /**
     * Cached across view recreation. The binding, view model and course load are set up only when
     * this is still null, that is, once per fragment instance.
     */
    public View rootView;
    /**
     * Kept with rootView so the course observer can reach the RecyclerView on later onCreateView
     * calls.
     */
    public CourseFragmentBinding binding;
    /**
     * Obtained through ViewModelProviders.of(this), so it is scoped to this fragment.
     */
    public CourseViewModel viewModel;
    // 返回键拦截
    public long lastBackPressTime = 0;

    public CourseFragment() {
    }

    // 观察加载后课程的情况
    public final void observeCourses() {
        // Registered on every onCreateView, bound to that view. Each change replaces the layout
        // manager and adapter.
        viewModel.getCourses().observe(getViewLifecycleOwner(), new Observer<List<ActivityItem>>() {
            @Override
            public void onChanged(List<ActivityItem> items) {
                RecyclerView recyclerView = binding.recyclerView;
                // The layout manager and adapter use the view model's context, not the fragment's.
                recyclerView.setLayoutManager(new LinearLayoutManager(viewModel.getContext(), RecyclerView.VERTICAL, false));
                //设置Adapter到RecyclerView中
                CourseItemAdapter adapter = new CourseItemAdapter(viewModel.getContext(), items);
                recyclerView.setAdapter(adapter);
                // 设置点击事件
                adapter.setListener(new CourseItemAdapter.OnItemClickListener() {
                    @Override
                    public void onItemClick(ActivityItem item, int position) {
                        // The menu index picked by the user drives the switch below: 0 is the
                        // first label, 4 the last.
                        new MaterialAlertDialogBuilder(requireContext())
                                .setTitle(item.getName())
                                .setItems(new String[]{"极速抢答", "任务列表", "活动列表", "隐藏课程", "学习数据"}, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        switch (which) {
                                            case 0:
                                                // 极速抢答
                                                viewModel.startPickService(item);
                                                // This dialog only informs the user. It cannot be
                                                // dismissed by tapping outside and has one dismiss
                                                // button.
                                                new MaterialAlertDialogBuilder(requireContext())
                                                        .setTitle(item.getName())
                                                        .setCancelable(false)
                                                        .setMessage(item.getName() + "已开启极速抢答服务，抢答成功后会在自动复制题目，可在右上角关闭服务")
                                                        .setNegativeButton("我知道了", null)
                                                        .show();
                                                break;
                                            case 1:
                                                // 启动任务列表
                                                Bundle taskBundle = new Bundle();
                                                // Keys differ from getter names: type goes under
                                                // "classId" and url under "cpi" for the task screen.
                                                taskBundle.putString("id", item.getId());
                                                taskBundle.putString("classId", item.getType());
                                                taskBundle.putString("cpi", item.getUrl());
                                                taskBundle.putString("name", item.getName());
                                                Navigation.findNavController(requireView()).navigate(R.id.action_nav_course_to_taskFragment, taskBundle);
                                                break;
                                            case 2:
                                                // 启动活动列表
                                                Bundle activeBundle = new Bundle();
                                                activeBundle.putString("id", item.getId());
                                                // The activity screen gets only "id" and "classId";
                                                // it reads its own course id from "id".
                                                activeBundle.putString("classId", item.getType());
                                                Navigation.findNavController(requireView()).navigate(R.id.action_nav_course_to_activityFragment, activeBundle);
                                                break;
                                            case 3:
                                                // 隐藏课程
                                                for (int i = 0; i < items.size(); ++i) {
                                                    if (items.get(i).getId().equals(item.getId())) {
                                                        items.remove(items.get(i));
                                                        adapter.notifyItemRemoved(i);
                                                        Snackbar.make(recyclerView, item.getName() + "已隐藏", Snackbar.LENGTH_SHORT).show();
                                                        // Persists the shortened list through UserSession
                                                        // right after the removal.
                                                        UserSession.saveCourses(requireContext(), items);
                                                    }
                                                }
                                                break;
                                            case 4:
                                                // 学习数据
                                                Bundle studyBundle = new Bundle();
                                                studyBundle.putString("url", "https://intellectual-education-ans.chaoxing.com/studentportrait/index");
                                                Navigation.findNavController(requireView()).navigate(R.id.action_nav_course_to_webFragment, studyBundle);
                                                break;

                                            case 5:
                                                // 云盘
                                                Bundle cloudBundle = new Bundle();
                                                cloudBundle.putString("url", "https://netdisk.example");
                                                Navigation.findNavController(requireView()).navigate(R.id.action_nav_course_to_webFragment, cloudBundle);
                                                break;

                                            default:
                                                break;
                                        }
                                    }
                                }).show();
                    }
                });
            }
        });
    }

    // 观察报错信息
    public final void observeError() {
        // Every value here is shown as a failure: for a value X the title reads X followed by
        // "添加失败". The dialog needs an explicit dismiss.
        viewModel.getLoadingStatus().observe(getViewLifecycleOwner(), new Observer<String>() {
            @Override
            public void onChanged(String error) {
                new MaterialAlertDialogBuilder(requireContext())
                        .setTitle(error + "添加失败")
                        .setMessage("可能你没有使用权限")
                        .setCancelable(false)
                        .setNegativeButton("我知道了", null)
                        .show();
            }
        });
    }

    /**
     * Needs viewModel set before it runs. It casts the host to MainActivity and requires an
     * attached activity.
     */
    public final void initMainActivity() {
        ((MainActivity) Objects.requireNonNull(getActivity())).init();

        // 加载课程数据
        viewModel.loadCourses();
    }

    // 观察邀请码，若填写成功则显示，否则显示报错信息
    public final void observeInviteCode() {
        // Values are sorted by content. Five to ten digits shows an invite-code dialog, the exact
        // string "cookie" shows the re-login prompt, and anything else appears in a Snackbar.
        viewModel.getErrorMessage()
                .observe(getViewLifecycleOwner(), new Observer<String>() {
                    @Override
                    public void onChanged(String code) {
                        // 正则匹配
                        Pattern pattern = Pattern.compile("\\d{5,10}");
                        Matcher matcher = pattern.matcher(code);
                        // matches needs the whole string to be digits: "12345" qualifies, while
                        // "1234" and "12345a" do not.
                        if (matcher.matches()) {
                            new MaterialAlertDialogBuilder(requireContext())
                                    .setTitle("班级邀请码")
                                    .setMessage(code)
                                    .show();
                        } else {
                            if(code.equals("cookie")){
                                new MaterialAlertDialogBuilder(requireContext())
                                        .setTitle("提醒")
                                        .setMessage("你的cookie可能已经失效，建议退出重新登录，否者将导致签到等大部分功能不能正常使用")
                                        .setCancelable(false)
                                        .setPositiveButton("退出登录", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // Clears the stored session first. Finishing and
                                                // restarting with the same intent then relaunches
                                                // the activity logged out.
                                                UserSession.logout(requireContext());
                                                // 创建一个新的Activity(重新登录)
                                                requireActivity().finish();
                                                startActivity(requireActivity().getIntent());
                                            }
                                        })
                                        .show();
                            } else {
                                // 显示Snackbar
                                Snackbar.make(requireView(), code, Snackbar.LENGTH_SHORT).show();
                            }

                        }
                    }
                });
    }

    // 检查登录情况
    public final void checkLogin() {

        // An empty stored cookie sends the user to login with no server check; otherwise the view
        // model verifies the session.
        if (UserSession.getCookie(requireContext()).isEmpty()) {
            // 进入登录界面
            Navigation.findNavController(rootView).navigate(R.id.action_nav_course_to_loginFragment);
            Snackbar.make(requireView(), "请先登录", Snackbar.LENGTH_SHORT).show();
        } else {
            viewModel.checkLogin();
        }
    }

    public final void registerDoubleBackExit() {
        requireActivity().getOnBackPressedDispatcher()
                .addCallback(this, new OnBackPressedCallback(true) {
                    @Override
                    public void handleOnBackPressed() {
                        // The first press always shows the hint, because lastBackPressTime starts
                        // at 0. With a previous press at 10000 ms, a press at 11500 finishes the
                        // activity, while one at 12500 only shows the hint and resets the timer.
                        long currentTime = System.currentTimeMillis();
                        if (currentTime - lastBackPressTime > 2000) { // 2秒内不重复
                            Snackbar.make(requireView(), "再按一次退出程序", Snackbar.LENGTH_SHORT).show();
                            lastBackPressTime = currentTime;
                        } else {
                            // 退出应用程序
                            requireActivity().finish();
                        }
                    }
                });
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        // Runs after onCreateView, so viewModel and rootView are already set for the login check
        // and observers.
        super.onActivityCreated(savedInstanceState);
        // 检查登录情况
        checkLogin();

        // 观察邀请码
        observeInviteCode();

        // 观察错误消息
        observeError();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 设置双击退出
        registerDoubleBackExit();
    }

    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        // Only the first call builds the view, so initMainActivity and loadCourses run once per
        // fragment instance.
        if (rootView == null) {
            // 数据绑定
            binding = DataBindingUtil.inflate(inflater, R.layout.course_fragment, container, false);
            rootView = binding.getRoot();
            // 获取viewModel
            viewModel = ViewModelProviders.of(this).get(CourseViewModel.class);
            // 设置binding的数据
            binding.setViewModel(viewModel);

            // 初始化MainActivity并加载课程数据
            initMainActivity();
        }
        // 观察参加的课程
        observeCourses();
        // The same cached view is returned on later calls, with its bound data kept.
        return rootView;
    }
}
