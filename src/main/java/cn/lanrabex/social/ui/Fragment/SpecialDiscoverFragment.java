/*
 * Shows the featured section of the discover page as five image slots, each tied by position to
 * one topic, inside a scroll view; tapping a slot opens a video list for that topic. onCreateView
 * sizes the slots from the screen width. onResume first shows topics cached in the local database,
 * then requests fresh ones from the server; on success the server list replaces the shared
 * topicList and the images are redrawn. Clicks read that same topicList, so a slot responds only
 * once a topic exists at its index, and failed requests go to the hosting BaseActivity.
 */
package cn.lanrabex.social.ui.Fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import cn.lanrabex.social.R;
import cn.lanrabex.social.library.DataCenter.Constants;
import cn.lanrabex.social.library.DataCenter.contact.ContactManager;
import cn.lanrabex.social.library.DataCenter.database.DiscoverDatabaseHelper;
import cn.lanrabex.social.library.DataCenter.http.IAsyncHttpResultCallback;
import cn.lanrabex.social.library.DataCenter.system.DeviceInfo;
import cn.lanrabex.social.library.Utils.CommonUtils;
import cn.lanrabex.social.library.Utils.LogUtil;
import cn.lanrabex.social.library.bean.TopicBean;
import cn.lanrabex.social.library.bean.TopicList;
import cn.lanrabex.social.ui.Activity.BaseActivity;
import cn.lanrabex.social.ui.Activity.VideoListActivity;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;

import java.io.Serializable;

/**
 * Description : 发现页的精选页面
 */
public class SpecialDiscoverFragment extends Fragment implements View.OnClickListener {

    private String logTag = SpecialDiscoverFragment.class.getSimpleName();

    /**
     * Slots map to topic indexes 0 to 4 in this order: top, left, right, middle, bottom. Both
     * onClick and displayTopics rely on this mapping.
     */
    private ImageView topImage, leftImage, rightImage, middleImage, bottomImage;

    private Activity activity;

    /**
     * The top slot uses the first options, left and right share the side options, and middle and
     * bottom share the lower options.
     */
    private DisplayImageOptions topImageOptions, sideImageOptions, lowerImageOptions;

    private ScrollView scrollView;

    /**当前手机屏幕的最大宽度*/
    private int screenWidth;

    /**
     * Shared by onResume, the network callback and onClick. It is replaced by a new instance on
     * every resume and again when the request succeeds.
     */
    TopicList topicList;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LogUtil.logInfo(logTag, "onCreateView  ==  ");
        activity = getActivity();

        // Inflated without a parent, so the content is attached to the scroll view by hand below
        // rather than through the layout file.
        View view = inflater.inflate(R.layout.fragment_special_discover, null);
        scrollView = (ScrollView) view.findViewById(R.id.refresh_view);

        // loadScreenWidth has to run before initImageViews, because every slot height computed
        // there comes from screenWidth.
        View child = inflater.inflate(R.layout.special_discover_content, null);
        scrollView.addView(child);

        //获取手机屏幕宽度
        loadScreenWidth();

        //处理控件
        initImageViews(child);

