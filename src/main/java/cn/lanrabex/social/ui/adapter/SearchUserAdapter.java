/*
 * Shows UserInfo search results as rows with avatar, name, age, sex and constellation plus a
 * follow toggle. getView recycles rows through Holder and attaches a position-bound
 * MyOnClickListener to the follow icon. A tap either asks to confirm an unfollow or follows at
 * once, then calls addFriend; on success the new relation type is copied onto every listed user
 * with the same id and the list is redrawn. The list passed in is used directly, and the holder
 * and selectedUser fields are shared between binding and click handling.
 */
package cn.lanrabex.social.ui.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.lanrabex.social.R;
import cn.lanrabex.social.library.DataCenter.account.AccountManager;
import cn.lanrabex.social.library.DataCenter.http.IAsyncHttpResultCallback;
import cn.lanrabex.social.library.Utils.CommonUtils;
import cn.lanrabex.social.library.Utils.LogUtil;
import cn.lanrabex.social.library.bean.UserInfo;
import cn.lanrabex.social.ui.Activity.BaseActivity;
import cn.lanrabex.social.ui.widget.GAlertDialog;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.ArrayList;
import java.util.List;

public class SearchUserAdapter extends BaseAdapter {
    /**
     * Log tag written by isEnabled.
     */
    private String tag = "ContactAdapter";
    Context context;
    /**
     * Replaced by the constructor argument; getCount and getItem read it with no null check, so
     * the constructor needs a non-null list.
     */
    List<UserInfo> users = new ArrayList<UserInfo>();
    /**
     * Holder of the row most recently bound by getView; one field for the adapter, not one per
     * row.
     */
    Holder holder = null;
    private final ListView listView;
    private DisplayImageOptions displayOptions;
    /**
     * User of the last tapped row; onClick sets it and updateRelation and its success callback
     * read it.
     */
    UserInfo selectedUser;

