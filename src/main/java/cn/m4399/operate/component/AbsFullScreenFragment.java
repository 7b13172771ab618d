package cn.m4399.operate.component;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

import cn.m4399.operate.ActivityUtil;
import cn.m4399.operate.support.app.AbsFragment;

/**
 * Page that switches its host activity to full screen once its view exists.
 */
public abstract class AbsFullScreenFragment extends AbsFragment {

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ActivityUtil.fullScreenActivity(getActivity());
    }
}
