/*
 * Expandable contact list that draws a pinned group header over its top edge and lets a tap on
 * that header expand or collapse the group. The adapter must also implement HeaderAdapter, which
 * reports per position whether the header is gone, shown or pushed up, fills the header view and
 * stores each group's click status. Scroll and layout passes map the first visible row to a group
 * and child and call updateHeader. updateHeader places the header and sets headerVisible;
 * dispatchDraw then paints the header and onTouchEvent hit-tests it.
 */
package cn.lanrabex.social.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

public class ContactExpandableListView extends ExpandableListView implements AbsListView.OnScrollListener,ExpandableListView.OnGroupClickListener {
	private View headerView;
	private int headerWidth;
	private int headerHeight;
	private boolean headerVisible;
	private float downX;
	private float downY;
	private HeaderAdapter headerAdapter;
	/**
	 * Last state returned by getHeaderState; -1 matches no state, so the first layout always
	 * places the header.
	 */
	private int headerState=-1;
	public ContactExpandableListView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		initListeners();
	}

	public ContactExpandableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initListeners();
	}

	public ContactExpandableListView(Context context) {
		super(context);
		initListeners();
	}
	
	/**
	 * The header is kept only as a field, not added as a child; a layout is requested so that
	 * onMeasure sizes it.
	 */
	public void setHeaderView(View view) {
		headerView = view;
		AbsListView.LayoutParams params = new LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT); //根据实际情况自己修改
		headerView.setLayoutParams(params);
		if (headerView != null) {
			setFadingEdgeLength(0);
		}
		requestLayout();
	}
	
	private void initListeners(){
		setOnScrollListener(this);
		setOnGroupClickListener(this);
	}
	
	/**
	 * Uses the group of the first visible row, which the pinned header stands for, flips it
	 * according to the adapter's click status, then scrolls that group to the top.
	 */
	private void toggleGroup(){
		long hasChildIndex=getExpandableListPosition(this.getFirstVisiblePosition());
		int groupIndex=ExpandableListView.getPackedPositionGroup(hasChildIndex);
		if(headerAdapter.getGroupClickStatus(groupIndex)==1){
			this.collapseGroup(groupIndex);
			headerAdapter.setGroupClickStatus(groupIndex, 0);
		}else{
			this.expandGroup(groupIndex);
			headerAdapter.setGroupClickStatus(groupIndex, 1);
		}
		setSelectedGroup(groupIndex);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (headerVisible) {
			switch (ev.getAction()) {
				case MotionEvent.ACTION_DOWN:
					downX=ev.getX();
					downY=ev.getY();
					// Returning true for a down inside the header keeps the following events,
					// including the up, coming to this method.
					if(downX>headerWidth||downY>headerHeight){//down事件的点不在悬浮head区域范围内，则由父类处理
						return super.onTouchEvent(ev);
					}
					return true;
				case MotionEvent.ACTION_UP:
					float x=ev.getX();
					float y=ev.getY();
					float offsetX=Math.abs(x-downX);
					float offsetY=Math.abs(y-downY);
					// A release inside the header that moved no more than the header's width and
					// height counts as a tap and toggles the group.
					if(x>headerWidth||y>headerHeight||offsetX>headerWidth||offsetY>headerHeight){//不在范围内的事件由父类处理
						return super.onTouchEvent(ev);
					}
					if (headerView != null) {
						toggleGroup();
					}
				    return true;
				default:
					break;
			}	
		}
		return super.onTouchEvent(ev);
	}
	
	@Override
	public void setAdapter(ExpandableListAdapter adapter) {
		// An adapter that does not implement HeaderAdapter throws ClassCastException here, after
		// the list has already taken it.
		super.setAdapter(adapter); //必须要强制将当前Adapter转型为HeadAdapter
		headerAdapter = (HeaderAdapter) adapter;
	}

	/**
	 * Returning true stops the default toggle, so expansion follows the adapter's status alone; a
	 * status other than 0 or 1 leaves the group unchanged but still consumes the click.
	 */
	@Override
	public boolean onGroupClick(ExpandableListView parent, View v,
			int groupPosition, long id) {
		//自行切换分组的展开状态，并同步分组点击状态
		if (headerAdapter.getGroupClickStatus(groupPosition) == 0) {
			headerAdapter.setGroupClickStatus(groupPosition, 1);
			parent.expandGroup(groupPosition);
		} else if (headerAdapter.getGroupClickStatus(groupPosition) == 1) {
			headerAdapter.setGroupClickStatus(groupPosition, 0);
			parent.collapseGroup(groupPosition);
		}
		return true;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if (headerView != null) {
			// The header is measured with the list's own specs, so the touch test and updateHeader
			// have its size.
			measureChild(headerView, widthMeasureSpec, heightMeasureSpec);
			headerWidth = headerView.getMeasuredWidth();
			headerHeight = headerView.getMeasuredHeight();
		}

	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		long flatPos = getExpandableListPosition(getFirstVisiblePosition());
		int groupPosition = ExpandableListView.getPackedPositionGroup(flatPos);
		int childPosition = ExpandableListView.getPackedPositionChild(flatPos);	
		if (headerView != null && headerAdapter != null) {
			int newHeaderState = headerAdapter.getHeaderState(groupPosition, childPosition);
			// The header is laid out again at the top only when its state changes; updateHeader
			// then adjusts it for the current scroll.
			if (newHeaderState!=headerState) {
				headerState = newHeaderState;
				headerView.layout(0, 0, headerWidth, headerHeight);
			}
		}
		updateHeader(groupPosition, childPosition);
	}

	public void updateHeader(int groupPosition, int childPosition) {//根据当前状态，改变Header布局
		// Does nothing when there is no header, no adapter or zero groups, leaving headerVisible
		// as it was.
		if (headerView != null && headerAdapter != null && ((ExpandableListAdapter) headerAdapter).getGroupCount()!=0) {
			int state = headerAdapter.getHeaderState(groupPosition, childPosition);
			switch (state) {
				case HeaderAdapter.PINNED_HEADER_GONE:{
					headerVisible = false;
					break;
				}
				case HeaderAdapter.PINNED_HEADER_VISIBLE: {
					headerAdapter.configureHeader(headerView, groupPosition, childPosition, 255);
					if (headerView.getTop() != 0) {
						headerView.layout(0, 0, headerWidth, headerHeight);
					}
					headerVisible = true;
					break;
				}
				case HeaderAdapter.PINNED_HEADER_PUSHED_UP: {//被第一个可见项顶起时上移，并按露出比例设置透明度
					View firstView = getChildAt(0);
					int bottom = firstView.getBottom();	
					int headerHeight = headerView.getHeight();
					int y;
					int alpha;
					// Once the first row's bottom rises above the header height, the header moves
					// up by the difference and fades with the part left visible: height 100 and
					// bottom 40 give y = -60 and alpha 255*40/100 = 102.
					if (bottom < headerHeight) {
						y = (bottom - headerHeight);
						alpha = 255 * (headerHeight + y) / headerHeight;
					} else {
						y = 0;
						alpha = 255;
					}
					headerAdapter.configureHeader(headerView, groupPosition, childPosition, alpha);
					if (headerView.getTop() != y) {
						// The bottom uses the measured height held in the field, while the local
						// headerHeight above is the laid-out height.
						headerView.layout(0, y, headerWidth, this.headerHeight + y);
					}
					headerVisible = true;
					break;
				}
			}
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (headerVisible) { //手动绘制悬浮的Header
			// Drawn after the rows so it sits on top of them, at the position set by updateHeader.
			drawChild(canvas, headerView, getDrawingTime());
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Converts the flat first-visible index to a packed group and child position; a group row
		// gives child -1.
		long flatPos = getExpandableListPosition(firstVisibleItem);
		int groupPosition = ExpandableListView.getPackedPositionGroup(flatPos);
		int childPosition = ExpandableListView.getPackedPositionChild(flatPos);
		updateHeader(groupPosition, childPosition);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	public interface HeaderAdapter {
		/**
		 * Pinned header state: don't show the header.
		 */
		public static final int PINNED_HEADER_GONE = 0;
		/**
		 * Pinned header state: show the header at the top of the list.
		 */
		public static final int PINNED_HEADER_VISIBLE = 1;
		/**
		 * Pinned header state: show the header. If the header extends beyond the
		 * bottom of the first shown element, push it up and clip it.
		 */
		public static final int PINNED_HEADER_PUSHED_UP = 2;

		/**
		 * Computes the desired state of the pinned header for the given
		 * position of the first visible list item. Allowed return values are
		 * {@link #PINNED_HEADER_GONE}, {@link #PINNED_HEADER_VISIBLE} or
		 * {@link #PINNED_HEADER_PUSHED_UP}.
		 */
		int getHeaderState(int groupPosition, int childPosition);

		/**
		 * Configures the pinned header view to match the first visible list
		 * item.
		 * 
		 * @param header
		 *            pinned header view.
		 * @param groupPosition
		 *            the group position of the first visible list item
		 * @param alpha
		 *            header alpha, 0 to 255
		 */
		void configureHeader(View header, int groupPosition, int childPosition, int alpha);

		/**
		 * This view reads 1 as expanded and 0 as collapsed.
		 */
		void setGroupClickStatus(int groupPosition, int status);

		int getGroupClickStatus(int groupPosition);
	}

}
