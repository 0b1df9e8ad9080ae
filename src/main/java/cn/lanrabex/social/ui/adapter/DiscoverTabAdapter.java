/*
 * Switches one container between a list of fragments when either of two tab views is clicked. The
 * constructor makes this object the click listener of every tab view, and onClick maps the view id
 * to index 0 or 1. selectTab then adds the target fragment on first use or resumes it if already
 * added, pauses the old one, and shows only the target. currentIndex records the shown tab and
 * stops a repeated click from redoing the switch.
 */
package cn.lanrabex.social.ui.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import cn.lanrabex.social.R;
import cn.lanrabex.social.library.Utils.LogUtil;

import java.util.List;

public class DiscoverTabAdapter implements View.OnClickListener {
    private String tag = "DiscoverTabAdapter";
    /**
     * Fragment数组界面
     */
    private List<Fragment> fragments;
    private FragmentActivity activity;
    private int containerId;
    /**
     * 图片点中的List
     */
    int[][] iconIds = {{R.drawable.near_icon1, R.drawable.near_icon2},{R.drawable.discover_icon1, R.drawable.discover_icon2}};
    /**
     * -1 means no tab has been shown yet; getCurrentFragment must not be called while it is -1,
     * since fragments.get(-1) throws.
     */
    private int currentIndex = -1;
    private OnRgsExtraCheckedChangedListener listener;

    public DiscoverTabAdapter(FragmentActivity activity,
                               List<Fragment> fragments, int containerId, View[] tabViews) {
        this.fragments = fragments;
        this.activity = activity;
        this.containerId = containerId;

        for (int i = 0; i < tabViews.length; i++) {
            tabViews[i].setOnClickListener(this);
        }
    }

    /**
     * 菜单索引
     */
    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.descover_find:
                selectTab(0);

                break;
            case R.id.descover_new:
                selectTab(1);

                break;

        }
    }

    /**
     * The index must be inside fragments. Reselecting the shown index does nothing, so the
     * listener fires only on a real change.
     */
    public void selectTab(int index) {
        if (currentIndex != index) {
            if (listener != null) {
                listener.onIndexChanged(index);
                LogUtil.logDebug(tag, "index => " + index);
            }

            Fragment currentFragment = fragments.get(index);
            FragmentTransaction ft = getTransaction(index);

            // Skipped on the first selection, when currentIndex is still -1.
            if (currentIndex >= 0) {
                getCurrentFragment().onPause(); // 暂停当前tab
            }

            if (currentFragment.isAdded()) {
                currentFragment.onResume(); // 启动目标tab的onResume()
            } else {
                ft.add(containerId, currentFragment);
            }

            showOnlyTab(index);



            // This transaction, which may hold the add, is committed after the show and hide
            // transactions that showOnlyTab has already committed.
            ft.commit();
        }

    }

    /**
     * 显示当前选中的界面
     */
    private void showOnlyTab(int index) {
        for (int i = 0; i < fragments.size(); i++) {
            Fragment fragment = fragments.get(i);
            // Each fragment gets its own transaction, committed at once; getTransaction ignores
            // its index argument.
            FragmentTransaction ft = getTransaction(index);

            if (index == i) {
                ft.show(fragment);
            } else {
                ft.hide(fragment);
            }
            ft.commit();
        }
        // Set only after the loop, so getCurrentFragment in selectTab still returned the old tab.
        currentIndex = index;
    }

    private FragmentTransaction getTransaction(int index) {
        FragmentTransaction ft = activity.getSupportFragmentManager()
                .beginTransaction();

        return ft;
    }

    public Fragment getCurrentFragment() {
        return fragments.get(currentIndex);
    }

    public void setCheckedChangedListener(OnRgsExtraCheckedChangedListener li) {
        this.listener = li;

    }

    public static class OnRgsExtraCheckedChangedListener {
        public void onIndexChanged(int index) {
        }
    }

}
