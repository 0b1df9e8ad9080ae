/*
 * A vertical LinearLayout that adds a pull-to-refresh header above a ListView child and lets the
 * list be pulled down to refresh, or pulled up past its end with a spring-back. The constructors
 * add the header at index 0; on the first changed layout it is hidden by a negative top margin
 * equal to its height, and the child at index 1, if it is a ListView, gets this view as its touch
 * listener. onTouch uses updateEdgeState to learn whether the list is at its top or bottom, then
 * moves the header margin or this view's translation. On release animateToRefresh or
 * animateHeaderHide finishes the gesture. refreshState moves from STOP through PULL_TO_REFRESH or
 * RELEASE_TO_REFRESH to REFRESHING once the header is fully shown, which calls onRefresh, and the
 * owner calls resetState to hide it again.
 */
package cn.lanrabex.social.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.lanrabex.social.R;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.ValueAnimator;
import com.nineoldandroids.view.ViewHelper;
import com.nineoldandroids.view.ViewPropertyAnimator;

public class NewsRefreshableView extends LinearLayout implements View.OnTouchListener
{

    public NewsRefreshableView(Context context){
        super(context);
        // The header is inflated without a parent and added at index 0, so the list from the
        // layout ends up at index 1, where onLayout looks for it.
        header = LayoutInflater.from(context).inflate(R.layout.pull_to_refresh, null, true);
        description = (TextView) header.findViewById(R.id.description);
        progressBar = (ProgressBar) header.findViewById(R.id.pull_progress);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        setOrientation(VERTICAL);
        addView(header, 0);
    }

    public NewsRefreshableView(Context context, AttributeSet attrs){
        super(context, attrs);
        header = LayoutInflater.from(context).inflate(R.layout.pull_to_refresh, null, true);
        description = (TextView) header.findViewById(R.id.description);
        progressBar = (ProgressBar) header.findViewById(R.id.pull_progress);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        setOrientation(VERTICAL);
        addView(header, 0);
    }

    private boolean initialized;
    private ListView listView;

    private boolean pullingDown;
    private boolean pullingUp;
    private float downY;
    View header;
    private TextView description;
    protected static final int STOP = 3;
    protected static final int PULL_TO_REFRESH = 0;
    protected static final int RELEASE_TO_REFRESH = 1;
    protected static final int REFRESHING = 2;

    /**
     * lastState starts equal to this, so refreshHeaderText first changes the header text on the
     * first move into a pull state.
     */
    int refreshState = STOP;
    private int lastState = refreshState;

    private ProgressBar progressBar;
    ViewGroup.MarginLayoutParams headerParams;
    private int hiddenMargin;
    private int touchSlop;
    PullToRefreshListener refreshListener;
    private PraiseShareView shareView;

    public interface PullToRefreshListener
    {
        void onRefresh();
    }

