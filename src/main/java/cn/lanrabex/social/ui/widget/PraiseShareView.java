/*
 * Overlay that sits on top of one NearItemView cell and turns horizontal drag offsets into two
 * gestures: a right drag slides a praise image in from the left and grows it, and a left drag
 * slides a share panel in from the right while a background fades in. attachTo, or showShare, must
 * run first: it moves the overlay into the cell, loads the cell's video and user, and makes the
 * cell the state listener. onDragOffset picks the dragged view once per gesture and tracks the
 * finger. onRelease then completes or reverts the move, and resets the per-gesture flags that both
 * methods share.
 */
package cn.lanrabex.social.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.ImageView;

import cn.lanrabex.social.R;
import cn.lanrabex.social.library.DataCenter.system.DeviceInfo;
import cn.lanrabex.social.library.bean.UserInfo;
import cn.lanrabex.social.library.bean.Video;
import cn.lanrabex.social.ui.listener.PraiseCallback;
import cn.lanrabex.social.ui.listener.ShareStateChangeListener;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ValueAnimator;
import com.nineoldandroids.view.ViewHelper;
import com.nineoldandroids.view.ViewPropertyAnimator;

public class PraiseShareView extends FrameLayout {
	protected ShareView shareView;
	protected ImageView praiseImage;
	private int shareSize;
	protected View anchorView;
	private View backgroundView;
	private boolean praiseEnabled = false;
	private boolean shareEnabled = true;
	private boolean praiseActive = false;
	private boolean shareActive = false;
	private boolean shareShown = false;
	/**
	 * Start and end positions of the dragged view for the current gesture; their distance sets the
	 * release thresholds and the alpha and scale fractions.
	 */
	private float startX;
	private float endX;
	/**
	 * View chosen on the first offset of a gesture and cleared by onRelease; null means no
	 * direction has been picked yet.
	 */
	private View dragTarget;
	private float targetScale;
	private float targetScaleEnd;
	private float startAlpha;
	private float endAlpha;
	private int flingThreshold;
	private long animDuration;
	/**
	 * Only cleared, in onRelease; while it is true, hideShare does nothing.
	 */
	private boolean released;
	private ShareStateChangeListener stateListener;
	private NearItemView attachedItem;
	PraiseCallback callback;

	public PraiseShareView(Context context) {
		super(context);
		initView(context);
	}

