/*
 * Watches the internal and external image stores and shows a share banner when its handler
 * receives message 2002 with a non-empty path. The banner dismisses itself after 3000 ms, and a
 * tap opens a ShareDialog for that path. Its never-disturb action stores a preference flag, after
 * which no banner is shown. One dialog field is shared by all banners from this helper.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;

import cn.m4399.operate.component.BubbleOffset;
import cn.m4399.operate.component.BubbleView;

public class ScreenshotShareHelper {
    private ShareDialog dialog;
    public static final String NEVER_DISTURB_KEY = "KEY_NEVER_DISTURB";

    private void showShareBanner(final String path) {
        // Once NEVER_DISTURB_KEY is stored as true, no banner is built.
        final boolean legalPost = !Preferences.getBoolean(NEVER_DISTURB_KEY, false);
        if (legalPost) {
            final BubbleView bubble = BubbleView.obtain();
            final View view = OperateSdk.inflate(ResUtils.getLayoutId("m4399_ope_banner_share_screenshot"));
            final Activity activity = SdkContext.getInstance().getActivity();

            // The never-disturb option and its divider appear only after the share dialog's close
            // counter reaches 3. Below that they are INVISIBLE, so they still take up their space.
            int visibility = Preferences.getInt(ShareDialog.CLOSE_COUNTER_KEY, 0) >= 3 ?
                    View.VISIBLE : View.INVISIBLE;

            view.findViewById(ResUtils.getIdId("m4399_ope_id_tv_never_disturb"))
                    .setVisibility(visibility);
            view.findViewById(ResUtils.getIdId("m4399_ope_id_divider_h")).
                    setVisibility(visibility);

            final BubbleView banner = bubble.bindView(view)
                    .setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Activity activity = SdkContext.getInstance().getActivity();
                            if (ActivityUtils.isValid(activity)) {
                                // A closed dialog is built anew, with this banner's activity and
                                // path.
                                if (dialog == null || !dialog.isShowing()) {
                                    dialog = new ShareDialog(activity, path);
                                }

                                if (!dialog.isShowing()) {
                                    dialog.show();
                                }

                                bubble.dismiss();
                            }
                        }
                    })
                    .setAutoDismiss(3000L, true)
                    .setActionListener(ResUtils.getIdId("m4399_ope_id_tv_never_disturb"),
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Preferences.putBoolean(NEVER_DISTURB_KEY, true);
                                    bubble.dismiss();
                                }
                            });
            // Offset is 0 only for a portrait config at rotation 0; otherwise
            // BubbleOffset.calc(false, activity) decides it.
            int offset = OperateCenter.getInstance().getConfig().isPortrait() && ActivityUtil.getRotation() == 0 ? 0 : BubbleOffset.calc(false,activity);
            banner.setOffset(offset)
                    .show(true);
        }
    }

    public void startObserving(final Activity activity) {
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Only message 2002 with a non-empty path shows a banner; every message then goes
                // to the default handler.
                switch (msg.what) {
                    case 2002:
                        final String p = msg.getData().getString("CAPTURE_SCREEN_PATH_KEY");
                        if (!TextUtils.isEmpty(p)) {
                            showShareBanner(p);
                        }
                        break;
                }
                super.handleMessage(msg);
            }
        };

        // Both observers post to the same main-thread handler, so either store can trigger the
        // banner.
        MediaObserver inMediaObserver = new MediaObserver(MediaStore.Images.Media.INTERNAL_CONTENT_URI, handler);

        MediaObserver exMediaObserver = new MediaObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, handler);
        // With an invalid activity the observers are built but never registered.
        if (!ActivityUtils.isValid(activity)) {
            return;
        }
        // Descendant URIs are observed only from Android 10 (Q) onward; earlier versions observe
        // just the exact store URIs.
        boolean notifyForDescendants = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
        activity.getContentResolver().registerContentObserver(MediaStore.Images.Media.INTERNAL_CONTENT_URI, notifyForDescendants, inMediaObserver);
        activity.getContentResolver().registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, notifyForDescendants, exMediaObserver);
    }
}
