/*
 * Marker subclass of PushContent that adds no fields or methods.
 */
package cn.lanrabex.social.library.DataCenter.im.message.eightmin;

import cn.lanrabex.social.library.DataCenter.im.message.PushContent;

public class EndEightMinPushContent extends PushContent {
}
