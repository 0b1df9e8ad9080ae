/*
 * Binds a list of chat messages between the signed-in user and one peer to list rows, choosing one
 * of six row layouts from each message's direction and send type. getView reuses a recycled row
 * only when its stored type tag matches; otherwise it inflates a fresh layout and builds a
 * ViewHolder. It then fills in text, video covers, related-video previews, delivery icons, time
 * stamps and avatars. Incoming messages still in delivery state 0 are set to state 1 and saved
 * while being bound. A failed outgoing message opens an action sheet that either resends it or
 * deletes it from the list, the database and the conversation's last-message pointer.
 */
package cn.lanrabex.social.ui.adapter;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.lanrabex.social.R;
import cn.lanrabex.social.library.DataCenter.Constants;
import cn.lanrabex.social.library.DataCenter.account.AccountManager;
import cn.lanrabex.social.library.DataCenter.database.FaceMessageDatabaseHelper;
import cn.lanrabex.social.library.DataCenter.im.XmppServiceImpl;
import cn.lanrabex.social.library.DataCenter.im.message.FaceIMConversation;
import cn.lanrabex.social.library.DataCenter.im.message.SendIMPushContent;
import cn.lanrabex.social.library.Utils.LogUtil;
import cn.lanrabex.social.library.Utils.TimeUtil;
import cn.lanrabex.social.library.bean.Ref;
import cn.lanrabex.social.library.bean.UserInfo;
import cn.lanrabex.social.library.bean.Video;
import cn.lanrabex.social.ui.Activity.ChatMainActivity;
import cn.lanrabex.social.ui.Activity.UserZoneActivity;
import cn.lanrabex.social.ui.widget.ChatShortVideoView;
import cn.lanrabex.social.ui.widget.actionsheet.ActionSheetDialog;
import cn.lanrabex.social.ui.widget.actionsheet.ActionSheetItem;
import cn.lanrabex.social.ui.widget.actionsheet.ActionSheetStyle;
import cn.lanrabex.social.ui.widget.expression.ExpressionUtil;

