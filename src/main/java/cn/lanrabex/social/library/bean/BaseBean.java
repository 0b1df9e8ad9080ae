/*
 * A common response envelope with an int status, a message string and a content string.
 */
package cn.lanrabex.social.library.bean;

public class BaseBean {

    public int stat;
    public String message;
    public String content;

    public BaseBean() {
    }
}
