/*
 * Switches one screen area between content, loading, empty and error presentations, using four
 * containers supplied by the caller. The set*View methods inflate a layout once and keep the view.
 * showEmpty and showProgress then clear and hide the other containers and put that kept view into
 * their own container, so the matching setter must run first. Only the context and content
 * container are required at construction; the others may be null until the show method that needs
 * them. showError clears and hides the empty, progress and error containers and shows the content,
 * but never adds the error view.
 */
package cn.lanrabex.social.ui.widget;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.lanrabex.social.R;

/**
 * 对内容，错误，加载中，空视图的显示管理
 */
public class ShowProgressErrorEmptyManager {
    LayoutInflater inflater;
    private Context context;
    private ViewGroup emptyContainer = null;
    private ViewGroup progressContainer = null;
    private ViewGroup errorContainer = null;
    private ViewGroup contentContainer = null;
    private View errorView = null;
    private View emptyView = null;
    private View progressView = null;
    /**
     * -1 means no layout id has been recorded. setEmptyView(View) leaves emptyLayoutResId
     * unchanged.
     */
    private int emptyLayoutResId = -1;
    private int errorLayoutResId = -1;
    private int progressLayoutResId = -1;

    /**
     * Read when a touch arrives, so it can be set before or after setErrorView.
     */
    ErrorViewOnClickListener errorClickListener = null;

    public ShowProgressErrorEmptyManager(Context context, ViewGroup contentContainer,
            ViewGroup emptyContainer, ViewGroup progressContainer, ViewGroup errorContainer) {
        if (context == null)
            throw new RuntimeException("The context must not null!");
        if (contentContainer == null)
            throw new RuntimeException("The ContentContainer must not null!");
        this.context = context;
        this.contentContainer = contentContainer;
        this.emptyContainer = emptyContainer;
        this.progressContainer = progressContainer;
        this.errorContainer = errorContainer;

        inflater = LayoutInflater.from(this.context);
    }

    public void setEmptyView(int resId) {
        // With a null parent, the root's layout_* attributes are not applied. The view gets the
        // container's default params when it is added.
        View tempView = inflater.inflate(resId, null);
        if (tempView == null)
            throw new RuntimeException("Your emptyView LayoutResId must'nt null!");
        this.emptyLayoutResId = resId;
        this.emptyView = tempView;
    }

    public void setEmptyView(View view) {
        if (view == null)
            throw new RuntimeException("Your emptyView LayoutResId must'nt null!");
        this.emptyView = view;
    }

    public void showEmpty() {
        if (contentContainer != null)
            contentContainer.setVisibility(View.GONE);
        if (progressContainer != null) {
            progressContainer.removeAllViews();
            progressContainer.setVisibility(View.GONE);
        }
        if (errorContainer != null) {
            errorContainer.removeAllViews();
            errorContainer.setVisibility(View.GONE);
        }
        // The other containers are optional, but this one is required here. emptyView must also be
        // set beforehand, or addView receives null.
        if (emptyContainer == null)
            throw new RuntimeException("The EmptyContainer must not null!");
        // Clearing first detaches a view this container held from an earlier call, because a view
        // can have only one parent.
        emptyContainer.removeAllViews();
        emptyContainer.addView(emptyView);
        emptyContainer.setVisibility(View.VISIBLE);
    }

    public void setErrorView(int resId) {
        View tempView = inflater.inflate(resId, null);
        if (tempView == null)
            throw new RuntimeException("Your errorView LayoutResId must'nt null!");
        this.errorLayoutResId = resId;
        this.errorView = tempView;
        // A touch listener stands in for a click listener. It reports a click on each ACTION_UP
        // and returns true for every event, so touches never pass to views below the error view.
        this.errorView.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_UP
                        && errorClickListener != null) {
                    errorClickListener.onErrorViewClick();
                }
                return true;
            }
        });
    }

    public void setErrorViewOnClickListener(ErrorViewOnClickListener l) {
        errorClickListener = l;
    }

    public void setProgressView(int resId, String txt) {
        View tempView = inflater.inflate(resId, null);
        // The layout must contain a TextView with id progress_text. A null or empty txt keeps the
        // text from the layout.
        TextView progress_text = (TextView) tempView.findViewById(R.id.progress_text);
        if (!TextUtils.isEmpty(txt))
            progress_text.setText(txt);

        if (tempView == null)
            throw new RuntimeException("Your progressView LayoutResId must'nt null!");
        tempView.findViewById(R.id.progress);
        this.progressLayoutResId = resId;
        this.progressView = tempView;
    }

    public void showProgress(Boolean isShowContent, Boolean isShowBackground) {
        // true leaves the content visible beneath the progress view; false hides it. Both flags
        // are unboxed, so passing null throws.
        if (isShowContent)
            contentContainer.setVisibility(View.VISIBLE);
        else
            contentContainer.setVisibility(View.GONE);
        if (errorContainer != null) {
            errorContainer.removeAllViews();
            errorContainer.setVisibility(View.GONE);
        }
        if (emptyContainer != null) {
            emptyContainer.removeAllViews();
            emptyContainer.setVisibility(View.GONE);
        }
        if (progressContainer == null)
            throw new RuntimeException("The ProgressContainer must not null!");

        // progress_bg must exist and be a ViewGroup, otherwise the cast or the check below throws.
        // Its background depends on isShowBackground.
        ViewGroup progress_bg = (ViewGroup) (progressView.findViewById(R.id.progress_bg));
        if (progress_bg != null) {
            if (isShowBackground) {
                progress_bg.setBackgroundResource(R.drawable.progress_bg);
            } else {
                progress_bg.setBackgroundResource(R.drawable.transparent_background);
            }
        } else
            throw new RuntimeException("Your progressview progress_bg id must name progress_bg!");
        progressContainer.removeAllViews();
        progressContainer.addView(progressView);
        progressContainer.setVisibility(View.VISIBLE);

        // Consuming every touch stops taps from reaching content that may still be visible beneath
        // the loading view.
        progressView.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent motionEvent) {
                return true;
            }
        });

    }


    public void showError() {
        contentContainer.setVisibility(View.VISIBLE);
        if (errorContainer != null) {
            errorContainer.removeAllViews();
            errorContainer.setVisibility(View.GONE);
        }
        if (emptyContainer != null) {
            emptyContainer.removeAllViews();
            emptyContainer.setVisibility(View.GONE);
        }
        if (progressContainer != null) {
            progressContainer.removeAllViews();
            progressContainer.setVisibility(View.GONE);
        }
    }

    public interface ErrorViewOnClickListener {
        void onErrorViewClick();
    }
}
