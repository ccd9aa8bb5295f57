// Stand-in for Kongzue DialogV3's BaseDialog (com.kongzue.dialog.util): the real library is not
// served here; its dialogs are android.app.AlertDialogs. The two listener interfaces (in
// com.kongzue.dialog.interfaces in the real library) are nested here.
package com.kongzue.dialog.util;

import android.app.AlertDialog;
import android.view.View;

public abstract class BaseDialog {
    public interface OnMenuItemClickListener { void onClick(String text, int index); }

    public interface OnDialogButtonClickListener { boolean onClick(BaseDialog baseDialog, View v); }

    protected AlertDialog dialog;

    // 按钮交给 listener，返回 false 时关闭对话框
    protected void setButtonListener(int which, OnDialogButtonClickListener listener) {
        dialog.getButton(which).setOnClickListener(v -> { if (!listener.onClick(this, v)) dialog.dismiss(); });
    }
}
