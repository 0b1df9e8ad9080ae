// Stands in for the listener of the SwipeListView library (not on Maven Central) that the app
// repackages here; SwipeListView calls it on the main thread.
package cn.lanrabex.social.ui.widget.swipelistView;

public class BaseSwipeListViewListener {
	public void onStartOpen(int position, int action, boolean right) {
	}

	public void onClosed(int position, boolean fromRight) {
	}

	public void onClickFrontView(int position) {
	}

	public void onClickBackView(int position) {
	}

	public void onDismiss(int[] reverseSortedPositions) {
	}
}
