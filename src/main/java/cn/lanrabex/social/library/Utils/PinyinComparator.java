/*
 * Orders SortModel items by their sort letters for list sorting; compare casts both arguments, so
 * any other type throws ClassCastException.
 */
package cn.lanrabex.social.library.Utils;

import cn.lanrabex.social.library.bean.SortModel;

import java.util.Comparator;

public class PinyinComparator implements Comparator {
    @Override
    public int compare(Object o1, Object o2) {
        SortModel t1 = (SortModel) o1;
        SortModel t2 = (SortModel) o2;
        return this.compareSortLetters(t1, t2);
    }
    public int compareSortLetters(SortModel t1, SortModel t2) {
        // @ always sorts first and # always last; other letters use String order, so A comes
        // before # even though # is smaller in plain string order.
        if (t1.getSortLetters().equals(t2.getSortLetters())) {
            return 0;
        } else if (t1.getSortLetters().equals("@")
                || t2.getSortLetters().equals("#")) {
            return -1;
        } else if (t1.getSortLetters().equals("#")
                || t2.getSortLetters().equals("@")) {
            return 1;
        } else {
            return t1.getSortLetters().compareTo(t2.getSortLetters());
        }
    }
}
