/*
 * Shows queue status lines in a list over the camera view and hands filter button clicks to the
 * host activity. The casts require the host to be EightMinsMainActivity. Each queue event received
 * on the main thread appends one line. The adapter outlives view recreation, so lines persist
 * while the fragment does. The bottom-stacking choice is kept in a field and reapplied whenever
 * the view is rebuilt.
 */
package cn.lanrabex.social.ui.Fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import cn.lanrabex.social.R;
import cn.lanrabex.social.library.DataCenter.eventbus.EventBusMsgEightMinLineUping;
import cn.lanrabex.social.library.DataCenter.eventbus.core.EventBus;
import cn.lanrabex.social.ui.Activity.EightMinsMainActivity;

/**
 * 8分钟排队页（第0页）：摄像头画面上的排队记录和滤镜按钮，点击由EightMinsMainActivity处理
 */
public class EightMinsLinesFragment extends Fragment {

	private ListView linesView;
	private ArrayAdapter<String> lines;
	private boolean stackFromBottom;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_eight_mins_lines, container, false);
		view.findViewById(R.id.video_filter).setOnClickListener((EightMinsMainActivity) getActivity());
		view.findViewById(R.id.chat_icon_image_filter).setOnClickListener((EightMinsMainActivity) getActivity());
		linesView = (ListView) view.findViewById(R.id.eight_min_lines);
		// The adapter is created only once, so a rebuilt view reattaches the lines already
		// collected.
		if (lines == null)
			lines = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1);
		linesView.setAdapter(lines);
		linesView.setStackFromBottom(stackFromBottom);
		// The fragment is registered only while its view exists, so queue events arriving after
		// onDestroyView are not added.
		EventBus.getDefault().register(this);
		return view;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		EventBus.getDefault().unregister(this);
	}

	/**
	 * 活动开始后新的排队记录从底部排起
	 */
	public void setStackFromBottom(boolean stackFromBottom) {
		this.stackFromBottom = stackFromBottom;
		// Before the view exists only the field is set, and onCreateView applies it later.
		if (linesView != null)
			linesView.setStackFromBottom(stackFromBottom);
	}

	public void onEventMainThread(EventBusMsgEightMinLineUping event) {
		lines.add("等待中,你前面有" + event.getContent().getLineNum() + "人排队");
	}
}
