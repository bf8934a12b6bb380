/*
 * Shows a course's chapters with their sections and open task counts: the view is returned at
 * once, the class outline is fetched and parsed on a worker thread, and the adapter is set on the
 * UI thread once parsing ends.
 */
package cn.daltaza.chaoxing.view;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import androidx.fragment.app.Fragment;

import app.adapter.TaskExpandableAdapter;
import app.data.account.HttpUtil;
import app.data.account.UserSession;
import app.model.ClassInfo;

import cn.chengzhi.chaoxinh.R;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * 任务列表：章节和各小节未完成的任务数
 */
public class TaskFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ExpandableListView taskList = (ExpandableListView) inflater.inflate(R.layout.task_fragment, container, false);
        // classId and cpi come from the fragment's arguments; requireArguments throws if none were
        // given.
        String url = "https://mooc1-api.chaoxing.com/gas/clazz?id=" + requireArguments().getString("classId")
                + "&personid=" + requireArguments().getString("cpi") + "&view=json";
        // Read here on the main thread, while the fragment is attached, since requireContext
        // throws once it is detached.
        String cookie = UserSession.getCookie(requireContext());
        new Thread(() -> {
            JSONArray knowledge = JSON.parseObject(HttpUtil.fetchWithCookie(url, cookie)).getJSONArray("data").getJSONObject(0)
                    .getJSONObject("course").getJSONArray("data").getJSONObject(0)
                    .getJSONObject("knowledge").getJSONArray("data");
            List<String> chapters = new ArrayList<>();
            List<List<ClassInfo>> sections = new ArrayList<>();
            // Items come in outline order: a layer-1 item opens a new chapter and each layer-2
            // item joins the latest one; other layers, and sections before any chapter, are
            // skipped. Label "1" with name "函数与极限" becomes "1 函数与极限".
            for (int i = 0; i < knowledge.size(); i++) {
                JSONObject item = knowledge.getJSONObject(i);
                String name = item.getString("label") + " " + item.getString("name");
                if (item.getIntValue("layer") == 1) {
                    chapters.add(name);
                    sections.add(new ArrayList<>());
                } else if (item.getIntValue("layer") == 2 && !sections.isEmpty()) {
                    ClassInfo section = new ClassInfo(item.getString("id"), name, "");
                    // jobcount is kept as the section's status.
                    section.setStatus(item.getIntValue("jobcount"));
                    sections.get(sections.size() - 1).add(section);
                }
            }
            taskList.post(() -> taskList.setAdapter(new TaskExpandableAdapter(taskList.getContext(), chapters, sections)));
        }).start();
        return taskList;
    }
}
