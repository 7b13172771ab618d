/*
 * Opens a date picker when the birthday field is tapped, seeded from the dialog's edit copy, and
 * hands the chosen date to a DateSetListener.
 */
package cn.m4399.operate.extension.person;

import android.app.DatePickerDialog;
import android.view.View;
import android.widget.EditText;

class BirthdayPicker implements View.OnClickListener {
    final EditText editor;
    final VipInfoDialog dialog;

    BirthdayPicker(VipInfoDialog dialog, EditText editor) {
        this.dialog = dialog;
        this.editor = editor;
    }

    @Override
    public void onClick(View v) {
        final int[] date = dialog.editingInfo.toDateParts();
        // DatePickerDialog needs an activity context, so no picker opens while the dialog has no
        // owner activity.
        if (dialog.getOwnerActivity() != null) {
            new DatePickerDialog(dialog.getOwnerActivity(), new DateSetListener(this),
                    date[0], date[1], date[2]).show();
        }
    }
}