    /**
     * The avatar corner radius is half the contact photo width, so a square avatar is drawn as a
     * circle.
     */
    public SearchUserAdapter(Context context, List<UserInfo> users,
                             ListView listView) {
        this.users = users;
        this.listView = listView;
        this.context = context;
        // Image options
        int contactPhoto = this.context.getResources().getDimensionPixelSize(R.dimen.contact_photo_width);
        displayOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.ic_stub)
                .showImageForEmptyUri(R.drawable.ic_empty)
                .showImageOnFail(R.drawable.ic_stub)
                .cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
                .displayer(new RoundedBitmapDisplayer(contactPhoto / 2)).build();
    }

    @Override
    public int getCount() {
        // One row per user in the list held by the adapter.
        return users.size();
    }

    @Override
    public Object getItem(int arg0) {
        return users.get(arg0);
    }

    @Override
    public long getItemId(int arg0) {
        return arg0;
    }

    /**
     * Every row is enabled; each call also writes a debug log line.
     */
    @Override
    public boolean isEnabled(int position) {
        LogUtil.logDebug(tag, "-----isEnabled-------");
        return true;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // New row: inflate it, give it full width and the message item height from resources, then
        // cache its child views in a Holder stored as the tag.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.contact_list_item, null);
            convertView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, context.getResources().getDimensionPixelSize(R.dimen.message_item_height)));

            holder = new Holder();
            holder.photo = (ImageView) convertView.findViewById(R.id.photo);
            holder.nameView = (TextView) convertView.findViewById(R.id.name);
            holder.sexBackground = (LinearLayout) convertView.findViewById(R.id.sex_bg);
            holder.sexIcon = (ImageView) convertView.findViewById(R.id.sex);
            holder.ageView = (TextView) convertView.findViewById(R.id.age);
            holder.constellationView = (TextView) convertView.findViewById(R.id.constellation);
            holder.descView = (TextView) convertView.findViewById(R.id.desc);
            holder.attentionIcon = (ImageView) convertView.findViewById(R.id.attention);
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }
        // Each bind redraws every field from the current user, so nothing from a recycled row's
        // former user remains.
        UserInfo user = users.get(position);
        ImageLoader.getInstance().displayImage(user.getHeadUrl(), holder.photo, displayOptions);
        holder.nameView.setText(user.getNickName());
        // Age is shown as plain digits with no padding.
        holder.ageView.setText(user.getAge() + "");
        updateSex(user, holder);
        holder.constellationView.setText(user.getConstellation());

        // Description is set to empty on every bind.
        holder.descView.setText("");

        holder.attentionIcon.setVisibility(View.VISIBLE);
        // Relation type 1 or 3 shows the followed icon and any other value the follow icon; the
        // success callback repeats this test.
        if (user.getUserRelationType() == 1
                || user.getUserRelationType() == 3)
            holder.attentionIcon.setImageResource(R.drawable.ic_discovery_user_followed);
        else
            holder.attentionIcon.setImageResource(R.drawable.ic_discovery_user_follow);

        // A new listener per bind so it carries this row's position.
        holder.attentionIcon.setOnClickListener(new MyOnClickListener(position));
        return convertView;
    }

    /**
     * Sex 1 selects the male icon and background; every other value falls to the female ones.
     */
    private void updateSex(UserInfo item, Holder holder) {
        if (item.getSex() == 1) {
            holder.sexIcon.setImageResource(R.drawable.male_icon);
            holder.sexBackground.setBackgroundResource(R.drawable.sex_bg_male);
        } else {
            holder.sexIcon.setImageResource(R.drawable.female_icon);
            holder.sexBackground.setBackgroundResource(R.drawable.sex_bg_female);
        }
    }

    /**
     * Child views of one row, kept in the row's tag so recycled rows skip the lookups.
     */
    class Holder {
        ImageView photo;
        TextView nameView;
        TextView ageView;
        TextView constellationView;
        TextView descView;
        LinearLayout sexBackground;
        ImageView sexIcon;
        ImageView attentionIcon;
    }

    /**
     * Click handler for one list position; only the follow icon is wired to it.
     */
    class MyOnClickListener implements View.OnClickListener {
        int position;

        public MyOnClickListener(int position) {
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            // Records the tapped user in the shared field before any request; updateRelation sends
            // this user's id.
            selectedUser = users.get(position);
            switch (v.getId()) {
                case R.id.attention:
                    // Already followed: a confirmation dialog comes first, whose confirm handler
                    // is the negative button and sends action 0; otherwise action 1 is sent at
                    // once.
                    if (selectedUser.getUserRelationType() == 1
                            || selectedUser.getUserRelationType() == 3) {
                        new GAlertDialog.Builder(context)
                                .setMessage("是否确定取消关注？")
                                .setNegativeButton("确定", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        updateRelation(0, position);
                                    }
                                }).setPositiveButton("取消", null).show();
                    } else {
                        updateRelation(1, position);
                    }
                    break;
            }
        }

        /**
         * Requests action 1 or 0 for selectedUser; both callbacks cast context to BaseActivity, so
         * the adapter must be built with one.
         */
        final void updateRelation(final int action, int postion) {
            AccountManager.getInstance(context).actionHttp.addFriend(
                    selectedUser.getUserId(),
                    action,
                    new IAsyncHttpResultCallback() {
                        @Override
                        public void onFailure(String message, int code) {
                            // Known codes go to the activity's error handler and anything else
                            // shows the raw message with code 104.
                            if (CommonUtils.isKnownResponseCode(code))
                                ((BaseActivity) context).handleErrorCode(message, code);
                            else {
                                ((BaseActivity) context).sendMessage(message, 104);
                            }
                        }

                        @Override
                        public void onSuccess(Object o) {
                            UserInfo userInfo = (UserInfo) o;
                            // The response's relation type is copied onto every listed user with
                            // the same id.
                            for (UserInfo user : users) {
                                if (user.getUserId() == userInfo.getUserId()) {
                                    user.setUserRelationType(userInfo.getUserRelationType());
                                }
                            }
                            // The icon is picked from selectedUser's relation type after the copy
                            // above, using the same 1-or-3 test as getView.
                            if (selectedUser.getUserRelationType() == 1
                                    || selectedUser.getUserRelationType() == 3)
                                holder.attentionIcon.setImageResource(R.drawable.ic_discovery_user_followed);
                            else
                                holder.attentionIcon.setImageResource(R.drawable.ic_discovery_user_follow);
                            // Redraws all rows from the updated users, then reports success with
                            // code 107 and a message chosen by action.
                            notifyDataSetChanged();
                            if (action == 1)
                                ((BaseActivity) context).sendMessage("关注成功", 107);
                            else
                                ((BaseActivity) context).sendMessage("取消关注成功", 107);

                        }

                        @Override
                        public void onStart() {

                        }
                    });
        }
    }
}
