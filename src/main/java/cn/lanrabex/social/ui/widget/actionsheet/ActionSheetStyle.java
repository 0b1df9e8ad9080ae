/*
 * Row styles; ActionSheetDialog gives distinct colors only to blocker.
 */
package cn.lanrabex.social.ui.widget.actionsheet;

public enum ActionSheetStyle {
    blocker, critical, major, normal, minor
}
