/*
 * Dialog that shows the image file at path and offers two ways out. Sharing opens the game box's
 * zone-publish page for that same file. Closing raises a persisted close counter under
 * CLOSE_COUNTER_KEY by one and then dismisses.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ImageView;

import cn.m4399.operate.support.app.AbsDialog;

/**
 * Shows a screenshot and offers to publish it in the game box's zone. Each close without sharing
 * counts towards KEY_CLOSE_COUNTER, which unlocks the banner's never-disturb option.
 */
class ShareDialog extends AbsDialog {
    /**
     * Package-visible, so other code in the package can read the same counter.
     */
    static final String CLOSE_COUNTER_KEY = "KEY_CLOSE_COUNTER";

    private final Activity activity;
    private final String path;

    ShareDialog(Activity activity, String path) {
        super(activity, new AbsDialog.Builder()
                .layout(ResUtils.getLayoutId("m4399_ope_share_dialog"))
                .width(ResUtils.getDimenId("m4399_dialog_width_medium"))
                .title(ResUtils.getStringId("m4399_ope_share_title")));
        this.activity = activity;
        this.path = path;
    }

    @Override
    protected void initView() {
        ImageView image = findViewById(ResUtils.getIdId("m4399_ope_id_iv_screenshot"));
        // decodeFile returns null for a missing or undecodable file, which leaves the image view
        // empty.
        image.setImageBitmap(BitmapFactory.decodeFile(path));
        setOnViewClickListener(ResUtils.getIdId("m4399_ope_id_tv_share_zone"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sharing dismisses without counting, so only the close button raises the counter.
                dismiss();
                new GameBoxLauncher().forZonePublish(path).show(activity);
            }
        });
        setOnViewClickListener(ResUtils.getIdId("m4399_ope_id_iv_close"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the current count, taking 0 when it is absent, and writes it back plus
                // one. commit writes synchronously, so each close adds exactly one.
                Preferences.of("cn.m4399.operate").edit()
                        .putInt(CLOSE_COUNTER_KEY, Preferences.getInt(CLOSE_COUNTER_KEY, 0) + 1).commit();
                dismiss();
            }
        });
    }
}
