/*
 * Pairs the text of one action-sheet row with the style that colors it.
 */
package cn.lanrabex.social.ui.widget.actionsheet;

public class ActionSheetItem {
    public String text;
    public ActionSheetStyle style;

    public ActionSheetItem(String text, ActionSheetStyle style) {
        this.text = text;
        this.style = style;
    }
}
