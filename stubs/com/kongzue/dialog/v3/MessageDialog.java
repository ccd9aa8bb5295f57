// Stand-in for Kongzue DialogV3's MessageDialog (com.kongzue.dialog.v3): the real library is not
// served here; an AlertDialog with title, message and an ok button (确定 until setOkButton).
package com.kongzue.dialog.v3;

import android.app.AlertDialog;

import androidx.appcompat.app.AppCompatActivity;

import com.kongzue.dialog.util.BaseDialog;

public class MessageDialog extends BaseDialog {
    public static MessageDialog show(AppCompatActivity context, String title, String message) {
        MessageDialog messageDialog = new MessageDialog();
        messageDialog.dialog = new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("确定", null)
                .show();
        return messageDialog;
    }

    public MessageDialog setOkButton(String text, OnDialogButtonClickListener listener) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setText(text);
        setButtonListener(AlertDialog.BUTTON_POSITIVE, listener);
        return this;
    }
}
