/*
 * Result handler for the like request. Success is silent. On failure, an unrecognised code shows
 * the server text with code 104, and a recognised one goes to the activity's handleErrorCode.
 */
package cn.lanrabex.social.ui.Activity;

import cn.lanrabex.social.library.DataCenter.http.IAsyncHttpResultCallback;
import cn.lanrabex.social.library.Utils.CommonUtils;

class LikeCallback
	implements IAsyncHttpResultCallback
{

    final LikeClickListener owner;

    LikeCallback(LikeClickListener likeclicklistener)
    {
        owner = likeclicklistener;
    }

    public void onStart()
    {
    }

    public void onSuccess(Object obj)
    {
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
