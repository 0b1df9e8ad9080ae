package cn.lanrabex.social.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.lanrabex.social.R;
import cn.lanrabex.social.library.DataCenter.account.AccountManager;
import cn.lanrabex.social.library.DataCenter.http.IAsyncHttpResultCallback;
import cn.lanrabex.social.library.DataCenter.im.message.FaceBaseConversation;
import cn.lanrabex.social.library.DataCenter.im.message.FaceIMConversation;
import cn.lanrabex.social.library.DataCenter.im.message.SendIMPushContent;
import cn.lanrabex.social.library.Utils.LogUtil;
import cn.lanrabex.social.library.Utils.TimeUtil;
import cn.lanrabex.social.library.bean.MessageInfoEntity;
import cn.lanrabex.social.library.bean.UserInfo;
import cn.lanrabex.social.ui.Activity.HomepageActivity;
import cn.lanrabex.social.ui.widget.swipelistView.SwipeListView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.List;
import java.util.TreeSet;

public class MessageAdapter extends BaseAdapter {

    String logTag = "MessageAdapter";

    final SwipeListView listView;

    Context context;

    private List<MessageInfoEntity> messages;

    TreeSet<Integer> deletePositions = new TreeSet<Integer>();

    private LayoutInflater inflater;

    DisplayImageOptions imageOptions;

    private int unreadCount;

