/*
 * Receives the date picked in the birthday picker, stores it in the dialog's edit copy and shows
 * the formatted text in the field.
 */
package cn.m4399.operate.extension.person;

import android.app.DatePickerDialog;
import android.widget.DatePicker;

class DateSetListener implements DatePickerDialog.OnDateSetListener {
    final BirthdayPicker picker;

    DateSetListener(BirthdayPicker picker) {
        this.picker = picker;
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
        // The month arrives zero-based; setBirthday adds one before formatting.
        picker.dialog.editingInfo.setBirthday(year, month, dayOfMonth);
        picker.editor.setText(picker.dialog.editingInfo.birthday);
    }
}
