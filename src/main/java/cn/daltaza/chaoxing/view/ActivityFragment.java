/*
 * Shows a course's activities in a list and reacts to taps on them. onCreateView compares the "id"
 * argument with currentId. When they differ, it gets ActiveViewModel, asks it to load the list
 * from the arguments and inflates a new root view; when they match, it returns the cached view.
 * Two observers are then attached to the view lifecycle. One rebuilds the RecyclerView adapter on
 * every list change and routes taps by activity type. The other shows each sign result in a
 * Snackbar.
 */
package cn.daltaza.chaoxing.view;

import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.navigation.Navigation;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.CourseItemAdapter;
import app.model.ActivityItem;
import app.viewmodel.ActiveViewModel;

import cn.chengzhi.chaoxinh.R;

import com.google.android.material.snackbar.Snackbar;

import java.util.List;

/**
 * A simple {@link Fragment} subclass.
 */
public class ActivityFragment extends Fragment {

    /**
     * Cached root view, returned again when the view is recreated for the same course id.
     */
    public View rootView;
    public ActiveViewModel viewModel;
    /**
     * Id of the course whose list was loaded. It is null before the first onCreateView, so the
     * first call always loads.
     */
    public String currentId = null;

    public ActivityFragment() {
    }

    // 观察活动列表
    public final void observeActivities() {
        // Bound to getViewLifecycleOwner, so this observation ends when the current view is
        // destroyed.
        viewModel.getActiveList()
                .observe(getViewLifecycleOwner(), new Observer<List<ActivityItem>>() {
                    @Override
                    public void onChanged(List<ActivityItem> activities) {
                        // Each emission installs a fresh layout manager and adapter rather than
                        // updating the old ones.
                        RecyclerView courseActivity = requireView().findViewById(R.id.recyclerview_activity);
                        courseActivity.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false));
                        CourseItemAdapter courseItemAdapter = new CourseItemAdapter(getContext(), activities);
                        courseActivity.setAdapter(courseItemAdapter);
                        courseItemAdapter.setListener(new CourseItemAdapter.OnItemClickListener() {
                            @Override
                            public void onItemClick(ActivityItem activity, int position) {
                                Bundle activityBundle = new Bundle();
                                // Types are compared as exact strings. Type "2" calls sign and
                                // stays on this screen; its outcome arrives through
                                // observeMessages.
                                switch (activity.getType()) {
                                    case "2":
                                        // 签到
                                        viewModel.sign(activity.getId());
                                        break;
                                    // These three types open the activity's own URL in the web
                                    // fragment under the "url" key.
                                    case "19":
                                    case "4":
                                    case "42":
                                        activityBundle.putString("url", activity.getUrl());
                                        Navigation.findNavController(requireView()).navigate(R.id.action_activityFragment_to_webFragment, activityBundle);
                                        break;
                                    // Any other type, unknown ones included, opens a fixed page
                                    // built from the view model's ids. For example, course 100 and
                                    // class 7 give "...courseId=100&jclassId=7&fid=0&status=0&s=".
                                    default:
                                        // 跳转具体服务页面
                                        activityBundle.putString("url", "https://mobilelearn.chaoxing.com/widget/pcpick/main/index?" +
                                                "courseId=" + viewModel.getCourseId() +
                                                "&jclassId=" + viewModel.getClassId() +
                                                "&fid=0&status=0&s=");
                                        Navigation.findNavController(requireView()).navigate(R.id.action_activityFragment_to_webFragment, activityBundle);
                                        break;
                                }
                            }
                        });
                    }
                });
    }

    public final void observeMessages() {
        viewModel.getSignResult()
                .observe(getViewLifecycleOwner(), new Observer<String>() {
                    @Override
                    public void onChanged(String message) {
                        // The message is shown exactly as the view model emits it.
                        Snackbar.make(requireView(), message, Snackbar.LENGTH_LONG).show();
                    }
                });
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
        // 判断是否是同一个课程
        if (currentId == null || !currentId.equals(requireArguments().getString("id"))) {
            currentId = requireArguments().getString("id");
            // Inflate the layout for this fragment
            viewModel = ViewModelProviders.of(this).get(ActiveViewModel.class);
            viewModel.loadActiveList(requireArguments());
            rootView = inflater.inflate(R.layout.fragment_activity, container, false);
        }

        // Runs on every onCreateView, including when the cached view is reused, because observers
        // tied to the previous view lifecycle were removed when that view was destroyed.
        observeActivities();

        observeMessages();


        return rootView;
    }
}
