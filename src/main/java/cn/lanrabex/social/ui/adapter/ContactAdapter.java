/*
 * Backs the contact SwipeListView with the caller's user list. Each row shows a rounded photo,
 * name, age, constellation, description and a sex icon and background. The row's delete action
 * calls addFriend with relation 0. On success the row's position is recorded in removePositions
 * and the list view is asked to dismiss it. The owner then checks shouldRemove and calls
 * removeItem, which deletes from the shared list. On failure the row is closed and the server
 * message is passed to the hosting BaseActivity, so the context must be a BaseActivity.
 */
package cn.lanrabex.social.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.lanrabex.social.R;
import cn.lanrabex.social.library.DataCenter.account.AccountManager;
import cn.lanrabex.social.library.DataCenter.http.IAsyncHttpResultCallback;
import cn.lanrabex.social.library.bean.UserInfo;
import cn.lanrabex.social.ui.Activity.BaseActivity;
import cn.lanrabex.social.ui.widget.swipelistView.SwipeListView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.List;
import java.util.TreeSet;

/**
 * 联系人列表（1 关注，2 粉丝，3 好友）；关注和好友可滑出"取消关注"，成功后移除该行
 */
public class ContactAdapter extends BaseAdapter {

    private Context context;
    private List<UserInfo> users;
    private final SwipeListView listView;
    private DisplayImageOptions imageOptions;
    private int contactType;
    /**
     * These are positions whose unfollow succeeded and that are waiting to be dismissed. A set
     * ignores repeated successes for the same position.
     */
    private TreeSet<Integer> removePositions = new TreeSet<Integer>();

    public ContactAdapter(Context context, List<UserInfo> users, SwipeListView listView) {
        this.context = context;
        this.users = users;
        this.listView = listView;
        int photoWidth = context.getResources().getDimensionPixelSize(R.dimen.contact_photo_width);
        // A corner radius of half the photo width draws a square avatar as a circle.
        imageOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.ic_stub)
                .showImageForEmptyUri(R.drawable.ic_empty).showImageOnFail(R.drawable.ic_stub)
                .cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
                .displayer(new RoundedBitmapDisplayer(photoWidth / 2)).build();
    }

    public void setContactType(int contactType) {
        this.contactType = contactType;
    }

    public boolean shouldRemove(int position) {
        return removePositions.contains(position);
    }

    public void removeItem(int position) {
        // On a TreeSet<Integer> this call autoboxes position, so it removes that value and not an
        // element at an index.
        removePositions.remove(position);
        // List.remove(int) removes by index, so every later row shifts up by one.
        users.remove(position);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // A null list is shown as empty.
        return users == null ? 0 : users.size();
    }

    @Override
    public Object getItem(int position) {
        return users.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they change whenever a row is removed.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Rows are reused. A new row is inflated without a parent, so explicit list layout params
        // set its height from message_item_height.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.contact_list_item, null);
            convertView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                    context.getResources().getDimensionPixelSize(R.dimen.message_item_height)));
        }
        final UserInfo user = users.get(position);
        ImageLoader.getInstance().displayImage(user.getHeadUrl(), (ImageView) convertView.findViewById(R.id.photo), imageOptions);
        ((TextView) convertView.findViewById(R.id.name)).setText(user.getNickName());
        ((TextView) convertView.findViewById(R.id.age)).setText(user.getAge() + "");
        ((TextView) convertView.findViewById(R.id.constellation)).setText(user.getConstellation());
        ((TextView) convertView.findViewById(R.id.desc)).setText(user.getUserDescript());
        ((ImageView) convertView.findViewById(R.id.sex)).setImageResource(user.getSex() == 1 ? R.drawable.male_icon : R.drawable.female_icon);
        ((LinearLayout) convertView.findViewById(R.id.sex_bg)).setBackgroundResource(user.getSex() == 1 ? R.drawable.sex_bg_male : R.drawable.sex_bg_female);
        TextView deleteView = (TextView) convertView.findViewById(R.id.tv_delete);
        // Type 2 hides the delete action. Every other type shows it, including the default 0
        // before setContactType is called.
        deleteView.setVisibility(contactType == 2 ? View.GONE : View.VISIBLE);
        deleteView.setText("取消关注");
        deleteView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 关系0为取消关注
                AccountManager.getInstance(context).actionHttp.addFriend(user.getUserId(), 0, new IAsyncHttpResultCallback() {
                    public void onStart() {
                    }

                    // This uses the position captured when the row was bound. The owner removes it
                    // once the dismiss completes.
                    public void onSuccess(Object result) {
                        removePositions.add(position);
                        listView.dismiss(position);
                    }

                    // The swiped row is closed so the user can try again.
                    public void onFailure(String message, int code) {
                        listView.closeOpenedItems();
                        ((BaseActivity) context).sendMessage(message, 104);
                    }
                });
            }
        });
        return convertView;
    }
}
