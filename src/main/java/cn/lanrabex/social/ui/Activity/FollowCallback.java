/*
 * Result handler for the follow request. Success shows a confirmation with code 107. A failure
 * code that CommonUtils does not recognise shows the server text with code 104; a recognised one
 * goes to handleErrorCode.
 */
package cn.lanrabex.social.ui.Activity;

import cn.lanrabex.social.library.DataCenter.http.IAsyncHttpResultCallback;
import cn.lanrabex.social.library.Utils.CommonUtils;

class FollowCallback
	implements IAsyncHttpResultCallback
{

    final FollowClickListener owner;

    FollowCallback(FollowClickListener followclicklistener)
    {
        owner = followclicklistener;
    }

    public void onStart()
    {
    }

    public void onSuccess(Object obj)
    {
        owner.owner.sendMessage("关注成功", 107);
    }

    public void onFailure(String s, int i)
    {
        if (!CommonUtils.isKnownResponseCode(i))
        {
            owner.owner.sendMessage(s, 104);
            return;
        } else
        {
            owner.owner.handleErrorCode(s, i);
            return;
        }
    }
}
