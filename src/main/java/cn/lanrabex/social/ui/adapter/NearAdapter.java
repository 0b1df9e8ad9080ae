/*
 * Supplies one NearItemView per user for an AbsListView such as a grid, each sized to the width
 * and height given through setItemSize. A null user list counts as empty. New item views are set
 * up once with inflateUserInfo and then filled through bindUserInfo on every bind, recycled views
 * included.
 */
package cn.lanrabex.social.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import cn.lanrabex.social.library.bean.UserInfo;
import cn.lanrabex.social.ui.widget.NearItemView;

import java.util.List;

public class NearAdapter extends BaseAdapter {

    Context context;

    LayoutInflater inflater;

    List<UserInfo> users;

    private int itemWidth, itemHeight;

    public NearAdapter(Context context, List<UserInfo> users) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.users = users;
    }

    /**
     * The size is read only when a new view is created, so calling this after views exist changes
     * only later ones; if it is never called, new views get 0 by 0 layout params.
     */
    public void setItemSize(int w, int h) {
        itemWidth = w;
        itemHeight = h;
    }

    @Override
    public int getCount() {
        return users == null ? 0 : users.size();
    }

    @Override
    public Object getItem(int position) {
        return getUser(position);
    }

    public UserInfo getUser(int i) {
        // Returns null for any index outside 0 to count minus 1 instead of throwing.
        return i >= 0 && i < getCount() ? users.get(i) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder = null;
        View retView = convertView;
        if (retView == null) {
            holder = new ViewHolder();
            NearItemView itemView = new NearItemView(context);
            retView = itemView;
            // Fixed layout params from setItemSize, so every new item has the same size.
            itemView.setLayoutParams(new AbsListView.LayoutParams(itemWidth, itemHeight));

            itemView.inflateUserInfo();
            holder.itemView = itemView;
            retView.setTag(holder);
        } else {
            holder = (ViewHolder) retView.getTag();
        }
        // A recycled view whose tag is not a filled ViewHolder is returned without binding.
        if (holder != null && holder.itemView != null) {
            // Reads the list directly, not through getUser, so it expects position to be within
            // the list.
            holder.itemView.bindUserInfo(users.get(position));
        }
        return retView;
    }

    class ViewHolder {
        private NearItemView itemView;
    }
}
