/*
 * Stores the item and schedules a rebind; on the next frame bind fills the name, the start time as
 * the second line, and the picture.
 */
package app.databinding;

import android.view.View;

import androidx.databinding.DataBindingComponent;

import app.model.ActivityItem;
import app.viewmodel.CourseViewModel;

public class CourseItemBindingImpl extends CourseItemBinding {
    public CourseItemBindingImpl(DataBindingComponent component, View root) {
        super(component, root);
    }

    @Override
    public void setItem(ActivityItem item) {
        mItem = item;
        rebind();
    }

    @Override
    protected void bind() {
        // With no item set yet, the views keep whatever they last showed.
        if (mItem == null) return;
        name.setText(mItem.getName());
        detail.setText(mItem.getStartTime());
        CourseViewModel.loadImage(picture, mItem.getPicUrl());
    }
}
