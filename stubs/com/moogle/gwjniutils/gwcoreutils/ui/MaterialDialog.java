// Stand-in for the game utility library com.moogle.gwjniutils, which can't be had: a plain AlertDialog with what kbdrmsrv calls.
package com.moogle.gwjniutils.gwcoreutils.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class MaterialDialog {

    private final AlertDialog m_Dialog;

    public MaterialDialog(Context context) {
        m_Dialog = new AlertDialog.Builder(context).create();
    }

    public MaterialDialog setTitle(String title) {
        m_Dialog.setTitle(title);
        return this;
    }

    public MaterialDialog setMessage(String message) {
        m_Dialog.setMessage(message);
        return this;
    }

    public MaterialDialog setPositiveButton(String text, View.OnClickListener listener) {
        setButton(DialogInterface.BUTTON_POSITIVE, text, listener);
        return this;
    }

    public MaterialDialog setNegativeButton(String text, View.OnClickListener listener) {
        setButton(DialogInterface.BUTTON_NEGATIVE, text, listener);
        return this;
    }

    private void setButton(int which, String text, final View.OnClickListener listener) {
        m_Dialog.setButton(which, text, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int button) {
                listener.onClick(m_Dialog.getButton(button));
            }
        });
    }

    public void setCanceledOnTouchOutside(boolean cancel) {
        m_Dialog.setCanceledOnTouchOutside(cancel);
    }

    public void show() {
        m_Dialog.show();
    }

    public void dismiss() {
        m_Dialog.dismiss();
    }
}
