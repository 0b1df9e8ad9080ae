/*
 * Feeds a list view of blacklisted users, showing each user's photo, name, age, sex badge,
 * constellation and description in one row. getView recycles rows through a Holder stored as the
 * row's tag, and photos load through the shared ImageLoader with one set of options built in the
 * constructor. Tapping a row's "解除" text calls the SwipeListView's dismiss and records the
 * position in selectedPositions. removeItem then drops both the user and that recorded position
 * and refreshes the list.
 */
package cn.lanrabex.social.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.lanrabex.social.R;
import cn.lanrabex.social.library.bean.UserInfo;
import cn.lanrabex.social.ui.widget.swipelistView.SwipeListView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

public class BlackListAdapter extends BaseAdapter {

	private List<UserInfo> users = new ArrayList<>();
	private Context context;
	private DisplayImageOptions imageOptions;

	class Holder {
		ImageView photoView;
		TextView nameView, deleteView, ageView, constellationView, descView;
		LinearLayout sexBackground;
		ImageView sexIcon;
		View backView;
	}

	public BlackListAdapter(Context context, SwipeListView listView) {
		this.context = context;
		this.listView = listView;
		int mPhotoWidth = this.context.getResources().getDimensionPixelSize(
				R.dimen.contact_photo_width);
		// The rounded-corner radius is half the photo width, so a square photo 80 px wide gets
		// radius 40 and shows as a circle.
		imageOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.ic_stub)
				.showImageForEmptyUri(R.drawable.ic_empty)
				.showImageOnFail(R.drawable.ic_stub).cacheInMemory(true)
				.cacheOnDisk(true).considerExifParams(true)
				.displayer(new RoundedBitmapDisplayer(mPhotoWidth / 2))
				.build();
	}

	@Override
	public int getCount() {
		return users.size();
	}

	@Override
	public Object getItem(int position) {
		return users.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public boolean isEnabled(int position) {
		return true;
	}

	// 记录点击了解除的位置
	TreeSet<Integer> selectedPositions = new TreeSet<>();
	final SwipeListView listView;

	public boolean isSelected(int position) {
		return this.selectedPositions.contains(position);
	}

	/**
	 * The int argument is boxed to remove the value from the set, while List.remove(int) removes
	 * by index.
	 */
	public void removeItem(int position) {
		selectedPositions.remove(position);
		users.remove(position);
		this.notifyDataSetChanged();
	}

	/**
	 * Returns the live list, so changes made through it need notifyDataSetChanged before the view
	 * reflects them.
	 */
	public List<UserInfo> getUsers() {
		return users;
	}

	/**
	 * Stores the caller's list reference directly, so the caller and this adapter share one list.
	 */
	public void setUsers(List<UserInfo> users) {
		this.users = users;
		notifyDataSetChanged();
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		Holder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.contact_list_item, null);
			// The row is inflated without a parent, which drops the layout's own root size, so the
			// height is set here explicitly.
			convertView.setLayoutParams(new AbsListView.LayoutParams(
					AbsListView.LayoutParams.MATCH_PARENT, context.getResources()
							.getDimensionPixelSize(R.dimen.message_item_height)));
			holder = new Holder();
			holder.photoView = (ImageView) convertView
					.findViewById(R.id.photo);
			holder.nameView = (TextView) convertView.findViewById(R.id.name);
			holder.deleteView = (TextView) convertView.findViewById(R.id.tv_delete);
			holder.backView = convertView.findViewById(R.id.back);
			holder.sexBackground = (LinearLayout) convertView
					.findViewById(R.id.sex_bg);
			holder.sexIcon = (ImageView) convertView.findViewById(R.id.sex);
			holder.ageView = (TextView) convertView.findViewById(R.id.age);
			holder.constellationView = (TextView) convertView
					.findViewById(R.id.constellation);
			holder.descView = (TextView) convertView.findViewById(R.id.desc);
			convertView.setTag(holder);

		} else {
			holder = (Holder) convertView.getTag();
		}
		// Every bind, including a recycled row's, overwrites all fields so no previous user's data
		// remains.
		UserInfo user = users.get(position);
		ImageLoader.getInstance().displayImage(user.getHeadUrl(),
				holder.photoView, imageOptions);
		holder.nameView.setText(user.getNickName());
		holder.deleteView.setText("解除");
		// Appending an empty string passes text, so the value is never taken as a resource id.
		holder.ageView.setText(user.getAge() + "");
		bindSexIcon(user, holder);
		holder.constellationView.setText(user.getConstellation());
		holder.descView.setText(user.getUserDescript());
		// A new listener is attached on each bind so it captures this call's position, not the
		// recycled row's old one.
		holder.deleteView
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						listView.dismiss(position);
						selectedPositions.add(position);
					}
				});

		return convertView;
	}

	private void bindSexIcon(UserInfo user, Holder holder) {
		// A sex value of 1 picks the male icon and background; any other value, including 0, shows
		// the female style.
		if (user.getSex() == 1) { // 性别
			holder.sexIcon.setImageResource(R.drawable.male_icon);
			holder.sexBackground.setBackgroundResource(R.drawable.sex_bg_male);
		} else {
			holder.sexIcon.setImageResource(R.drawable.female_icon);
			holder.sexBackground
					.setBackgroundResource(R.drawable.sex_bg_female);
		}
	}

}
