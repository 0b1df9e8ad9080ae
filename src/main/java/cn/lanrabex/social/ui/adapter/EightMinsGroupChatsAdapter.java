/*
 * Shows group chat messages in a ListView, using a right-hand layout for outgoing messages
 * (direction 1) and a left-hand layout for all others. On incoming rows, tapping the avatar
 * toggles selectedPosition to that message's id. The row whose message id matches then shows
 * follow and greet buttons, with their state taken from the per-user cache userStates or, on a
 * miss, from the contact database. Follow and greet clicks call the account's HTTP actions, update
 * the cache and hide the buttons in the callbacks. The adapter also switches the list between
 * pinned-to-bottom scrolling for new data and normal mode after a menu click.
 */
package cn.lanrabex.social.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.lanrabex.social.R;
import cn.lanrabex.social.library.DataCenter.account.AccountManager;
import cn.lanrabex.social.library.DataCenter.database.ContactDatabaseHelper;
import cn.lanrabex.social.library.DataCenter.http.IAsyncHttpResultCallback;
import cn.lanrabex.social.library.Utils.LogUtil;
import cn.lanrabex.social.library.bean.EightMinsChatBean;
import cn.lanrabex.social.library.bean.UserBeanInGroupChat;
import cn.lanrabex.social.library.bean.UserInfo;
import cn.lanrabex.social.ui.Activity.EightMinsMainActivity;
import cn.lanrabex.social.ui.widget.expression.ExpressionUtil;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EightMinsGroupChatsAdapter extends BaseAdapter {
    /**
     * Applied only to outgoing rows, cast to int, as the content view's max width; it stays 0
     * until setMaxBubbleWidth is called.
     */
    private float maxBubbleWidth;
    private String tag = EightMinsGroupChatsAdapter.class.getName();
    private List<EightMinsChatBean> chatBeans;
    private LayoutInflater inflater;
    Context context;
    /**
     * Keyed by user id. Entries are added by bindFollowState, only for users found in the contact
     * database, and by the follow and greet callbacks; nothing here removes them.
     */
    Map<Long, UserBeanInGroupChat> userStates;
    /**
     * Holds a message id, not a list position; -1 means no row shows its buttons.
     */
    public int selectedPosition = -1;
    private long selfUserId;
    private ListView listView;
    private DisplayImageOptions imageOptions;

    public EightMinsGroupChatsAdapter(Context context, List<EightMinsChatBean> data, ListView listView) {
        chatBeans = data;
        this.context = context;
        inflater = LayoutInflater.from(this.context);
        // Read once here and used as the owner id in the contact database lookup.
        selfUserId = AccountManager.getInstance(this.context).getHostUserId();
        userStates = new HashMap<>();
        this.listView = listView;
        int imageSize = this.context.getResources().getDimensionPixelSize(R.dimen.contact_photo_width);
        // Avatars get a corner radius of half the contact photo width.
        this.imageOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.ic_stub)
                .showImageForEmptyUri(R.drawable.ic_empty)
                .showImageOnFail(R.drawable.ic_stub)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .displayer(new RoundedBitmapDisplayer(imageSize / 2)).build();
    }

    @Override
    public int getCount() {
        return chatBeans.size();
    }

    @Override
    public Object getItem(int position) {
        return chatBeans.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // getDirection must return 0 or 1, because getViewTypeCount is 2 and ListView needs types
        // from 0 to count - 1.
        return chatBeans.get(position).getDirection();
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = null;
        final ViewHolder viewHolder;
        final TextView followButton;
        final TextView greetButton;
        boolean isOutgoingMessage = isOutgoing(this.getItemViewType(position));
        final EightMinsChatBean chatBean = chatBeans.get(position);
        final long userId = chatBean.getUserId();
        // ListView recycles a convertView only within the same view type, so incoming rows always
        // get holders whose avatar and button listeners were wired here. Outgoing holders keep a
        // null menuListener.
        if (convertView == null) {
            if (isOutgoingMessage) {
                v = this.inflater.inflate(R.layout.group_chatting_item_msg_right, null);
            } else {
                v = this.inflater.inflate(R.layout.group_chatting_item_msg_left, null);
            }
            viewHolder = createViewHolder(v);
            OnMenuClickListener menuListener = new OnMenuClickListener();
            menuListener.setAdapter(this);
            viewHolder.menuListener = menuListener;
            followButton = viewHolder.followButton;
            greetButton = viewHolder.greetButton;
            if (!isOutgoingMessage) {
                viewHolder.avatarView.setOnClickListener(menuListener);
                viewHolder.followButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The click reads viewHolder.userId when it happens, not the captured
                        // userId, so it acts on the sender the recycled row now shows.
                        toggleFollow(viewHolder.userId, followButton, greetButton);
                    }
                });
                viewHolder.greetButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        greetUser(viewHolder.userId, followButton, greetButton);
                    }
                });
            }
            v.setTag(viewHolder);
        } else {
            v = convertView;
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // recycled rows keep their click listeners, so they read the sender bound here
        viewHolder.userId = userId;

        if (!isOutgoingMessage) {
            // The listener gets the message id, the same value selectedPosition is compared with.
            viewHolder.menuListener.setPosition(chatBean.getMessageId());
            if (chatBean.getMessageId() == selectedPosition) {
                bindFollowState(userId, viewHolder.followButton, viewHolder.greetButton);
            } else {
                hideButtons(viewHolder.followButton, viewHolder.greetButton);
            }
        }else{
            viewHolder.contentView.setMaxWidth((int)maxBubbleWidth);
        }

        // Runs on every bound row, so while the scrollbar is enabled it turns stacking back on
        // even after setListStackFromBottom(false).
        if (listView.isVerticalScrollBarEnabled()){
            listView.setStackFromBottom(true);
        }else{
            listView.setStackFromBottom(false);
        }

        final String messageContent = chatBean.getContent();
        viewHolder.contentView.setText(ExpressionUtil
                .renderExpressions(context, messageContent));

        // Through imageOptions, an empty URL shows ic_empty, and the stub image shows while
        // loading and on failure.
        ImageLoader.getInstance().displayImage(chatBean.getHeadUrl(), viewHolder.avatarView, imageOptions);

        LogUtil.logDebug(tag,"8分钟聊天大厅：" + "UserId=" + chatBean.getUserId() + ", DeliveryStatus=" + chatBean.getDeliveryState() + ", MessageContent=" + messageContent + ", isOutGoingMsg=" + isOutgoingMessage);
        return v;
    }

    /**
     * Called with false after a menu click. Transcript mode then becomes normal, so the list
     * scrolls to new rows only if the last row is already visible. super is called directly to
     * skip this class's notifyDataSetChanged, which would force bottom stacking again.
     */
    public void setListStackFromBottom(boolean stack) {
        listView.setStackFromBottom(stack);
        if (!stack) {
            listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
        }
        super.notifyDataSetChanged();
    }

    @Override
    public void notifyDataSetChanged() {
        // Every ordinary data change pins the list to the bottom and scrolls to the newest
        // message.
        this.listView.setStackFromBottom(true);
        listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
        super.notifyDataSetChanged();
    }

    private ViewHolder createViewHolder(View view) {
        ViewHolder holder = new ViewHolder();
        holder.contentView = (TextView) view.findViewById(R.id.tv_chatcontent);
        holder.avatarView = (ImageView) view.findViewById(R.id.iv_userhead);
        holder.failIcon = (ImageView) view.findViewById(R.id.icon_fail_send);
        holder.followButton = (TextView) view.findViewById(R.id.follow_or_not);
        holder.greetButton = (TextView) view.findViewById(R.id.greeting_or_not);
        return holder;
    }

    private boolean isOutgoing(int viewType) {
        return viewType == 1;
    }


    class ViewHolder {
        public TextView contentView;
        public ImageView avatarView;
        public OnMenuClickListener menuListener;
        public ImageView failIcon;
        public TextView followButton;
        public TextView greetButton;
        public long userId;
    }

    public class OnMenuClickListener implements View.OnClickListener {
        private int position = -1;
        private EightMinsGroupChatsAdapter adapter;

        public void setAdapter(EightMinsGroupChatsAdapter adapter) {
            this.adapter = adapter;
        }

        public void setPosition(int position) {
            this.position = position;
        }

        @Override
        public void onClick(View v) {

            // Clicking the avatar of the selected message clears the selection; any other avatar
            // selects its own message. For example, with 42 selected, clicking 42 gives -1 and
            // clicking 57 gives 57.
            if (adapter.getSelectedPosition() != -1
                    && adapter.getSelectedPosition() == position) {
                adapter.setSelectedPosition(-1);
            } else {
                adapter.setSelectedPosition(position);
            }
            adapter.setListStackFromBottom(false);
        }
    }

    /**
     * On a cache hit, both buttons follow the stored flags. On a miss, relation type 1 or 3 from
     * the contact database counts as followed and the greet button shows ungreeted. Users missing
     * from the database get an unfollowed button and no cache entry, so they are looked up again
     * on the next bind.
     */
    private void bindFollowState(long userId, TextView followButton, TextView greetButton) {
        UserBeanInGroupChat userState = userStates.get(userId);
        if (userState == null) {
            UserInfo user = ContactDatabaseHelper.getHelper(context).queryFriendByUserId(this.selfUserId, userId);
            if (user != null) {
                userState = new UserBeanInGroupChat();
                int relationType = user.getUserRelationType();
                if(relationType == 1 || relationType == 3){
                    userState.isFollowed = true;
                    showFollowed(followButton);
                }else{
                    userState.isFollowed = false;
                    showUnfollowed(followButton);
                }
                userState.isLiked = false;
                userState.accessTime = System.currentTimeMillis();
                userStates.put(userId, userState);
            } else {
                showUnfollowed(followButton);
            }
            showUngreeted(greetButton);
        } else {
            if (userState.isFollowed) {
                showFollowed(followButton);
            } else {
                showUnfollowed(followButton);
            }
            if (userState.isLiked) {
                showGreeted(greetButton);
            } else {
                showUngreeted(greetButton);
            }
        }

    }

    private void showFollowed(TextView followButton) {
        followButton.setVisibility(View.VISIBLE);
        followButton.setBackgroundResource(R.drawable.icon_eight_mins_followed);
    }

    private void showUnfollowed(TextView followButton) {
        followButton.setVisibility(View.VISIBLE);
        followButton.setBackgroundResource(R.drawable.icon_eight_mins_unfollow);
    }

    final void showGreeted(TextView greetButton) {
        greetButton.setVisibility(View.VISIBLE);
        greetButton.setBackgroundResource(R.drawable.icon_eight_mins_greeted);
    }

    private void showUngreeted(TextView greetButton) {
        greetButton.setVisibility(View.VISIBLE);
        greetButton.setBackgroundResource(R.drawable.icon_eight_mins_ungreet);
    }

    final void toggleFollow(final long userId, final TextView followButton, final TextView greetButton) {
        UserBeanInGroupChat userState;
        if (userStates.get(userId) == null) {
            userState = new UserBeanInGroupChat();
        } else {
            userState = userStates.get(userId);
        }
        final UserBeanInGroupChat innerState = userState;
        // Sends 1 to follow when the user is not followed and 0 to unfollow when followed. A user
        // not yet cached starts from UserBeanInGroupChat's default flags.
        final int followStatus = innerState.isFollowed ? 0 : 1;
        AccountManager.getInstance(context).actionHttp.addFriend(userId, followStatus, new IAsyncHttpResultCallback() {
            @Override
            public void onStart() {

            }

            @Override
            public void onSuccess(Object object) {
                UserInfo u = (UserInfo) object;
                // The cache takes the requested state. selectedPosition is left as is, so the
                // hidden buttons show again the next time this row is bound.
                innerState.isFollowed = followStatus == 1 ? true : false;
                innerState.accessTime = System.currentTimeMillis();
                userStates.put(userId, innerState);
                hideButtons(followButton, greetButton);
            }

            @Override
            public void onFailure(String msg, int errorCode) {
                // Puts the flag back to the state before the request: requesting 1 stores false
                // and requesting 0 stores true.
                innerState.isFollowed = followStatus == 0;
                innerState.accessTime = System.currentTimeMillis();
                userStates.put(userId, innerState);
                hideButtons(followButton, greetButton);
                // The error is passed on only when the context is an EightMinsMainActivity.
                if (context instanceof EightMinsMainActivity) {
                    ((EightMinsMainActivity) context).handleErrorCode(msg, errorCode);
                }
            }
        });
    }

    final void hideButtons(TextView followButton, TextView greetButton) {
        followButton.setVisibility(View.GONE);
        greetButton.setVisibility(View.GONE);
    }

    final void greetUser(final long userId, final TextView followButton, final TextView greetButton) {
        final UserBeanInGroupChat userState;
        if (userStates.get(userId) == null) {
            userState = new UserBeanInGroupChat();
        } else {
            userState = userStates.get(userId);
        }
        AccountManager.getInstance(context).actionHttp.likeUser(userId, new IAsyncHttpResultCallback() {
            @Override
            public void onStart() {

            }

            @Override
            public void onSuccess(Object object) {
                // Success and failure both cache isLiked as true, so later binds show the greeted
                // icon either way.
                Toast.makeText(context, "点赞成功", Toast.LENGTH_SHORT).show();
                showGreeted(greetButton);
                userState.isLiked = true;
                userState.accessTime = System.currentTimeMillis();
                userStates.put(userId, userState);
                hideButtons(followButton, greetButton);
            }

            @Override
            public void onFailure(String msg, int errorCode) {
                Toast.makeText(context, "一天仅可对TA抛一次哦", Toast.LENGTH_SHORT).show();
                showGreeted(greetButton);
                userState.isLiked = true;
                userState.accessTime = System.currentTimeMillis();
                userStates.put(userId, userState);
                hideButtons(followButton, greetButton);
            }
        });
    }

    public void setMaxBubbleWidth(float maxBubbleWidth) {
        this.maxBubbleWidth = maxBubbleWidth;
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
    }
}
