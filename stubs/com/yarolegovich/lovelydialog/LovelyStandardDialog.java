// Replacement for the LovelyDialog library, which no registry serves: a dialog with a coloured top,
// an icon, a message and three buttons, on Android's AlertDialog. A button runs its listener and
// closes the dialog.
package com.yarolegovich.lovelydialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

public class LovelyStandardDialog {

    public enum ButtonLayout {
        /**
         * The library's ButtonLayout also has HORIZONTAL, which this stub leaves out.
         */
        VERTICAL
    }

    private final Context context;
    private final AlertDialog.Builder builder;
    private final TextView top;
    private final int[] buttonColors = new int[3];
    private AlertDialog dialog;

    // AlertDialog places its buttons itself
    public LovelyStandardDialog(Context context, ButtonLayout buttonLayout) {
        this.context = context;
        top = new TextView(context);
        top.setPadding(48, 48, 48, 48);
        top.setTextColor(Color.WHITE);
        top.setTextSize(20);
        builder = new AlertDialog.Builder(context).setCustomTitle(top);
    }

    public LovelyStandardDialog setTopColorRes(int colorRes) {
        top.setBackgroundColor(context.getResources().getColor(colorRes));
        return this;
    }

    public LovelyStandardDialog setPositiveButtonColor(int color) {
        buttonColors[0] = color;
        return this;
    }

    public LovelyStandardDialog setNegativeButtonColor(int color) {
        buttonColors[1] = color;
        return this;
    }

    public LovelyStandardDialog setNeutralButtonColor(int color) {
        buttonColors[2] = color;
        return this;
    }

    public LovelyStandardDialog setIcon(int iconRes) {
        top.setCompoundDrawablesWithIntrinsicBounds(iconRes, 0, 0, 0);
        top.setCompoundDrawablePadding(24);
        return this;
    }

    public LovelyStandardDialog setTitle(String title) {
        top.setText(title);
        return this;
    }

    public LovelyStandardDialog setMessage(String message) {
        builder.setMessage(message);
        return this;
    }

    public LovelyStandardDialog setPositiveButton(String text, View.OnClickListener listener) {
        builder.setPositiveButton(text, onClick(listener));
        return this;
    }

    public LovelyStandardDialog setNegativeButton(String text, View.OnClickListener listener) {
        builder.setNegativeButton(text, onClick(listener));
        return this;
    }

    public LovelyStandardDialog setNeutralButton(String text, View.OnClickListener listener) {
        builder.setNeutralButton(text, onClick(listener));
        return this;
    }

    private DialogInterface.OnClickListener onClick(final View.OnClickListener listener) {
        if (listener == null) {
            return null;
        }
        return (dialogInterface, which) -> listener.onClick(dialog.getButton(which));
    }

    public LovelyStandardDialog show() {
        dialog = builder.show();
        int[] buttons = {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL};
        for (int i = 0; i < buttons.length; i++) {
            if (buttonColors[i] != 0) {
                dialog.getButton(buttons[i]).setTextColor(buttonColors[i]);
            }
        }
        return this;
    }
}
