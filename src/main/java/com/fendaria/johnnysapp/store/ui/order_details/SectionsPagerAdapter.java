/*
 * Supplies the two tabs of the order screen, with items at position 0 and messages at position 1.
 * Both fragments are kept in public fields so OrderDetails can call refreshList on them and read
 * the items list. A field is filled either when getItem builds its fragment or when
 * instantiateItem returns one the fragment manager already holds.
 */
package com.fendaria.johnnysapp.store.ui.order_details;

import android.content.Context;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import com.fendaria.johnnysapp.store.R;

public class SectionsPagerAdapter extends FragmentPagerAdapter {
    private Context mContext;
    public ItemsFragment mItems;
    public MessagesFragment mMessages;

    public SectionsPagerAdapter(Context context, FragmentManager fm) {
        super(fm);
        mContext = context;
    }

    /**
     * Creates each fragment at most once and returns the cached one after that; any position other
     * than 0 or 1 gives null.
     */
    @Override
    public FragmentEx getItem(int position) {
        switch (position) {
            case 0:
                if (mItems == null) {
                    mItems = ItemsFragment.create();
                }
                return mItems;
            case 1:
                if (mMessages == null) {
                    mMessages = MessagesFragment.create();
                }
                return mMessages;
        }
        return null;
    }

    /**
     * A recreated screen gets its fragments back from the fragment manager without getItem, so
     * the cached fields are set here from whichever fragment is shown.
     */
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Object fragment = super.instantiateItem(container, position);
        // Any position other than 0 is cast to MessagesFragment, which is correct only while
        // getCount stays at 2.
        if (position == 0) mItems = (ItemsFragment) fragment;
        else mMessages = (MessagesFragment) fragment;
        return fragment;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        switch (position) {
            case 0:
                return mContext.getResources().getString(R.string.items);
            case 1:
                return mContext.getResources().getString(R.string.messages);
        }
        return null;
    }

    @Override
    public int getCount() {
        // Must match the cases in getItem, getPageTitle and instantiateItem.
        return 2;
    }
}
