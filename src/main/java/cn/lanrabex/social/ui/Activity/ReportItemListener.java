/*
 * Turns a picked report reason into a relation update for the peer. The zero-based sheet index is
 * shifted, so the first item (index 0) is sent as 1. ReportCallback handles the reply.
 */
package cn.lanrabex.social.ui.Activity;

import cn.lanrabex.social.library.DataCenter.account.AccountManager;
import cn.lanrabex.social.ui.widget.actionsheet.ActionSheetDialog;

class ReportItemListener
	implements ActionSheetDialog.OnActionSheetItemClickListener
{

    final ReportClickListener owner;

    ReportItemListener(ReportClickListener reportclicklistener)
    {
        owner = reportclicklistener;
    }

    public void onItemClick(int i)
    {
        // 举报原因从1起，与个人空间的举报相同
        AccountManager.getInstance(owner.owner).actionHttp.updateFriendRelation(owner.owner.userInfo.getUserId(), 1, i + 1, new ReportCallback(ReportItemListener.this));

    }
}
