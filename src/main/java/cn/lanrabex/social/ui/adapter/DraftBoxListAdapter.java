/*
 * Backs the swipeable draft list. setData replaces the list, shows or hides blankView, and
 * redraws. getView binds each row's cover, save time and new badge. A tap on the row's front layer
 * opens SelectCoverActivity with that draft's data. A tap on its delete button asks the
 * SwipeListView to dismiss the row and records the position in deletePositions. isPendingDelete
 * reports that mark, and removeItem clears it, drops the draft and runs setData again.
 */
package cn.lanrabex.social.ui.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.lanrabex.social.R;
import cn.lanrabex.social.library.bean.MyDraft;
import cn.lanrabex.social.ui.Activity.SelectCoverActivity;
import cn.lanrabex.social.ui.widget.swipelistView.SwipeListView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TreeSet;

/**
 * 草稿箱列表：封面、保存时间和新草稿标记；点击重新选择封面发布，滑出删除
 */
public class DraftBoxListAdapter extends BaseAdapter {

    private Context context;
    private final SwipeListView listView;
    private RelativeLayout blankView;
    private List<MyDraft> drafts = new ArrayList<MyDraft>();
    /**
     * Positions whose delete button was tapped; entries are added by the delete handler in getView
     * and removed one at a time by removeItem.
     */
    private TreeSet<Integer> deletePositions = new TreeSet<Integer>();

    public DraftBoxListAdapter(Context context, SwipeListView listView, RelativeLayout blankView) {
        this.context = context;
        this.listView = listView;
        this.blankView = blankView;
    }

    /**
     * 列表下方的空白区域只在有草稿时显示
     */
    public void setData(List<MyDraft> drafts) {
        this.drafts = drafts;
        // A non-empty list shows the blank area and an empty one hides it; drafts must not be
        // null, because isEmpty is called on it directly.
        blankView.setVisibility(drafts.isEmpty() ? View.GONE : View.VISIBLE);
        notifyDataSetChanged();
    }

    public boolean isPendingDelete(int position) {
        return deletePositions.contains(position);
    }

    public void removeItem(int position) {
        deletePositions.remove(position);
        // position is a primitive int, so this picks List.remove(int) and removes by index, while
        // the TreeSet call above removes the boxed Integer by value.
        drafts.remove(position);
        // Running setData again refreshes the blank area, so removing the last draft hides it, and
        // it also calls notifyDataSetChanged.
        setData(drafts);
    }

    @Override
    public int getCount() {
        return drafts.size();
    }

    @Override
    public Object getItem(int position) {
        return drafts.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids are just positions, so they shift whenever a draft is removed.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null)
            convertView = LayoutInflater.from(context).inflate(R.layout.draft_box_list_item, parent, false);
        final MyDraft draft = drafts.get(position);
        ImageLoader.getInstance().displayImage("file://" + draft.getCoverPath(), (ImageView) convertView.findViewById(R.id.draft_cover));
        ((TextView) convertView.findViewById(R.id.draft_time)).setText(
                new SimpleDateFormat("yyyy/MM/dd HH:mm").format(new Date(draft.getSaveTime())));
        // Visibility is set both ways because a recycled row keeps the previous draft's state;
        // only isNew == 1 shows the badge.
        convertView.findViewById(R.id.draft_new).setVisibility(draft.getIsNew() == 1 ? View.VISIBLE : View.GONE);
        // Listeners are set again on every bind, so a recycled row's handlers capture the current
        // draft and position rather than those of an earlier one.
        convertView.findViewById(R.id.front).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, SelectCoverActivity.class);
                intent.putExtra("id", draft.get_id());
                intent.putExtra("path", draft.getVideoPath());
                intent.putExtra("FROMACTIVITY", 1);
                intent.putExtra("topic_ids", draft.getTopicIds());
                intent.putExtra("tag_ids", draft.getTagIds());
                context.startActivity(intent);
            }
        });
        convertView.findViewById(R.id.tv_delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The row is first animated away by the list, then marked as pending delete.
                listView.dismiss(position);
                deletePositions.add(position);
            }
        });
        return convertView;
    }
}
