package cn.lanrabex.social.library.DataCenter.im.message;

import java.io.Serializable;

/**
 * <p>title: PushContent.java </p>
 * <p>description: 推送消息的基类</p>
 */
public class PushContent implements Serializable 
{

}
