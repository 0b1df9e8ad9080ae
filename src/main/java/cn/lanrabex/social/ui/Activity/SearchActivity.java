/*
 * Lets the user type a query, sends it to a user-relation lookup, and shows the matching users.
 * Fewer than three matches appear in a short list inside a scroll view next to recommended users;
 * more appear in a long list that fetches further pages when scrolled to its end. startSearch
 * resets paging and bumps a sequence counter before calling searchUsers, and the scroll listener
 * calls searchUsers again with the stored query while more pages remain. The asynchronous callback
 * drops stale replies, updates the shared users list, the finished flag, the next offset and
 * canLoad, and chooses which views are visible.
 */
package cn.lanrabex.social.ui.Activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import cn.lanrabex.social.R;
import cn.lanrabex.social.library.DataCenter.account.AccountManager;
import cn.lanrabex.social.library.DataCenter.contact.ContactManager;
import cn.lanrabex.social.library.DataCenter.http.IAsyncHttpResultCallback;
import cn.lanrabex.social.library.DataCenter.system.DeviceInfo;
import cn.lanrabex.social.library.Utils.LogUtil;
import cn.lanrabex.social.library.Utils.UIUtil;
import cn.lanrabex.social.library.bean.UserInfo;
import cn.lanrabex.social.library.bean.UserInfoAttention;
import cn.lanrabex.social.library.bean.UserInfoList;
import cn.lanrabex.social.ui.adapter.SearchUserAdapter;

import java.util.ArrayList;
import java.util.List;

