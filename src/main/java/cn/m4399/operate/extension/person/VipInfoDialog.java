/*
 * Shows and edits the user's member profile: real name, birthday, QQ account and phone number.
 * initViews starts from an empty edit model and loads saved data asynchronously, keeping
 * originalInfo as the loaded snapshot and editingInfo as a copy that text watchers update on every
 * change. initContentView builds the navigation bar and binds each row. Submitting checks for
 * empty, invalid and unchanged data before sending through the repository. Leaving by the back key
 * or the return button asks whether to discard or submit whenever the two snapshots differ.
 */
package cn.m4399.operate.extension.person;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import cn.m4399.operate.ArrayChecks;
import cn.m4399.operate.ResUtils;
import cn.m4399.operate.ResultCallback;
import cn.m4399.operate.JsonResult;
import cn.m4399.operate.OperationResult;
import cn.m4399.operate.SdkContext;
import cn.m4399.operate.ToastUtils;
import cn.m4399.operate.aga.anti.view.ConstraintEditText;
import cn.m4399.operate.aga.anti.view.TextConstraint;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ConfirmDialog;
import cn.m4399.operate.support.app.NavigationBar;
import cn.m4399.operate.support.component.SimpleTextWatcher;

class VipInfoDialog extends UserCenterDialog {
    /**
     * Created in initViews and used both to load the profile and to submit edits.
     */
    private VipInfoRepository repository;
    /**
     * Snapshot as loaded from the server, replaced after a successful submit; it stays null if
     * loading fails, and isSameInfo then reports a difference from any non-null editingInfo, so
     * leaving always asks for confirmation.
     */
    private VipInfoModel originalInfo;
    /**
     * Package-visible because BirthdayPicker and DateSetListener read and write it; the row
     * watchers copy every text change into it.
     */
    VipInfoModel editingInfo;

    VipInfoDialog(@NonNull Activity owner) {
        super(owner, new AbsDialog.Builder()
                .contentLayout(ResUtils.getLayoutId("m4399_ope_uc_vip_info_dialog")));
    }

    /**
     * Fills the header with the display name and uid through a format string resource.
     */
    private void fillNickname() {
        int res = ResUtils.getStringId("m4399_ope_vip_fmt_display_nick");
        // Fall back to the user name when no nickname is set
        String nick = TextUtils.isEmpty(SdkContext.getInstance().getUser().nickname)
                ? SdkContext.getInstance().getUser().username
                : SdkContext.getInstance().getUser().nickname;
        String uid = SdkContext.getInstance().getUser().uid;
        // The format string receives the display name first and the uid second.
        String nickDisplay = ResUtils.getFormattedStringById(res, nick, uid);

        ((TextView) findViewById(ResUtils.getIdId("m4399_ope_id_tv_vip_nick_name"))).setText(nickDisplay);
    }

