// Stand-in for Kongzue DialogV3's BottomMenu (com.kongzue.dialog.v3): the real library is not
// served here; an AlertDialog with the menu items and a 取消 button, shown by show().
package com.kongzue.dialog.v3;

import android.app.AlertDialog;

import androidx.appcompat.app.AppCompatActivity;

import com.kongzue.dialog.util.BaseDialog;

public class BottomMenu extends BaseDialog {
    public static BottomMenu show(AppCompatActivity context, String[] menuList, OnMenuItemClickListener listener) {
        BottomMenu menu = new BottomMenu();
        menu.dialog = new AlertDialog.Builder(context)
                .setItems(menuList, (d, which) -> listener.onClick(menuList[which], which))
                .setNegativeButton("取消", null)
                .show();
        return menu;
    }

    public BottomMenu setCancelable(boolean cancelable) {
        dialog.setCancelable(cancelable);
        return this;
    }

    public BottomMenu setOnCancelButtonClickListener(OnDialogButtonClickListener listener) {
        setButtonListener(AlertDialog.BUTTON_NEGATIVE, listener);
        return this;
    }
}
