/*
 * Callback reporting, as one boolean, whether a share succeeded.
 */
package cn.lanrabex.social.ui.listener;

public interface ShareStateChangeListener {
	public void shareStateCallback(boolean isShareSucess);
}