	public PraiseShareView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}



	protected void initView(Context context) {
		// Side of the square overlay, also used as the X that parks the share panel just past the
		// right edge.
		shareSize = DeviceInfo.generalFlagA;
		LayoutInflater.from(getContext()).inflate(R.layout.praise_share_layout,
				this);
		setLayoutParams(new LayoutParams(shareSize, shareSize));
		praiseImage = (ImageView) findViewById(R.id.praise);
		shareView = (ShareView) findViewById(R.id.share);
		backgroundView = findViewById(R.id.praise_share_background);
		// Sixteen times the platform minimum fling velocity, so only a fast, deliberate fling
		// completes a short drag in onRelease.
		flingThreshold = ViewConfiguration.get(getContext())
				.getScaledMinimumFlingVelocity() * 16;
		animDuration = getContext().getResources().getInteger(
				android.R.integer.config_shortAnimTime);
	}


	/**
	 * Parks the praise image one width left of the overlay and the share panel at shareSize, both
	 * off view, with the background transparent.
	 */
	public void resetPosition() {
		ViewHelper.setX(praiseImage, -praiseImage.getWidth());
		ViewHelper.setX(shareView, shareSize);
		ViewHelper.setAlpha(backgroundView, 0f);
	}

    public void setStateListener(ShareStateChangeListener listener) {
        this.stateListener = listener;
    }
	public boolean isPraiseActive() {
		return praiseActive;
	}

	public boolean isShareActive() {
		return shareActive;
	}

    public boolean isShareShown() {
        return shareShown;
    }

    public void setAnchorView(View anchorView) {
        this.anchorView = anchorView;
    }

	public void setUserInfo(UserInfo userInfo) {
		shareView.setUser(userInfo.getUserId(), userInfo.getNickName());
	}

	public void setVideo(Video video) {
		shareView.setVideo(video);
	}

	public void attachTo(NearItemView cell) {
		// Re-attaching to the same cell keeps the current drag and share state.
		if (this.attachedItem == cell) {
			return;
		}
		// The previous cell is released even when this cell is then rejected below, so a cell
		// without a valid video leaves the overlay detached.
		detach();
        Video video = cell.getVideo();
        if (video == null || video.getVideoId() <= 0) {
            return;
        }
		attachedItem = cell;
        // The cell itself receives shareStateCallback from here on, until detach clears it.
        stateListener = attachedItem;
		attachedItem.addView(this);
        setVideo(video);
        if (cell.getUserInfo2() != null)
            setUserInfo(cell.getUserInfo2());

        ViewHelper.setX(praiseImage, -praiseImage.getWidth());
        ViewHelper.setX(shareView, shareSize);
	}

	/**
	 * The old listener hears false before removal, so a cell never keeps a shown-share state after
	 * the overlay leaves it; afterwards all flags and positions are back to their parked values.
	 */
	public void detach() {
		if (attachedItem != null) {
			if (stateListener != null) {
				stateListener.shareStateCallback(false);
			}
            attachedItem.removeView(this);
		}

        ViewHelper.setX(praiseImage, -praiseImage.getWidth());
        ViewHelper.setX(shareView, shareSize);
		ViewHelper.setAlpha(backgroundView, 0f);
		setVideo(null);
        stateListener = null;
        attachedItem = null;
        shareShown = false;
        shareActive = false;
        praiseActive = false;
	}

	public void hideShare() {
		// Ignored when the panel is not shown; the panel jumps off view at once, with no
		// animation.
		if (!shareShown || released) {
			return;
		}

		shareShown = false;
		shareActive = false;

		ViewHelper.setX(shareView, shareSize);
		ViewHelper.setAlpha(backgroundView, 0f);
		if (stateListener != null) {
			stateListener.shareStateCallback(false);
		}
	}

	/**
	 * Drives the panel to its layout position without a drag, in half the short animation time,
	 * and reports true at once rather than when the animation ends.
	 */
	public void showShare(NearItemView view) {
		attachTo(view);
		ViewPropertyAnimator.animate(shareView).translationX(0)
				.setDuration(animDuration / 2).setListener(null);
		ViewPropertyAnimator.animate(backgroundView).alpha(1)
				.setDuration(animDuration / 2).setListener(null);
		shareShown = true;
		if (stateListener != null) {
			stateListener.shareStateCallback(true);
		}
	}

	public void onDragOffset(float offset) {

		if (dragTarget == null) {
			// With the panel already shown, only a right drag starts a gesture; it carries the
			// panel back off view and fades the background from its current alpha to 0.
			if (shareShown) {
				// 分享视图已经显示，可以向右滑动分享视图
				if (offset > 0) {
					dragTarget = shareView;
					startX = ViewHelper.getX(dragTarget);
					endX = shareSize;
					shareActive = true;
					startAlpha = ViewHelper.getAlpha(backgroundView);
					endAlpha = 0f;
				}
			} else {
				if (offset > 0) {//向右滑
					if (praiseEnabled && !praiseActive) {
						dragTarget = praiseImage;
						ViewHelper.setX(dragTarget, -dragTarget.getWidth());
						startX = -dragTarget.getWidth();
						// Centres the image: with shareSize 300 and width 100 it travels from -100
						// to 100, a distance of 200.
						endX = (shareSize - dragTarget.getWidth()) / 2;
						praiseActive = true;
						targetScale = ViewHelper.getScaleX(dragTarget);
						targetScaleEnd = 1f;
					}
				} else if (!shareActive && shareEnabled) {
					// 向左滑使分享view划出来
					dragTarget = shareView;
					ViewHelper.setX(dragTarget, shareSize);
					endX = shareSize / 2 - dragTarget.getWidth() / 2;
					startX = shareSize;
					shareActive = true;
					startAlpha = ViewHelper.getAlpha(backgroundView);
					endAlpha = 1f;
					if (stateListener != null) {
						stateListener.shareStateCallback(true);
					}
				}
			}
		}

		if (praiseActive) {
			// Position, alpha and scale all follow the same fraction of the travel: with the
			// distance of 200 and an offset of 100, the image sits at 0 at alpha 0.5 and its start
			// scale plus 0.5, capped at 1.
			ViewHelper.setTranslationX(dragTarget,
					Math.min(endX, startX + offset));
			ViewHelper.setAlpha(dragTarget,
					Math.min(1f, Math.abs(offset) / Math.abs(endX - startX)));
			ViewHelper.setScaleX(
					dragTarget,
					Math.min(targetScaleEnd, targetScale + (Math.abs(offset))
							/ Math.abs(endX - startX)));
			ViewHelper.setScaleY(
					dragTarget,
					Math.min(targetScaleEnd, targetScale + (Math.abs(offset))
							/ Math.abs(endX - startX)));
		}

		if (shareActive) {

			// A left drag has a negative offset, so alpha rises: from 0 with offset -150 and
			// shareSize 300 it becomes 0.5, clamped to 0..1.
			ViewHelper.setAlpha(
					backgroundView,
					Math.max(0f, Math.min(1f, startAlpha - offset / shareSize)));
			// Clamps the panel so that a shown panel cannot go left of where it started, and an
			// opening panel cannot pass the centre.
			if (shareShown) {
				ViewHelper.setTranslationX(dragTarget,
						Math.max(startX, startX + offset));
			} else {
				ViewHelper.setTranslationX(dragTarget,
						Math.max(endX, startX + offset));
			}

		}
	}

	public void onRelease(float offset, float xvel, float yvel, float maxvel) {

		released = false;
		boolean triggered = false;
		// A praise drag completes past half its travel, a share drag past a quarter.
		if (praiseActive && Math.abs(offset) > Math.abs(endX - startX) / 2) {
			triggered = true;
		}

		if (shareActive && Math.abs(offset) > Math.abs(endX - startX) / 4) {
			triggered = true;
		}

		// The lists pass (dx, dy, |vx|, |vy|), so yvel is the horizontal speed and maxvel the
		// vertical one: a fast horizontal fling of the dragged target triggers.
		if (dragTarget != null && flingThreshold > maxvel && yvel >= flingThreshold) {
			triggered = true;
		}

		if (triggered) {

			if (shareActive) {
				ViewPropertyAnimator.animate(backgroundView).alpha(endAlpha)
						.setDuration(animDuration / 2).setListener(null);
				// A left release keeps the panel shown, and a right release that closed it leaves
				// it hidden.
				shareShown = offset <= 0;
			}
			// Copies are needed because dragTarget and praiseActive are reset at the end of this
			// method, before the animation ends.
			final View target = dragTarget;
			final boolean wasPraiseActive = praiseActive;

			ViewPropertyAnimator.animate(dragTarget).translationX(endX)
					.setDuration(animDuration / 2)
					.setListener(new AnimatorListenerAdapter() {
						@Override
						public void onAnimationEnd(Animator animation) {

                            // Only a praise drag reports a praise and gets the burst.
							if (wasPraiseActive) {
                                if (callback != null) {
                                    callback.praisecallback();
                                }
								playPraiseAnimation(target, 1f, .6f, 2f);
							}
						}
					});

		} else {

			// Below the thresholds, the view and the background animate back to the values
			// captured when the drag began.
			if (shareActive) {
				ViewPropertyAnimator.animate(dragTarget).translationX(startX)
						.setDuration(animDuration / 2).setListener(null);
				ViewPropertyAnimator.animate(backgroundView).alpha(startAlpha)
						.setDuration(animDuration / 2).setListener(null);
			}
			if (praiseActive) {
				ViewPropertyAnimator.animate(dragTarget).translationX(startX)
						.setDuration(animDuration / 2).scaleX(targetScale)
						.scaleY(targetScale).setListener(null);
			}

		}
		// Runs for either gesture, so a cancelled or closing share drag, and also a praise drag,
		// reports false.
		if (!shareShown) {
			if (stateListener != null) {
				stateListener.shareStateCallback(false);
			}
		}
		// The flags are cleared here, so the next onDragOffset picks a new target.
		praiseActive = false;
		shareActive = false;
		dragTarget = null;
	}

	/**
	 * Burst played on the praise image: a1 holds the scale at stay, then a2 scales from from to to
	 * while a3 fades alpha 1 to 0. With the call above and a short time of T, the image holds at 1
	 * for T and then grows from 0.6 to 2 while fading over 2T.
	 */
	private void playPraiseAnimation(final View target, float stay,
			float from, float to) {
		AnimatorSet animSet = new AnimatorSet();
		final View view = target;

		final ValueAnimator a1 = ValueAnimator.ofFloat(stay, stay).setDuration(
				animDuration);

		final ValueAnimator a2 = ValueAnimator.ofFloat(from, to).setDuration(
				animDuration * 2);
		final ValueAnimator a3 = ValueAnimator.ofFloat(1.0f, 0f).setDuration(
				animDuration * 2);

		a1.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				ViewHelper.setScaleX(view, (Float) animation.getAnimatedValue());
				ViewHelper.setScaleY(view, (Float) animation.getAnimatedValue());

			}

		});
		a2.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				ViewHelper.setScaleX(view, (Float) animation.getAnimatedValue());
				ViewHelper.setScaleY(view, (Float) animation.getAnimatedValue());

			}

		});

		a3.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

			@Override
			public void onAnimationUpdate(ValueAnimator animation) {

				ViewHelper.setAlpha(view, (Float) animation.getAnimatedValue());

			}

		});

		animSet.addListener(new Animator.AnimatorListener() {

			@Override
			public void onAnimationStart(Animator animation) {

			}

			@Override
			public void onAnimationRepeat(Animator animation) {

			}

			@Override
			public void onAnimationEnd(Animator animation) {
				// Ends at scale 0 and alpha 0; the next praise drag reads this scale as
				// targetScale, so the image grows from 0 again.
				ViewHelper.setScaleX(view, 0f);
				ViewHelper.setScaleY(view, 0f);

			}

			@Override
			public void onAnimationCancel(Animator animation) {

			}
		});

		animSet.playSequentially(a1, a2);
		// Adding a3 together with a2 makes it start with a2, after a1 has finished.
		animSet.playTogether(a2, a3);
		animSet.start();
	}

}
