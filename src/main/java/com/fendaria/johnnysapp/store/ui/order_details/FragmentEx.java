/*
 * Base fragment that gives subclasses public fields for their root view, host listener, database
 * handle and context; the context is taken again when the fragment attaches.
 */
package com.fendaria.johnnysapp.store.ui.order_details;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.View;

import com.fendaria.johnnysapp.store.data.DatabaseHandler;

public class FragmentEx extends Fragment {
    public View view;
    public FragmentListener mMainActivity;
    public DatabaseHandler DB;
    public Context mContext;

    public FragmentEx() {
        mContext = mContext == null ? getContext() : mContext;
    }

    @Override
    public void onAttach(Activity activity) {
        mContext = getContext();
        super.onAttach(activity);
    }
}
