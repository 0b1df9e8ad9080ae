/*
 * Hosts a two-tab discover screen: onCreateView builds a SpecialDiscoverFragment and a
 * SpecialNewsFragemnt and passes them, with the two radio buttons as tab views, to a
 * DiscoverTabAdapter that places them in discover_content. The adapter's index callback restyles
 * the buttons, logs an analytics event and records the tab in currentTab. While it exists, the
 * fragment sits in XmppBroadcastReceiver's static listener list and shows an alert when a network
 * change leaves no network. Resume and pause are passed on to whichever child fragments are added.
 */
package cn.lanrabex.social.ui.Fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;

import cn.lanrabex.social.R;
import cn.lanrabex.social.library.Broadcast.XmppBroadcastReceiver;
import cn.lanrabex.social.library.DataCenter.Constants;
import cn.lanrabex.social.library.DataCenter.system.DeviceInfo;
import cn.lanrabex.social.library.Utils.LogUtil;
import cn.lanrabex.social.ui.adapter.DiscoverTabAdapter;

import com.devspark.appmsg.AppMsg;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

/**
* @Description
* 发现页面
* 支持点击切换tab
*/

public class DiscoverFragment extends Fragment implements XmppBroadcastReceiver.INetChangeListener{

	 /**
	  * Created anew in each onCreateView; onResume and onPause use these references, so they
	  * assume onCreateView has run first.
	  */
	 private SpecialDiscoverFragment specialDiscoverFragment;
	 private SpecialNewsFragemnt specialNewsFragment;

	 
	 RadioButton findRadio;
	 RadioButton newRadio;
	
	/**
	 * Holds the child pages in tab order: index 0 is the discover page and index 1 the news page,
	 * matching the ids given to onIndexChanged.
	 */
	private List<Fragment> fragments= new ArrayList<Fragment>();;

	
	String TAG="DiscoverFragment";
	private View[] tabViews;
	
	/**
	 * Index of the tab styled as selected. It defaults to 0, so the first callback for index 0
	 * changes nothing.
	 */
	int currentTab;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		LogUtil.logInfo(TAG, "onCreateView  ==  ");
		// Inflated with a null parent, so the layout's root layout parameters are not applied
		// against the container.
		View view=inflater.inflate(R.layout.discover_fragment, null);
		 findRadio=(RadioButton) view.findViewById(R.id.descover_find);
		 newRadio=(RadioButton) view.findViewById(R.id.descover_new);

		 // 初始化新闻及发现Fragment
		  fragments.clear();
		  // Cleared just above so that a second onCreateView, for example after returning from the
		  // back stack, does not leave four pages in the list.
		  specialDiscoverFragment = new SpecialDiscoverFragment();
		  specialNewsFragment = new SpecialNewsFragemnt();

		  fragments.add(specialDiscoverFragment);
		  fragments.add(specialNewsFragment);
			

		 
		/**
		 * tab的标题切换，当前tab为黑底白字，其他为灰色，对应的page也切换
		 */
		 tabViews = new View[]{
				view.findViewById(R.id.descover_find),
				view.findViewById(R.id.descover_new),	};
		 
		// The adapter receives the list, the container id and the tab views; tabViews[0] and
		// fragments[0] both belong to the discover tab.
		DiscoverTabAdapter tabAdapter=new DiscoverTabAdapter(getActivity(), fragments, R.id.discover_content,  tabViews );
		tabAdapter.setCheckedChangedListener(new DiscoverTabAdapter.OnRgsExtraCheckedChangedListener() {
					
					@Override
					public void onIndexChanged(int id) {
		                   // Every branch first checks currentTab, so selecting the tab already
		                   // shown neither restyles nor logs. Example: currentTab 0 and id 1 gives
		                   // grey discover, black news, event 2901, then currentTab 1.
		                   LogUtil.logDebug(TAG, "index = "+id);
		                   if(id==0){
		                	   if(currentTab==1){
		                		   MobclickAgent.onEvent(getActivity(), Constants.MaiDian.eventCode3001);
		                		   findRadio.setTextColor(getResources().getColor(R.color.white));
		                		   findRadio.setBackgroundResource(R.drawable.discover_left_black);
		                		   
		                		   newRadio.setTextColor(getResources().getColor(R.color.weibo_listtab_off));
		                		   newRadio.setBackgroundResource(R.drawable.discover_right_grey);
		                		   currentTab=0;
		                		   
		                	   }
		                	   
		                   }else{
		                	   if(currentTab==0){
		                		   MobclickAgent.onEvent(getActivity(), Constants.MaiDian.eventCode2901);
		                		   findRadio.setTextColor(getResources().getColor(R.color.weibo_listtab_off));
		                		   findRadio.setBackgroundResource(R.drawable.discover_left_grey);
		                		   
		                		   newRadio.setTextColor(getResources().getColor(R.color.white));
		                		   newRadio.setBackgroundResource(R.drawable.discover_right_black);
		                		   currentTab=1;
		                	   }

		                   }
						
					}
				} );
		// Opens on the discover tab; since currentTab is already 0, the callback for this does not
		// restyle.
		tabAdapter.selectTab(0);
		// Must stay paired with the remove in onDestroy, or the static list keeps this fragment
		// after it is gone.
		XmppBroadcastReceiver.mListeners.add(this);
		return view;
	}
	
    @Override
    public void onDestroy() {
        super.onDestroy();
		LogUtil.logInfo(TAG, "onDestroy  ==  ");
        XmppBroadcastReceiver.mListeners.remove(this);
    }

    @Override
    public void onNetChange() {
        // Called on every network change, but the alert shows only when no network is left.
        showNetError();
    }
    /**
     * 展示网络错误提示
     */
    private void showNetError() {
        if (DeviceInfo.isNoNetwork(getActivity())) {
        	AppMsg.makeText(getActivity(), "网络好像不太好", AppMsg.STYLE_ALERT).show();
        }
    }
    
    @Override
    public void onResume() {
    	super.onResume();
		LogUtil.logInfo(TAG, "onResume  ==  ");
        MobclickAgent.onPageStart("DiscoverFragment"); //统计页面
        // isAdded guards against calling into a child that the adapter has not attached yet or has
        // removed.
        if(specialDiscoverFragment.isAdded())
        	specialDiscoverFragment.onResume();
        if(specialNewsFragment.isAdded())
        	specialNewsFragment.onResume();
    }
    
    @Override
    public void onPause() {
    	super.onPause();
		LogUtil.logInfo(TAG, "onPause  ==  ");
        MobclickAgent.onPageEnd("DiscoverFragment");
        if(specialNewsFragment.isAdded())
        specialNewsFragment.onPause();
        if(specialDiscoverFragment.isAdded())
        specialDiscoverFragment.onPause();
    }
   
}