    /**
     * The adapter keeps this list rather than copying it, so removeItem and replaceItem change the
     * caller's list as well.
     */
    public MessageAdapter(Context context, List<MessageInfoEntity> messageInfo, SwipeListView listView) {

        this.messages = messageInfo;
        this.listView = listView;
        this.context = context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Half the photo width is used as the corner radius, so avatars are drawn as circles.
        int contactPhotoWidth = context.getResources().getDimensionPixelSize(R.dimen.contact_photo_width);
        imageOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.ic_stub)
                .showImageForEmptyUri(R.drawable.ic_empty)
                .showImageOnFail(R.drawable.ic_stub)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .displayer(new RoundedBitmapDisplayer(contactPhotoWidth / 2))
                .build();

    }

    @Override
    public int getCount() {
        return messages.size();
    }

    @Override
    public Object getItem(int position) {
        return this.messages.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean isEnabled(int position) {
        return true;
    }

    /**
     * Every entity type must stay within 0..2. ListView reuses rows by this type and expects it to
     * be below this count.
     */
    @Override
    public int getViewTypeCount() {
        return 3;
    }

    @Override
    public int getItemViewType(int position) {
        return this.messages.get(position).getType();
    }

    public boolean isPendingDelete(int position) {
        return deletePositions.contains(position);
    }

    /**
     * The pending-delete mark is cleared before the row leaves the list. Entries at higher
     * positions are not shifted.
     */
    public void removeItem(int deletePosition) {
        deletePositions.remove(deletePosition);
        messages.remove(deletePosition);
        notifyDataSetChanged();
    }

    /**
     * Used when a swiped row is kept. The row loses its pending-delete mark and gets the new
     * entity.
     */
    public void replaceItem(int position, MessageInfoEntity entity) {
        deletePositions.remove(position);
        messages.set(position, entity);
        notifyDataSetChanged();
    }

    public void setData(List<MessageInfoEntity> messageList) {
        this.messages = messageList;
        notifyDataSetChanged();
    }

    /**
     * Type 0 is the greeting header row. Other types show a conversation whose peer may still have
     * to be fetched.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        Holder holder;

        int type = getItemViewType(position);
        MessageInfoEntity messageInfoEntity = messages.get(position);

        // A recycled view always comes from a row of the same type, so its holder matches this
        // layout.
        if (convertView == null) {

            holder = new Holder();

            switch (type) {
                case 0:
                    convertView = inflater.inflate(R.layout.message_list_head_greeting, parent, false);
                    break;
                case 1:
                    convertView = inflater.inflate(R.layout.message_list_head_public_account, parent, false);
                    break;

                case 2:
                    convertView = inflater.inflate(R.layout.message_list_item, parent, false);
                    break;

                default:
                    convertView = inflater.inflate(R.layout.message_list_item, parent, false);
                    break;
            }
            bindViews(convertView, holder);
            convertView.setTag(holder);

        } else {
            holder = (Holder) convertView.getTag();
        }

        if (type == 0) {
            bindGreeting(holder, position);
        } else {

            UserInfo user = messageInfoEntity.getTargetUser();
            long targetUserId = messageInfoEntity.getTargetUserId();
            // The peer has not been loaded yet. Placeholders are shown, and loadTargetUser fills
            // them in when the fetch succeeds.
            if (user == null) {
                // Id 1 gets a fixed icon and label instead of the id as name.
                if (targetUserId == 1) {
                    holder.photo.setImageResource(R.drawable.icon_public_account);
                    holder.name.setText("官方帐号");
                } else {
                    // An empty URI makes the image loader show the empty-URI drawable (ic_empty)
                    // in place of a stale photo from a recycled row.
                    ImageLoader.getInstance().displayImage("", holder.photo, imageOptions);
                    holder.name.setText(targetUserId + "");
                }
                loadTargetUser(targetUserId, messageInfoEntity, holder.photo, holder.name);
            } else {
                ImageLoader.getInstance().displayImage(user.getHeadUrl(), holder.photo, imageOptions);
                holder.name.setText(user.getNickName());
            }

            bindConversation(messageInfoEntity, holder);
        }

        // A new listener is set on every bind, so a recycled row deletes its current position and
        // not the one it had before.
        holder.deleteButton.setOnClickListener(new MessageDeleteOnClickListener(position));

        return convertView;
    }

    private class MessageDeleteOnClickListener implements View.OnClickListener {

        private final int position;

        MessageDeleteOnClickListener(int position) {
            this.position = position;
        }

        @Override
        public void onClick(View view) {
            // The row is dismissed first, then marked as pending delete.
            listView.dismiss(position);
            deletePositions.add(position);
        }
    }

    private void bindViews(View view, Holder holder) {
        // The height comes from a dimension resource and is the same for all three row types.
        view.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT,
                context.getResources().getDimensionPixelSize(R.dimen.message_item_height)));
        holder.photo = (ImageView) view.findViewById(R.id.photo);
        holder.unreadMessage = (TextView) view.findViewById(R.id.unread_message);
        holder.name = (TextView) view.findViewById(R.id.name);
        holder.reminder = (ImageView) view.findViewById(R.id.reminder);
        holder.info = (TextView) view.findViewById(R.id.info);
        holder.messageDate = (TextView) view.findViewById(R.id.message_date);
        holder.back = view.findViewById(R.id.back);
        holder.deleteButton = (TextView) view.findViewById(R.id.tv_delete);
        holder.draft = (TextView) view.findViewById(R.id.text_draft);
    }

    /**
     * The callback writes into the photo and name views passed at request time.
     */
    private void loadTargetUser(final long userId, final MessageInfoEntity messageInfoEntity, final ImageView photo, final TextView name) {

        AccountManager accountManager = AccountManager.getInstance(context);
        IAsyncHttpResultCallback callback = new IAsyncHttpResultCallback() {
            @Override
            public void onStart() {

            }

            @Override
            public void onSuccess(Object resultObj) {

                UserInfo user = (UserInfo) resultObj;
                // The user is cached on the entity, so later binds take the fast path in getView.
                messageInfoEntity.setTargetUser(user);

                LogUtil.logDebug(logTag, " userType = " + user.getUserType());

                // User type 1 maps to row type 1. Every other user type maps to 2. The new type is
                // used the next time getItemViewType is read for this entity.
                if (user.getUserType() == 1) {
                    messageInfoEntity.setType(1);
                } else if (user.getUserType() == 0 || user.getUserType() == 2) {
                    messageInfoEntity.setType(2);
                } else {
                    messageInfoEntity.setType(2);
                }

                ImageLoader.getInstance().displayImage(user.getHeadUrl(), photo, imageOptions);
                name.setText(user.getNickName());
            }

            // An error is only reported when the adapter lives in a HomepageActivity. Otherwise it
            // is dropped.
            @Override
            public void onFailure(String message, int failCode) {
                if (context instanceof HomepageActivity) {
                    ((HomepageActivity) context).handleErrorCode(message, failCode);
                }
            }
        };

        accountManager.fetchUserInfo(userId, true, callback);

    }

    /**
     * The last message, unread badge, reminder icon and draft are set here for non-header rows.
     */
    private void bindConversation(MessageInfoEntity messageInfoEntity, Holder holder) {
        FaceBaseConversation faceBaseConversation = messageInfoEntity.getFaceConversation();

        if (faceBaseConversation == null) {
            // With no conversation or no last message, both badges are hidden and the text views
            // keep their previous content.
            hideBadges(holder);
        } else {
            FaceIMConversation conversation = (FaceIMConversation) faceBaseConversation;
            SendIMPushContent sendIMPushContent = conversation.getLastChatContent();

            if (sendIMPushContent == null) {
                hideBadges(holder);
            } else {
                String content = sendIMPushContent.getContent();
                // An empty body is shown as a short-video label. The wording depends on whether
                // direction is 0.
                if (content == null || content.isEmpty()) {
                    if (sendIMPushContent.getDirection() == 0)
                        content = "【短视频】";
                    else
                        content = "您发送了一个短视频";
                }
                holder.info.setText(content);
                // Only type 2 rows show a date.
                if (messageInfoEntity.getType() == 2) {
                    holder.messageDate.setText(TimeUtil.formatDate(sendIMPushContent.getTime(), context));
                }

                switch (sendIMPushContent.getDeliveryState()) {
                    // The unread count is shown only for state 0 with direction 0. State 3 shows
                    // the reminder icon instead, and every other state hides both.
                    case 0:
                        int count = ((FaceIMConversation) messageInfoEntity.getFaceConversation()).getNewMsgCount();
                        if (sendIMPushContent.getDirection() == 0) {
                            setBadgeCount(holder.unreadMessage, count);
                            holder.reminder.setVisibility(View.GONE);
                        } else
                            hideBadges(holder);
                        break;
                    case 1:
                        hideBadges(holder);
                        break;
                    case 2:
                        hideBadges(holder);
                        break;
                    case 3:
                        holder.unreadMessage.setVisibility(View.GONE);
                        holder.reminder.setVisibility(View.VISIBLE);
                        break;
                    default:
                        hideBadges(holder);
                        break;
                }

                // The draft is hidden first so a recycled row does not keep one. A non-blank draft
                // replaces the last message text and the reminder icon.
                if (messageInfoEntity.getType() == 2) {
                    holder.draft.setVisibility(View.GONE);
                    String lastStr = ((FaceIMConversation) faceBaseConversation).getDraftTxt();
                    if (null != lastStr && lastStr.trim().length() > 0) {
                        holder.reminder.setVisibility(View.GONE);
                        holder.draft.setVisibility(View.VISIBLE);
                        holder.info.setText(lastStr);
                        holder.info.setTextColor(context.getResources().getColor(R.color.color_999999));
                    }
                }
            }
        }
    }

    /**
     * 1 to 99 is shown as the number, for example 150 shows as "99+", and 0 or less hides the
     * badge.
     */
    public void setBadgeCount(TextView textView, int count) {
        if (count > 0 && count <= 99) {
            textView.setText(String.valueOf(count));
            textView.setVisibility(View.VISIBLE);

        } else if (count > 99) {
            textView.setText("99+");
            textView.setVisibility(View.VISIBLE);
        } else {
            textView.setVisibility(View.GONE);
        }
    }

    private void hideBadges(Holder holder) {
        holder.unreadMessage.setVisibility(View.GONE);
        holder.reminder.setVisibility(View.GONE);
    }

    /**
     * The header shows the adapter-wide unread count, not a per-position value.
     */
    private void bindGreeting(Holder holder, int position) {

        holder.photo.setImageResource(R.drawable.icon_message_greed);
        setBadgeCount(holder.unreadMessage, unreadCount);
    }

    class Holder {
        View back;
        TextView deleteButton;
        ImageView photo;
        TextView name;
        TextView unreadMessage;
        ImageView reminder;
        TextView info;
        TextView messageDate;
        TextView draft;
    }

    /**
     * No refresh happens here. The new count appears the next time the header row is bound.
     */
    public void setUnreadCount(int unreadCount) {
        this.unreadCount = unreadCount;
    }
}
