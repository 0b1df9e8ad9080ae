/*
 * Switches which fragment is shown in one container when one of the given tab views is clicked: id
 * message_message selects index 0 and message_contact selects index 1. selectTab tells the
 * optional listener, calls onPause on the current fragment, then either calls onResume on the new
 * one or adds it, and shows only that fragment while hiding the rest. currentIndex starts at -1 to
 * mean no tab is selected yet and is set only at the end of showOnly.
 */
package cn.lanrabex.social.ui.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import cn.lanrabex.social.R;
import cn.lanrabex.social.library.Utils.LogUtil;

import java.util.List;

public class MessageTabAdapter implements View.OnClickListener {

    private String logTag = "DiscoverTabAdapter";

    private List<Fragment> fragments;
    private FragmentActivity activity;
    private int containerId;
    private int currentIndex = -1;


    public MessageTabAdapter(FragmentActivity messageActivity, // FragmentActivity required for Fragment operations
                             List<Fragment> fragments, // Fragment list
                             int containerId, // container layout Id
                             View[] views) {
        this.fragments = fragments;
        this.activity = messageActivity;
        this.containerId = containerId;

        // Every given view sends its clicks to onClick, which ignores ids it does not map.
        for (int i = 0; i < views.length; i++) {
            View view = views[i];
            view.setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {
            case R.id.message_message:
                selectTab(0);
                break;

            case R.id.message_contact:
                selectTab(1);
                break;

            default:
                break;
        }
    }

    /**
     * Select the tab
     *
     * @param index index
     */
    public void selectTab(int index) {

        // Choosing the tab that is already current does nothing, so the listener fires only on a
        // real change.
        if (currentIndex != index) {

            if (checkedListener != null) {

                checkedListener.onTabSelected(index);
                LogUtil.logDebug(logTag, "index => " + index);

            }
            Fragment fragment = fragments.get(index);
            FragmentTransaction fragmentTransaction = newTransaction(index);

            // Skipped on the first selection, when currentIndex is still -1 and there is no
            // current fragment.
            if (currentIndex >= 0) {
                getCurrentFragment().onPause();
            }
            // A fragment that is already added is only resumed; a new one is added to the
            // container in this transaction, which is committed after showOnly has committed its
            // own show and hide transactions.
            if (fragment.isAdded()) {
                fragment.onResume();
            } else {
                fragmentTransaction.add(containerId, fragment);
            }

            showOnly(index);
            fragmentTransaction.commit();
        }
    }

    /**
     * Show the specific Fragment, others will be hidden.
     *
     * @param index Selected Fragment index
     */
    private void showOnly(int index) {

        // Uses one transaction for each fragment, e.g. with two fragments and index 1 it commits a
        // hide of fragment 0 and a show of fragment 1.
        for (int j = 0; j < fragments.size(); j++) {
            Fragment otherFragment = fragments.get(j);
            FragmentTransaction fragmentTransaction = newTransaction(index);
            if (index == j) {
                fragmentTransaction.show(otherFragment);
            } else {
                fragmentTransaction.hide(otherFragment);
            }
            fragmentTransaction.commit();
        }

        currentIndex = index;
    }

    private FragmentTransaction newTransaction(int index) {
        FragmentTransaction fragmentTransaction = activity.getSupportFragmentManager().beginTransaction();
        return fragmentTransaction;
    }

    /**
     * Before any tab is selected, currentIndex is -1 and this get throws
     * IndexOutOfBoundsException.
     */
    public Fragment getCurrentFragment() {
        return fragments.get(currentIndex);
    }

    /**
     * Optional; when null, selectTab skips the callback.
     */
    private OnRgsExtraCheckedChangedListener checkedListener;

    public void setOnCheckedChangedListener(OnRgsExtraCheckedChangedListener checkedListener) {
        this.checkedListener = checkedListener;
    }

    /**
     * A class with an empty default rather than an interface, so callers override onTabSelected
     * only when they need it.
     */
    public static class OnRgsExtraCheckedChangedListener {
        public void onTabSelected(int index) {}
    }
}
