/*
 * Single no-argument callback invoked for a praise event.
 */
package cn.lanrabex.social.ui.listener;

public interface PraiseCallback {
	public void praisecallback();
}