        return view;
    }

    /**
     * 获取手机屏幕宽度
     */
    private void loadScreenWidth() {
        // Taken as is from DeviceInfo; every slot height in initImageViews depends on this value.
        screenWidth = DeviceInfo.generalFlagA;
    }

    /**
     * 处理控件
     *
     * @param child 包含各图片控件的内容视图
     */
    private void initImageViews(View child) {
        topImage = (ImageView) child.findViewById(R.id.discover_top_img);
        leftImage = (ImageView) child.findViewById(R.id.discover_left_img);
        rightImage = (ImageView) child.findViewById(R.id.discover_right_img);
        middleImage = (ImageView) child.findViewById(R.id.discover_middle_img);
        bottomImage = (ImageView) child.findViewById(R.id.discover_bottom_img);

        // All five slots share this fragment as their listener, and onClick tells them apart by
        // view id.
        topImage.setOnClickListener(this);
        leftImage.setOnClickListener(this);
        rightImage.setOnClickListener(this);
        middleImage.setOnClickListener(this);
        bottomImage.setOnClickListener(this);

        int topAndBottomMargin = (int) getResources().getDimension(R.dimen.discover_margin_bottom);

        // The top slot's height is half of what remains after seven margins. With screenWidth 1080
        // and a 10 px margin, (1080 - 70) / 2 = 505 px.
        RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                (screenWidth - 7 * topAndBottomMargin) / 2);
        rl.bottomMargin = topAndBottomMargin;
        topImage.setLayoutParams(rl);

        //左右相同重量
        LinearLayout.LayoutParams ll0;
        // A zero width with weight 1 lets the two side slots split the row equally. They share one
        // params object and have the same height as the top slot.
        ll0 = new LinearLayout.LayoutParams(0, (screenWidth - 7 * topAndBottomMargin) / 2);
        ll0.weight = 1f;
        leftImage.setLayoutParams(ll0);
        rightImage.setLayoutParams(ll0);

        //中下高都是屏幕宽度的四分之一
        LinearLayout.LayoutParams ll;
        // Middle and bottom share one params object. With screenWidth 1080 each is 270 px tall,
        // followed by the same bottom margin as the top slot.
        ll = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, screenWidth / 4);
        ll.bottomMargin = topAndBottomMargin;
        middleImage.setLayoutParams(ll);
        bottomImage.setLayoutParams(ll);
    }

    @Override
    public void onClick(View v) {

        // Clicks are ignored while the current list holds no topics, for example before the
        // database or server has supplied any.
        if (   topicList.getTopics() == null ) {
            return;
        }

        Intent intent = new Intent(activity, VideoListActivity.class);

        // Each case checks that the list is long enough for its slot's index, records an analytics
        // event and attaches that topic under the key "topic". A tap on a slot without a topic
        // returns without opening anything.
        switch (v.getId()) {
            case R.id.discover_top_img:
                if (topicList.getTopics().size() >= 1) {
                    //为友盟分析加上埋点
                    MobclickAgent.onEvent(activity, Constants.MaiDian.eventCode2902);
                    intent.putExtra("topic", (Serializable) topicList.getTopics().get(0));
                } else {
                    return;
                }
                break;

            case R.id.discover_left_img:
                if (topicList.getTopics().size() >= 2) {
                    //为友盟分析加上埋点
                    MobclickAgent.onEvent(activity, Constants.MaiDian.eventCode2903);
                    intent.putExtra("topic", (Serializable) topicList.getTopics().get(1));
                } else {
                    return;
                }
                break;

            case R.id.discover_right_img:
                if (topicList.getTopics().size() >= 3) {
                    //为友盟分析加上埋点
                    MobclickAgent.onEvent(activity, Constants.MaiDian.eventCode2904);
                    intent.putExtra("topic", (Serializable) topicList.getTopics().get(2));
                } else {
                    return;
                }
                break;

            case R.id.discover_middle_img:
                if (topicList.getTopics().size() >= 4) {
                    //为友盟分析加上埋点
                    MobclickAgent.onEvent(activity, Constants.MaiDian.eventCode2905);
                    intent.putExtra("topic", (Serializable) topicList.getTopics().get(3));
                } else {
                    return;
                }
                break;

            case R.id.discover_bottom_img:
                if (topicList.getTopics().size() >= 5) {
                    //为友盟分析加上埋点
                    MobclickAgent.onEvent(activity, Constants.MaiDian.eventCode2906);
                    intent.putExtra("topic", (Serializable) topicList.getTopics().get(4));
                } else {
                    return;
                }
                break;
        }

        // For the five slot ids, this is reached only after one of the cases above attached a
        // topic.
        startActivity(intent);
    }

    /**
     * 从服务端请求话题
     */
    private void requestTopics() {
        // The result arrives through the callback. The cast in onSuccess assumes the http layer
        // delivers a TopicList.
        ContactManager.getInstance(getActivity()).http.requestTopics(new IAsyncHttpResultCallback() {
            @Override
            public void onStart() {
            }

            @Override
            public void onSuccess(Object object) {
                // Stored in the field so that later clicks use the server data instead of the
                // database copy.
                topicList = (TopicList) object;
                displayTopics(topicList);
            }

            @Override
            public void onFailure(String content, int status) {
                handleRequestResult(content, status);
            }
        });
    }

    /**
     * 在页面上展示话题数据
     *
     * @param topicList 话题相关数据
     */
    private void displayTopics(TopicList topicList) {
        if (topicList.getTopics().size() <= 0) {
            return;
        }

        // Each slot is filled only if the list reaches its index. Three topics fill top, left and
        // right and leave middle and bottom showing whatever they had before.
        if (topicList.getTopics().size() >= 1) {
            ImageLoader.getInstance().displayImage(((TopicBean) topicList.getTopics().get(0)).getTopicImg(), topImage, topImageOptions);
        }
        if (topicList.getTopics().size() >= 2) {
            ImageLoader.getInstance().displayImage(((TopicBean) topicList.getTopics().get(1)).getTopicImg(), leftImage, sideImageOptions);
        }
        if (topicList.getTopics().size() >= 3) {
            ImageLoader.getInstance().displayImage(((TopicBean) topicList.getTopics().get(2)).getTopicImg(), rightImage, sideImageOptions);
        }
        if (topicList.getTopics().size() >= 4) {
            ImageLoader.getInstance().displayImage(((TopicBean) topicList.getTopics().get(3)).getTopicImg(), middleImage, lowerImageOptions);
        }
        if (topicList.getTopics().size() >= 5) {
            ImageLoader.getInstance().displayImage(((TopicBean) topicList.getTopics().get(4)).getTopicImg(), bottomImage, lowerImageOptions);
        }
    }

    /**
     * 处理请求失败的结果
     *
     * @param content    返回内容
     * @param statusCode 状态码
     */
    final void handleRequestResult(String content, int statusCode) {
        // Both branches cast the host activity to BaseActivity, so this fragment must be hosted by
        // one. Known status codes go to its error handler; anything else is passed on as a message
        // with the content.
        if (CommonUtils.isKnownResponseCode(statusCode)) {
            ((BaseActivity) activity).handleErrorCode(content, statusCode);
        } else {
            ((BaseActivity) activity).sendMessage(content, 104);
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        LogUtil.logInfo(logTag, "onResume  ==  ");
        //为友盟分析加上埋点
        MobclickAgent.onPageStart(SpecialDiscoverFragment.class.getSimpleName());

        //读取数据库，若有，显示
        topicList = new TopicList();
        // The list from an earlier visit is discarded here. Cached topics are shown first so the
        // page is filled before the network answers.
        if (DiscoverDatabaseHelper.getHelper(activity).isExists()) {
            LogUtil.logInfo(logTag, "data has existed!");
            topicList.setTopics(DiscoverDatabaseHelper.getHelper(activity).queryTopics());
            displayTopics(topicList);
        }

        // Always requested, even after cached data was shown, and on success its list replaces the
        // cached one.
        requestTopics();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Ends the analytics page started in onResume, so these two calls must stay paired.
        LogUtil.logInfo(logTag, "onPause  ==  ");
        //为友盟分析加上埋点
        MobclickAgent.onPageEnd(SpecialDiscoverFragment.class.getSimpleName());
    }
}
