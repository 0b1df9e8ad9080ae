/*
 * Demo screen whose two buttons open the project's custom widgets with fixed sample content. One
 * shows a GAlertDialog with ok and cancel buttons, the other an ActionSheetDialog with a title and
 * five items. Every button, item and cancel callback only writes a debug log, so nothing in the
 * app state changes. The activity otherwise keeps the default SherlockActivity behaviour for
 * lifecycle and menu events.
 */
package cn.lanrabex.social.ui.Activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import cn.lanrabex.social.R;
import cn.lanrabex.social.library.Utils.LogUtil;
import cn.lanrabex.social.ui.widget.GAlertDialog;
import cn.lanrabex.social.ui.widget.actionsheet.ActionSheetDialog;
import cn.lanrabex.social.ui.widget.actionsheet.ActionSheetItem;
import cn.lanrabex.social.ui.widget.actionsheet.ActionSheetStyle;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;

import java.util.ArrayList;

public class TestCommonWidgetActivity extends SherlockActivity
{
	GAlertDialog.Builder dialogBuilder = null;
	GAlertDialog dialog = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before the bind methods run, since they look up dialog_Btn and
		// action_sheet_Btn in it.
		setContentView(R.layout.activity_testactionbar);

		bindDialogButton();
		bindActionSheetButton();
	}

	private void bindDialogButton(){
		Button btnDialog = (Button)findViewById(R.id.dialog_Btn);
		btnDialog.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A new builder is made on each click, so every tap shows a fresh dialog with the
				// same message and buttons.
				GAlertDialog.Builder dialogBuilder =
						new GAlertDialog.Builder(TestCommonWidgetActivity.this)
								.setMessage("sadfsafafafaf")
								.setPositiveButton("ok", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										LogUtil.logDebug("wufl", "CustomDialog ok onClick...");
									}
								})
								.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										LogUtil.logDebug("wufl", "CustomDialog cancel onClick...");
									}
								});
				dialogBuilder.show();
			}
		});
	}

	private void bindActionSheetButton(){
		Button btnActionSheet = (Button)findViewById(R.id.action_sheet_Btn);
		btnActionSheet.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// All five items share the text ddd and differ only in style, blocker, critical,
				// major, normal and minor in that order, so each style can be compared on screen.
				ArrayList<ActionSheetItem> items = new ArrayList<>();
				ActionSheetItem item1 =  new ActionSheetItem("ddd", ActionSheetStyle.blocker);
				ActionSheetItem item2 =  new ActionSheetItem("ddd", ActionSheetStyle.critical);
				ActionSheetItem item3 =  new ActionSheetItem("ddd", ActionSheetStyle.major);
				ActionSheetItem item4 =  new ActionSheetItem("ddd", ActionSheetStyle.normal);
				ActionSheetItem item5 =  new ActionSheetItem("ddd", ActionSheetStyle.minor);
				items.add(item1);
				items.add(item2);
				items.add(item3);
				items.add(item4);
				items.add(item5);
				// The title uses the major style; the item listener receives the tapped index and
				// the cancel listener fires on its own, and both only log.
				new ActionSheetDialog.Builder(TestCommonWidgetActivity.this)
					.setTitle("title")
					.setTitleStyle(ActionSheetStyle.major)
					.setCancelMargin(10)
					.setItems(items)
					.setItemClickListener(new ActionSheetDialog.OnActionSheetItemClickListener() {
						@Override
						public void onItemClick(int Index) {
							LogUtil.logDebug("wufl", "onItemClick.......clickIndex=" + Index);
						}
					})
					.setCancelClickListener(new ActionSheetDialog.OnActionSheetCancelClickListener() {
						@Override
						public void onCancelClick() {
							LogUtil.logDebug("wufl", "onCancelClick.......");
						}
					}).show2();

			}
		});
	}

	@Override
	public void onResume(){
		super.onResume();
	}

	@Override
	public void onPause(){
		super.onPause();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		return super.onOptionsItemSelected(item);
	}
}
