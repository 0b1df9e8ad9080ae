package cn.lanrabex.social.ui.Activity;

import cn.lanrabex.social.library.DataCenter.account.AccountManager;
import cn.lanrabex.social.ui.widget.actionsheet.ActionSheetDialog;

/**
 * Sends the report on the chat partner; the result goes to ReportCallback, which ends the call on
 * success.
 */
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
        // 以选中项的序号作为举报原因
        AccountManager.getInstance(owner.owner).actionHttp.updateFriendRelation(owner.owner.userInfo.getUserId(), 1, i, new ReportCallback(ReportItemListener.this));

    }
}
