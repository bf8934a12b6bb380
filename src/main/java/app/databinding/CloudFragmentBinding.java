package app.databinding;

import android.view.View;

import androidx.databinding.DataBindingComponent;

/** Binding of cloud_fragment, which binds no views. */
public class CloudFragmentBinding extends BaseBinding {
    public CloudFragmentBinding(DataBindingComponent component, View root) {
        super(component, root);
    }
}
