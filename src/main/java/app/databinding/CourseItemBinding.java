/*
 * Looks up a course row's layout, name, second-line and picture views by id once, when the binding
 * is made, and leaves storing the item to subclasses, which keep it in mItem for their bind step
 * to read.
 */
package app.databinding;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;

import app.model.ActivityItem;

import cn.chengzhi.chaoxinh.R;

/** Binding of course_item: a course or an activity, with its name, second line and picture. */
public abstract class CourseItemBinding extends BaseBinding {
    public final View itemLayout;
    public final TextView name;
    public final TextView detail;
    public final ImageView picture;
    protected ActivityItem mItem;

    protected CourseItemBinding(DataBindingComponent component, View root) {
        super(component, root);
        itemLayout = root.findViewById(R.id.item_layout);
        name = root.findViewById(R.id.item_name);
        detail = root.findViewById(R.id.item_detail);
        picture = root.findViewById(R.id.item_picture);
    }

    public abstract void setItem(ActivityItem item);
}
