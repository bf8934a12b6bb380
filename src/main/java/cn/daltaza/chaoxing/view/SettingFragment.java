/*
 * Preference screen, built from R.xml.settings, where the user edits a cloud address and manages
 * two images keyed cloud_pic and sign_pic through ProfileViewModel. Clicking an image entry
 * requests storage permission and asks the view model to check for an existing image. The view
 * model answers on its message LiveData, where "start" opens the gallery picker and any other text
 * is shown in a Snackbar. It can also answer on its image LiveData with a bitmap, which opens a
 * change or delete dialog. A picked image is resolved to a file path and passed to uploadImage.
 * settingViewModel is assigned in onActivityCreated, which runs after onCreatePreferences, so the
 * listeners read it only when the user interacts.
 */
package cn.daltaza.chaoxing.view;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.preference.PreferenceFragmentCompat;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.preference.Preference;

import app.viewmodel.ProfileViewModel;

import cn.chengzhi.chaoxinh.R;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.util.Objects;

public class SettingFragment extends PreferenceFragmentCompat {
    private ProfileViewModel settingViewModel;


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    public void onCreatePreferences(@Nullable Bundle savedInstanceState, @Nullable String rootKey) {
        setPreferencesFromResource(R.xml.settings, rootKey);

        Preference signPic = findPreference("sign_pic");
        Preference cloudAddress = findPreference("cloud_address");
        Preference cloudPic = findPreference("cloud_pic");

        // requireNonNull fails at once if a key is absent from the settings XML.
        Objects.requireNonNull(cloudAddress).setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // 检查输入的值是否超过限制
                if (newValue.toString().length() > 20) {
                    // 如果输入的值超过限制，显示警告消息并阻止输入
                    settingViewModel.getMessage().setValue("修改失败，最大长度不能超过20");
                    // False leaves the stored preference unchanged. For example, a 21-character
                    // address is rejected while a 20-character one passes, and the warning reaches
                    // the user as a Snackbar through observePickAction.
                    return false;
                }
                // The accepted value goes to the view model before true lets the preference store
                // it.
                settingViewModel.setCloudAddress(String.valueOf(newValue));
                return true;
            }
        });

        Objects.requireNonNull(cloudPic).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                requestStoragePermission(); //申请读写权限
                // true is passed for the cloud_pic entry and false for sign_pic. The answer comes
                // back later through the message or image LiveData.
                settingViewModel.checkImage(true);
                return false;
            }
        });

        Objects.requireNonNull(signPic).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                requestStoragePermission();
                settingViewModel.checkImage(false);
                return false;
            }
        });

    }

    private void requestStoragePermission() {
        String[] permission = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // Runs only above LOLLIPOP and only when write access is missing. The request is
        // asynchronous, so the checkImage call right after it runs before the user answers.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
            if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(requireActivity(), permission, 1);
            }
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Scoped to this fragment, so the view model lives as long as the fragment rather than the
        // activity.
        settingViewModel = ViewModelProviders.of(this).get(ProfileViewModel.class);
        observePickAction();
        observeImage();
    }

    private void observePickAction() {
        settingViewModel.getMessage().observe(getViewLifecycleOwner(), new Observer<String>() {
            @Override
            public void onChanged(String action) {
                // "start" is the signal to open the gallery. Request code 272 is the one
                // onActivityResult matches.
                if (action.equals("start")) {
                    startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), 272);
                } else {
                    Snackbar.make(requireView(), action, Snackbar.LENGTH_SHORT).show();
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful pick with code 272 is handled; a cancelled pick does nothing.
        if (requestCode == 272 && resultCode == Activity.RESULT_OK) {
            if (data != null) {
                Uri imgSource = data.getData();
                // The content Uri is resolved to a file path through the DATA column, using the
                // first row. Nothing is uploaded when the provider gives no path.
                String[] param = {MediaStore.Images.Media.DATA};
                Cursor cursor = requireActivity().getContentResolver().query(imgSource, param, null, null, null);
                String imgPath = null;
                if (cursor != null) {
                    // getColumnIndex returns -1 when the provider has no DATA column, hence the
                    // column >= 0 check.
                    int column = cursor.getColumnIndex(param[0]);
                    if (cursor.moveToFirst() && column >= 0) {
                        imgPath = cursor.getString(column);
                    }
                    cursor.close();
                }
                if (imgPath != null) {
                    File file = new File(imgPath);
                    settingViewModel.uploadImage(file);
                }
            }
        }
    }

    /**
     * Last image dialog shown, kept so onDestroyView can cancel it.
     */
    private AlertDialog dialog;

    private void observeImage() {
        settingViewModel.getImage().observe(getViewLifecycleOwner(), new Observer<Bitmap>() {
            @Override
            public void onChanged(Bitmap bitmap) {
                ImageView imageView = new ImageView(getContext());
                imageView.setImageBitmap(bitmap);

                TextView title = new TextView(getContext());
                title.setText("当前已有图片，是否修改");
                title.setGravity(Gravity.CENTER);
                title.setTextSize(20);
                title.setTextColor(getResources().getColor(R.color.text_color));
                title.setPadding(0, 50, 0, 50);
                // Delete, cancel and change map to the neutral, positive and negative buttons.
                // Only delete and change call back into code.
                dialog = new MaterialAlertDialogBuilder(requireContext())
                        .setCustomTitle(title)
                        .setView(imageView)
                        .setNeutralButton("删除", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                settingViewModel.deleteImage();
                            }
                        })
                        .setPositiveButton("取消", null)
                        .setNegativeButton("更改", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Reuses code 272 so the new pick follows the same upload path in
                                // onActivityResult.
                                startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), 272);
                            }
                        })
                        .show();
            }
        });
    }

    @Override
    public void onDestroyView() {   //销毁页面时
        //检查弹窗取消
        if (dialog != null && dialog.isShowing()) {
            dialog.cancel();
        }
        super.onDestroyView();
    }
}