    /**
     * Binds the real-name row: label and hint, a cleaner button shown only when text exists, and a
     * watcher mirroring the text into editingInfo.
     */
    private void bindRealNameField() {
        ViewGroup container = fillItem(
                ResUtils.getIdId("m4399_ope_id_vip_real_name_container"),
                ResUtils.getStringId("m4399_ope_vip_info_name"),
                ResUtils.getStringId("m4399_ope_vip_info_name_hint")
        );
        final ConstraintEditText editor = container.findViewById(ResUtils.getIdId("m4399_ope_id_vip_item_editor"));
        final View cleaner = container.findViewById(ResUtils.getIdId("m4399_ope_id_vip_item_cleaner"));
        // The initial visibility comes from editingInfo at bind time; later changes, including
        // text set after loading, reach the cleaner through the watcher below.
        cleaner.setVisibility(cleanerVisibility(editingInfo.realName));
        cleaner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the text fires afterTextChanged, which empties the model field and
                // hides the cleaner, so no extra code is needed here.
                editor.setText("");
            }
        });
        editor.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // Runs for programmatic setText as well as typing, so values filled in after
                // loading also land in editingInfo.
                editingInfo.realName = s.toString();
                cleaner.setVisibility(cleanerVisibility(s));
            }
        });
    }

    /**
     * Binds the birthday row, which takes input only through the date picker, not the keyboard.
     */
    private void bindBirthdayField() {
        ViewGroup container = fillItem(
                ResUtils.getIdId("m4399_ope_id_vip_birthday_container"),
                ResUtils.getStringId("m4399_ope_vip_info_birthday"),
                ResUtils.getStringId("m4399_ope_vip_info_birthday_hint")
        );
        final EditText editor = container.findViewById(ResUtils.getIdId("m4399_ope_id_vip_item_editor"));
        // With touch-mode focus off, a tap goes to the click listener that opens BirthdayPicker
        // instead of raising the keyboard.
        editor.setFocusableInTouchMode(false);
        editor.setTextColor(ResUtils.getColor(ResUtils.getColorId("m4399_color_primary")));
        editor.setOnClickListener(new BirthdayPicker(this, editor));
        // DateSetListener sets the text after storing the date, so this watcher rewrites the same
        // value; it also records text filled in after loading.
        editor.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                editingInfo.birthday = s.toString();
            }
        });
    }

    /**
     * Binds the QQ row with a cleaner, a character constraint on typed text and a watcher
     * mirroring the text into editingInfo.
     */
    private void bindQqField() {
        ViewGroup container = fillItem(
                ResUtils.getIdId("m4399_ope_id_vip_qq_account_container"),
                ResUtils.getStringId("m4399_ope_vip_info_qq"),
                ResUtils.getStringId("m4399_ope_vip_info_qq_hint")
        );
        final ConstraintEditText editor = container.findViewById(ResUtils.getIdId("m4399_ope_id_vip_item_editor"));
        final View cleaner = container.findViewById(ResUtils.getIdId("m4399_ope_id_vip_item_cleaner"));
        cleaner.setVisibility(cleanerVisibility(editingInfo.qqAccount));
        cleaner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editor.setText("");
            }
        });
        editor.setConstraints(new TextConstraint() {
            @Override
            public String check(Editable editable, int start, String newText) {
                // Returns an empty string when ArrayChecks.matches accepts the new text against a
                // class of digits, lowercase letters, '@', backslash and '.', and the wrong-QQ
                // message otherwise.
                return ArrayChecks.matches(newText, "[0-9a-z@\\\\.]+") ? "" :
                        ResUtils.getStringById(ResUtils.getStringId("m4399_ope_vip_qq_wrong"));
            }
        });
        editor.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                editingInfo.qqAccount = s.toString();
                cleaner.setVisibility(cleanerVisibility(s));
            }
        });
    }

    /**
     * Binds the phone row with a phone keypad, a digits-only constraint, a cleaner and a watcher
     * mirroring the text into editingInfo.
     */
    private void bindPhoneField() {
        ViewGroup container = fillItem(
                ResUtils.getIdId("m4399_ope_id_vip_phone_no_container"),
                ResUtils.getStringId("m4399_ope_vip_info_phone"),
                ResUtils.getStringId("m4399_ope_vip_info_phone_hint")
        );
        final ConstraintEditText editor = container.findViewById(ResUtils.getIdId("m4399_ope_id_vip_item_editor"));
        final View cleaner = container.findViewById(ResUtils.getIdId("m4399_ope_id_vip_item_cleaner"));
        cleaner.setVisibility(cleanerVisibility(editingInfo.phoneNo));
        cleaner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editor.setText("");
            }
        });
        // Only selects the phone keypad; the constraint below does the actual digit check.
        editor.setInputType(InputType.TYPE_CLASS_PHONE);
        editor.setConstraints(new TextConstraint() {
            @Override
            public String check(Editable editable, int start, String newText) {
                // Non-digit input gets the same message that validate uses for a wrong length.
                return ArrayChecks.matches(newText, "[0-9]+") ? "" :
                        ResUtils.getStringById(ResUtils.getStringId("m4399_ope_vip_info_phone_length_wrong"));
            }
        });
        editor.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                editingInfo.phoneNo = s.toString();
                cleaner.setVisibility(cleanerVisibility(s));
            }
        });
    }

    /**
     * INVISIBLE rather than GONE keeps the cleaner's space, so the row layout does not shift as
     * text appears or disappears.
     */
    private int cleanerVisibility(CharSequence s) {
        return s.toString().length() > 0 ? View.VISIBLE : View.INVISIBLE;
    }

    /**
     * Every row container uses the same child ids, so lookups are scoped to the given container;
     * it is returned so callers can find the row's editor and cleaner.
     */
    private ViewGroup fillItem(int containerId, int labelTextId, int editorHintId) {
        ViewGroup container = findViewById(containerId);
        TextView label = container.findViewById(ResUtils.getIdId("m4399_ope_id_vip_item_name"));
        label.setText(labelTextId);
        EditText editor = container.findViewById(ResUtils.getIdId("m4399_ope_id_vip_item_editor"));
        editor.setHint(editorHintId);
        return container;
    }

    /**
     * Setting the text fires the row's watcher, which copies the value into editingInfo and
     * updates the cleaner.
     */
    private void setItemText(int containerId, String text) {
        ViewGroup container = findViewById(containerId);
        EditText editor = container.findViewById(ResUtils.getIdId("m4399_ope_id_vip_item_editor"));
        editor.setText(text);
    }

    /**
     * Checks run in order: all fields empty, then the first validation error, then unchanged data.
     * Example: loaded birthday "1990-05-07", QQ "12345", phone "" passes the first check but
     * validate returns the phone-length message because the length is 0, not 11.
     */
    private void onSubmit() {
        if (editingInfo.isAllEmpty()) {
            ToastUtils.show(ResUtils.getStringId("m4399_ope_vip_info_nothing_to_submit"));
            return;
        }

        int errorId = editingInfo.validate();
        if (errorId != 0) {
            ToastUtils.show(errorId);
        } else if (VipInfoModel.isSameInfo(originalInfo, editingInfo)) {
            ToastUtils.show(ResUtils.getStringId("m4399_ope_vip_info_nothing_to_submit"));
        } else {
            submitInfo();
        }
    }

    /**
     * Disables the submit view while the request is pending to block repeat submits and re-enables
     * it in the callback whatever the outcome; the repository shows the result toast.
     */
    private void submitInfo() {
        final View navRight = findViewById(ResUtils.getIdId("m4399_operate_nav_right"));
        navRight.setEnabled(false);
        repository.submitInfo(editingInfo, new ResultCallback<JsonResult>() {
            @Override
            public void onResult(OperationResult<JsonResult> result) {
                navRight.setEnabled(true);
                if (result.isSuccess()) {
                    // The submitted data becomes the snapshot before dismissing, so both fields
                    // match at close.
                    originalInfo = editingInfo;
                    dismiss();
                }
            }
        });
    }

    /**
     * Leaves at once when nothing changed; otherwise asks whether to discard or submit.
     */
    private void confirmExit() {
        if (VipInfoModel.isSameInfo(originalInfo, editingInfo)) {
            dismiss();
        } else {
            new ConfirmDialog(getOwnerActivity(), new AbsDialog.Builder()
                    .cancelable(true)
                    .title(ResUtils.getStringId("m4399_ope_vip_info_dialog"))
                    .negativeButton(ResUtils.getStringId("m4399_ope_vip_discard_submit"),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Closes the confirmation first, then this dialog, dropping
                                    // the edits.
                                    dialog.dismiss();
                                    dismiss();
                                }
                            })
                    .positiveButton(ResUtils.getStringId("m4399_ope_vip_info_submit"),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // On a validation error the confirmation stays open after the
                                    // toast; on success only the confirmation closes, and this
                                    // dialog closes later in submitInfo's callback if the request
                                    // succeeds.
                                    int errorId = editingInfo.validate();
                                    if (errorId != 0) {
                                        ToastUtils.show(errorId);
                                    } else {
                                        submitInfo();
                                        dialog.dismiss();
                                    }
                                }
                            })
            ).show();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, @NonNull KeyEvent event) {
        // The back key's down event is intercepted; it is consumed and routed through the same
        // unsaved-changes check as the return button.
        if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
            confirmExit();
            return true;
        }
        // Every key other than back keeps the default handling.
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void initViews() {
        super.initViews();
        // An empty model exists before the load returns, so the bind methods and listeners always
        // have something to read and write; it must be set before the rows are bound because they
        // read its fields.
        editingInfo = new VipInfoModel();
        repository = new VipInfoRepository();
        // On failure originalInfo stays null and the rows keep the empty model's values.
        repository.loadInfo(new ResultCallback<VipInfoModel>() {
            @Override
            public void onResult(OperationResult<VipInfoModel> result) {
                if (result.isSuccess()) {
                    originalInfo = result.getData();
                    // A copy, so edits never change the snapshot that isSameInfo compares against.
                    editingInfo = originalInfo.copy();
                    // Each setItemText fires that row's watcher, which writes the same value back
                    // into editingInfo and shows the cleaner when text is present.
                    setItemText(ResUtils.getIdId("m4399_ope_id_vip_real_name_container"), originalInfo.realName);
                    setItemText(ResUtils.getIdId("m4399_ope_id_vip_birthday_container"), originalInfo.birthday);
                    setItemText(ResUtils.getIdId("m4399_ope_id_vip_qq_account_container"), originalInfo.qqAccount);
                    setItemText(ResUtils.getIdId("m4399_ope_id_vip_phone_no_container"), originalInfo.phoneNo);
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Builds the navigation bar, with the return button going through confirmExit and the tool
     * button through onSubmit, then binds the header and the four rows.
     */
    @Override
    protected void initContentView() {
        super.initContentView();
        new NavigationBar(findViewById(ResUtils.getIdId("m4399_ope_id_ll_container")))
                .setTitle(ResUtils.getStringId("m4399_ope_vip_info_title"))
                .setReturnListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        confirmExit();
                    }
                })
                .addToolButton(
                        ResUtils.getLayoutId("m4399_ope_extension_nav_tools_single_text"),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                onSubmit();
                            }
                        });
        ((TextView) findViewById(ResUtils.getIdId("m4399_operate_nav_right")))
                .setText(ResUtils.getStringId("m4399_ope_vip_info_submit"));

        // The bind methods read editingInfo, so initViews must already have created it.
        fillNickname();
        bindRealNameField();
        bindBirthdayField();
        bindQqField();
        bindPhoneField();
    }
}
