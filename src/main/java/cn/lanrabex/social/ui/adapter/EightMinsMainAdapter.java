/*
 * Backs a two-page pager in which position 0 is the lines fragment and every other position is the
 * chats fragment. setLinesStackFromBottom and updateChatState forward to those two instances.
 */
package cn.lanrabex.social.ui.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import cn.lanrabex.social.ui.Fragment.EightMinsChatsFragment;
import cn.lanrabex.social.ui.Fragment.EightMinsLinesFragment;

/**
 * Two fixed pages. Both fragments are created with the adapter, are replaced by the instances the
 * pager actually shows, and the two setters act on these instances.
 */
public class EightMinsMainAdapter extends FragmentPagerAdapter {
   private EightMinsLinesFragment linesFragment = new EightMinsLinesFragment();
   private EightMinsChatsFragment chatsFragment = new EightMinsChatsFragment();

    public EightMinsMainAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {

        return position == 0 ? linesFragment : chatsFragment;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // FragmentPagerAdapter returns a fragment the manager already holds for this position, if
        // there is one, and calls getItem only otherwise. Storing the result keeps the setters
        // pointed at the fragments actually shown.
        Object item = super.instantiateItem(container, position);
        if (position == 0) {
            linesFragment = (EightMinsLinesFragment) item;
        } else {
            chatsFragment = (EightMinsChatsFragment) item;
        }
        return item;
    }

    @Override
    public int getCount() {
        return 2;
    }

    public void setLinesStackFromBottom(boolean mStackFromButtom) {
       linesFragment.setStackFromBottom(mStackFromButtom);
    }

    public void updateChatState(long roomId, boolean isActive) {
        this.chatsFragment.setRoom(roomId,isActive);
    }
}
