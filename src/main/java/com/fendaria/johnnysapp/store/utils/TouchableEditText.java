/*
 * Clicking the view opens a dialog showing its current text as one selectable list row, with a
 * copy button and a close button; empty text opens nothing. Every constructor calls init, so the
 * view is always its own click listener. The copy button goes through copyToClipBoard, and a toast
 * appears only when that copy succeeds.
 */
package com.fendaria.johnnysapp.store.utils;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.fendaria.johnnysapp.store.R;

// EditText that opens a dialog with its text selectable and a copy button when clicked
public class TouchableEditText extends AppCompatEditText implements View.OnClickListener {

    /**
     * Passes null attributes, so this path gets no XML attributes.
     */
    public TouchableEditText(Context context) {
        super(context, null);
        init();
    }

    public TouchableEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TouchableEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Any failure while registering the listener is printed rather than thrown, so construction
     * never fails here.
     */
    private void init() {
        try {
            setOnClickListener(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        try {
            // Returns before building anything, so a blank field produces no dialog.
            if(getText().toString().isEmpty()){
                return;
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle(" ")
                    .setItems(new String[]{getText().toString()}, null)
                    .setNeutralButton(R.string.copy, (dialog, which) -> {
                        // The toast depends on copyToClipBoard's result, so a failed copy is
                        // silent.
                        if (copyToClipBoard()) {
                            Toast.makeText(getContext(), R.string.copied_to_clipboard, android.widget.Toast.LENGTH_LONG).show();
                        }
                    })
                    .setPositiveButton(R.string.close, null);
            AlertDialog dialog = builder.create();
            // List rows exist only once the dialog is shown, so row 0 (the single item holding the
            // text) is made selectable here.
            dialog.setOnShowListener(dialogInterface -> {
                TextView textView = (TextView) ((AlertDialog) dialogInterface).getListView().getChildAt(0);
                textView.setTextIsSelectable(true);
            });
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true only when the clipboard service was found and the clip was set; returns false
     * for a null service or any exception.
     */
    protected boolean copyToClipBoard() {
        try {
            ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
            if (clipboard != null) {
                ClipData clip = ClipData.newPlainText("TouchableEditText", getText().toString());
                clipboard.setPrimaryClip(clip);
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

}
