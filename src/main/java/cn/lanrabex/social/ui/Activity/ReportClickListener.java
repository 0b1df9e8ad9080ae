/*
 * Click handler for the report button. It builds an action sheet of four report reasons and hands
 * the chosen index to ReportItemListener, which sends the report.
 */
package cn.lanrabex.social.ui.Activity;

import android.view.View;

import cn.lanrabex.social.ui.widget.actionsheet.ActionSheetDialog;
import cn.lanrabex.social.ui.widget.actionsheet.ActionSheetItem;
import cn.lanrabex.social.ui.widget.actionsheet.ActionSheetStyle;

import java.util.ArrayList;

class ReportClickListener
	implements android.view.View.OnClickListener
{

    final VideoChatMain owner;

    ReportClickListener(VideoChatMain videochatmain)
    {
        owner = videochatmain;
    }

    public void onClick(View view)
    {
        ArrayList<ActionSheetItem> arraylist = new ArrayList<ActionSheetItem>();
        ActionSheetItem actionsheetitem = new ActionSheetItem("骚扰消息", ActionSheetStyle.minor);
        ActionSheetItem actionsheetitem1 = new ActionSheetItem("色情相关", ActionSheetStyle.minor);
        ActionSheetItem actionsheetitem2 = new ActionSheetItem("资料不符", ActionSheetStyle.minor);
        ActionSheetItem actionsheetitem3 = new ActionSheetItem("垃圾广告", ActionSheetStyle.minor);
        // Order matters: the sheet index plus one becomes the reason code sent to the server.
        // Inserting or reordering items changes which reason is reported.
        arraylist.add(actionsheetitem);
        arraylist.add(actionsheetitem1);
        arraylist.add(actionsheetitem2);
        arraylist.add(actionsheetitem3);
        (new ActionSheetDialog.Builder(owner)).setTitleStyle(ActionSheetStyle.blocker).setItems(arraylist).setItemClickListener(new ReportItemListener(this)).show2();
    }
}
