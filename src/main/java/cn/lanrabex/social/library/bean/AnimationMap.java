/*
 * Holds one process-wide static map from integer keys to boolean flags.
 */
package cn.lanrabex.social.library.bean;

import java.util.Map;

public class AnimationMap {
	
	public  static Map<Integer, Boolean> map;	//非静态页面，动画集合；
}
