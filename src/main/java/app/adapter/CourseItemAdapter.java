/*
 * Shows a list of ActivityItem rows in a RecyclerView, one inflated course_item layout per entry.
 * onCreateViewHolder inflates the row and attaches its data binding, onBindViewHolder hands the
 * row's item to that binding and wires a click on itemLayout to the listener, and getItemCount
 * sizes the list from the same items list. The listener must be set through setListener before any
 * row is tapped.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.databinding.DataBindingUtil;
import androidx.recyclerview.widget.RecyclerView;

import app.databinding.CourseItemBinding;
import app.model.ActivityItem;

import cn.chengzhi.chaoxinh.R;

import java.util.List;

public class CourseItemAdapter extends RecyclerView.Adapter<CourseItemAdapter.CourseItemViewHolder> {
    public List<ActivityItem> items;
    public Context context;

    public static interface  OnItemClickListener {
        void onItemClick(ActivityItem item, int position);
    }

    public OnItemClickListener listener;

    public void setListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    public CourseItemAdapter(Context context, List<ActivityItem> items) {
        this.items = items;
        this.context = context;
        System.out.println();
    }

    public static class CourseItemViewHolder extends RecyclerView.ViewHolder {

        public CourseItemBinding binding;

        public CourseItemViewHolder(View itemView) {
            super(itemView);
            // DataBindingUtil.bind looks up the binding for a view that is already inflated; since
            // rows come from course_item, the result is a CourseItemBinding.
            binding = DataBindingUtil.bind(itemView);
        }

        public CourseItemBinding getBinding() {
            return binding;
        }
    }

    @Override
    public void onBindViewHolder(CourseItemViewHolder holder, int position) {
        final ActivityItem item = items.get(position);
        holder.getBinding().setItem(item);
        // A fresh click listener is set on every bind and replaces the one from the row's previous
        // item, so a recycled row reports its current item.
        holder.getBinding().itemLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is called without a null check, so a tap before setListener throws
                // a NullPointerException.
                listener.onItemClick(item, position);
            }
        });
    }

    @Override
    public CourseItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(context).inflate(R.layout.course_item, parent, false);
        return new CourseItemViewHolder(v);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
