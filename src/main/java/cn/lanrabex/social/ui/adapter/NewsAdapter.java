/*
 * Binds a list of VideoAndUser pairs into list rows, each pairing a NearItemView video panel with
 * a user strip (avatar, name, sex, age, constellation) and follow and greet controls. Callers
 * supply data through setVideoList, and the row size and optional click listeners through their
 * setters, before rows are first built, because getView reads those fields only when it inflates a
 * new row. getView recycles rows through ViewHolder, stores the row's user in the shared
 * currentUser field and lets fillHolder draw from it. Taps go to a position-bound
 * MyOnClickListener that opens chat or the user zone, or calls addFriend and then copies the new
 * relation type onto every matching user before redrawing.
 */
package cn.lanrabex.social.ui.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.lanrabex.social.R;
import cn.lanrabex.social.library.DataCenter.Constants;
import cn.lanrabex.social.library.DataCenter.account.AccountManager;
import cn.lanrabex.social.library.DataCenter.http.IAsyncHttpResultCallback;
import cn.lanrabex.social.library.Utils.CommonUtils;
import cn.lanrabex.social.library.bean.HostUser;
import cn.lanrabex.social.library.bean.UserInfo;
import cn.lanrabex.social.library.bean.VideoAndUser;
import cn.lanrabex.social.ui.Activity.BaseActivity;
import cn.lanrabex.social.ui.Activity.ChatMainActivity;
import cn.lanrabex.social.ui.Activity.UserZoneActivity;
import cn.lanrabex.social.ui.Activity.VideoListActivity;
import cn.lanrabex.social.ui.Fragment.SpecialNewsFragemnt;
import cn.lanrabex.social.ui.widget.GAlertDialog;
import cn.lanrabex.social.ui.widget.NearItemView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.umeng.analytics.MobclickAgent;

import java.util.List;

public class NewsAdapter extends BaseAdapter {
    /**
     * Holder of the row most recently bound by getView; it is one field for the whole adapter, not
     * one per row, so it is only meaningful right after getView sets it.
     */
    ViewHolder holder = null;
    Context context;
    LayoutInflater inflater;
    /**
     * Root of the row being inflated; initViews looks up children inside it, so getView must
     * assign it before calling initViews.
     */
    LinearLayout itemLayout;
    /**
     * User of the row currently being bound or tapped; getView and onClick both overwrite it, and
     * fillHolder reads it instead of taking a parameter.
     */
    UserInfo currentUser;
    /**
     * Row size in pixels, applied to the NearItemView only when a new row is inflated; recycled
     * rows keep the size they were built with.
     */
    private int itemWidth;
    private int itemHeight;
    /**
     * Signed-in account, read once in the constructor; fillHolder compares its user id with each
     * row's user to hide the follow and greet controls on the user's own rows.
     */
    private HostUser hostUser;
    /**
     * Held by reference as passed to setVideoList; may be null, in which case getCount returns 0
     * and getVideoAndUser returns null.
     */
    List<VideoAndUser> videoList;

    // 头像配置
    private DisplayImageOptions displayOptions;

    /**
     * Optional listeners handed to each NearItemView when it is created; setting them after rows
     * exist leaves those rows without them.
     */
    private SpecialNewsFragemnt.OnNewItemContentClickListener newItemClickListener;
    private VideoListActivity.OnTopicItemContentClickListener topicItemClickListener;

    @Override
    public Object getItem(int arg0) {
        return getVideoAndUser(arg0);
    }

