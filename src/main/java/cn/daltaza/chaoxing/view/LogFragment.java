/*
 * Shows a log text view bound to LogViewModel. The view model's polling starts once the activity
 * exists and stops when the view is destroyed. Each new logText value is displayed with literal
 * backslash-n pairs turned into line breaks. The clear button clears the log through the view
 * model and then empties the view.
 */
package cn.daltaza.chaoxing.view;

import androidx.databinding.DataBindingUtil;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import app.databinding.FragmentLogBinding;
import app.viewmodel.LogViewModel;

import cn.chengzhi.chaoxinh.R;

import java.io.IOException;

public class LogFragment extends Fragment {
    private LogViewModel viewModel;
    private FragmentLogBinding binding;
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        binding = DataBindingUtil.inflate(inflater, R.layout.fragment_log, container, false);
        return binding.getRoot();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        viewModel = ViewModelProviders.of(this).get(LogViewModel.class);
        binding.setViewModel(viewModel);
        try {
            // An IOException here is only printed, so the screen shows whatever logText holds, if
            // anything.
            viewModel.startPolling();
        } catch (IOException e) {
            e.printStackTrace();
        }
        binding.clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    viewModel.clearLog();
                    // The view is emptied directly, and only after clearLog returns without
                    // throwing.
                    binding.logView.setText("");
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onDestroyView() {

        viewModel.stopPolling();
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The observer is bound to the view lifecycle owner, so it stops receiving values once the
        // view is destroyed.
        viewModel.logText.observe(getViewLifecycleOwner(), new Observer<String>() {
            @Override
            public void onChanged(String s) {
                // Escaped pairs become real line breaks; for example "a\\nb" is shown as two
                // lines.
                binding.logView.setText(s.replace("\\n", "\n"));
            }
        });
    }
}
