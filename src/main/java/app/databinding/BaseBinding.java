package app.databinding;

import android.view.View;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

/**
 * What the data binding compiler would generate for every layout here: a binding whose
 * variables are set by their own setters, rebinding on the next frame.
 */
public abstract class BaseBinding extends ViewDataBinding {
    private boolean dirty = true;

    protected BaseBinding(DataBindingComponent component, View root) {
        super(component, root, 0);
        setRootTag(root);
    }

    protected void rebind() {
        synchronized (this) { dirty = true; }
        requestRebind();
    }

    @Override
    public void invalidateAll() {
        rebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) { return dirty; }
    }

    @Override
    public boolean setVariable(int variableId, Object value) {
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        synchronized (this) { dirty = false; }
        bind();
    }

    /** Sets the views from the variables. */
    protected void bind() {
    }
}
