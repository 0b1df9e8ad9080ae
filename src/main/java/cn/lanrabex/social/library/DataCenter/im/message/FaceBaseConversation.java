/*
 * Empty serializable base type that FaceIMConversation extends.
 */
package cn.lanrabex.social.library.DataCenter.im.message;

import java.io.Serializable;

public class FaceBaseConversation implements Serializable
{
	
}
