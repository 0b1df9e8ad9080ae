/*
 * Shows a video cover with an optional user header and an optional bottom date bar, and pauses or
 * resumes a bound player while a share panel is open. The constructor inflates the item layout and
 * finds the cover, play and progress views. inflateUserInfo and showBottomInfo each inflate a
 * ViewStub on demand, and the bind methods fill header or bottom views only once they exist,
 * checking userInfoView and dateText. Each bind stores the last Video and UserInfo, which the more
 * button's click handler and the getters hand back. shareStateCallback toggles the action and more
 * buttons and carries the player's state in playState from the show call to the hide call.
 */
package cn.lanrabex.social.ui.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.lanrabex.social.R;
import cn.lanrabex.social.library.DataCenter.account.AccountManager;
import cn.lanrabex.social.library.Utils.CommonUtils;
import cn.lanrabex.social.library.Utils.LogUtil;
import cn.lanrabex.social.library.Utils.TimeUtil;
import cn.lanrabex.social.library.bean.UserInfo;
import cn.lanrabex.social.library.bean.Video;
import cn.lanrabex.social.ui.Activity.VideoListActivity;
import cn.lanrabex.social.ui.Fragment.SpecialNewsFragemnt;
import cn.lanrabex.social.ui.Fragment.UserZoneFragment;
import cn.lanrabex.social.ui.listener.ShareStateChangeListener;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.text.SimpleDateFormat;
import java.util.Date;

public class NearItemView extends FrameLayout implements ShareStateChangeListener
{

    private ImageView coverImage;
    public ImageView photo;
    private TextView videoCardText;
    public TextView nameText;
    public TextView distanceText;
    public TextView lastTimeText;
    public ImageView sexIcon;
    private View sexBackground;
    public TextView ageText;
    public TextView constellationText;
    public TextView descriptionText;
    public TextView dateText;
    public ImageView playButton;
    private ProgressBar progressBar;
    private TextView progressNumText;
    private TextView likeNumText;
    public ImageView actionButton;
    public ImageView editIcon;
    public TextView moreButton;
    private VideoListActivity.OnTopicItemContentClickListener topicClickListener;
    private SpecialNewsFragemnt.OnNewItemContentClickListener newsClickListener;
    private VideoPlayer player;

    private View userInfoView;
    private View bottomInfoView;
    private UserInfo userInfo;
    /**
     * Last video bound by bindVideo or bindVideoWithUser, or taken from a user's video card; the
     * more button passes whatever is here at click time, and getVideo returns it.
     */
    Video video;
    /**
     * Set only by showBottomInfo; bindVideo reads it again for every video with a non-negative id,
     * where 0 shows the more button and any other value hides it.
     */
    private int mode;

    public NearItemView(Context context){
        super(context);
        initView(context);
    }

    public NearItemView(Context context, AttributeSet attrs){
        super(context, attrs);
        initView(context);
    }

    public TextView getLikeNumText(){
        return likeNumText;
    }