    /**
     * The header's height is known only after layout, so hiddenMargin is computed here, once,
     * guarded by initialized; e.g. a 120 px header gives a margin of -120.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b){
        super.onLayout(changed, l, t, r, b);
        if(changed && !initialized){
            hiddenMargin = -header.getHeight();
            headerParams = (ViewGroup.MarginLayoutParams) header.getLayoutParams();
            headerParams.topMargin = hiddenMargin;
            header.setLayoutParams(headerParams);
            // Only a ListView as the second child gets the touch listener; otherwise onTouch is
            // never called and no pull happens.
            ViewGroup listViewParent = (ViewGroup) getChildAt(1);
            if(listViewParent instanceof ListView){
                listView = (ListView) listViewParent;
                listView.setOnTouchListener(this);
            }
            initialized = true;
        }
    }

    public void setShareView(PraiseShareView shareView){
        this.shareView = shareView;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event){
        boolean consumed = false;
        updateEdgeState(event);
        if(pullingDown || pullingUp){
            switch (event.getAction()){
                case MotionEvent.ACTION_DOWN:
                    downY = event.getRawY();
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Measured in raw screen coordinates from the downY set on entering the top or
                    // bottom edge.
                    int deltaY = (int) (event.getRawY() - downY);
                    if(pullingDown){
                        // Upward moves while the header is already hidden, and moves shorter than
                        // the touch slop, are left to the list.
                        if(deltaY <= 0 && headerParams.topMargin <= hiddenMargin){
                            return consumed;
                        }else if(deltaY < touchSlop){
                            return consumed;
                        }
                        if((shareView != null)
                           && (shareView.isShareShown() || shareView.isShareActive() || shareView.isPraiseActive())){
                            return consumed;
                        }
                        // The state is chosen from the margin before this move updates it. E.g.
                        // with hiddenMargin -120, deltaY 300 sets the margin to 30, so the next
                        // move gives RELEASE_TO_REFRESH; deltaY 200 gives -20 and PULL_TO_REFRESH.
                        // The header follows half the finger distance.
                        if(refreshState != REFRESHING){
                            if(headerParams.topMargin > 0){
                                refreshState = RELEASE_TO_REFRESH;
                            }else{
                                refreshState = PULL_TO_REFRESH;
                            }
                            headerParams.topMargin = (deltaY / 2) + hiddenMargin;
                            header.setLayoutParams(headerParams);
                        }
                    }
                    if(pullingUp){
                        // Downward moves while this view is not shifted up are ignored. Otherwise
                        // the view follows half the finger distance, e.g. deltaY -80 shifts it up
                        // 40 px.
                        if(deltaY >= 0 && ViewHelper.getY(this) >= 0){
                            return consumed;
                        }else if(Math.abs(deltaY) < touchSlop){
                            return consumed;
                        }
                        if((shareView != null)
                           && (shareView.isShareShown() || shareView.isShareActive() || shareView.isPraiseActive())){
                            return consumed;
                        }
                        ViewHelper.setTranslationY(this, deltaY / 2);
                    }
                    break;
                // Covers UP, CANCEL and every other action: a header pulled past its height starts
                // the refresh, a shorter pull hides it again.
                default:
                    if(refreshState == RELEASE_TO_REFRESH){
                        animateToRefresh();
                    }else if(refreshState == PULL_TO_REFRESH){
                        animateHeaderHide();
                    }
                    if(pullingUp){
                        pullingUp = false;
                        ViewPropertyAnimator.animate(this).translationY(0).setListener(null);
                    }
                    break;
            }
            // While pulling, the list is kept from showing a pressed or focused row, and lastState
            // records the state so the text updates only on change.
            if(refreshState == PULL_TO_REFRESH || refreshState == RELEASE_TO_REFRESH){
                refreshHeaderText();
                listView.setPressed(false);
                listView.setFocusable(false);
                listView.setFocusableInTouchMode(false);
                lastState = refreshState;
                consumed = true;
            }
        }
        return consumed;
    }

    public void setRefreshListener(PullToRefreshListener refreshListener){
        this.refreshListener = refreshListener;
    }

    public void resetState(){
        refreshState = STOP;
        animateHeaderHide();
    }

    /**
     * The top edge means the first adapter item is visible with its top at 0. The bottom edge
     * means the last item is visible with its bottom at the list height. Anywhere else the header
     * snaps back to hidden and pullingDown is cleared, while pullingUp is cleared only by
     * onTouch's release branch. downY is reset on entering an edge, so pulls are measured from
     * there. An empty list counts as the top.
     */
    private void updateEdgeState(MotionEvent event){
        View topView = null;
        if(listView != null) topView = listView.getChildAt(0);
        if(topView != null){
            int first = listView.getFirstVisiblePosition();
            int last = listView.getFirstVisiblePosition() + listView.getChildCount() - 1;
            if((first == 0) && (topView.getTop() == 0)){
                if(!pullingDown){
                    downY = event.getRawY();
                }
                pullingDown = true;
            }else if((last == (listView.getAdapter().getCount() - 1))
                     && (listView.getChildAt(listView.getChildCount() - 1).getBottom() == listView.getHeight())){
                if(!pullingUp){
                    downY = event.getRawY();
                }
                pullingUp = true;
            }else{
                if(headerParams.topMargin != hiddenMargin){
                    headerParams.topMargin = hiddenMargin;
                    header.setLayoutParams(headerParams);
                }
                pullingDown = false;
            }
        }else{
            // 空白页空list
            pullingDown = true;
        }
    }

    /**
     * Acts only when the state changed since the last recorded one; RELEASE_TO_REFRESH changes
     * only the text, keeping the visibility set by PULL_TO_REFRESH.
     */
    final void refreshHeaderText(){
        if(lastState != refreshState){
            if(refreshState == PULL_TO_REFRESH){
                description.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                description.setText(getResources().getString(R.string.pull_to_refresh));
            }else if(refreshState == RELEASE_TO_REFRESH){
                description.setText(getResources().getString(R.string.release_to_refresh));
            }else if(refreshState == REFRESHING){
                description.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Animates the top margin to 0 over 400 ms; only after it ends does the state become
     * REFRESHING and onRefresh run.
     */
    public void animateToRefresh(){
        ValueAnimator refreshRenew = ValueAnimator.ofInt(headerParams.topMargin, 0).setDuration(400);
        refreshRenew.addUpdateListener(new ValueAnimator.AnimatorUpdateListener(){
            @Override
            public void onAnimationUpdate(ValueAnimator animation){
                headerParams.topMargin = (Integer) animation.getAnimatedValue();
                header.setLayoutParams(headerParams);
            }
        });
        refreshRenew.addListener(new Animator.AnimatorListener(){
            @Override
            public void onAnimationStart(Animator animation){
            }

            @Override
            public void onAnimationRepeat(Animator animation){
            }

            @Override
            public void onAnimationEnd(Animator animation){
                refreshState = REFRESHING;
                refreshHeaderText();
                if(refreshListener != null){
                    refreshListener.onRefresh();
                }
            }

            @Override
            public void onAnimationCancel(Animator animation){
            }
        });
        refreshRenew.start();
    }

    /**
     * Does nothing when the header is already hidden, so refreshState is then not set to STOP
     * here; resetState sets it itself before calling this.
     */
    private void animateHeaderHide(){
        if(headerParams.topMargin != hiddenMargin){
            ValueAnimator hideAnim = ValueAnimator.ofInt(headerParams.topMargin, hiddenMargin).setDuration(400);
            hideAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener(){
                @Override
                public void onAnimationUpdate(ValueAnimator animation){
                    headerParams.topMargin = (Integer) animation.getAnimatedValue();
                    header.setLayoutParams(headerParams);
                }
            });
            hideAnim.addListener(new Animator.AnimatorListener(){
                @Override
                public void onAnimationStart(Animator animation){
                    refreshHeaderText();
                }

                @Override
                public void onAnimationRepeat(Animator animation){
                }

                @Override
                public void onAnimationEnd(Animator animation){
                    refreshState = STOP;
                }

                @Override
                public void onAnimationCancel(Animator animation){
                }
            });
            hideAnim.start();
        }
    }

}
