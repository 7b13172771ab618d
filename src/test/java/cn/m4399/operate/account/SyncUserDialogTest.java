/*
 * Shows the account-sync dialog through UserSyncHelper with a parsed UI model and checks that its
 * texts come from that model. It then walks the close icon's confirmation both ways. Cancel keeps
 * the sync dialog open and sends nothing. Confirm closes both dialogs and hands the unsynced user
 * back as a success. A second test fills an OauthModel from a sync answer and round-trips it
 * through Java serialization.
 */
package cn.m4399.operate.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.concurrent.atomic.AtomicReference;

import cn.m4399.operate.AccountData;
import cn.m4399.operate.OperateSdk;
import cn.m4399.operate.OperationResult;
import cn.m4399.operate.ResUtils;
import cn.m4399.operate.ResultCallback;

/**
 * The account-sync dialog (an ActionDialog) shows its layout; its close icon asks through a
 * ConfirmDialog whose buttons cancel or skip the sync.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncUserDialogTest {

    private static String text(Dialog dialog, String id) {
        return ((TextView) dialog.findViewById(ResUtils.getIdId(id))).getText().toString();
    }

    private static void click(Dialog dialog, String id) {
        dialog.findViewById(ResUtils.getIdId(id)).performClick();
    }

    @Test
    public void closeIconConfirmsBeforeSkippingTheSync() throws Exception {
        OperateSdk.init(new OperateSdk.SdkOptions(RuntimeEnvironment.getApplication()).setIgnoreSslError(true));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        OauthModel info = new OauthModel();
        info.user = new AccountData();
        info.syncUiModel = new OauthModel.SyncUiModel();
        // The JSON uses unquoted keys and single quotes, which org.json's lenient parser accepts.
        info.syncUiModel.parse(new JSONObject("{title: 'Sync account', content: 'Keep your progress',"
                + " account: 'alice', nickname: 'Alice', btn_ok: {name: 'Sync now'}}"));
        final AtomicReference<OperationResult<AccountData>> result = new AtomicReference<>();

        new UserSyncHelper().showSyncDialog(activity, info, new ResultCallback<AccountData>() {
            @Override
            public void onResult(OperationResult<AccountData> r) {
                result.set(r);
            }
        });
        Dialog sync = ShadowDialog.getLatestDialog();
        assertTrue(sync.isShowing());
        assertEquals("Sync account", text(sync, "m4399_ope_id_atv_title"));
        assertEquals("alice", text(sync, "m4399_ope_id_tv_account"));
        assertEquals("Alice", text(sync, "m4399_ope_id_tv_nick"));
        // The btn_ok name is shown on the view whose id is m4399_id_tv_negative in this layout.
        assertEquals("Sync now", text(sync, "m4399_id_tv_negative"));

        // Cancel in the confirmation closes only the confirmation.
        click(sync, "m4399_ope_id_iv_close");
        // The close icon opens a separate ConfirmDialog, which becomes the latest dialog;
        // assertNotSame proves it is not the sync dialog.
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertNotSame(sync, confirm);
        assertEquals(ResUtils.getStringById(ResUtils.getStringId("m4399_ope_account_sync_user_tip")),
                text(confirm, "m4399_id_tv_title"));
        click(confirm, "m4399_id_tv_negative");
        assertFalse(confirm.isShowing());
        assertTrue(sync.isShowing());
        // While the sync dialog stays open, nothing has reached the callback.
        assertNull(result.get());

        // Confirming skips the sync: both close and the caller gets the unsynced user.
        click(sync, "m4399_ope_id_iv_close");
        confirm = ShadowDialog.getLatestDialog();
        click(confirm, "m4399_id_tv_positive");
        assertFalse(confirm.isShowing());
        assertFalse(sync.isShowing());
        assertTrue(result.get().isSuccess());
        // assertSame proves the callback receives the very user object held by the model, not a
        // copy or a fresh AccountData.
        assertSame(info.user, result.get().getData());
    }

    @Test
    public void aSyncAnswerSurvivesSerialization() throws Exception {
        JSONObject answer = new JSONObject("{code: 102, user: {uid: '1001', username: 'alice'},"
                + " config: {title: 'Sync alice', btn_ok: {name: 'Sync'}}}");
        OauthModel model = new OauthModel();
        // Both parse steps run, as a real answer would, so user and syncUiModel get their fields
        // before serializing.
        model.parseResponse(200, answer);
        model.applyResponse(answer);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Writing the whole model needs OauthModel, its user and its sync UI model all to be
        // Serializable; otherwise writeObject throws NotSerializableException.
        new ObjectOutputStream(bytes).writeObject(model);
        OauthModel copy = (OauthModel) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        assertEquals("Sync alice", copy.syncUiModel.title);
        assertEquals("alice", copy.user.username);
    }
}
