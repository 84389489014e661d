/*
 * An AppCompat edit text that records each TextWatcher added through addTextChangedListener, so
 * that removeTextChangedListeners can detach all of them at once and empty the record.
 */
package com.fendaria.johnnysapp.store.utils;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.text.TextWatcher;
import android.util.AttributeSet;

import java.util.ArrayList;

public class EditTextEx extends AppCompatEditText {

    public EditTextEx(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    ArrayList<TextWatcher> mListeners = new ArrayList<>();

    public void removeTextChangedListeners() {
        try {
            if (mListeners != null) {
                // Watchers are removed through super so the list is not changed while it is
                // walked; clear then empties it.
                for (int i = mListeners.size() - 1; i >= 0; i--) {
                    super.removeTextChangedListener(mListeners.get(i));
                }
                mListeners.clear();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void removeTextChangedListener(TextWatcher watcher) {
        super.removeTextChangedListener(watcher);

        try {
            if (mListeners != null) {
                mListeners.remove(watcher);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void addTextChangedListener(TextWatcher watcher) {
        super.addTextChangedListener(watcher);
        try {
            // mListeners is assigned only after the superclass constructor returns, so a call that
            // arrives during that constructor finds it null and creates the list here.
            if (mListeners == null) {
                mListeners = new ArrayList<>();
            }
            mListeners.add(watcher);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
