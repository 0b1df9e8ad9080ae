/*
 * Lets callers read or set a player state (IDLE, PAUSE, PLAYING) and check whether it changed.
 */
package cn.lanrabex.social.ui.listener;

public interface VideoPlayerStateChangeListener {
    static final int IDLE = 0; // 停止
    static final int PAUSE = 1; // 暂停
    static final int PLAYING = 2; // 播放

    public int videoPlayerCurrentState();
    public boolean videoPlayerStateIsChanged();
    public void videoPlayerStateChange(int state);
}
