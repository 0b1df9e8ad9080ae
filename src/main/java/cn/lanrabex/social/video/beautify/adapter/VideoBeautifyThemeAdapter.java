/*
 * Supplies a list view with one row per theme, each showing the theme's name and its image, or a
 * fixed placeholder drawable when the theme has no image. Rows are inflated once and then reused
 * through a view holder kept in each row's tag. The row at the position given to
 * setSelectedPosition is marked selected, and every other row bound from a non-empty list is
 * cleared.
 */
package cn.lanrabex.social.video.beautify.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.lanrabex.social.R;
import cn.lanrabex.social.video.beautify.model.VideoBeautifyTheme;
import cn.lanrabex.social.video.beautify.view.CustomImageView;

import java.util.List;

public class VideoBeautifyThemeAdapter extends BaseAdapter
{

    private final Context context;

    private final List<VideoBeautifyTheme> themes;

    /**
     * -1 matches no row, so nothing is selected until setSelectedPosition is called; a new value
     * only shows on rows bound after the call.
     */
    private int selectedPosition = -1;

    public VideoBeautifyThemeAdapter(Context context, List<VideoBeautifyTheme> themes)
    {
        this.context = context;
        this.themes =themes;
    }
    public void  setSelectedPosition(int position) {  
        selectedPosition = position;  
    }
    
    @Override
    public int getCount()
    {
        return themes != null ? themes.size() : 0;
    }

    @Override
    public Object getItem(int position)
    {
        // Returns null when the list is null or empty; an out-of-range position on a non-empty
        // list goes straight to List.get.
        return themes != null && themes.size() > 0 ? themes.get(position) : null;
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        ViewHolder holder;
        if (convertView == null)
        {
            holder = new ViewHolder();
            convertView = View.inflate(context, R.layout.video_beautify_list_item, null);
            holder.itemImage = (CustomImageView) convertView.findViewById(R.id.secected_item_image);
            holder.itemText = (TextView) convertView.findViewById(R.id.secected_item_text);
            // Storing the holder in the tag lets recycled rows skip the findViewById lookups in
            // the branch below.
            convertView.setTag(holder);
        }
        else
        {
            holder = (ViewHolder) convertView.getTag();
        }

        if (themes != null && themes.size() > 0)
        {
            VideoBeautifyTheme theme = themes.get(position);
            if (theme != null)
            {
                holder.itemText.setText(theme.getName());
                if(theme.getImage() == null){
                    holder.itemImage.setImageResource(R.drawable.video_beautify_no_theme_filter);
                }else{
                    holder.itemImage.setImageBitmap(theme.getImage());
                }
            }
            // Selection is set in both directions because a recycled row may still be selected
            // from the position it showed before.
            if (position == selectedPosition) {  
                convertView.setSelected(true);  
            } else {  
                convertView.setSelected(false);  
            }
        }

        return convertView;
    }

    class ViewHolder
    {
        private CustomImageView itemImage;

        private TextView itemText;
    }

}
