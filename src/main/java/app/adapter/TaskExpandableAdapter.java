/*
 * Feeds an ExpandableListView with named groups, each holding a list of ClassInfo children. groups
 * and children are parallel lists: the group at index i owns children.get(i), so both lists need
 * the same length and order. Group rows show the string from groups. Child rows show the ClassInfo
 * name and, when its status is not zero, that status as a count badge. Each row view is inflated
 * anew on every call, and the convertView passed in is not used.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import app.model.ClassInfo;

import cn.chengzhi.chaoxinh.R;

import java.util.List;

public class TaskExpandableAdapter extends BaseExpandableListAdapter {
    public Context context;
    public List<String> groups;
    public List<List<ClassInfo>> children;

    public TaskExpandableAdapter(Context context, List<String> groups, List<List<ClassInfo>> children) {
        this.context = context;
        this.groups = groups;
        this.children = children;
    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return children.get(groupPosition).size();
    }

    @Override
    public String getGroup(int groupPosition) {
        return groups.get(groupPosition);
    }

    @Override
    public ClassInfo getChild(int groupPosition, int childPosition) {
        return children.get(groupPosition).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ids are plain positions and hasStableIds returns false, so the list view cannot use them
        // to follow rows across data changes.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Only the child index is returned, so the first child of every group gets id 0.
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        final String group_name = getGroup(groupPosition);
        View v = LayoutInflater.from(context).inflate(R.layout.item_groups,parent,false);
        TextView task_name = v.findViewById(R.id.task_groups);
        task_name.setText(group_name);

        return v;
    }

    @Override
    public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        final ClassInfo child = getChild(groupPosition,childPosition);
        View g = LayoutInflater.from(context).inflate(R.layout.item_childs,parent,false);
        TextView child_name = g.findViewById(R.id.task_childs);
        TextView child_status = g.findViewById(R.id.text_count);
        // A status of 0 hides the whole parent_count card; any other value, for example 3, is
        // shown as the text "3" in text_count.
        if(child.getStatus()==0){
            CardView cv = g.findViewById(R.id.parent_count);
            cv.setVisibility(View.GONE);
        }else {
            child_status.setText(String.valueOf(child.getStatus()));
        }
        child_name.setText(child.getName());

        return g;

    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Returning true makes every child row selectable, so the list view delivers child clicks.
        return true;
    }
}