public class SearchActivity extends BaseActivity implements TextWatcher,
		TextView.OnEditorActionListener {

	private EditText searchEdit;
	private ImageView backButton;
	private TextView deleteButton;
	private TextView searchButton;

	/**
	 * moreListView shows results when three or more remain after the host user is filtered out;
	 * littleListView shows fewer than three inside scrollView, above the recommendations.
	 */
	ListView moreListView, littleListView;
	private ListView recommendListView;

	/**
	 * searchAdapter is created only on the first page of a long result; later pages append to the
	 * same users list and just notify it.
	 */
	SearchUserAdapter searchAdapter;
	SearchUserAdapter littleAdapter;
	private SearchUserAdapter recommendAdapter;
	/**
	 * Copied from each successful reply's isFinish; when true, the scroll listener shows the
	 * end-of-list hint instead of sending a request.
	 */
	boolean finished;

	Context context2;

	String searchContent;

	ScrollView scrollView;
	ProgressBar progressBar;

	/**
	 * Shared by both result adapters and their click listeners, so a row position indexes straight
	 * into it.
	 */
	List<UserInfo> users = new ArrayList<UserInfo>();
	List<UserInfo> recommendUsers = new ArrayList<UserInfo>();
	TextView noResultText;
	RelativeLayout recommendLayout;
	private View footerView;
	protected ProgressBar footerProgressBar;
	protected TextView footerHint;
	/**
	 * Sent as the paging offset and replaced by the reply's getBegin after each non-empty page; 0
	 * marks a first page, whose reply clears users.
	 */
	int begin = 0;// 搜索的分页
	/**
	 * Blocks overlapping page requests: it goes false when a request starts and back to true on
	 * every reply, on no network, or when nothing more is left.
	 */
	boolean canLoad = true;
	/**
	 * Paging requests reuse the current value, so their replies stay valid until the next
	 * startSearch increments it.
	 */
	int searchSeq;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search_view);

		// Holds the context inherited from BaseActivity; later code uses it for inflation,
		// adapters, network checks and intents.
		context2 = this.context;

		// initListView must run first because initViews attaches listeners to the views it looks
		// up.
		initListView();
		initViews();
		// Called after initListView, which is where searchEdit is assigned.
		showSoftInput2();
	}

	@Override
	protected void initListView() {
		searchButton = (TextView) findViewById(R.id.search_text);
		backButton = (ImageView) findViewById(R.id.search_btn_back);
		searchEdit = (EditText) findViewById(R.id.et_searchtext_search);
		deleteButton = (TextView) findViewById(R.id.searchtext_delete);

		progressBar = (ProgressBar)findViewById(R.id.search_progressbar);
       	  @SuppressWarnings("deprecation")
       	int mScreenHeight = ((WindowManager)getSystemService("window")).getDefaultDisplay().getHeight();
   	// Integer arithmetic: a 1280-pixel-high display gives (1280 - 50) / 3 = 410 pixels of top
   	// padding, pushing the spinner about a third of the way down.
   	int tInt = (mScreenHeight-50)/3;
   	progressBar.setPadding(0, tInt, 0, 0);
		recommendLayout = (RelativeLayout)findViewById(R.id.recommend_user);
		moreListView = (ListView) findViewById(R.id.search_listview_more);
		littleListView = (ListView) findViewById(R.id.search_listview_little);
		recommendListView = (ListView)findViewById(R.id.recommend_listview);
		scrollView = (ScrollView)findViewById(R.id.search_scrollView);
		noResultText = (TextView)findViewById(R.id.search_no_result);
		
		// 初始化"加载更多"View
		footerView = LayoutInflater.from(context2).inflate(
						R.layout.near_loading_footer, null);
		footerProgressBar = (ProgressBar) footerView
				.findViewById(R.id.progress_bar);
		footerHint = (TextView) footerView.findViewById(R.id.loadHint);

		// Both footer parts start invisible, so the footer row takes space but shows nothing until
		// a page loads or the results end.
		footerProgressBar.setVisibility(View.INVISIBLE);
		footerHint.setVisibility(View.INVISIBLE);

		// The footer is added only to moreListView, so its count includes the footer row and
		// getCount() - 1 is the footer's position.
		moreListView.addFooterView(footerView);
		moreListView.setFooterDividersEnabled(false);

	}

	@Override
	protected void initViews() {
		searchButton.setOnClickListener(this);
		backButton.setOnClickListener(this);
		deleteButton.setOnClickListener(this);
		searchEdit.addTextChangedListener(this);
		searchEdit.setOnEditorActionListener(this);

		// 多条数据的情况
		moreListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {

						// Positions at or past the adapter's count belong to the footer, so
						// tapping the footer does nothing.
						if (position < searchAdapter.getCount()) {
							UserInfo userInfo = (UserInfo) users.get(position);
							openUserZone(userInfo);
						}
					}
				});

		// 少数几条数据
		littleListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {

						// littleListView has no footer, so every position maps directly into
						// users.
						UserInfo map = (UserInfo) users.get(position);
						openUserZone(map);
					}
				});

		recommendListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {

						// Indexes recommendUsers, which showRecommendUsers replaces with each new
						// recommendation list.
						UserInfo map = (UserInfo) recommendUsers.get(position);
						openUserZone(map);
					}
				});

		// 上拉加载更多
		moreListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				
				// scrollState 0 is the idle state, so loading is considered only after scrolling
				// stops with the footer as the last visible row.
				if (scrollState == 0 && view.getLastVisiblePosition() == view.getCount() - 1 && users != null) {
				if(canLoad){
					canLoad = false;
				// Network type 0 is treated as offline; canLoad is restored so a later scroll can
				// retry, and message 106 goes to the inherited handler.
				if (DeviceInfo.getNetworkType2(context2) == 0) {// 无网络
					canLoad = true;
					handler.sendEmptyMessage(106);
				} else {// 有网络
					Log.e("", "isFinish:" + finished);
					// searchUsers reuses the stored query and the current begin without touching
					// searchSeq, so its reply is accepted.
					if (finished == false) {// 如果还有数据
						LogUtil.logDebug("SearchActivity", "继续请求");
						// 继续请求
						searchUsers(searchContent);

						footerProgressBar.setVisibility(View.VISIBLE);
						footerHint.setVisibility(View.INVISIBLE);
					} else {// 没有数据了
						LogUtil.logDebug("SearchActivity", "没有数据了");
						footerProgressBar.setVisibility(View.INVISIBLE);
						footerHint.setVisibility(View.VISIBLE);
						footerHint.setTextColor(getResources().getColor(R.color.color_333333));
						footerHint.setText("没有更多内容了");
						canLoad = true;
					}
				}
				}else{
					// Another request is already in flight, so the footer just keeps its spinner
					// showing.
					footerProgressBar.setVisibility(View.VISIBLE);
					footerHint.setVisibility(View.INVISIBLE);
				}
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {

			}
		});
	}

	@Override
	public void afterTextChanged(Editable s) {

	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {

	}

	/**
	 * Starts UserZoneActivity with the tapped user as the "userInfo" extra; onResume later applies
	 * any relation change found in UserInfoAttention.
	 */
	public void openUserZone(UserInfo userInfo) {

		Intent intent = new Intent(context2, UserZoneActivity.class);

		intent.putExtra("userInfo", userInfo);
		startActivity(intent);

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// This local shadows the searchContent field, which only startSearch sets, so typing never
		// changes what paging requests send.
		String searchContent = searchEdit.getEditableText().toString();

		// Any text, even only spaces, enables the search button; startSearch trims it and rejects
		// an empty result.
		if (searchContent.length() > 0) {
			deleteButton.setVisibility(View.VISIBLE);
			searchButton.setEnabled(true);
			searchButton.setTextColor(getResources().getColor(R.color.color_ffffffff));
		} else {
			deleteButton.setVisibility(View.GONE);
			searchButton.setEnabled(false);
			searchButton.setTextColor(getResources().getColor(R.color.color_b3b3b3));
		}
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.search_text:
			startSearch();
			break;
		case R.id.search_btn_back:
			finish();
			break;
		case R.id.searchtext_delete:
			clearSearch();
			break;
		}
	}

	/**
	 * Setting the text to "" fires onTextChanged, which hides the delete button and disables
	 * search; the adapters are dropped so the next search builds new ones.
	 */
	private void clearSearch() {
		begin = 0;
		searchEdit.setText("");

		moreListView.setVisibility(View.GONE);
		scrollView.setVisibility(View.GONE);
		showSoftInput2();
		users.removeAll(users);
		recommendUsers.removeAll(recommendUsers);
		littleAdapter = null;
		searchAdapter = null;
		recommendAdapter = null;
	}

	/**
	 * Method which start to search.
	 */
	private void startSearch() {

		LogUtil.logError("SearchActivity", "startSearch.......");

		// The keyboard is hidden before the network check, so it closes even when the search does
		// not run.
		hideSoftInput();
		if (UIUtil.checkNetworkAvailable(this)) {
			// Resetting begin and clearing users makes the reply be handled as a first page.
			begin = 0;// 重置搜索分页
			users.clear();
			searchContent = searchEdit.getText().toString().trim();
			Log.e("mSearchContent", searchContent);

			if (TextUtils.isEmpty(searchContent)) {
				Toast.makeText(this, "搜索内容不能为空！", Toast.LENGTH_SHORT).show();
			} else {
				footerProgressBar.setVisibility(View.INVISIBLE);
				footerHint.setVisibility(View.INVISIBLE);
				littleListView.setVisibility(View.GONE);
				moreListView.setVisibility(View.GONE);
				progressBar.setVisibility(View.VISIBLE);
				// A new search always sends its request. Replies to earlier requests are then ignored.
				searchSeq++;
				// Stops the scroll listener from starting a page load until this reply arrives.
				canLoad = false;
				searchUsers(searchContent);
			}
		}
	}

	final void searchUsers(String searchContent) {
		// Captured per request and compared with searchSeq in both callbacks.
		final int seq = searchSeq;
		ContactManager.getInstance(context2).http.requestUserRelation(searchContent, begin,
				new IAsyncHttpResultCallback() {

					@Override
					public void onStart() {

					}

					@Override
					public void onSuccess(Object subData) {
						if (seq != searchSeq) {
							return;
						}
						// A first page replaces whatever rows the list held.
						if (begin == 0) {
							users.clear();// 清空List
						}
						canLoad = true;
						progressBar.setVisibility(View.GONE);
						UserInfoList userInfoList = (UserInfoList) subData;
						finished = userInfoList.isFinish();
						List<UserInfo> userinfos = userInfoList.getUsers();
						if (userinfos == null || userinfos.isEmpty()) {// 如果没数据

							// First page with nothing: the no-result text and the recommendations
							// are shown in the scroll view.
							if (begin == 0) {// 第一次查询
								moreListView.setVisibility(View.GONE);
								scrollView.setVisibility(View.VISIBLE);
								littleListView.setVisibility(View.GONE);
								noResultText.setVisibility(View.VISIBLE);
								recommendLayout.setVisibility(View.VISIBLE);// 同时展示推荐用户
								showRecommendUsers(userInfoList.getRecommendUsers());
							} else {// 上拉刷新，没有数据
								
								// A later page came back empty, so the long list stays visible
								// with the end hint in its footer.
								footerProgressBar.setVisibility(View.INVISIBLE);
								footerHint.setVisibility(View.VISIBLE);
								footerHint.setTextColor(getResources().getColor(R.color.color_333333));
								footerHint.setText("没有更多内容了");
								canLoad = true;
								scrollView.setVisibility(View.GONE);
								noResultText.setVisibility(View.GONE);
								moreListView.setVisibility(View.VISIBLE);
								if (searchAdapter != null) {
									searchAdapter.notifyDataSetChanged();
								}
						}
						} else {// 有数据

							users.addAll(userInfoList.getUsers());

							List<UserInfo> removeUsers = new ArrayList<UserInfo>();
							// The host user is removed after appending, so the count below can be
							// smaller than the reply: a reply of 3 that includes the host leaves 2
							// and picks the short list.
							for (UserInfo u : users) {
								if (u.getUserId() == AccountManager.getInstance(context)
										.getHostUserId()) {
									removeUsers.add(u);
								}
							}
							users.removeAll(removeUsers);
							noResultText.setVisibility(View.GONE);
							if (users.size() < 3) {

								moreListView.setVisibility(View.GONE);
								scrollView.setVisibility(View.VISIBLE);
								littleListView.setVisibility(View.VISIBLE);
								recommendLayout.setVisibility(View.VISIBLE);

								// A new adapter is built on each short result, and
								// setListViewHeight sizes the list to all its rows because it sits
								// inside a ScrollView.
								littleAdapter = new SearchUserAdapter(context2, users,
										littleListView);
								littleListView.setAdapter(littleAdapter);
								setListViewHeight(littleListView);

								showRecommendUsers(userInfoList.getRecommendUsers());// 同时展示推荐用户						

							} else {
								scrollView.setVisibility(View.GONE);
								moreListView.setVisibility(View.VISIBLE);
								// Later pages reuse the first page's adapter and are shown through
								// the notify below.
								if (begin == 0) {
									searchAdapter = new SearchUserAdapter(context2, users,
											moreListView);
									moreListView.setAdapter(searchAdapter);
								}
							}
							// Taken only from non-empty pages, so an empty later page leaves the
							// offset unchanged.
							begin = userInfoList.getBegin();
							if (searchAdapter != null) {
								searchAdapter.notifyDataSetChanged();
							}
						}
					}

					@Override
					public void onFailure(String error_msg, int error_code) {
						if (seq != searchSeq) {
							return;
						}
						// A failed first page hides the long list; a failed later page keeps the
						// rows already shown.
						if (begin == 0) {
							moreListView.setVisibility(View.GONE);
						}
						footerProgressBar.setVisibility(View.INVISIBLE);
						progressBar.setVisibility(View.GONE);
						handleErrorCode(error_msg, error_code);
						canLoad = true;
					}
				});
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		boolean handled = false;
		// Only the keyboard's search action starts a search; other actions return false and get
		// default handling.
		if (actionId == EditorInfo.IME_ACTION_SEARCH) {
			startSearch();
			handled = true;
		}
		return handled;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		View v = getCurrentFocus();
		// Any touch while an EditText has focus hides the keyboard, and the event is still passed
		// on normally.
		if (v != null && v instanceof EditText) {
			hideSoftInput();
			LogUtil.logError("SearchActivity", "getFocusedChild");
		}
		LogUtil.logError("SearchActivity", "dispatchTouchEvent");
		return super.dispatchTouchEvent(event);
	}

	public void showRecommendUsers(List<UserInfo> recommenders) {
		// A null list becomes empty; contains relies on UserInfo equality to drop users already in
		// the results, and the host is dropped as well.
		if (recommenders == null) {
			recommenders = new ArrayList<UserInfo>();
		}
		List<UserInfo> removeList = new ArrayList<UserInfo>();
		for (UserInfo user : recommenders) {
			if (users.contains(user)) {
				removeList.add(user);
			}
			if (user.getUserId() == AccountManager.getInstance(context)
					.getHostUserId()) {
				removeList.add(user);
			}
		}
		// The list passed in is changed in place and kept as recommendUsers.
		recommenders.removeAll(removeList);

		recommendUsers = recommenders;
		// When nothing is left, the recommendation list view keeps its current adapter and height.
		if (recommendUsers == null || recommendUsers.isEmpty()) {
			// 无数据
			return;
		}
		recommendAdapter = new SearchUserAdapter(context2, recommendUsers,
				recommendListView);
		recommendListView.setAdapter(recommendAdapter);
		setListViewHeight(recommendListView);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Any result or recommendation on screen keeps the keyboard hidden on return.
		if(!users.isEmpty()||!recommendUsers.isEmpty()){
			hideSoftInput();
		}
		// A user matching the static UserInfoAttention entry by ID gets its relation type, and the
		// entry is cleared afterwards so it is applied only once.
		if (UserInfoAttention.userInfo != null) {
			if (users != null) {
				List<UserInfo> users2 = users;
				for (UserInfo user : users2) {
					if (user.getUserId() == UserInfoAttention.userInfo.getUserId()) {
						user.setUserRelationType(UserInfoAttention.userInfo
								.getUserRelationType());
						// The short-list adapter is notified in preference to the long one when
						// both exist.
						if (littleAdapter != null) {
							littleAdapter.notifyDataSetChanged();
						} else {
							if (searchAdapter != null) {
								searchAdapter.notifyDataSetChanged();
							}
						}
					}
				}
			}

			if (recommendUsers != null) {
				List<UserInfo> users2 = recommendUsers;
				for (UserInfo user : users2) {
					if (user.getUserId() == UserInfoAttention.userInfo.getUserId()) {
						user.setUserRelationType(UserInfoAttention.userInfo
								.getUserRelationType());
						recommendAdapter.notifyDataSetChanged();
					}
				}
			}
			UserInfoAttention.userInfo = null;
		}
	}

	/**
	 * 用来动态计算ListView的高度
	 * @param listView
	 */
	public static void setListViewHeight(ListView listView) {
		// 获取ListView对应的Adapter
		ListAdapter listAdapter = listView.getAdapter();
		// Without an adapter there is nothing to measure, and the height is left as it is.
		if (listAdapter == null) {
			return;
		}
		int totalHeight = 0;
		for (int i = 0, len = listAdapter.getCount(); i < len; i++) {
			// listAdapter.getCount()返回数据项的数目
			View listItem = listAdapter.getView(i, null, listView);
			// 计算子项View 的宽高
			listItem.measure(0, 0);
			// 统计所有子项的总高度
			totalHeight += listItem.getMeasuredHeight();
		}

		ViewGroup.LayoutParams params = listView.getLayoutParams();
		// Rows plus the dividers between them: three rows of 120 pixels with 1-pixel dividers give
		// 360 + 1 × 2 = 362.
		params.height = totalHeight
				+ (listView.getDividerHeight() * (listAdapter.getCount() - 1));
		// listView.getDividerHeight()获取子项间分隔符占用的高度
		// params.height最后得到整个ListView完整显示需要的高度
		listView.setLayoutParams(params);
	}

	public void showSoftInput2() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// Flags 0 asks for the keyboard on searchEdit with no extra options.
		imm.showSoftInput(searchEdit, 0);
	}

	public void hideSoftInput() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// 隐藏软键盘
		imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
				InputMethodManager.HIDE_NOT_ALWAYS);
	}

}
