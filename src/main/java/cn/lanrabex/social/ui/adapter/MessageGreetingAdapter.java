/*
 * Shows a list of users as swipeable rows with a round avatar, name, age, sex badge,
 * constellation, description and like time, and lets a row be deleted. A delete click records the
 * row's position in deletePositions and passes it to the list view's dismiss, while removeItem
 * drops the position from that set and the user from the list and refreshes. Binding a row whose
 * database state is 0 draws the name in the highlight color and writes state 1 back to that user's
 * like record for the signed-in host user, so binding also updates the database.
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
import cn.lanrabex.social.library.DataCenter.database.LikeDatabaseHelper;
import cn.lanrabex.social.library.Utils.LogUtil;
import cn.lanrabex.social.library.Utils.TimeUtil;
import cn.lanrabex.social.library.bean.UserInfo;
import cn.lanrabex.social.ui.widget.swipelistView.SwipeListView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

public class MessageGreetingAdapter extends BaseAdapter {

    private String logTag = "MessageGreetingAdapter";

    /**
     * Swipe list this adapter's rows belong to; each delete button hands its row position to this
     * list's dismiss.
     */
    final SwipeListView listView;

    private Context context;

    /**
     * Positions whose delete was clicked but not yet passed to removeItem; sorted and free of
     * duplicates because it is a TreeSet.
     */
    TreeSet<Integer> deletePositions = new TreeSet<Integer>();

    /**
     * Backing data; the constructor and setData replace this reference with the caller's list, and
     * removeItem changes that list in place.
     */
    private List<UserInfo> users = new ArrayList<>();

    private DisplayImageOptions imageOptions;

    /**
     * Builds the shared image options once so every row reuses them; photos are cached in memory
     * and on disk.
     */
    public MessageGreetingAdapter(Context context, List<UserInfo> users, SwipeListView listView) {

        this.users = users;
        this.listView = listView;
        this.context = context;
        int contactPhotoWidth = context.getResources().getDimensionPixelSize(R.dimen.contact_photo_width);
        // The corner radius is half the photo width, e.g. a 96 px width gives radius 48, which
        // rounds a square photo into a circle.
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
        return users.size();
    }

    @Override
    public Object getItem(int position) {
        return this.users.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an item's id shifts after removeItem deletes an
        // earlier row.
        return position;
    }

    @Override
    public boolean isEnabled(int position) {

        LogUtil.logDebug(logTag, "-----isEnabled-------");

        return true;
    }

    /**
     * True only between a delete click for this position and the matching removeItem call.
     */
    public boolean isPendingDelete(int position) {
        return deletePositions.contains(position);
    }

    /**
     * The int goes to TreeSet.remove as a boxed value and to List.remove as an index, so the set
     * loses the matching value and the list loses the item at that index; an out-of-range index
     * throws before notifyDataSetChanged runs.
     */
    public void removeItem(int deleteposition) {

        LogUtil.logDebug(logTag, "-----deletePosition-------");

        deletePositions.remove(deleteposition);
        users.remove(deleteposition);
        notifyDataSetChanged();
    }

    public void setData(List<UserInfo> userList) {

        LogUtil.logDebug(logTag, "-----setData-------");

        // The list is taken by reference, not copied; deletePositions is left as it is.
        this.users = userList;
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        Holder holder;

        if (convertView == null) {

            // Inflating with a null parent ignores the root's layout params, so the next step sets
            // full width and the fixed item height explicitly.
            convertView = LayoutInflater.from(context).inflate(R.layout.message_greeting_list_item, null);

            convertView.setLayoutParams(new AbsListView.LayoutParams(
                    AbsListView.LayoutParams.FILL_PARENT,
                    context.getResources().getDimensionPixelSize(R.dimen.message_item_height)));

            holder = new Holder();
            holder.photo = (ImageView) convertView.findViewById(R.id.greeting_item_img_photo);
            holder.name = (TextView) convertView.findViewById(R.id.greeting_item_tv_name);
            holder.deleteButton = (TextView) convertView.findViewById(R.id.tv_delete);
            holder.back = convertView.findViewById(R.id.back);

            holder.sexBackground = (LinearLayout) convertView.findViewById(R.id.greeting_item_layout_sexBg);
            holder.sexIcon = (ImageView) convertView.findViewById(R.id.greeting_item_img_sex);
            holder.age = (TextView) convertView.findViewById(R.id.greeting_item_tv_age);
            holder.constellation = (TextView) convertView.findViewById(R.id.greeting_item_tv_constellation);
            holder.desc = (TextView) convertView.findViewById(R.id.greeting_item_tv_desc);
            holder.date = (TextView) convertView.findViewById(R.id.greeting_item_tv_date);

            convertView.setTag(holder);

        } else {
            holder = (Holder) convertView.getTag();
        }

        UserInfo userInfo = users.get(position);

        ImageLoader.getInstance().displayImage(userInfo.getHeadUrl(), holder.photo, imageOptions);
        holder.name.setText(userInfo.getNickName());
        holder.age.setText(userInfo.getAge() + "");
        bindSex(userInfo, holder);

        holder.constellation.setText(userInfo.getConstellation());
        holder.desc.setText(userInfo.getUserDescript());

        // The listener is replaced on every bind, so a recycled row always deletes its current
        // position, not the one it was first built for.
        final int deletePosition = position;
        holder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                deletePositions.add(deletePosition);
                listView.dismiss(deletePosition);
            }
        });

        // State 0 rows are highlighted; the matching like record is looked up by host user id and
        // this user's _id and, if found, saved with state 1.
        if (userInfo.getDatabaseState() == 0) {

            holder.name.setTextColor(context.getResources().getColor(R.color.color_f15369));
            UserInfo hostUser = AccountManager.getInstance(context).getHostUser().getUserInfo();
            UserInfo likUser = LikeDatabaseHelper.getHelper(context).queryLikeByUser_id(hostUser.getUserId(),
                    userInfo.get_id());
            if (likUser != null) {
                likUser.setDatabaseState(1);
                LikeDatabaseHelper.getHelper(context).updateLike(likUser);
            }
        } else {
            holder.name.setTextColor(context.getResources().getColor(R.color.color_333333));
        }

        // A like time of 0 means no time, so the date text is cleared instead of being formatted.
        if (userInfo.getLikeTime() == 0) {
            holder.date.setText("");
        } else {
            String time = TimeUtil.formatDate(userInfo.getLikeTime(), context);
            holder.date.setText(time);
        }

        return convertView;
    }

    private void bindSex(UserInfo userInfo, Holder holder) {
        // Only sex 1 gets the male icon and background; every other value, unknown ones included,
        // shows the female style.
        if (userInfo.getSex() == 1) {
            holder.sexIcon.setImageResource(R.drawable.male_icon);
            holder.sexBackground.setBackgroundResource(R.drawable.sex_bg_male);
        } else {
            holder.sexIcon.setImageResource(R.drawable.female_icon);
            holder.sexBackground.setBackgroundResource(R.drawable.sex_bg_female);
        }
    }

    /**
     * Caches the row's child views so findViewById runs only once per inflated row.
     */
    class Holder {
        View back;
        TextView deleteButton;
        ImageView photo;
        TextView name;

        LinearLayout sexBackground;
        ImageView sexIcon;
        TextView age;
        TextView constellation;
        TextView desc;
        TextView date;
    }
}