import com.alibaba.fastjson.JSON;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ChatMessageAdapter extends BaseAdapter {

    private static final String TAG = ChatMessageAdapter.class.getSimpleName();
    /**
     * Caller-supplied list, held by reference; deleting from the action sheet removes entries
     * here, so positions of later rows shift by one.
     */
    List<SendIMPushContent> messages;
    UserInfo peerInfo;
    private UserInfo selfInfo;
    private LayoutInflater inflater;
    private DisplayImageOptions imageOptions;
    /**
     * Zero until setMaxWidth is called; outgoing text rows apply it, truncated to int, as the
     * content view's maximum width on every bind.
     */
    private float maxWidth;

    private boolean inited = false;
    ChatMainActivity activity;
    /**
     * Queried once at construction and may be null; it is only used on delete, to repoint the
     * conversation's last message.
     */
    FaceIMConversation conversation;
    public ChatMessageAdapter(ChatMainActivity activity, List<SendIMPushContent> messages,
                              UserInfo peerInfo) {

        this.activity = activity;
        this.messages = messages;
        this.peerInfo = peerInfo;
        // Assumes a host user is present; the peer and self ids are both needed for the
        // conversation lookup below.
        selfInfo = AccountManager.getInstance(this.activity).getHostUser().getUserInfo();

        conversation = FaceMessageDatabaseHelper.getHelper(activity).queryConversation(selfInfo.getUserId(),this.peerInfo.getUserId());

        inflater = LayoutInflater.from(this.activity);
        // Half of this width becomes the corner radius, so a square avatar renders as a circle;
        // for example, 80 px gives a radius of 40.
        int imageWidth = this.activity.getResources().getDimensionPixelSize(
                R.dimen.contact_photo_width);
        imageOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.ic_stub)
                // resource or
                // drawable
                .showImageForEmptyUri(R.drawable.ic_empty) // resource or
                // drawable
                .showImageOnFail(R.drawable.ic_error) // resource or drawable
                .cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
                .displayer(new RoundedBitmapDisplayer(imageWidth / 2)).build();
    }

    @Override
    public int getCount() {
        return messages.size();
    }

    @Override
    public Object getItem(int position) {
        return messages.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        SendIMPushContent item = messages.get(position);
        // Maps (direction, sendType) to a row type: (0,0)=0, (1,0)=1, (0,1)=2, (1,1)=3, (0,2)=4,
        // and every other pair falls to 5. For example, direction 1 with sendType 2 gives 5, and
        // so does direction 0 with sendType 3.
        return item.getDirection() == 0 && item.getSendType() == 0 ? 0
                : (item.getDirection() == 1 && item.getSendType() == 0 ? 1
                : (item.getDirection() == 0
                && item.getSendType() == 1 ? 2 : (item.getDirection() == 1
                && item.getSendType() == 1 ? 3 : (item.getDirection() == 0
                && item.getSendType() == 2 ? 4 : 5))));
    }

    @Override
    public int getViewTypeCount() {
        // Must match the six distinct values getItemViewType can return (0 to 5), or the list's
        // recycling pools break.
        return 6;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view;
        final ViewHolder holder;
        final SendIMPushContent msg = messages.get(position);
        // Only direction 0 is drawn on the left with the peer's avatar; any other value is treated
        // as the user's own message.
        boolean isLeft = false;
        if (msg.getDirection() == 0){
            isLeft = true;
        }

        int type = getItemViewType(position);

        // The type tag is written when the row is first built, so a recycled view is reused only
        // for the same layout and its stored holder is valid.
        if (convertView != null
                && (Integer) convertView.getTag(R.id.tag_key_chat_item_type) == type) {
            /** 若有ConvertView并且ConvertView的类型和当前item一致，则不需要重新inflate  **/
            view = convertView;
            holder = (ViewHolder) convertView.getTag(R.id.tag_key_chat_item_view);
        } else {
            // For types 0 to 5 this always inflates a new layout; the passed view is returned
            // unchanged only for an unknown type.
            view = inflateItemLayout(convertView, type);
            holder = createViewHolder(view, isLeft);

            if(isLeft){
                // Set once per inflated row rather than per bind, because a left row always shows
                // the peer, whichever message it is later rebound to.
                holder.headView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(activity, UserZoneActivity.class);
                        intent.putExtra("userInfo",peerInfo);
                        activity.startActivity(intent);
                    }
                });
            }
            view.setTag(R.id.tag_key_chat_item_type, type);
            view.setTag(R.id.tag_key_chat_item_view, holder);
        }

        if (msg != null) {
            // Defaults to the peer's avatar and is replaced with the user's own for right-hand
            // rows.
            String headUrl = peerInfo.getHeadUrl();

            if(isLeft) {
                switch (type) {
                    case 0:{
                        holder.contentView.setText(ExpressionUtil.renderExpressions(activity, msg.getContent()));
                        // A ref counts as present only when it is at least 10 characters long;
                        // shorter strings hide the preview. The JSON is parsed into a Ref and its
                        // video is bound.
                        if(msg.getRef()!=null&&msg.getRef().length()>=10){
                            LogUtil.logDebug(TAG, "文字--ref---" + msg.getRef() );
                            Ref ref = JSON.parseObject(msg.getRef(), Ref.class);
                            bindRelatedVideo(holder,ref.getRefData().getVideo(),position);
                            holder.relateVideoLayout.setVisibility(View.VISIBLE);
                        }else{
                            // Visibility is set on both branches because a recycled row may still
                            // show the preview of a previous message.
                            holder.relateVideoLayout.setVisibility(View.GONE);
                        }
                    }
                        break;

                    case 2: {
                        String videoThumUrl = msg.getVideoThumUrl();
                        String video_urll = msg.getVideo_url();
                        // Both the thumbnail and the video URL are required; if either is null,
                        // the row shows the failure cover instead.
                        if (videoThumUrl != null && video_urll != null) {
                            bindVideoThumb(holder, msg, position);
                        } else  {
                            handleEmptyVideo(holder, msg);
                        }

                        if(msg.getRef()!=null&&msg.getRef().length()>=10){
                            LogUtil.logDebug(TAG, "短视频--ref---" + msg.getRef() );
                            Ref ref = JSON.parseObject(msg.getRef(), Ref.class);
                            bindRelatedVideo(holder,ref.getRefData().getVideo(),position);
                            holder.relateVideoLayout.setVisibility(View.VISIBLE);
                        }else{
                            holder.relateVideoLayout.setVisibility(View.GONE);
                        }
                    }
                        break;

                    case 4:
                        // Known status keys are translated to display text; unknown content is
                        // shown verbatim.
                        String content = Constants.replyStatusMap.get(msg.getContent());
                        if (content == null) {
                            content = msg.getContent();
                        }
                        holder.contentView.setText(content);
                        break;

                    default:
                        break;
                }
                // Marking as read happens during binding, so an incoming message counts as read as
                // soon as its row is drawn, and the change is persisted immediately.
                if (msg.getDeliveryState() == 0) {
                    msg.setDeliveryState(1);//接受消息标记为已读
                    FaceMessageDatabaseHelper.getHelper(activity).updateSendIMPushContent(msg);
                }
            }else{

                headUrl = selfInfo.getHeadUrl();
                updateDeliveryStatus(msg, holder, type);

                // Re-attached on every bind so the closure captures the current message and
                // position, not those of the row's previous occupant.
                holder.failIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showActionMenu(holder, position, msg);
                    }

                });

                switch (type) {
                    case 1:{ //text

                        holder.contentView.setMaxWidth((int) maxWidth);
                        holder.contentView.setText(ExpressionUtil
                                .renderExpressions(activity, msg.getContent()));

                        if(msg.getRef()!=null&&msg.getRef().length()>=10){
                            LogUtil.logDebug(TAG, "短视频--ref---" + msg.getRef() );
                            Ref ref = JSON.parseObject(msg.getRef(), Ref.class);
                            bindRelatedVideo(holder,ref.getRefData().getVideo(),position);

                            holder.relateVideoLayout.setVisibility(View.VISIBLE);
                        }else{

                            holder.relateVideoLayout.setVisibility(View.GONE);
                        }
                    }
                        break;
                    case 3: {
                        String videoThumUrl = msg.getVideoThumUrl();
                        String video_urll = msg.getVideo_url();

                        if (videoThumUrl != null && video_urll != null) {
                            bindUploadingVideo(holder,msg,position);
                        } else  {
                            handleEmptyVideo(holder,msg);
                        }
                    if(msg.getRef()!=null&&msg.getRef().length()>=10){
                        LogUtil.logDebug(TAG, "短视频--ref---" + msg.getRef() );
                        Ref  ref = JSON.parseObject(msg.getRef(),Ref.class);
                        bindRelatedVideo(holder,ref.getRefData().getVideo(),position);

                        holder.relateVideoLayout.setVisibility(View.VISIBLE);

                    }else{
                        holder.relateVideoLayout.setVisibility(View.GONE);
                    }
                    }
                        break;

                    case 5:
                        holder.contentView.setMaxWidth((int) maxWidth);
                        holder.contentView.setText(msg.getContent());
                        break;
                    default:
                        break;
                }
                // State 3 is the failed state; the listener is cleared otherwise because a
                // recycled row could still carry the menu listener of an earlier failed message.
                if (msg.getDeliveryState() == 3 && holder.contentView != null) {
                    holder.contentView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showActionMenu(holder, position, msg);
                        }
                    });
                } else if (holder.contentView != null) {
                    holder.contentView.setOnClickListener(null);
                }

            }

            // Runs on every bind: the list stacks from the bottom exactly when its vertical
            // scrollbar is enabled.
            if(activity.getMessageList().isVerticalScrollBarEnabled()){
                activity.getMessageList().setStackFromBottom(true);
            }else{
                activity.getMessageList().setStackFromBottom(false);
            }

            updateTimeVisibility(holder, position);

            // A null or empty headUrl makes the image loader show ic_empty, as configured in
            // imageOptions.
            ImageLoader.getInstance().displayImage(headUrl, holder.headView,
                    imageOptions);

        }
        return view;
    }

    /**
     * Builds a two-item sheet: index 0 resends and index 1 deletes. The row type is recomputed
     * from the position captured when the row was bound.
     */
    private void showActionMenu(final ViewHolder holder, final int position, final SendIMPushContent msg) {

        final int type = getItemViewType(position);

        ArrayList<ActionSheetItem> items = new ArrayList<ActionSheetItem>();

        ActionSheetItem item1 = new ActionSheetItem("重新发送", ActionSheetStyle.minor);
        ActionSheetItem item2 = new ActionSheetItem("删除", ActionSheetStyle.normal);

        items.add(item1);
        items.add(item2);

        new ActionSheetDialog.Builder(activity)
                .setTitleStyle(ActionSheetStyle.blocker)
                .setItems(items)
                .setCancelStyle(ActionSheetStyle.critical)
                .setItemClickListener(new ActionSheetDialog.OnActionSheetItemClickListener() {
                    @Override
                    public void onItemClick(int position1) {

                        if (position1 == 0) {
                            Toast.makeText(activity, "重新发送", Toast.LENGTH_SHORT).show();

                            // The UI is updated before resending: a video row hides the fail icon
                            // and rebinds its cover and progress, while a text row switches the
                            // icon to the loading image.
                            switch (type) {
                                case 3:

                                    holder.failIcon.setVisibility(View.GONE);
                                    bindUploadingVideo(holder,msg,position);


                                    break;
                                case 1:

                                    holder.failIcon.setVisibility(View.VISIBLE);
                                    holder.failIcon.setImageResource(R.drawable.icon_message_delivery_status_loading);
                                    break;
                                default:
                                    break;
                            }

                            //向服务器重新发送即时消息，必要时重新上传文件
                            resendMessage(msg);

                        } else if (position1 == 1) {
                            Toast.makeText(activity, "删除该条消息", Toast.LENGTH_SHORT).show();
                            // Deletion order is database row, then list entry, then refresh. The
                            // list removal uses the bind-time position, so it relies on the list
                            // not having shifted since.
                            FaceMessageDatabaseHelper.getHelper(activity).deleteSendIMPushContent(msg);
                            messages.remove(position);
                            notifyDataSetChanged();
                            //判断conversation是否存在
                            if(conversation!=null){
                                // If the deleted message was the conversation's last one, the new
                                // final list entry becomes the last message and is saved; when the
                                // list is now empty, the conversation is left unchanged.
                                if(messages.size()>0 && conversation.getLastChatContent().get_id() == msg.get_id()){
                                    conversation.setLastChatContent(messages.get(messages.size()-1));
                                    FaceMessageDatabaseHelper.getHelper(activity).updateConversation(conversation);
                                }
                            }
                        }
                    }
                }).show2();
    }


    /**
     * Layouts are inflated without a parent; any type outside 0 to 5 returns the given view
     * untouched.
     */
    private View inflateItemLayout(View view, int type) {

        switch (type) {
            case 0:
                view = inflater.inflate(R.layout.chatting_item_msg_text_left, null);
                break;
            case 1:
                view = inflater.inflate(R.layout.chatting_item_msg_text_right, null);
                break;
            case 2:
                view = inflater.inflate(R.layout.chatting_item_short_video_left, null);
                break;
            case 3:
                view = inflater.inflate(R.layout.chatting_item_short_video_right, null);
                break;
            case 4:
                view = inflater.inflate(R.layout.chatting_item_face_time_left, null);
                break;
            case 5:
                view = inflater.inflate(R.layout.chatting_item_face_time_right, null);
                break;
            default:
                break;
        }
        return view;
    }

    /**
     * Shows a failure cover and hides play and loading, and also deletes the message from the
     * database, although it stays in the in-memory list until reloaded.
     */
    private void handleEmptyVideo(ViewHolder holder, SendIMPushContent msg) {

        holder.shortVideoView.coverImage.setImageResource(R.drawable.icon_chat_video_fail);
        holder.shortVideoView.playButton.setVisibility(View.GONE);
        holder.shortVideoView.loadingBar.setVisibility(View.GONE);
        FaceMessageDatabaseHelper.getHelper(activity).deleteSendIMPushContent(msg);
        LogUtil.logError(TAG, "短视频为空");
    }

    /**
     * findViewById returns null for ids a layout lacks, so fields not present in the inflated
     * layout stay null in the holder.
     */
    private ViewHolder createViewHolder(View view,boolean isLeft) {
        ViewHolder holder = new ViewHolder();

        holder.sendTimeView = (TextView) view.findViewById(R.id.tv_sendtime);
        holder.contentView = (TextView) view.findViewById(R.id.tv_chatcontent);
        holder.headView = (ImageView) view.findViewById(R.id.iv_userhead);
        holder.relateVideoLayout = (LinearLayout)view.findViewById(R.id.chat_msg_relate_video_layout);
        holder.relateVideoView = (ChatShortVideoView)view.findViewById(R.id.chat_msg_relate_video);
        holder.failIcon = (ImageView) view.findViewById(R.id.icon_fail_send);
        holder.shortVideoView = (ChatShortVideoView) view.findViewById(R.id.chat_msg_short_video);
        holder.isLeft = isLeft;
        return holder;
    }

    /**
     * Maps delivery state to the fail icon: 0 (pending) shows a loading icon for text but hides it
     * for video, whose own progress is shown; 1, 2 and 4 hide it; 3 shows the error icon. Any
     * other value leaves the icon as it was, possibly from a recycled row.
     */
    private void updateDeliveryStatus(SendIMPushContent msg, ViewHolder holder, int type) {
        switch (msg.getDeliveryState()) {
            case 0:
                switch (type) {
                    case 1: //text
                        holder.failIcon.setVisibility(View.VISIBLE);
                        holder.failIcon.setImageResource(R.drawable.icon_message_delivery_status_loading);
                        break;
                    case 3: //shortVideo，shortVideo is loading , can't see the warning loading bar
                        holder.failIcon.setVisibility(View.GONE);
                        break;
                    default:
                        holder.failIcon.setVisibility(View.GONE);
                        break;
                }
                break;
            case 1:
                holder.failIcon.setVisibility(View.GONE);
                break;
            case 2:
                holder.failIcon.setVisibility(View.GONE);
                break;
            case 3:
                //消息失败状态信息
                holder.failIcon.setVisibility(View.VISIBLE);
                holder.failIcon.setImageResource(R.drawable.icon_message_delivery_status_error);
                break;
            case 4:
                holder.failIcon.setVisibility(View.GONE);
                break;
            default:
                break;
        }

    }

    /**
     * A timestamp is shown only when more than five minutes separate a message from the one before
     * it; the first row never shows one. For example, 10:00:00 then 10:05:01 gives 301000 >
     * 300000, so it is shown, while a gap of exactly five minutes hides it.
     */
    private void updateTimeVisibility(ViewHolder holder, int position) {
        SendIMPushContent previouMsg = position - 1 < 0 ? null : messages
                .get(position - 1);

        long prevTime = 0;

        if (previouMsg != null) {
            prevTime = previouMsg.getTime();
        }

        long currentTime = messages.get(position).getTime();

        if (previouMsg != null) {
            // 在两条消息之间超过5minutes，则显示时间戳
            int timeDivider = 5 * 60 * 1000;
            if (currentTime - prevTime > timeDivider) {
                holder.sendTimeView.setText(TimeUtil.formatDate(currentTime,
                        activity));
                holder.sendTimeView.setVisibility(View.VISIBLE);
            } else {
                holder.sendTimeView.setVisibility(View.GONE);
            }
        } else {
            holder.sendTimeView.setVisibility(View.GONE);
        }

    }

    /**
     * Read at bind time, so it should be set before the list first draws outgoing text rows.
     */
    public void setMaxWidth(float maxWidth) {
        this.maxWidth = maxWidth;
    }

    /**
     * One instance per inflated row, stored under the item-view tag and reused whenever that row
     * is recycled for the same type.
     */
    class ViewHolder {
        public TextView sendTimeView;
        public TextView contentView;
        public ImageView headView;
        public LinearLayout relateVideoLayout;
        public ChatShortVideoView relateVideoView;
        public ImageView failIcon;

        ChatShortVideoView  shortVideoView;

        /**
         * Always overwritten by createViewHolder; the default is never relied on.
         */
        public boolean isLeft = true;
    }

    private void bindUploadingVideo(final ViewHolder holder, final SendIMPushContent msg, final int position){
        LogUtil.logInfo(TAG, "showVideoUpload" + holder);

        String videoThumUrl = msg.getVideoThumUrl();

        // Callers check beforehand that the thumbnail URL is non-null.
        if(!videoThumUrl.startsWith("http")){
            videoThumUrl = "file://"+msg.getVideoThumUrl();

        }

        LogUtil.logDebug(TAG,"短视频封面：" + videoThumUrl);

        holder.shortVideoView.loadCover(videoThumUrl);
        holder.shortVideoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (msg.getDeliveryState()==3) {
                    showActionMenu(holder, position, msg);
                }else{
                    holder.shortVideoView.loadVideo(msg.getVideo_url());
                }
            }
        });
        holder.shortVideoView.showProgress(msg.getPercent());
    }

    /**
     * Same cover and tap handling as bindUploadingVideo for incoming video rows, but without
     * showing upload progress.
     */
    private void bindVideoThumb(final ViewHolder holder,final SendIMPushContent msg, final int position){

        final ChatShortVideoView shortVideoView = holder.shortVideoView;

        String videoThumUrl = msg.getVideoThumUrl();

        if(!videoThumUrl.startsWith("http")){
            videoThumUrl = "file://"+msg.getVideoThumUrl();

        }

        LogUtil.logDebug(TAG,"短视频封面：" + videoThumUrl);
        shortVideoView.loadCover(videoThumUrl);

        shortVideoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(msg.getDeliveryState() == 3){
                    showActionMenu(holder, position, msg);
                }else {
                    shortVideoView.loadVideo(msg.getVideo_url());
                }
            }
        });
    }

    /**
     * With no cover URL the previous cover and click action are cleared.
     */
    private void bindRelatedVideo(final ViewHolder holder,final Video video,final int position){
        // The video must be non-null; callers pass the video taken from the parsed Ref.
        final ChatShortVideoView relatedVideoView = holder.relateVideoView;

        String videoCoverUrl = video.getVideoPicUrl();
        if(videoCoverUrl!=null) {
            LogUtil.logDebug(TAG,"imageUri = " + videoCoverUrl);
            String coverUrl = null;
            if (!videoCoverUrl.startsWith("http")) {
                coverUrl = "file://" + video.getVideoPicUrl();
            } else {
                coverUrl = videoCoverUrl;
            }

            LogUtil.logDebug(TAG,"短视频封面：" + coverUrl);
            // The cover is resized before loading so the preview takes its layout size first.
            relatedVideoView.resizeCover();
            relatedVideoView.loadCover(coverUrl);

            relatedVideoView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    relatedVideoView.loadVideo(video.getVideoUrl());
                }
            });
        }else{
            LogUtil.logDebug(TAG,"封面图url 为空");
            relatedVideoView.coverImage.setImageDrawable(null);
            relatedVideoView.setOnClickListener(null);
        }

    }

    /**
     * Notifies the XMPP service of the message first. For a video whose video and thumbnail are
     * both already remote http URLs, it resends the message directly and returns without
     * uploading. Otherwise it builds File objects from the local paths and hands them to the
     * activity's upload-and-send flow.
     */
    private void resendMessage(SendIMPushContent msg){
        //向服务器重新发送即时消息，必要时重新上传文件
        XmppServiceImpl.getInstance(activity,"").updateMessage(msg.getTargetUserId(),msg);
        //判断是否需要重新上传短视频
        File file=null;
        File thum=null;
        if(msg.getSendType() == 1) {
            if(msg.getVideo_url()!=null&&msg.getVideo_url().startsWith("http")&&msg.getVideoThumUrl()!=null&&msg.getVideoThumUrl().startsWith("http")){
                LogUtil.logError(TAG,"已经过滤过了，需要重新发送融云接口, Video文件:" + msg.getVideo_url());
                XmppServiceImpl.getInstance(activity,"").sendIMMessage(msg.getTargetUserId(), "chat", "sendIMContent", msg);
                return;
            }else{
                file = msg.getVideo_url() != null ? new File(msg.getVideo_url()) : null;
                thum = new File(msg.getVideoThumUrl());
            }
        }
        // For non-video messages both files stay null, so only the message itself goes through
        // uploadAndSend.
        activity.uploadAndSend(msg, file, thum, 0,null);
    }
}
