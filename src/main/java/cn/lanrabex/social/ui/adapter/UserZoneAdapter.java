/*
 * Feeds a list or grid with one NearItemView per Video, sized and configured from values set on
 * the adapter. The caller supplies the context, then the list, mode, size and click listener
 * through setters. getView builds an item view once and keeps it in a ViewHolder tag; when a view
 * is reused, only the video at the new position is rebound.
 */
package cn.lanrabex.social.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import cn.lanrabex.social.library.bean.Video;
import cn.lanrabex.social.ui.Fragment.UserZoneFragment;
import cn.lanrabex.social.ui.widget.NearItemView;

import java.util.List;

public class UserZoneAdapter extends BaseAdapter {
    Context context;
    LayoutInflater inflater;
    List<Video> videos;

    private int itemHeight;
    private int itemWidth;
    private int itemMode;
    private UserZoneFragment.OnItemContentClickListener itemContentClickListener;


    public UserZoneAdapter(Context context) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
    }

    /**
     * Keeps the caller's list reference as given; a null list makes getCount report 0.
     */
    public void setVideos(List<Video> videos) {
        this.videos = videos;
    }

    public void setItemMode(int mode) {
        this.itemMode = mode;
    }

    public void setItemSize(int width,int height) {
        this.itemWidth = width;
        this.itemHeight = height;
    }

    public void setItemContentClickListener(UserZoneFragment.OnItemContentClickListener l) {
        this.itemContentClickListener = l;
    }

    @Override
    public int getCount() {
        return videos == null ? 0 : videos.size();
    }

    @Override
    public Object getItem(int position) {
        return getVideo(position);
    }

    /**
     * Returns null instead of throwing for any position outside 0 to count-1, for example -1 or
     * size().
     */
    public Video getVideo(int position) {
        if (position < 0 || position >= getCount()) {
            return null;
        }
        return videos.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder viewHolder;
        // Mode, size and click listener are applied only here, so a recycled view keeps the values
        // it was created with.
        if (convertView == null) {
            NearItemView itemView = new NearItemView(context);
            convertView = (View) itemView;
            convertView.setLayoutParams(new AbsListView.LayoutParams(itemWidth,itemHeight));

            itemView.showBottomInfo(itemMode);
            itemView.getBottomInfoView().setVisibility(View.VISIBLE);
            itemView.setUserZoneClickListener(itemContentClickListener);
            viewHolder = new ViewHolder();
            viewHolder.itemView = itemView;

            convertView.setTag(viewHolder);
        }
        else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        // Runs for both new and recycled views, so every row shows the video at its current
        // position.
        viewHolder.itemView.bindVideo(videos.get(position));
        return convertView;
    }

    class ViewHolder {
        private NearItemView itemView;
    }
}
