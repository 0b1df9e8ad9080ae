/*
 * Drives a bottom tab bar over a list of fragments in one container. tab1 to tab4 select indexes 0
 * to 3, tab3 also sends an analytics event, and tab5 opens the video recorder without changing
 * tabs. selectTab swaps the old and new tab icons between the two columns of iconIds, pauses the
 * old fragment if it is visible, adds or resumes the new one and shows only it. Transactions are
 * committed with state loss allowed, so a switch after the activity saved its state does not
 * throw.
 */
package cn.lanrabex.social.ui.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.ImageView;

import cn.lanrabex.social.R;
import cn.lanrabex.social.library.DataCenter.Constants;
import cn.lanrabex.social.library.Utils.LogUtil;
import cn.lanrabex.social.video.record.activity.VideoRecorderActivity;

import com.umeng.analytics.MobclickAgent;

import java.util.List;

public class FragmentTabAdapter implements View.OnClickListener {

    /**
     * Fragment数组界面
     */
    private List<Fragment> fragments;
    private FragmentActivity activity;
    private int containerId;
    /**
     * 图片点中的List
     */
    int[][] iconIds = {{R.drawable.near_icon1, R.drawable.near_icon2},
            {R.drawable.discover_icon1, R.drawable.discover_icon2},{R.drawable.message_icon1,R.drawable.message_icon2},{R.drawable.myspace_icon1,R.drawable.myspace_icon2}};
    /**
     * -1 until the first selection; getCurrentFragment throws while it is -1.
     */
    private int currentIndex = -1;
    private OnRgsExtraCheckedChangedListener listener;

    /**
     * Indexed by fragment index in selectTab, so the first views in this array must be the tabs
     * for fragments 0, 1, 2, and so on.
     */
    private View[] tabViews;
    onMessageTabChangeListener messageTabListener;
    private Context context;


    public FragmentTabAdapter(Context context, FragmentActivity activity,
                               List<Fragment> fragments, int containerId, View[] tabViews) {
        this.fragments = fragments;
        this.tabViews = tabViews;
        this.activity = activity;
        this.containerId = containerId;
        this.context = context;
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
            case R.id.tab1:
                selectTab(0);
                break;
            case R.id.tab2:
                selectTab(1);
                break;
            case R.id.tab5:
                Intent intent = new Intent(activity, VideoRecorderActivity.class);
                activity.startActivity(intent);
                break;
            case R.id.tab3:
                MobclickAgent.onEvent(context, Constants.MaiDian.eventCode2706);
                selectTab(2);
                break;
            case R.id.tab4:
                selectTab(3);
                break;

        }
    }

    public void selectTab(int index) {
        if (currentIndex != index) {
            if (listener != null) {
                listener.onIndexChanged(index);
            }

            Fragment currentFragment = fragments.get(index);
            FragmentTransaction ft = getTransaction(index);

            if (currentIndex >= 0) {
                ImageView imageView = (ImageView) tabViews[currentIndex]
                        .findViewById(R.id.tab_icon);

                imageView.setImageResource(iconIds[currentIndex][0]);
                // The pause and the message-tab callback happen only if the old fragment is
                // visible. Leaving index 2 notifies messageTabListener, if one is set.
                if (getCurrentFragment().isVisible()) {
                    getCurrentFragment().onPause(); // 暂停当前tab
                    LogUtil.logError("HomepageActivity", "切换-----------------");
                    if (currentIndex == 2 && messageTabListener != null) {
                        messageTabListener.onMessageTabChange();
                    }
                }
            }

            if (currentFragment.isAdded()) {
                currentFragment.onResume(); // 启动目标tab的onResume()
            } else {
                ft.add(containerId, currentFragment);
            }


            showOnlyTab(index);

            // showOnlyTab has just set currentIndex to index, so this lights the new tab's icon.
            ImageView imageView = (ImageView) tabViews[currentIndex]
                    .findViewById(R.id.tab_icon);
            imageView.setImageResource(iconIds[currentIndex][1]);
            // This transaction, which may hold the add, is committed after showOnlyTab's show and
            // hide transactions.
            ft.commitAllowingStateLoss();
        }

    }

    /**
     * 显示当前选中的界面
     */
    public void showOnlyTab(int index) {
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
            ft.commitAllowingStateLoss();
        }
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

    public void setMessageTabChangeListener(onMessageTabChangeListener listener) {
        this.messageTabListener = listener;
    }

    public static class OnRgsExtraCheckedChangedListener {
        public void onIndexChanged(int index) {
        }
    }

    /**
     * Called when the tab bar leaves index 2 while that fragment is visible.
     */
    public interface onMessageTabChangeListener {
        void onMessageTabChange();
    }
}
