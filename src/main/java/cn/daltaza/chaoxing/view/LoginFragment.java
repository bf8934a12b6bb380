/*
 * Login screen. It jumps straight to the course screen when the session already holds both a
 * cookie and a phone; otherwise it fills in the saved phone and waits for a password or QR login.
 * The buttons call into LoginViewModel, and the fragment observes its login-result and QR-bitmap
 * LiveData. A successful result navigates onward with the result bundle, and a QR bitmap opens a
 * non-cancelable dialog. The view model's polling flag is cleared when that dialog is dismissed or
 * the view is destroyed. Back needs two presses within two seconds to finish the activity.
 */
package cn.daltaza.chaoxing.view;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AlertDialog;
import androidx.databinding.DataBindingUtil;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.navigation.Navigation;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import app.databinding.LoginFragmentBinding;
import app.data.account.UserSession;
import app.viewmodel.LoginViewModel;

import cn.chengzhi.chaoxinh.R;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.snackbar.Snackbar;

import java.io.IOException;

public class LoginFragment extends Fragment {

    private LoginViewModel viewModel;
    private LoginFragmentBinding binding;

    private View rootView;
    /**
     * Time of the last back press, in milliseconds. Starting at 0 makes the first press always
     * show the hint.
     */
    private long lastBackPressTime = 0;
    /**
     * The QR dialog currently open, kept so onDestroyView can cancel it.
     */
    private AlertDialog dialog;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The callback is registered with this fragment as lifecycle owner, so it only intercepts
        // back while the fragment is at least started.
        registerBackCallback();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        binding = DataBindingUtil.inflate(inflater, R.layout.login_fragment, container, false);

        rootView = binding.getRoot();
        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        viewModel = ViewModelProviders.of(this).get(LoginViewModel.class);

        binding.setViewModel(viewModel);
        checkLoginState(); //检查登录状态
        binding.loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    viewModel.login();
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }
        });

        binding.qrLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Snackbar.make(rootView, "正在加载二维码", Snackbar.LENGTH_SHORT).show();
                viewModel.loadQrCode();
            }
        });
        observeLoginResult();
        observeQrCode();
    }


    private void checkLoginState() {
        // Both a cookie and a phone are required to count as logged in. If either is empty, only
        // the saved phone is restored into the form.
        if (UserSession.getCookie(requireContext()).isEmpty()
                || UserSession.getPhone(requireContext()).isEmpty())
        {
            String phone = UserSession.getSavedPhone(requireContext());
            if (!phone.isEmpty()) {
                // postValue delivers the phone to observers later, on the main thread.
                viewModel.phone.postValue(phone);
            }
            return;
        }
        Navigation.findNavController(binding.getRoot()).navigate(R.id.action_loginFragment_to_nav_course);
    }

    private void registerBackCallback() {
        requireActivity().getOnBackPressedDispatcher()
                .addCallback(this, new OnBackPressedCallback(true) {
                    @Override
                    public void handleOnBackPressed() {
                        // Handle back press here
                        long currentTime = System.currentTimeMillis();
                        // Example: presses at 10000 and 11500 ms differ by 1500, so the second one
                        // finishes the activity. A press at 12500 instead differs by 2500, so it
                        // shows the hint again and resets the time.
                        if (currentTime - lastBackPressTime > 2000) { // 2 seconds
                            Snackbar.make(requireView(), "再按一次退出程序", Snackbar.LENGTH_SHORT).show();
                            lastBackPressTime = currentTime;
                        } else {
                            requireActivity().finish();
                        }
                    }
                });
    }

    private void observeLoginResult() {
        viewModel.getLoginResult().observe(getViewLifecycleOwner(), new Observer<Bundle>() {
            @Override
            public void onChanged(Bundle bundle) {
                Toast.makeText(requireContext(), bundle.getString("mes", ""), Toast.LENGTH_SHORT).show();
                // The bundle carries the message under mes and a success flag under status. Only
                // status true navigates, and it passes the same bundle on as arguments.
                if (bundle.getBoolean("status", false)) {
                    Navigation.findNavController(requireView()).navigate(R.id.action_loginFragment_to_nav_course, bundle);
                }
            }
        });
    }

    //监听弹个框
    private void observeQrCode() {
        viewModel.getQrCode().observe(getViewLifecycleOwner(), new Observer<Bitmap>() {
            @Override
            public void onChanged(Bitmap bitmap) {
                // Each new bitmap builds a fresh dialog and overwrites the dialog field with it.
                ImageView qrcodeImageView = new ImageView(getContext());
                qrcodeImageView.setImageBitmap(bitmap);

                TextView title = new TextView(getContext());
                title.setText(getResources().getString(R.string.qrlog_title));
                title.setTextSize(20);
                title.setGravity(Gravity.CENTER);
                title.setTextColor(getResources().getColor(R.color.text_color));
                title.setPadding(0, 50, 0, 50);

                dialog = new MaterialAlertDialogBuilder(requireContext())
                        .setCustomTitle(title)
                        .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Cancel is the only button and setCancelable(false) blocks back
                                // and outside taps, so this handler is the user's only way to
                                // close the QR dialog.
                                viewModel.polling = false;
                            }
                        })
                        .setCancelable(false)
                        .setView(qrcodeImageView).show();

            }
        });
    }

    @Override
    public void onDestroyView() {   //销毁页面
        // 关闭dialog
        if (dialog != null && dialog.isShowing()) {
            dialog.cancel();
        }
        // 设置轮询标志位为false
        viewModel.polling = false;
        super.onDestroyView();
    }


}
