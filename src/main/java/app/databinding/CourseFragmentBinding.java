/*
 * Holds the course screen's list view, looked up once by id when the binding is made, and its view
 * model; setting the view model marks the binding dirty and asks for a rebind on the next frame.
 */
package app.databinding;

import android.view.View;

import androidx.databinding.DataBindingComponent;
import androidx.recyclerview.widget.RecyclerView;

import app.viewmodel.CourseViewModel;

import cn.chengzhi.chaoxinh.R;

/** Binding of course_fragment. */
public class CourseFragmentBinding extends BaseBinding {
    public final RecyclerView recyclerView;
    public CourseViewModel mViewModel;

    public CourseFragmentBinding(DataBindingComponent component, View root) {
        super(component, root);
        recyclerView = root.findViewById(R.id.recycler_view);
    }

    public void setViewModel(CourseViewModel viewModel) {
        mViewModel = viewModel;
        rebind();
    }
}
