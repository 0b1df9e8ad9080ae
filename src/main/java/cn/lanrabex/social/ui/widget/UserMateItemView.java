/*
 * Renders one matching slot that switches between a background image, a pair of success avatars,
 * and a single connecting or offline avatar. initView inflates user_mate_item into this layout and
 * caches its children and the round-avatar image options. setVisibility is overridden to take one
 * of the STATE_ constants in place of a View visibility value. Each branch shows one sub-layout,
 * hides the rest, and loads avatars from user and peerUser, which must be set first. The state
 * field is only stored and read back, and setVisibility does not look at it.
 */
package cn.lanrabex.social.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.lanrabex.social.R;
import cn.lanrabex.social.library.bean.UserInfo;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

public class UserMateItemView extends RelativeLayout {

    private static String TAG = "UserMateItemView";

    /**
     * These are the values setVisibility acts on. STATE_IDLE equals View.VISIBLE and matches no
     * branch, and INVISIBLE (4) and GONE (8) match none either. super.setVisibility is never
     * called, so this method never changes the view's own visibility.
     */
    public static int STATE_IDLE = 0;
    public static int STATE_SUCCESS = 1;
    public static int STATE_BG = 2;
    public static int STATE_OFFLINE = -1;
    public static int STATE_CONNECTING = 3;
    private ImageView bgImage;
    private ImageView connectImage, successLeftImage, successRightImage;
    private TextView connectText;
    private RelativeLayout successLayout, connectLayout;
    private FrameLayout surfaceLayout;
    private UserInfo user, peerUser;
    private DisplayImageOptions displayOptions;
    private int state = 0;

    public UserMateItemView(Context context) {
        super(context);
        initView();
    }

    public UserMateItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public UserMateItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.user_mate_item, this);
        bgImage = (ImageView) findViewById(R.id.user_mate_view_bg);
        surfaceLayout = (FrameLayout) findViewById(R.id.user_mate_view_surface_viewlayout);
        successLayout = (RelativeLayout) findViewById(R.id.user_mate_view_succlayout);
        connectLayout = (RelativeLayout) findViewById(R.id.user_mate_view_connectlayout);
        successLeftImage = (ImageView) findViewById(R.id.user_mate_view_succLImg);
        successRightImage = (ImageView) findViewById(R.id.user_mate_view_succRImg);
        connectImage = (ImageView) findViewById(R.id.user_mate_view_connectimg);
        connectText = (TextView) findViewById(R.id.user_mate_view_connecttxt2);
        // Hidden until an OFFLINE state shows it.
        connectText.setVisibility(View.GONE);

        // A corner radius of half the photo size makes square avatars round. For example, an 80 px
        // size gives a radius of 40.
        int picWidth = getResources().getDimensionPixelSize(R.dimen.near_photo_size);
        displayOptions = new DisplayImageOptions.Builder().showImageOnLoading(
                R.drawable.ic_stub).showImageForEmptyUri(R.drawable.ic_empty)
                .showImageOnFail(R.drawable.ic_stub).cacheInMemory(true).cacheOnDisk(true)
                .considerExifParams(true)
                .displayer(new RoundedBitmapDisplayer(picWidth / 2))
                .build();
    }

    public ImageView getConnectImage() {
        return connectImage;
    }

    public void setUser(UserInfo user) {
        this.user = user;
    }

    public UserInfo getUser() {
        return user;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }


    public void setPeerUser(UserInfo peerUser) {
        this.peerUser = peerUser;
    }

    public UserInfo getPeerUser() {
        return peerUser;
    }

    @Override
    public void setVisibility(int visibility) {

        if (visibility == STATE_BG) {
            // Each handled state sets the surface layout to INVISIBLE rather than GONE, so it
            // keeps its space in the layout. Nothing here makes it visible.
            surfaceLayout.setVisibility(INVISIBLE);
            bgImage.setVisibility(VISIBLE);
            successLayout.setVisibility(GONE);
            connectLayout.setVisibility(GONE);
        } else if (visibility == STATE_SUCCESS) {
            surfaceLayout.setVisibility(INVISIBLE);
            bgImage.setVisibility(GONE);
            successLayout.setVisibility(VISIBLE);
            connectLayout.setVisibility(GONE);
            // user and peerUser must both be non-null here, or getHeadUrl throws.
            ImageLoader.getInstance()
                    .displayImage(user.getHeadUrl(), successLeftImage, displayOptions);
            ImageLoader.getInstance()
                    .displayImage(getPeerUser().getHeadUrl(), successRightImage, displayOptions);
        } else if (visibility == STATE_OFFLINE) {
            ImageLoader.getInstance().displayImage(user.getHeadUrl(), connectImage, displayOptions);
            connectText.setVisibility(View.VISIBLE);
            connectText.setText("已离线");
            surfaceLayout.setVisibility(INVISIBLE);
            bgImage.setVisibility(GONE);
            successLayout.setVisibility(GONE);
            connectLayout.setVisibility(VISIBLE);
        } else if (visibility == STATE_CONNECTING) {
            // Unlike OFFLINE, this branch leaves connectText untouched. If an OFFLINE call came
            // earlier, its text stays visible.
            ImageLoader.getInstance().displayImage(user.getHeadUrl(), connectImage, displayOptions);
            surfaceLayout.setVisibility(INVISIBLE);
            bgImage.setVisibility(GONE);
            successLayout.setVisibility(GONE);
            connectLayout.setVisibility(VISIBLE);
        }
    }
}