    /**
     * The avatar options use a corner radius of half the avatar dimension, so an avatar of for
     * example 80 px gets radius 40 and is drawn as a circle.
     */
    public NewsAdapter(Context context) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        int avatarSize = this.context.getResources().getDimensionPixelSize(R.dimen.near_photo_size);
        hostUser = AccountManager.getInstance(context).getHostUser();
        // Image options
        displayOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.ic_stub)
                .showImageForEmptyUri(R.drawable.ic_empty)
                .showImageOnFail(R.drawable.ic_stub)
                .cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
                .displayer(new RoundedBitmapDisplayer(avatarSize / 2)).build();
    }

    /**
     * Only replaces the reference; the caller has to call notifyDataSetChanged for the list view
     * to redraw.
     */
    public void setVideoList(List<VideoAndUser> videoList) {
        this.videoList = videoList;
    }

    public void setItemSize(int width, int height){
        this.itemWidth = width;
        this.itemHeight = height;
    }

    public void setNewItemClickListener(SpecialNewsFragemnt.OnNewItemContentClickListener newClickListener){
        this.newItemClickListener = newClickListener;
    }

    public void setTopicItemClickListener(VideoListActivity.OnTopicItemContentClickListener topicClickListener){
        this.topicItemClickListener = topicClickListener;
    }

    @Override
    public int getCount() {
        if (videoList == null)
            return 0;
        return videoList.size();
    }

    /**
     * Null when no list is set; otherwise normal list bounds apply, so an index outside 0..size-1
     * throws.
     */
    public VideoAndUser getVideoAndUser(int i) {
        return videoList != null ? videoList.get(i) : null;
    }

    @Override
    public long getItemId(int arg0) {
        // The position doubles as the id, so ids follow row order rather than the item.
        return arg0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup arg2) {
        // New row: inflate the layout, collect its child views, then build a NearItemView of
        // itemWidth by itemHeight and insert it at index 0 of the holder's item layout, ahead of
        // the layout's other children.
        if (convertView == null) {
            holder = new ViewHolder();

            itemLayout = (LinearLayout) inflater.inflate(R.layout.special_news_item, null);
            this.initViews(holder);
            NearItemView itemView = new NearItemView(context);
            itemView.setLayoutParams(new AbsListView.LayoutParams(itemWidth, itemHeight));
            itemView.getCoverImage().setVisibility(View.VISIBLE);
            if(newItemClickListener != null){
                itemView.setNewsClickListener(this.newItemClickListener);
            }
            if (topicItemClickListener != null){
                itemView.setTopicClickListener(this.topicItemClickListener);
            }
            holder.nearItemView = itemView;
            holder.itemLayout.addView(itemView, 0);
            convertView = itemLayout;
            convertView.setTag(holder);
        } else {
            // Recycled row: the holder, its NearItemView and that view's click listeners are
            // reused as they were built.
            holder = (ViewHolder) convertView.getTag();
        }
        // Listeners are created anew on every bind because each captures the position; a recycled
        // row would otherwise act on the item it showed before.
        holder.userInfoLayout.setOnClickListener(new MyOnClickListener(position));
        holder.sayHiButton.setOnClickListener(new MyOnClickListener(position));
        holder.attentionIcon.setOnClickListener(new MyOnClickListener(position));
        // No null check on videoList here; getCount returns 0 for a null list, so the list view
        // has no rows to request then.
        currentUser = videoList.get(position).getUser();
        // When the item has no user, fillHolder is skipped and the user strip keeps what it last
        // showed; the video panel is still bound, with a null user.
        if (currentUser != null) {
            fillHolder(holder);
        }
        holder.nearItemView.bindVideoWithUser(videoList.get(position).getVideo(),currentUser);
        return convertView;
    }

    /**
     * Looks up children of the itemLayout field, not of anything in the holder, so that field must
     * already point at the freshly inflated row.
     */
    private void initViews(ViewHolder holder) {
        holder.itemLayout = (RelativeLayout) itemLayout.findViewById(R.id.near_item_layout);
        holder.userInfoLayout = (RelativeLayout) itemLayout.findViewById(R.id.user_info);
        holder.photo = (ImageView) itemLayout.findViewById(R.id.photo);
        holder.nameView = (TextView) itemLayout.findViewById(R.id.name);
        holder.sexBackground = (LinearLayout) itemLayout.findViewById(R.id.sex_bg);
        holder.sexIcon = (ImageView) itemLayout.findViewById(R.id.sex);
        holder.ageView = (TextView) itemLayout.findViewById(R.id.age);
        holder.constellationView = (TextView) itemLayout.findViewById(R.id.constellation);
        holder.lastTimeView = (TextView) itemLayout.findViewById(R.id.lasttime);
        holder.attentionIcon = (ImageView) itemLayout.findViewById(R.id.attention);
        holder.sayHiButton = (TextView) itemLayout.findViewById(R.id.say_hi_btn);
    }

    private void fillHolder(ViewHolder holder) {
        // On the signed-in user's own row the user strip is disabled and both action controls are
        // hidden; other rows re-enable and show them, since a recycled row may have been an own
        // row.
        if (hostUser.getUserInfo().getUserId() == currentUser.getUserId()) {
            holder.userInfoLayout.setEnabled(false);
            holder.attentionIcon.setVisibility(View.GONE);
            holder.sayHiButton.setVisibility(View.GONE);
        } else{
            holder.userInfoLayout.setEnabled(true);
            holder.attentionIcon.setVisibility(View.VISIBLE);
            holder.sayHiButton.setVisibility(View.VISIBLE);
            // Relation type 1 or 3 shows the followed icon and any other value the follow icon;
            // updateRelation's success path uses the same test.
            if (currentUser.getUserRelationType() == 1
                    || currentUser.getUserRelationType() == 3)
                holder.attentionIcon.setImageResource(R.drawable.ic_discovery_video_followed);
            else
                holder.attentionIcon.setImageResource(R.drawable.ic_discovery_video_follow);
        }
        holder.nameView.setText(currentUser.getNickName());
        holder.constellationView.setText(currentUser.getConstellation());
        // The last-seen time is hidden on every bound row.
        holder.lastTimeView.setVisibility(View.GONE);
        // A one-digit age gets a leading space so it takes two characters like a two-digit one: 7
        // becomes " 7", while 25 stays "25".
        if (currentUser.getAge() < 10)
            holder.ageView.setText(" " + currentUser.getAge());
        else
            holder.ageView.setText(currentUser.getAge() + "");
        // Sex 1 selects the male icon and background; every other value falls to the female ones.
        if (currentUser.getSex() == 1) {
            holder.sexIcon.setImageResource(R.drawable.male_icon);
            holder.sexBackground.setBackgroundResource(R.drawable.sex_bg_male);
        } else {
            holder.sexIcon.setImageResource(R.drawable.female_icon);
            holder.sexBackground.setBackgroundResource(R.drawable.sex_bg_female);
        }

        // 显示Avatar
        ImageLoader.getInstance().displayImage(currentUser.getHeadUrl(), holder.photo, displayOptions);
    }

    /**
     * Child views of one row, kept in the row's tag so recycled rows skip the lookups;
     * nearItemView is the panel getView adds in code rather than from the layout.
     */
    class ViewHolder {
        private RelativeLayout itemLayout; // 根layout
        private RelativeLayout userInfoLayout; // 用户信息layout

        private ImageView photo; // 图片
        private ImageView sexIcon; // 性别Icon

        private NearItemView nearItemView; // 视频组件
        private LinearLayout sexBackground; // 性别背景
        ImageView attentionIcon; // 关注动作
        private TextView sayHiButton; // 打招呼动作

        private TextView nameView; // 姓名
        private TextView ageView; // 年龄
        private TextView constellationView; // 星座
        private TextView lastTimeView; // 最后登录时间
    }

    /**
     * Click handler for one list position; clicked makes further follow taps on this listener
     * no-ops while its request is pending, and icon keeps the tapped follow view for the
     * callbacks.
     */
    class MyOnClickListener implements View.OnClickListener {
        int position;
        boolean clicked;
        ImageView icon;

        public MyOnClickListener(int position) {
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            // Re-reads the user at tap time, so a relation type updated by an earlier response is
            // used here.
            currentUser = videoList.get(position).getUser();
            switch (v.getId()) {
                case R.id.attention:
                    // Ignores the tap while this listener's request is pending or when the item
                    // has no user.
                    if (clicked || currentUser == null)
                        break;
                    icon = (ImageView) v;
                    // Already followed: a confirmation dialog comes first, whose confirm handler
                    // is registered as the negative button and sends action 0, while the other
                    // button only closes it; otherwise action 1 is sent at once.
                    if (currentUser.getUserRelationType() == 1
                            || currentUser.getUserRelationType() == 3) {
                        new GAlertDialog.Builder(context)
                                .setMessage("是否确定取消关注？")
                                .setNegativeButton("确定", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        clicked = true;
                                        updateRelation(0, position);
                                    }
                                }).setPositiveButton("取消", null).show();
                    } else {
                        clicked = true;
                        updateRelation(1, position);
                    }
                    break;
                case R.id.say_hi_btn:
                    // 打开聊天
                    MobclickAgent.onEvent(context, Constants.MaiDian.eventCode3004);
                    // Chat is opened with the item's video, a from value of 99 and the row's user
                    // as extras.
                    Intent intent = new Intent(context, ChatMainActivity.class);
                    intent.putExtra("video", videoList.get(position).getVideo());
                    intent.putExtra("from", 99);
                    intent.putExtra("userInfo", currentUser);
                    context.startActivity(intent);
                    break;
                case R.id.user_info:
                    // Opens the user's zone page with the row's user as the only extra.
                    Intent userZoneIntent = new Intent(context, UserZoneActivity.class);
                    userZoneIntent.putExtra("userInfo", currentUser);
                    context.startActivity(userZoneIntent);
                    break;
            }
        }

        /**
         * Requests action 1 or 0 for the user at the given position and disables the icon until a
         * callback arrives; both callbacks cast context to BaseActivity, so the adapter must be
         * built with one.
         */
        final void updateRelation(final int action, int postion) {
            final UserInfo user = videoList.get(postion).getUser();
            icon.setEnabled(false);
            AccountManager.getInstance(context).actionHttp.addFriend(
                    user.getUserId(),
                    action,
                    new IAsyncHttpResultCallback() {
                        @Override
                        public void onFailure(String message, int code) {
                            // Known codes go to the activity's error handler and anything else
                            // shows the raw message with code 104; either way the icon and the
                            // clicked flag are reset so the user can tap again.
                            if (CommonUtils.isKnownResponseCode(code))
                                ((BaseActivity) context).handleErrorCode(message, code);
                            else {
                                ((BaseActivity) context).sendMessage(message, 104);
                            }
                            icon.setEnabled(true);
                            clicked = false;
                        }

                        @Override
                        public void onSuccess(Object o) {
                            MobclickAgent.onEvent(context, Constants.MaiDian.eventCode3003);
                            icon.setEnabled(true);
                            // The response's relation type is copied onto every item whose user
                            // has the same id, since one user can appear on several videos; items
                            // without a user are skipped.
                            UserInfo userInfo = (UserInfo) o;
                            for (VideoAndUser vu : videoList) {
                                if (vu.getUser() != null && vu.getUser().getUserId() == userInfo.getUserId()) {
                                    vu.getUser().setUserRelationType(userInfo.getUserRelationType());
                                }
                            }
                            // When the response id matches, user is one of the objects updated in
                            // the loop, so the icon shows the new relation type.
                            if (user.getUserRelationType() == 1
                                    || user.getUserRelationType() == 3)
                                icon.setImageResource(R.drawable.ic_discovery_video_followed);
                            else
                                icon.setImageResource(R.drawable.ic_discovery_video_follow);
                            // Redraws all rows so other rows of the same user pick up the new
                            // icon, then reports success with code 107 and a message chosen by
                            // action.
                            notifyDataSetChanged();
                            if (action == 1)
                                ((BaseActivity) context).sendMessage("关注成功", 107);
                            else
                                ((BaseActivity) context).sendMessage("取消关注成功", 107);
                            // Cleared only at the end of the success path, so taps during the
                            // whole request stay ignored.
                            clicked = false;
                        }

                        @Override
                        public void onStart() {

                        }
                    });
        }
    }

}
