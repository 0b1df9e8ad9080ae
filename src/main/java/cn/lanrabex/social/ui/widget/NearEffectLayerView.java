/*
 * Stacks two NearItemView cards in a frame: a square top card and a shorter bottom card. As a drag
 * offset grows, the bottom card shrinks while the frame itself grows. setSizes() must run before
 * the layout methods are useful, since it stores both sizes, gives the cards their image options
 * and lays them out. bindUsers() fills the top card and shows the bottom card only when a second
 * user is given.
 */
package cn.lanrabex.social.ui.widget;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import cn.lanrabex.social.R;
import cn.lanrabex.social.library.bean.UserInfo;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

public class NearEffectLayerView extends FrameLayout {
    private NearItemView topItem;
    private NearItemView bottomItem;
    private int itemSize;
    private int bottomHeight;

    public NearEffectLayerView(Context context) {
        super(context);
        init(context);
    }

    public NearEffectLayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * Children are added at indices 0 and 1 and read back by index, so the top and bottom fields
     * depend on this order.
     */
    protected void init(Context context) {
        addView(new NearItemView(context));//0
        addView(new NearItemView(context));//1
        topItem = (NearItemView) getChildAt(0);
        bottomItem = (NearItemView) getChildAt(1);
    }

    public void setSizes(int itemSize, int bottomHeight) {
        this.itemSize = itemSize;
        this.bottomHeight = bottomHeight;

        //初始化图片相关
        Resources resources =getContext().getResources();
        // The rounded displayer gets half the photo dimension as its corner radius, making square
        // avatars of that size circular. For example, an 80-pixel dimension gives a radius of 40.
        int defaultRadius = resources.getDimensionPixelSize(R.dimen.near_photo_size);
        // Both option sets cache in memory and on disk. The plain set also applies EXIF
        // orientation, which the rounded set does not enable.
        DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .postProcessor(null)
                .build();
        DisplayImageOptions defaultRoundedOptions = new DisplayImageOptions.Builder()
                .displayer(new RoundedBitmapDisplayer(defaultRadius / 2))
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .postProcessor(null)
                .build();

        topItem.inflateUserInfo();
        topItem.setDisplayOptions(defaultOptions,defaultRoundedOptions);

        bottomItem.inflateUserInfo();
        bottomItem.setDisplayOptions(defaultOptions,defaultRoundedOptions);
        layoutItems();
    }

    public NearItemView getTopItem() {
        return topItem;
    }

    public void layoutItems() {
        // The cast works because addView gave each child FrameLayout parameters. The top card
        // becomes an itemSize square pinned to the top, and the bottom card is itemSize wide and
        // bottomHeight tall, pinned to the bottom.
        LayoutParams params = (LayoutParams) topItem.getLayoutParams();
        params.width = itemSize;
        params.height = itemSize;
        params.gravity = Gravity.TOP;
        topItem.setLayoutParams(params);

        params = (LayoutParams) bottomItem.getLayoutParams();
        params.width = itemSize;
        params.height = bottomHeight;
        params.gravity = Gravity.BOTTOM;
        bottomItem.setLayoutParams(params);
    }

    public NearItemView getBottomItem() {
        return bottomItem;
    }

    /**
     * The top card is always bound, so user1 is expected to be non-null. A null user2 hides the
     * bottom card with INVISIBLE, which keeps its space.
     */
    public void bindUsers(UserInfo user1, UserInfo user2) {
        if(!topItem.isShown())
            topItem.setVisibility(View.VISIBLE);
        topItem.bindUserInfo(user1);
        if (user2 != null) {
            if(!bottomItem.isShown())
                bottomItem.setVisibility(View.VISIBLE);
            bottomItem.bindUserInfo(user2);
        }else{
            bottomItem.setVisibility(View.INVISIBLE);
        }
    }



    /**
     * Integer arithmetic, multiplied before dividing, and bottomHeight must be nonzero. With
     * itemSize 300, bottomHeight 100 and offset 50, the bottom card becomes 100 - 200 * 50 / 100 =
     * 0 pixels tall and the frame 300 + 100 + 50 = 450. Larger offsets would make the card height
     * negative.
     */
    public void setDragProgress(int offset) {
        ViewGroup.LayoutParams params1 = bottomItem.getLayoutParams();
        params1.height =bottomHeight-(itemSize-bottomHeight)*offset/bottomHeight;
        bottomItem.setLayoutParams(params1);

        ViewGroup.LayoutParams params2 = getLayoutParams();
        params2.height = itemSize + bottomHeight + offset;
        setLayoutParams(params2);
    }
}
