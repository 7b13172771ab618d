/*
 * Dialog that lists the accounts the quick-login panel offers, each row with a rounded avatar, a
 * name and a login button. onCreate fills in the title and a tip formatted with the account count,
 * adds a bottom spacer, then binds the list through AccountListAdapter with AccountItemView as the
 * row holder. Choosing a row logs in that account and dismisses the dialog. The close icon cancels
 * the dialog, and the cancel listener the caller set turns that into a user-cancelled result.
 */
package cn.m4399.operate.account;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.m4399.operate.AbsViewHolder;
import cn.m4399.operate.AccountItem;
import cn.m4399.operate.ResUtils;
import cn.m4399.operate.support.network.ImageLoader;
import cn.m4399.operate.support.network.NetworkImageView;

import java.util.List;

class AccountListDialog extends AlertDialog {
    private final String title;
    /**
     * Shared with AccountListAdapter and AccountItemClickListener, which read the chosen account
     * from it by row position.
     */
    final List<AccountItem> accounts;

    public AccountListDialog(@NonNull Context context, String title, List<AccountItem> accounts) {
        super(context, ResUtils.getStyleId("m4399.Theme.Dialog.Base"));
        this.title = title;
        this.accounts = accounts;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the findViewById calls below, or those lookups find
        // nothing.
        setContentView(ResUtils.getLayoutId("m4399_ope_quick_auth"));

        ((TextView) findViewById(ResUtils.getId("m4399_ope_id_tv_title"))).setText(title);
        ((TextView) findViewById(ResUtils.getId("m4399_ope_id_tv_content"))).setText(
                String.format(ResUtils.getString("m4399_ope_account_quick_auth_choice_tip"),
                        accounts.size()));

        ListView listView = findViewById(ResUtils.getId("m4399_ope_id_lv"));
        // An empty footer whose 20 dp bottom padding leaves room below the last row. At a density
        // of 2.0 that is 40 px, and the int cast drops any fraction.
        LinearLayout footer = new LinearLayout(getContext());
        footer.setPadding(0, 0, 0, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20,
                getContext().getResources().getDisplayMetrics()));
        listView.addFooterView(footer);
        listView.setAdapter(new AccountListAdapter(this, listView, accounts,
                AccountItemView.class, ResUtils.getLayoutId("m4399_ope_quick_auth_item")));

        // cancel() fires the OnCancelListener and dismiss() does not, so closing here reports a
        // cancellation while a row click does not.
        findViewById(ResUtils.getId("m4399_ope_id_iv_close")).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        cancel();
                    }
                });
    }

    /**
     * Row holder: bindViews caches the row's views, and bindData, called per position, casts the
     * item to AccountItem and fills those views.
     */
    private static class AccountItemView extends AbsViewHolder {
        private NetworkImageView avatarView;
        private TextView titleView;
        private TextView latestLabel;

        @Override
        protected void bindViews(View view) {
            avatarView = view.findViewById(ResUtils.getId("m4399_ope_id_img_avatar"));
            titleView = view.findViewById(ResUtils.getId("m4399_ope_id_tv_title"));
            latestLabel = view.findViewById(ResUtils.getId("m4399_ope_id_tv_latest_label"));
        }

        protected void bindAccount(int position, AccountItem account) {
            // Loads the avatar with the default drawable shown while loading and on error, and
            // passes the loaded bitmap through a transformer that rounds it before display.
            ImageLoader.create(3).load(account.getAvatarUrl()).header("referer", "acme")
                    .placeholder(ResUtils.getDrawableByName("m4399_ope_avatar_default"))
                    .error(ResUtils.getDrawableByName("m4399_ope_avatar_default"))
                    .transforms(new ImageLoader.ImageTransformer[]{
                            new ImageLoader.ImageTransformer() {
                                @Override
                                public Drawable transform(BitmapDrawable d) {
                                    RoundedBitmapDrawable drawable
                                            = RoundedBitmapDrawableFactory.create(
                                            ResUtils.getResources(), d.getBitmap());
                                    // The radius equals the bitmap width, more than half of a
                                    // square side, so a square avatar comes out fully rounded.
                                    drawable.setCornerRadius(
                                            d.getBitmap().getWidth());
                                    drawable.setAntiAlias(true);
                                    drawable.setDither(true);
                                    return drawable;
                                }
                            }}).into(avatarView);

            titleView.setText(account.getName());
            // Only the first row shows the label. INVISIBLE rather than GONE keeps its space, so
            // every row lays out alike.
            latestLabel.setVisibility(position == 0 ? View.VISIBLE : View.INVISIBLE);
        }

        @Override
        protected void bindData(int position, Object item) {
            bindAccount(position, (AccountItem) item);
        }
    }
}
