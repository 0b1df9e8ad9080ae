/*
 * Result handler for a report. When the server returns true, it confirms with code 107 and ends
 * the call through finishCall, which hangs up, records the call and closes the screen. Failures
 * follow the same sendMessage or handleErrorCode split as follow and like.
 */
package cn.lanrabex.social.ui.Activity;

import cn.lanrabex.social.library.DataCenter.http.IAsyncHttpResultCallback;
import cn.lanrabex.social.library.Utils.CommonUtils;

class ReportCallback
	implements IAsyncHttpResultCallback
{

    final ReportItemListener owner;

    ReportCallback(ReportItemListener reportitemlistener)
    {
        owner = reportitemlistener;
    }

    public void onStart()
    {
    }

    public void onSuccess(Object obj)
    {
        // A false result does nothing, and the call keeps running.
        if (((Boolean) obj).booleanValue())
        {
            owner.owner.owner.sendMessage("成功举报该用户，我们会尽快处理", 107);
            owner.owner.owner.chatState = 9;
            owner.owner.owner.finishCall(owner.owner.owner.chatState, true);
        }
    }

    public void onFailure(String s, int i)
    {
        if (!CommonUtils.isKnownResponseCode(i))
        {
            owner.owner.owner.sendMessage(s, 104);
            return;
        } else
        {
            owner.owner.owner.handleErrorCode(s, i);
            return;
        }
    }
}
