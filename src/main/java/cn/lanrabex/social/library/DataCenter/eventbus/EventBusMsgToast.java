/*
 * Event carrying a text and an int flag, both set only by the constructor and read through
 * getters.
 */
package cn.lanrabex.social.library.DataCenter.eventbus;

/**
 * 提示消息：文字与处理代码
 */
public class EventBusMsgToast {
    private String text;
    private int flag;

    public EventBusMsgToast(String text, int flag) {
        this.text = text;
        this.flag = flag;
    }

    public String getText() {
        return text;
    }

    public int getFlag() {
        return flag;
    }
}
