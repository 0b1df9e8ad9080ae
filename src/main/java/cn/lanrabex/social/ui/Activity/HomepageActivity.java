/*
 * Hosts the home screen's four fragment tabs through FragmentTabAdapter. The fragment list's order
 * fixes each tab's index. currentTab follows the index the adapter reports. Each arriving intent
 * reselects a tab, whether it is the first one or a later one through onNewIntent: FLAG 1 jumps to
 * index 2 and anything else reselects the current tab. The same MessageFragment instance is both
 * the third page and the adapter's message tab change listener, so it hears when tabs change.
 */
package cn.lanrabex.social.ui.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import cn.lanrabex.social.R;
import cn.lanrabex.social.library.DataCenter.GDApplication;
import cn.lanrabex.social.ui.Fragment.DiscoverFragment;
import cn.lanrabex.social.ui.Fragment.MessageFragment;
import cn.lanrabex.social.ui.Fragment.NearFragment;
import cn.lanrabex.social.ui.Fragment.UserZoneFragment;
import cn.lanrabex.social.ui.adapter.FragmentTabAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 首页：附近、发现、消息、我的空间四个tab，tab5打开视频录制
 * The "FLAG" extra 1 (contact notices) opens the message tab.
 */
public class HomepageActivity extends BaseActivity {

    private FragmentTabAdapter tabAdapter;
    private int currentTab;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_homepage);
        MessageFragment messageFragment = new MessageFragment();
        List<Fragment> fragments = new ArrayList<Fragment>();
        fragments.add(new NearFragment());
        fragments.add(new DiscoverFragment());
        // This must stay at index 2, because selectFlagTab hard-codes 2 for the message tab.
        fragments.add(messageFragment);
        fragments.add(new UserZoneFragment(0));
        // The adapter receives five tab views but only four fragments.
        View[] tabViews = {findViewById(R.id.tab1), findViewById(R.id.tab2), findViewById(R.id.tab3),
                findViewById(R.id.tab4), findViewById(R.id.tab5)};
        tabAdapter = new FragmentTabAdapter(this, this, fragments, R.id.homepage_content, tabViews);
        tabAdapter.setCheckedChangedListener(new FragmentTabAdapter.OnRgsExtraCheckedChangedListener() {
            @Override
            public void onIndexChanged(int index) {
                currentTab = index;
            }
        });
        // This registration is what lets the message fragment close its open swipe rows when the
        // user changes tab.
        tabAdapter.setMessageTabChangeListener(messageFragment);
        // 8分钟：先确认资料（from=1），保存后进入8分钟活动
        findViewById(R.id.homepage_eight_mins).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(HomepageActivity.this, UserProfileActivity.class).putExtra("from", 1));
            }
        });
        selectFlagTab(getIntent());
    }

    @Override
    public void onResume() {
        super.onResume();
        ((GDApplication) getApplication()).setCurrentActivity(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        selectFlagTab(intent);
    }

    private void selectFlagTab(Intent intent) {
        // For example, FLAG 1 selects index 2. Without FLAG the default 0 reselects currentTab,
        // which is 0 on first creation.
        tabAdapter.selectTab(intent.getIntExtra("FLAG", 0) == 1 ? 2 : currentTab);
    }

    /**
     * 0 附近，1 发现，2 消息，3 我的空间
     */
    public int getCurrentTab() {
        return currentTab;
    }

    public FragmentTabAdapter getTabAdapter() {
        return tabAdapter;
    }
}
