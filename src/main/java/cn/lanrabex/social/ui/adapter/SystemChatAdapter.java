/*
 * Shows system chat messages as rows built from one layout, each with the message's time, rendered
 * text, the given user's avatar and a new-message dot. getView also sets the activity's list view
 * to stack from the bottom when its vertical scroll bar is enabled, and from the top otherwise.
 * Displaying a message with delivery state 0 shows the dot, reloads that message from the database
 * by id and saves it with state 1, so the stored copy is marked read while the message in the
 * adapter's list keeps its state.
 */
package cn.lanrabex.social.ui.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.lanrabex.social.R;
import cn.lanrabex.social.library.DataCenter.database.FaceMessageDatabaseHelper;
import cn.lanrabex.social.library.DataCenter.im.message.SendIMPushContent;
import cn.lanrabex.social.library.Utils.LogUtil;
import cn.lanrabex.social.library.Utils.TimeUtil;
import cn.lanrabex.social.library.bean.UserInfo;
import cn.lanrabex.social.ui.Activity.SystemChatActivity;
import cn.lanrabex.social.ui.widget.expression.ExpressionUtil;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.List;

/**
 * 聊天列表显示适配器
 */
public class SystemChatAdapter extends BaseAdapter {
    private static final String TAG = ChatMessageAdapter.class.getSimpleName();
    private List<SendIMPushContent> messages;
    /**
     * User whose avatar is drawn on every row, whatever the message's direction.
     */
    private UserInfo currentUser;
    private SystemChatActivity activity;
    private LayoutInflater inflater;

    private DisplayImageOptions displayOptions; // Avatar配置

    /**
     * The avatar corner radius is half the contact photo width, so a square avatar is drawn as a
     * circle.
     */
    public SystemChatAdapter(SystemChatActivity activity, List<SendIMPushContent> messages, UserInfo currentUser) {
        this.activity = activity;
        this.messages = messages;
        this.currentUser = currentUser;
        this.inflater = LayoutInflater.from(this.activity);

        int contactPhoto = this.activity.getResources().getDimensionPixelSize(R.dimen.contact_photo_width);
        displayOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.ic_stub)
                .showImageForEmptyUri(R.drawable.ic_empty)
                .showImageOnFail(R.drawable.ic_stub)
                .cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
                .displayer(new RoundedBitmapDisplayer(contactPhoto / 2)).build();
    }

    // 返回消息数量
    @Override
    public int getCount() {
        // A null or empty list gives 0 rows.
        if (messages == null || messages.size() <= 0)
            return 0;
        return (int) messages.size();
    }

    // 返回对应的消息
    @Override
    public Object getItem(int position) {
        // No null check; only reached when getCount reported rows.
        return messages.get(position);
    }

    // 以位置作为id
    @Override
    public long getItemId(int arg0) {
        return arg0;
    }

    // 返回聊天的对话数据
    @Override
    public View getView(int position, View convertView, ViewGroup arg2) {
        SendIMPushContent message = messages.get(position);
        // Direction 0 means left and any other value right; the content text is set only for left
        // messages.
        boolean isLeft = true;
        int direcation = message.getDirection();
        if (direcation == 0)
            isLeft = true;
        else
            isLeft = false;
        ViewHolder holder = null;
        if (convertView == null) {
            // Every new row uses the left layout; isLeft is recorded in the holder only when the
            // row is created.
            convertView = inflater.inflate(R.layout.chatting_system_item_left, null);
            holder = new ViewHolder();
            holder.timeView = (TextView) convertView.findViewById(R.id.tv_sendtime);
            holder.contentView = (TextView) convertView.findViewById(R.id.tv_chatcontent);
            holder.headView = (ImageView) convertView.findViewById(R.id.iv_userhead);
            holder.newPointView = (ImageView) convertView.findViewById(R.id.iv_new_point);
            holder.isLeft = isLeft;
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Each row's avatar comes from the user given to the constructor, not from the message.
        String headUrl = currentUser.getHeadUrl();
        if (isLeft) {
            holder.contentView.setText(ExpressionUtil.renderExpressions(activity, message.getContent()));
        }

        // 首先设置显示模式，
        if (activity.getChatListView().isVerticalScrollBarEnabled())
            activity.getChatListView().setStackFromBottom(true);
        else
            activity.getChatListView().setStackFromBottom(false);
        // Time shown relative to now through TimeUtil.getTimeAgo.
        holder.timeView.setText(TimeUtil.getTimeAgo(message.getTime()));
        ImageLoader.getInstance().displayImage(headUrl, holder.headView, displayOptions);

        // 未读消息显示新消息标记，并在数据库中标为已读
        LogUtil.logDebug(TAG, "getDeliveryState = " + message.getDeliveryState());
        // Delivery state 0 shows the new-message dot; any other value hides it, which also clears
        // a dot left on a recycled row.
        if (message.getDeliveryState() == 0) {
            holder.newPointView.setVisibility(View.VISIBLE);
            // Reloads by id and writes that copy, so the message in the list keeps state 0; if no
            // stored message has the id, nothing is written.
            SendIMPushContent chatMessage = FaceMessageDatabaseHelper.getHelper(activity).querySendIMPushContentById(message.get_id());
            if (chatMessage != null) {
                chatMessage.setDeliveryState(1);
                FaceMessageDatabaseHelper.getHelper(activity).updateSendIMPushContent(chatMessage);
            }
        } else {
            holder.newPointView.setVisibility(View.GONE);
        }
        return convertView;
    }

    /**
     * Child views of one row plus the direction it was first built for, kept in the row's tag.
     */
    static class ViewHolder {
        public TextView timeView;
        public TextView contentView;
        public ImageView headView;
        public ImageView newPointView;
        public boolean isLeft = true;
    }
}
