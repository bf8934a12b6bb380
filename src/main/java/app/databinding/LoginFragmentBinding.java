/*
 * Keeps the phone and password fields and the view model's LiveData in step both ways: each edit
 * is pushed into the matching LiveData, and each LiveData change is written back into its field.
 */
package app.databinding;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.adapters.TextViewBindingAdapter;

import app.viewmodel.LoginViewModel;

import cn.chengzhi.chaoxinh.R;

/** Binding of login_fragment: the phone and password fields are bound both ways to the view model. */
public class LoginFragmentBinding extends BaseBinding {
    public final EditText phone;
    public final EditText password;
    public final Button loginButton;
    public final Button qrLoginButton;
    public LoginViewModel mViewModel;

    public LoginFragmentBinding(DataBindingComponent component, View root) {
        super(component, root);
        phone = root.findViewById(R.id.phone);
        password = root.findViewById(R.id.password);
        loginButton = root.findViewById(R.id.login_button);
        qrLoginButton = root.findViewById(R.id.qr_login_button);
        // The watchers are set once here and read mViewModel only when text changes, so edits made
        // before setViewModel reach no LiveData.
        TextViewBindingAdapter.setTextWatcher(phone, null, null, s -> {
            if (mViewModel != null) mViewModel.phone.setValue(s.toString());
        }, null);
        TextViewBindingAdapter.setTextWatcher(password, null, null, s -> {
            if (mViewModel != null) mViewModel.password.setValue(s.toString());
        }, null);
    }

    public void setViewModel(LoginViewModel viewModel) {
        mViewModel = viewModel;
        // TextViewBindingAdapter.setText leaves a field alone when its text is unchanged, so a
        // value the watcher just wrote does not come back through the observer as a new edit;
        // observeForever ties these observers to no lifecycle.
        viewModel.phone.observeForever(value -> TextViewBindingAdapter.setText(phone, value));
        viewModel.password.observeForever(value -> TextViewBindingAdapter.setText(password, value));
    }
}
