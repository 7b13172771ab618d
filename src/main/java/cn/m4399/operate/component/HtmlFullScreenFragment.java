/*
 * Web fragment that switches its hosting activity to full-screen mode once the parent HtmlFragment
 * has created its view; FeedbackFragment and HtmlFullScreenFragment54 build on it.
 */
package cn.m4399.operate.component;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

import cn.m4399.operate.ActivityUtil;
import cn.m4399.operate.support.app.HtmlFragment;

public class HtmlFullScreenFragment extends HtmlFragment {

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ActivityUtil.fullScreenActivity(getActivity());
    }

}
