/*
 * Callback for the user's choice to start shooting with the camera.
 */
package cn.lanrabex.social.ui.listener;

public interface NoVideoCardListener {
    /**
     * 选择拍摄
     */
    public void onSelectCamera();
}