    private void initView(Context context){
        // Inflating with this as root attaches the layout's views as children of this FrameLayout,
        // so the findViewById calls below find them directly.
        LayoutInflater.from(getContext()).inflate(R.layout.near_item, this);

        coverImage = (ImageView) findViewById(R.id.videocover);
        videoCardText = (TextView) findViewById(R.id.show_videocard_text);
        playButton = (ImageView) findViewById(R.id.videoplayer_play_btn);
        progressBar = (ProgressBar) findViewById(R.id.progressbar);
        progressNumText = (TextView) findViewById(R.id.progress_num);
        // The progress views start hidden; callers reach them through getProgressBar and
        // getProgressNumText to show loading.
        progressBar.setVisibility(View.GONE);
        progressNumText.setVisibility(View.GONE);

        // Loading, empty-URI and failed covers all show the same placeholder background;
        // setDisplayOptions can replace these options later.
        coverOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.near_item_bg)
                .showImageForEmptyUri(R.drawable.near_item_bg).showImageOnFail(R.drawable.near_item_bg).cacheInMemory(true).cacheOnDisk(true)
                .considerExifParams(true).build();
    }

    /**
     * Must run before bindUserInfo or bindUserInfoWithMode if the header should be filled, since
     * both skip it while userInfoView is null; it should run once per view because a ViewStub
     * replaces itself in the hierarchy when inflated.
     */
    public void inflateUserInfo(){
        userInfoView = ((ViewStub) findViewById(R.id.userinfo)).inflate();
        photo = (ImageView) userInfoView.findViewById(R.id.photo);
        editIcon = (ImageView) userInfoView.findViewById(R.id.icon_edit);
        nameText = (TextView) userInfoView.findViewById(R.id.name);
        sexIcon = (ImageView) userInfoView.findViewById(R.id.sex);
        distanceText = (TextView) userInfoView.findViewById(R.id.distance);
        lastTimeText = (TextView) userInfoView.findViewById(R.id.lasttime);
        ageText = (TextView) userInfoView.findViewById(R.id.age);
        sexBackground = userInfoView.findViewById(R.id.sex_bg);
        constellationText = (TextView) userInfoView.findViewById(R.id.constellation);
        descriptionText = (TextView) userInfoView.findViewById(R.id.userDescript);
        likeNumText = (TextView) userInfoView.findViewById(R.id.like_num);

        // The corner radius is half the photo size, so a square 80 px photo gets radius 40 and is
        // drawn as a circle.
        int photoSize = getContext().getResources().getDimensionPixelSize(R.dimen.near_photo_size);
        // This replaces any avatarOptions passed earlier to setDisplayOptions, so to keep custom
        // options call setDisplayOptions after this method.
        avatarOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.ic_stub)
                .showImageForEmptyUri(R.drawable.ic_empty).showImageOnFail(R.drawable.ic_stub).cacheInMemory(true).cacheOnDisk(true)
                .considerExifParams(true).displayer(new RoundedBitmapDisplayer(photoSize / 2)).build();
    }

    private DisplayImageOptions coverOptions;

    private DisplayImageOptions avatarOptions;

    /**
     * Overrides both sets of image options used by later displayImage calls; images already
     * requested keep the options they were started with.
     */
    public void setDisplayOptions(DisplayImageOptions coverOptions, DisplayImageOptions avatarOptions){
        this.coverOptions = coverOptions;
        this.avatarOptions = avatarOptions;
    }

    /**
     * Inflates the bottom bar so later binds can set the date; it needs to run before bindVideo,
     * which sets the more button's visibility.
     */
    public void showBottomInfo(int mode){
        this.mode = mode;
        bottomInfoView = ((ViewStub) findViewById(R.id.space_item_bottom_info)).inflate();

        dateText = (TextView) bottomInfoView.findViewById(R.id.user_space_item_date);
        moreButton = (TextView) bottomInfoView.findViewById(R.id.user_space_item_more);

        moreButton.setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View v){
                // With no listener set, clicks on the more button do nothing.
                if(userZoneClickListener != null)
                    userZoneClickListener.onItemMoreClick(video);
            }
        });
        // Modes other than 0 or 1 leave the more button with the visibility from the layout.
        if(mode == 1){
            moreButton.setVisibility(GONE);
        }else if(mode == 0){
            moreButton.setVisibility(VISIBLE);
        }
    }

    /**
     * The mode argument here is separate from the field set by showBottomInfo. Mode 1 shows
     * constellation and description and hides the like count, more button and edit icon; mode 0
     * does the reverse and shows the like total. Mode 1 touches moreButton, so showBottomInfo must
     * have run first in that mode.
     */
    public void bindUserInfoWithMode(UserInfo userInfo,int mode){
    	if(userInfo != null){
            this.userInfo = userInfo;
    		if (userInfoView != null){
    			nameText.setText(userInfo.getNickName());
    			// Single-digit ages get a leading space, so 7 becomes " 7" while 25 stays "25".
    			if(userInfo.getAge() < 10)
                    ageText.setText(" " + userInfo.getAge());
                else ageText.setText(String.valueOf(userInfo.getAge()));
                // Only 1 selects the male icon and background; every other value, including 0,
                // selects the female ones.
                if(userInfo.getSex() == 1){
                    sexIcon.setImageResource(R.drawable.male_icon);
                    sexBackground.setBackgroundResource(R.drawable.sex_bg_male);
                }else{
                    sexIcon.setImageResource(R.drawable.female_icon);
                    sexBackground.setBackgroundResource(R.drawable.sex_bg_female);
                }
    			
    			// This variant always hides distance and last-seen time, unlike bindUserInfo.
    			distanceText.setVisibility(View.GONE);
    			lastTimeText.setVisibility(View.GONE);

    			
    			ImageLoader.getInstance().displayImage(userInfo.getHeadUrl(), photo, avatarOptions);
    			
    			if(mode == 1){
    				constellationText.setVisibility(View.VISIBLE);
                	descriptionText.setVisibility(View.VISIBLE);
    				constellationText.setText(userInfo.getConstellation());
    				descriptionText.setText(userInfo.getUserDescript());
    				
    				likeNumText.setVisibility(View.GONE);
    				moreButton.setVisibility(View.GONE);

                    // INVISIBLE keeps the edit icon's space in the layout, where GONE would shift
                    // neighbouring views.
                    editIcon.setVisibility(View.INVISIBLE);
    			}else if (mode == 0) {
    				constellationText.setVisibility(View.GONE);
                	descriptionText.setVisibility(View.GONE);
                	likeNumText.setVisibility(View.VISIBLE);
                    likeNumText.setText(CommonUtils.formatCount(userInfo.getLikeTotalNum()));

                    editIcon.setVisibility(View.VISIBLE);
				}
    			
    		}
            // Cover and date come from the user's video card only when there is one; otherwise the
            // cover keeps whatever image it already had.
            if(userInfo.getVideoCard() != null){
                video = userInfo.getVideoCard();
                if(dateText != null){
                    String date = formatDate(video.getUploadTime());
                    dateText.setText(date);
                }
                ImageLoader.getInstance().displayImage(userInfo.getVideoCard().getVideoPicUrl(), coverImage, coverOptions);
            }
    	}
    }
    
    /**
     * Binds a user for the nearby list: distance and last-seen time depend on the logged-in user,
     * and constellation and description are hidden when this user has a video card. Unlike
     * bindUserInfoWithMode it sets no date text.
     */
    public void bindUserInfo(UserInfo userInfo){
    	if(userInfo != null){
            this.userInfo = userInfo;
    		if (userInfoView != null){
    			nameText.setText(userInfo.getNickName());
    			//登录用户未设视频卡片时，不显示距离
    			if(AccountManager.getInstance(getContext()).getHostUser().getUserInfo().getVideoCard() != null){
    				if(TextUtils.isEmpty(userInfo.getLocationDistance())){
    					distanceText.setVisibility(View.GONE);
    				}else{
    					distanceText.setVisibility(View.VISIBLE);
    					distanceText.setText(userInfo.getLocationDistance());
    				}
                    // A location time of 0 hides the last-seen text; any other value is turned
                    // into relative text by TimeUtil.
                    if(userInfo.getLocationTime() == 0){
                        lastTimeText.setVisibility(View.GONE);
                    }else {
                    	lastTimeText.setText(TimeUtil.getTimeAgo(userInfo.getLocationTime()));
                    	lastTimeText.setVisibility(View.VISIBLE);
                    }
    			}else{
    				distanceText.setVisibility(View.GONE);
					lastTimeText.setVisibility(View.GONE);
    			}
    			
    			if(userInfo.getAge() < 10)
                    ageText.setText(" " + userInfo.getAge());
                else ageText.setText(String.valueOf(userInfo.getAge()));
    			
                if(userInfo.getSex() == 1){
                    sexIcon.setImageResource(R.drawable.male_icon);
                    sexBackground.setBackgroundResource(R.drawable.sex_bg_male);
                }else{
                    sexIcon.setImageResource(R.drawable.female_icon);
                    sexBackground.setBackgroundResource(R.drawable.sex_bg_female);
                }
    			
    			ImageLoader.getInstance().displayImage(userInfo.getHeadUrl(), photo, avatarOptions);
    		}
            if(userInfo.getVideoCard() != null){
            	// These header views exist only after inflateUserInfo, hence the null checks.
            	if(constellationText != null){
            		constellationText.setVisibility(View.GONE);
            	}
    			if(descriptionText != null){
    				descriptionText.setVisibility(View.GONE);
    			}
    			video = userInfo.getVideoCard();
                ImageLoader.getInstance().displayImage(userInfo.getVideoCard().getVideoPicUrl(), coverImage, coverOptions);
            }
    	}
    }

    /**
     * Shows the card badge when getVideoIsCard is 1, loads the cover and, if the bottom bar
     * exists, the upload date. A negative video id always hides the more button; e.g. id -1 hides
     * it in either mode, while id 42 shows it only when mode is 0.
     */
    public void bindVideo(Video video){
        if(video != null){
            this.video = video;
            if(video != null){
                if(video.getVideoIsCard() == 1){
                    videoCardText.setVisibility(View.VISIBLE);
                }else videoCardText.setVisibility(View.GONE);
            }
            ImageLoader.getInstance().displayImage(video.getVideoPicUrl(), coverImage, coverOptions);
            if(dateText != null){
                String date = formatDate(video.getUploadTime());
                dateText.setText(date);
            }
            if(video.getVideoId() < 0){
                moreButton.setVisibility(View.GONE);
            }else{
            	if(mode == 0){
            		moreButton.setVisibility(View.VISIBLE);
            	}else{
            		moreButton.setVisibility(View.GONE);
            	}
            }
        }
    }

    /**
     * Requires both arguments; if either is null it logs an error and keeps the previous video,
     * user and cover. It does not change the card badge or the more button.
     */
    public void bindVideoWithUser(Video video, UserInfo userInfo){
        if(video != null && userInfo != null){
            this.video = video;
            this.userInfo = userInfo;
            ImageLoader.getInstance().displayImage(video.getVideoPicUrl(), coverImage, coverOptions);
            if(dateText != null){
                String date = formatDate(video.getUploadTime());
                dateText.setText(date);
            }
        }else LogUtil.logError("NearItemView", "videoData == null || userInfo == null");
    }
    
    /**
     * Treats the argument as epoch milliseconds and formats it in the default time zone, e.g. 0
     * gives "1970/01/01" in UTC. A new formatter is built on every call.
     */
    public String formatDate(long timeMills){
        return new SimpleDateFormat("yyyy/MM/dd").format(new Date(timeMills));
    }

    public Video getVideo(){
        return video;
    }

    /**
     * Returns the user stored by the most recent bindUserInfo, bindUserInfoWithMode or
     * bindVideoWithUser call, or null if none ran.
     */
    public UserInfo getUserInfo2(){
        return userInfo;
    }

    public ImageView getCoverImage(){
        return coverImage;
    }

    public TextView getVideoCardText(){
        return videoCardText;
    }

    public View getBottomInfoView(){
        return bottomInfoView;
    }

    public ImageView getPhoto(){
        return photo;
    }

    public ImageView getPlayButton(){
        return playButton;
    }

    public ProgressBar getProgressBar(){
        return progressBar;
    }

    public TextView getProgressNumText(){
        return progressNumText;
    }

    public void setUserZoneClickListener(UserZoneFragment.OnItemContentClickListener userZoneClickListener){
        this.userZoneClickListener = userZoneClickListener;
    }

    public void setNewsClickListener(SpecialNewsFragemnt.OnNewItemContentClickListener newsClickListener){
        this.newsClickListener = newsClickListener;
    }

    public void setTopicClickListener(VideoListActivity.OnTopicItemContentClickListener topicClickListener){
        this.topicClickListener = topicClickListener;
    }

    public void setPlayer(VideoPlayer player){
        this.player = player;
    }

    /**
     * Receives more-button clicks with the current video.
     */
    UserZoneFragment.OnItemContentClickListener userZoneClickListener;

    /**
     * Written only when the share panel opens: 3 means the player was playing and was paused here,
     * 2 means it was already paused, 0 means neither. Only 3 restarts playback on close.
     */
    int playState;

    /**
     * A true argument disables the action and more buttons and turns off auto-play; false
     * re-enables them and turns auto-play back on. The null checks are needed because actionButton
     * is assigned only from outside this class and moreButton only by showBottomInfo.
     */
    @Override
    public void shareStateCallback(boolean show){
        if(show){
            if(actionButton != null) actionButton.setClickable(false);
            if(moreButton != null) moreButton.setClickable(false);
        }else{
            if(actionButton != null) actionButton.setClickable(true);
            if(moreButton != null) moreButton.setClickable(true);
        }
        if(player != null){
            if(show){
                player.setAutoPlay(false);
                // remember the playback state; 3 means playback was paused here and resumes afterwards
                if(player.isPlaying()){
                    playState = 3;
                    player.pause();
                }else if(player.isPaused()){
                    playState = 2;
                }else {
                    playState = 0;
                }
            }else {
                player.setAutoPlay(true);
                // E.g. playing when the panel opens gives playState 3, so closing it calls start;
                // already paused gives 2, so closing it leaves the player paused.
                if(playState == 3){
                    player.start();
                }
            }
        }
    }
}
