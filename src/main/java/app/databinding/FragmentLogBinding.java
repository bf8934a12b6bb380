/*
 * Holds the log screen's clear button and text view, found by id when the binding is made, and its
 * view model; setting the view model marks the binding dirty and schedules a rebind, though bind
 * here sets no views from it.
 */
package app.databinding;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;

import app.viewmodel.LogViewModel;

import cn.chengzhi.chaoxinh.R;

/** Binding of fragment_log. */
public class FragmentLogBinding extends BaseBinding {
    public final Button clearButton;
    public final TextView logView;
    public LogViewModel mViewModel;

    public FragmentLogBinding(DataBindingComponent component, View root) {
        super(component, root);
        clearButton = root.findViewById(R.id.clear_button);
        logView = root.findViewById(R.id.log_view);
    }

    public void setViewModel(LogViewModel viewModel) {
        mViewModel = viewModel;
        rebind();
    }
}
