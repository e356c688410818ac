/*
 * Shows a grid of private-space entries, one per private app tag, and hides it behind a lock
 * screen view until the user unlocks. onCreateView wires the grid adapter and lock view, then a
 * worker thread matches installed packages against the app config list, fills the browser and
 * album lists, stores them in mPrivateHotAppMap by tag and posts a grid refresh to the main
 * thread. Tapping a cell opens the album screen, launches the matched app, or offers a
 * single-choice dialog of candidates. A screen-state receiver shows the lock again, and a package
 * receiver keeps the browser list in step with installs and removals. A tutorial chain, started by
 * handler messages from the host activity, steps through guide pages until the guide is marked
 * finished.
 */
package com.bellevo.spacemultiaccounts.ui.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.jack.privatealbum.AlbumActivity;
import com.bellevo.spacemultiaccounts.HomeActivity;
import com.bellevo.spacemultiaccounts.R;
import com.bellevo.spacemultiaccounts.application.AppCloneManager;
import com.bellevo.spacemultiaccounts.model.AppConfigInfo;
import com.bellevo.spacemultiaccounts.model.PackageItem;
import com.bellevo.spacemultiaccounts.service.SecondaryAccountService;
import com.bellevo.spacemultiaccounts.ui.ViewCache;
import com.bellevo.spacemultiaccounts.ui.activity.AppLockSafeQuestionActivity;
import com.bellevo.spacemultiaccounts.ui.activity.PluginInstallActivity;
import com.bellevo.spacemultiaccounts.ui.view.AppLockScreenView;
import com.bellevo.spacemultiaccounts.ui.widget.NonScrollableGridView;
import com.bellevo.spacemultiaccounts.ui.widget.TutorialGuides;
import com.bellevo.spacemultiaccounts.ui.widget.dialog.SimpleDialog;
import com.bellevo.spacemultiaccounts.ui.widget.dragdrop.AppCell;
import com.bellevo.spacemultiaccounts.utils.AppUtils;
import com.bellevo.spacemultiaccounts.utils.DensityUtils;
import com.bellevo.spacemultiaccounts.utils.IconUtils;
import com.bellevo.spacemultiaccounts.utils.PrefUtils;
import com.bellevo.spacemultiaccounts.utils.ResourceUtils;
import com.bellevo.spacemultiaccounts.utils.ViewBoundsUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 私密分身app的管理界面
 * 
 */
public class PrivateAppFragment extends BasicFragment {

	/**
	 * Message codes handled by handler below; initView hands that handler to HomeActivity, so the
	 * host posts these to start or stop the tutorial.
	 */
	public static final int MSG_SHOW_TUTORIAL_DIALOG = 3;
	public static final int MSG_HIDE_TUTORIAL_DIALOG = 4;

	/**
	 * Request code for the safe-question screen; onActivityResult acts only on this code together
	 * with RESULT_OK.
	 */
	private static final int CODE_INIT_SAFE_QUESTION = 6; /* 初始化私密分身安全问题 */

	private View mRootView;
	private NonScrollableGridView mGridPrivateApps;
	private View mToturialBg;

	private PrivateAppGridAdapter mPkgAdapter;
	/**
	 * Used by refreshAppGrid to post grid updates from the scanning thread back to the thread that
	 * created the fragment.
	 */
	public Handler mHandler = new Handler();

	/**
	 * Set on each accepted grid tap; launchClonePrivateApp does nothing while it is -1, and the
	 * chooser dialog uses it as an index into the private app tags.
	 */
	public int mCurrentItemPosition = -1; /* 当前选中的位置，默认-1无效位置 */
	/**
	 * Row checked in the chooser dialog; -1 means no row, and the OK button then launches nothing.
	 */
	private int mDefaultCheckedItem = 0;

	// 私密分身app
	private ArrayList<PackageItem> mPrivateBrowserList;
	private ArrayList<PackageItem> mPrivateAlbumList;

	/**
	 * Maps each private app tag to its installed candidates; its size is the number of real grid
	 * cells, and cells at or beyond it are blank padding.
	 */
	private HashMap<String, ArrayList<PackageItem>> mPrivateHotAppMap;

	private TutorialGuides.Builder mBuilder = null; // 教学辅助
	private TutorialGuides.Builder mNoPrivateAppBuilder = null;
	/**
	 * Tutorial page index, 0 to 2; above 2 the chain stops. Screen-on and MSG_SHOW_TUTORIAL_DIALOG
	 * reset it to 0.
	 */
	private int mTutorialShowPages = 0; // 教学辅助已显示的页数
	private AppLockScreenView mAppLockScreenView;

	private SimpleDialog mShowPrivateAppsDialog = null; // 选择Private app对话框
	/**
	 * Set after the safe question is saved so the next onResume leaves the grid open instead of
	 * locking again; onPause clears it, so it covers one resume only.
	 */
	private boolean mFormHomeResetPassword = false; // 从私密分身设置密码返回

	private Handler handler = new Handler() {

		public void handleMessage(Message msg) {
			// HIDE dismisses the current guide; SHOW restarts the chain from the first page.
			switch (msg.what) {
			case MSG_HIDE_TUTORIAL_DIALOG:
				closeTutorialDialog();
				break;
			case MSG_SHOW_TUTORIAL_DIALOG:
				mTutorialShowPages = 0;
				firstShowTutorialGuides();
				break;
			default:
				break;
			}

		}

	};

	private void closeTutorialDialog() {
		// Parking the page at 2 and dropping the builder makes later closes harmless no-ops.
		mTutorialShowPages = 2;

		if (mBuilder != null) {
			mBuilder.dismiss();
			mBuilder = null;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 检测屏幕状态改变
		IntentFilter intentFilter = new IntentFilter();
		// Receivers are registered on mContext here and unregistered in onDestroy, so they run for
		// the fragment's whole life, not only while it is visible.
		intentFilter.addAction(Intent.ACTION_SCREEN_ON);
		intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
		mContext.registerReceiver(mReceiver, intentFilter);

		// 检测软件安装卸载
		intentFilter = new IntentFilter();
		intentFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
		intentFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
		// Package broadcasts carry a package: URI; without this data scheme the filter would match
		// none of them.
		intentFilter.addDataScheme("package");
		mContext.registerReceiver(mPackageReceiver, intentFilter);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		mContext.unregisterReceiver(mReceiver);

		mContext.unregisterReceiver(mPackageReceiver);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// initView must run before initAppData so the adapter exists when the worker's refresh is
		// posted.
		mRootView = inflater.inflate(R.layout.fragment_private_app, null);
		initView();
		initAppData();
		return mRootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
		// The tutorial backdrop never survives a resume; the grid is redrawn so badges and icons
		// reflect changes made while away.
		mToturialBg.setVisibility(View.GONE);

		if (mPkgAdapter != null) {
			mPkgAdapter.notifyDataSetChanged();
		}

		if (!mFormHomeResetPassword && PrefUtils.isPrivateGuideFinished()) {
			showAppLockScreenView();
		}
		
	}

	@Override
	public void onPause() {
		super.onPause();
		// Dialogs and tutorial popups are dismissed on pause so none stay attached to a view that
		// is no longer in front.
		mFormHomeResetPassword = false;
		PrefUtils.setPrivateTabActive(false);

		closeShowPrivateAppsDialog();
		closeTutorialDialog();

		if (mNoPrivateAppBuilder != null) {
			mNoPrivateAppBuilder.dismiss();
		}
	}

	/** 接收屏幕亮灭广播 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			switch (intent.getAction()) {
			case Intent.ACTION_SCREEN_ON:
				// Screen-on restarts the tutorial count and, once the guide is done, raises the
				// lock again; screen-off only closes a running guide.
				mTutorialShowPages = 0;
				if (PrefUtils.isPrivateGuideFinished()) {
					showAppLockScreenView();
				}
				break;
			case Intent.ACTION_SCREEN_OFF:
				closeTutorialDialog();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * When the lock is disabled the grid is shown instead; otherwise the lock covers the grid,
	 * using the white background and reset state while no safe question is stored.
	 */
	private void showAppLockScreenView() {
		if (!PrefUtils.isPrivateLockEnabled()) {
			hideAppLockScreenView();
		} else {
			mToturialBg.setVisibility(View.GONE);
			mAppLockScreenView.onShow();
			if (TextUtils.isEmpty(PrefUtils.getSafeQuestion())
					|| !PrefUtils.isSafeQuestionSet()) {
				mAppLockScreenView.setIsWhiteBackground(true);
				mAppLockScreenView.setResetStatus(true);
			} else {
				mAppLockScreenView.setIsWhiteBackground(false);
				mAppLockScreenView.setResetStatus(false);
			}
			mAppLockScreenView.setVisibility(View.VISIBLE);
			// Hiding the grid also blocks cell taps, since the grid click listener ignores clicks
			// while the grid is GONE.
			mGridPrivateApps.setVisibility(View.GONE);
		}
		// The guide ends here, with or without a lock, and is marked finished, which also stops
		// the tutorial.
		if (!PrefUtils.isPrivateGuideFinished()) {
			PrefUtils.setPrivateGuideFinished(true);
		}
	}

	private void hideAppLockScreenView() {

		mToturialBg.setVisibility(View.GONE);
		mAppLockScreenView.onHide();
		mAppLockScreenView.setVisibility(View.GONE);
		mGridPrivateApps.setVisibility(View.VISIBLE);

	}

	/** 选择私密空间app */
	private void showPrivateAppsListDialog() {
		// No chooser while the lock screen is up.
		if (mAppLockScreenView.getVisibility() == View.VISIBLE) {
			return;
		}

		// Candidates for the tapped tag; nothing happens if the list is null or the guide has not
		// finished.
		final ArrayList<PackageItem> list = AppCloneManager.getInstance().getPrivateAppCandidates(mPrivateHotAppMap, mCurrentItemPosition);
		if (list != null && PrefUtils.isPrivateGuideFinished()) {
			if (list.size() == 0) {
				/* 没有第三方app支持 */
				showNoPrivateAppToast();
			} else {

				// The title names the tapped tag; an unknown tag yields an empty name from
				// getPrivateAppName.
				String privateTag = AppCloneManager.getInstance().getPrivateAppTags().get( mCurrentItemPosition);
				mShowPrivateAppsDialog = SimpleDialog.create(mActivity);
				mShowPrivateAppsDialog.setTitleText(String.format(
						getString(R.string.appclone_check_private_app_title),
						getPrivateAppName(privateTag)));

				mShowPrivateAppsDialog.setSingleButton();
				mShowPrivateAppsDialog.setPositiveButtonText(R.string.appclone_dialog_ok);

				if (list.size() != 0) {
					View dialogLayout = LayoutInflater.from(mContext).inflate(
							R.layout.dialog_single_choice_layout, null);
					mShowPrivateAppsDialog.setCustomView(dialogLayout);
					ListView listView = (ListView) dialogLayout
							.findViewById(R.id.listView);

					final ChoiceListAdapter adapter = new ChoiceListAdapter(
							mContext, list);
					// The selection persists across dialogs in mDefaultCheckedItem. It starts at
					// 0, so the first candidate is preselected the first time, and again when the
					// kept row is past this shorter list.
					if (mDefaultCheckedItem >= list.size()) {
						mDefaultCheckedItem = 0;
					}
					adapter.setSelectedPosition(mDefaultCheckedItem);
					listView.setAdapter(adapter);
					listView.setVerticalScrollBarEnabled(false);
					listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent, View view,
								int position, long id) {
							// Tapping the checked row again unchecks it (-1); tapping another row
							// moves the check there.
							if (mDefaultCheckedItem == position) {
								mDefaultCheckedItem = -1; // 不选中
							} else {
								mDefaultCheckedItem = position;
							}
							adapter.setSelectedPosition(mDefaultCheckedItem);
						}
					});

					// 超过3条，显示3条后滑动
					if (list.size() > 3) {
						// With more than three candidates the list is capped at three 45dp rows
						// and scrolls; at density 2 that is 90px per row, 270px in all.
						listView.setLayoutParams(new LinearLayout.LayoutParams(
								LinearLayout.LayoutParams.MATCH_PARENT,
								DensityUtils.dpToPx(mContext, 45f) * 3));
					}
				}

				mShowPrivateAppsDialog.setPositiveButtonListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The dialog is dismissed first, then the checked row, if any, is
						// launched.
						closeShowPrivateAppsDialog();
						if (list.size() != 0
								&& mDefaultCheckedItem != -1) {
							PackageItem item = list
									.get(mDefaultCheckedItem);

							launchClonePrivateApp(item);
						}
					}
				});

				mShowPrivateAppsDialog.show();
			}
		}
	}

	private void closeShowPrivateAppsDialog() {
		// The reference is kept when the dialog exists but is not showing.
		if (mShowPrivateAppsDialog != null && mShowPrivateAppsDialog.isShowing()) {
			mShowPrivateAppsDialog.dismiss();
			mShowPrivateAppsDialog = null;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK
				&& requestCode == CODE_INIT_SAFE_QUESTION) {
			// A saved safe question clears the pending reset, marks the return so onResume keeps
			// the grid open, and reveals the grid; otherwise the lock stays up.
			if (PrefUtils.isSafeQuestionSet()) {
				PrefUtils.setResetPasswordPending(false);
				mFormHomeResetPassword = true;
				hideAppLockScreenView();

			} else {
				showAppLockScreenView();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**************************** 初始化及加载私密空间应用 *****************************/

	private AppLockScreenView.OnUnlockListener  mOnUnlockListener = new AppLockScreenView.OnUnlockListener() {

		@Override
		public void onUnlock() {
			// The first unlock without a safe question sends the user to set one, and the result
			// decides in onActivityResult whether the grid opens.
			if (!PrefUtils.isSafeQuestionSet()) {
				Intent intent = new Intent(mContext,
						AppLockSafeQuestionActivity.class);
				startActivityForResult(intent, CODE_INIT_SAFE_QUESTION);
			} else {
				hideAppLockScreenView();
			}
		}
	};

	private void initView() {
		if (mRootView != null) {
			mGridPrivateApps = (NonScrollableGridView) mRootView
					.findViewById(R.id.grid_private_app);
			mPkgAdapter = new PrivateAppGridAdapter();
			mGridPrivateApps.setAdapter(mPkgAdapter);
			// The host gets the adapter, grid and tutorial handler so it can refresh the grid and
			// drive the guide itself.
			if (mActivity != null && mActivity instanceof HomeActivity) {
				((HomeActivity) mActivity).setPrivateAdapter(mPkgAdapter);
				((HomeActivity) mActivity)
						.setPrivateGridView(mGridPrivateApps);
				((HomeActivity) mActivity).setPrivateHandler(handler);
			}
			mGridPrivateApps
					.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent,
								View view, int position, long id) {
							// Taps are ignored on padding cells, before the guide has finished and
							// while the lock hides the grid.
							if (position < mPrivateHotAppMap.size()
									&& PrefUtils.isPrivateGuideFinished()
									&& (mGridPrivateApps == null || mGridPrivateApps
											.getVisibility() != View.GONE)) {
								mCurrentItemPosition = position;
								String privateTag = AppCloneManager.getInstance().getPrivateAppTags().get(position);
								// The album tag opens the in-app album screen rather than a
								// matched package, recording that package as the host's current
								// launch.
								if (privateTag
										.equals("Private_Album")) {
									/* 私密相册 */
									if (mActivity != null
											&& mActivity instanceof HomeActivity) {
										((HomeActivity) mActivity)
												.setCurrentLaunchPackage("com.jack.privatealbum");
									}
									Intent intent = new Intent(mContext,
											AlbumActivity.class);
									startActivity(intent);
								} else {

									PackageItem item = AppCloneManager.getInstance()
											.getPrivateAppItem(mPrivateHotAppMap,
													position);
									// With no installed app for this tag the user picks one from
									// the chooser; otherwise the matched app starts at once.
									if (item == null) {
										showPrivateAppsListDialog();
									} else {
										launchClonePrivateApp(item);
									}
								}
							}
						}
					});

			mToturialBg = mRootView.findViewById(R.id.tutorial_bg);

			mAppLockScreenView = (AppLockScreenView) mRootView
					.findViewById(R.id.appLockScreenView);
			mAppLockScreenView.setOnUnlockListener(mOnUnlockListener);
		}

	}

	/** 启动私密分身app */
	private void launchClonePrivateApp(PackageItem item) {
		// Installed plugins are launched and marked launched; otherwise the install screen opens
		// with the package and the private flag. Either way the updated flag is cleared and the
		// package is registered with the lock monitor service.
		if (mCurrentItemPosition != -1 && item != null) {
			final String pkgName = item.mPkgName;
			if (PrefUtils.isPluginInstalled(pkgName)) {
				PrefUtils.putBoolean("key_jump_from_home_activity", true);
				if (mActivity != null
						&& mActivity instanceof HomeActivity) {
					((HomeActivity) mActivity)
							.setCurrentLaunchPackage(pkgName);
				}
				IconUtils.launchApp(pkgName, null, true,
						1);

				if (!PrefUtils.hasLaunched(pkgName)) {
					PrefUtils.setLaunched(pkgName,
							true);
				}
			} else {
				Intent intent = new Intent(mContext,
						PluginInstallActivity.class);
				intent.putExtra("key_appclone_package_name",
						item.mPkgName);
				intent.putExtra("extra_private_app", true);
				startActivity(intent);
			}
			if(PrefUtils.isPackageUpdated(item.mPkgName)) {
				PrefUtils.setPackageUpdated(item.mPkgName, false);
			}
			
			startServiceForAppLockMonitor(item.mPkgName);
		}
	}

	/******* 私密空间教学辅助功能 *********/

	private String getTutorialInfo(int position) {
		// Page 0 gives the browser text and page 1 the photo text; page 2 keeps the one-character
		// initial value.
		String result = "'";
		switch (position) {
		case 0:
			result = getString(R.string.appclone_private_guide_browser);
			break;
		case 1:
			result = getString(R.string.appclone_private_guide_photo);
			break;
		}

		return result;
	}

	/**
	 * getChildAt counts laid-out children, so this is null before the grid has drawn; pages 1 and
	 * 2 both anchor on the second cell.
	 */
	private View getShowAnchorView(int position) {
		View view = null;
		if (mGridPrivateApps != null) {
			switch (position) {
			case 0:
				view = mGridPrivateApps.getChildAt(0);
				break;
			case 1:
				view = mGridPrivateApps.getChildAt(1);
				break;
			case 2:
				view = mGridPrivateApps.getChildAt(1);
				break;
			}
		}

		return view;
	}

	private void showNoPrivateAppToast() {
		if (mGridPrivateApps == null || mActivity == null) {
			return;
		}
		// Kept in a field so onPause can dismiss it; nothing is shown if the first cell or its
		// name view is not laid out yet.
		mNoPrivateAppBuilder = new TutorialGuides.Builder(mActivity);
		View view = mGridPrivateApps.getChildAt(0);
		if (view != null) {
			View txtView = view
					.findViewById(R.id.txt_app_name);

			if (txtView != null) {
				RectF rectF = ViewBoundsUtils.getViewBounds(txtView);
				mNoPrivateAppBuilder.setAnchor(txtView, rectF);
				mNoPrivateAppBuilder.setWidth(DensityUtils.dpToPx(mContext, 200f));
				String msg = ResourceUtils
						.getString(R.string.appclone_no_private_app_toast);
				mNoPrivateAppBuilder.setText(msg).setGravity(Gravity.BOTTOM).build().show();
			}
		}
	}

	/**
	 * 第一次显示引导至私密分身浏览器
	 */
	private void firstShowTutorialGuides() {
		// The chain ends once the guide is finished or the page passes 2.
		if (PrefUtils.isPrivateGuideFinished() || mGridPrivateApps == null || mTutorialShowPages > 2) {
			return;
		}

		final View anchor = getShowAnchorView(mTutorialShowPages);
		String info = getTutorialInfo(mTutorialShowPages);

		try {
			mBuilder = new TutorialGuides.Builder(mActivity);

			// The last page uses its own layout without an arrow, raised 20 units; earlier pages
			// are 176dp wide and close on touch.
			if (mTutorialShowPages == 2) {
				mBuilder.setShowArrow(false);
				mBuilder.setContentLayout(R.layout.view_tutorial, -1);
				mBuilder.setOffsetY(-20f);
			} else {
				mBuilder.setWidth(DensityUtils.dpToPx(mContext, 176f));
				mBuilder.setDismissOnTouch(true);
			}
			if (anchor != null) {
				View textView = anchor
						.findViewById(R.id.txt_app_name);

				if (textView != null) {
					RectF desPosition = ViewBoundsUtils.getViewBounds(textView);
					mBuilder.setAnchor(textView, desPosition);
					mBuilder.setOnGuideListener(new TutorialGuides.OnGuideListener() {
						@Override
						public void onDismiss(TutorialGuides tutorialGuide) {

							// Each dismissal advances the page; with only one tag the album page
							// is skipped, so 0 goes to 2. Passing 2 calls showAppLockScreenView,
							// which marks the guide finished.
							mTutorialShowPages++;

							if (mPrivateHotAppMap.size() == 1) {
								mTutorialShowPages++; // 只有一个私密分身入口时跳过下一页
							}
							if (mTutorialShowPages <= 2) {
								firstShowTutorialGuides();
							} else {
								showAppLockScreenView();
							}
						}
					});
					// No page is shown, and the chain stops, when the anchor cell or its name view
					// is missing.
					mToturialBg.setVisibility(View.VISIBLE);
					mBuilder.setText(info).setGravity(Gravity.BOTTOM).build().show();
				}
			}

		} catch (Exception e) {
			// A failure building a page is printed and swallowed, ending the chain at that page.
			e.printStackTrace();
		}
	}

	/**
	 * 初始化私密分身
	 */
	private void initAppData() {

		// The map is prepared on the calling thread before the worker starts filling it.
		if (mPrivateHotAppMap == null) {
			mPrivateHotAppMap = new HashMap<String, ArrayList<PackageItem>>();
		} else {
			mPrivateHotAppMap.clear();
		}

		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// Installed packages are indexed by name for per-entry lookup; a null result
					// leaves the index empty, so no entry matches.
					List<PackageInfo> packageInfos = IconUtils.getInstalledPackages();
					Map<String, PackageInfo> installedPackages = new HashMap<String, PackageInfo>();
					if (null != packageInfos) {
						for (PackageInfo info : packageInfos) {
							installedPackages.put(info.packageName, info);
						}
					} else {
						packageInfos = new ArrayList<PackageInfo>();
					}

					// add the prehot apps if they are installed
					AppCloneManager.getInstance();
					mPrivateBrowserList = new ArrayList<PackageItem>();
					mPrivateAlbumList = new ArrayList<PackageItem>();

					List<AppConfigInfo> appConfigInfoList = AppCloneManager
							.getInstance().getAppConfigList();

					// Each config entry that is not ignored and is installed becomes an item in
					// the browser or album list by its tag, and each such package is registered
					// with the lock monitor service.
					for (AppConfigInfo appConfig : appConfigInfoList) {
						if (AppCloneManager.isIgnoredPackage(appConfig.pkgName)) {
							continue;
						}
						if (!IconUtils.isInstalled(appConfig.pkgName)) { // 未安装，不扫描
							continue;
						}
						PackageInfo packageInfo = installedPackages
								.get(appConfig.pkgName);
						if (packageInfo != null) {
							PackageItem item = new PackageItem(mContext,
									packageInfo);
							if ("Private_Browser"
									.equals(appConfig.appTag)) {
								mPrivateBrowserList.add(item);
							}
							if ("Private_Album"
									.equals(appConfig.appTag)) {
								mPrivateAlbumList.add(item);
							}

							startServiceForAppLockMonitor(appConfig.pkgName);
						}
					}

					// Every known tag gets a map entry even when its list is empty, so the grid
					// shows a placeholder cell per tag; unknown tags get no entry.
					for (String type : AppCloneManager.getInstance().getPrivateAppTags()) {
						if ("Private_Browser"
								.equals(type)) {
							mPrivateHotAppMap
									.put("Private_Browser",
											mPrivateBrowserList);
						} else if ("Private_Album"
								.equals(type)) {
							mPrivateHotAppMap.put(
									"Private_Album",
									mPrivateAlbumList);
						}
					}

					// Packages that already have a matched item lose their home shortcut on the
					// host.
					for (int i = 0; i < mPrivateHotAppMap
							.size(); i++) {
						PackageItem item = AppCloneManager.getInstance()
								.getPrivateAppItem(mPrivateHotAppMap, i);
						if (item != null
								&& mActivity != null
								&& mActivity instanceof HomeActivity) {
							((HomeActivity) mActivity)
									.removeShortcut(item.mPkgName);
						}
					}

					// Adapter and host are updated on the main thread via mHandler.
					refreshAppGrid();

				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}).start();
	}

	private void refreshAppGrid() {
		// Also hands the same map object to the host so it sees the tags and lists this fragment
		// fills.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mPkgAdapter != null) {
					mPkgAdapter.notifyDataSetChanged();
				}
				if (mActivity != null
						&& mActivity instanceof HomeActivity) {
					((HomeActivity) mActivity)
							.setPrivateHotAppMap(mPrivateHotAppMap);
				}
			}
		});
	}

	/**
	 * Cells are square, one quarter of the screen width, so four fit per row.
	 */
	private class PrivateAppGridAdapter extends BaseAdapter {

		private AbsListView.LayoutParams layoutParams;

		public PrivateAppGridAdapter() {
			int appGridItemSize = DensityUtils.getScreenWidth(AppUtils
					.getContext())
					/ 4;
			layoutParams = new AbsListView.LayoutParams(appGridItemSize,
					appGridItemSize);
		}

		@Override
		public int getCount() {
			// Shows at least 20 cells; above 20 the count rounds up to a multiple of 4, for
			// example 22 gives n = 2 and 24 cells, while 24 stays 24.
			int displayCount = 20;
			int size = mPrivateHotAppMap == null ? 0 : mPrivateHotAppMap
					.size();

			if (size > displayCount) {
				int n = size % 4;
				return (n == 0) ? size : size + (4 - n);
			} else {
				return displayCount;
			}
		}

		@Override
		public Object getItem(int position) {
			// Returns the position itself.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			if (convertView == null) {
				// Recycled cells are reused as is; ViewCache looks up child views on them.
				convertView = new AppCell(mContext, "tag_private_app");
			}

			ImageView imgCloned = ViewCache.findCachedView(
					convertView, R.id.img_cloned);
			ImageView imgIcon = ViewCache.findCachedView(
					convertView, R.id.img_app_icon);
			TextView txtName = ViewCache.findCachedView(
					convertView, R.id.txt_app_name);
			ImageView badge = ViewCache.findCachedView(
					convertView, R.id.img_app_icon_badge);
			View gridPrivateAppView = ViewCache.findCachedView(
					convertView, R.id.item_grid_private_app);

			// Odd and even positions alternate backgrounds, padding cells included.
			if (position % 2 != 0) {
				gridPrivateAppView
						.setBackgroundResource(R.drawable.selector_grid_private_app2);
			} else {
				gridPrivateAppView
						.setBackgroundResource(R.drawable.selector_grid_private_app);
			}

			if (position < mPrivateHotAppMap.size()) {
				String privateTag = AppCloneManager.getInstance().getPrivateAppTags().get(position);
				PackageItem item = AppCloneManager.getInstance().getPrivateAppItem(mPrivateHotAppMap,
						position);
				// No matched app: the tag's own name and icon, without the cloned marker or badge.
				// Otherwise the app's label and icon, with a badge per its preference.
				if (item == null) {
					imgCloned.setVisibility(View.INVISIBLE);
					txtName.setText(getPrivateAppName(privateTag));
					imgIcon.setBackgroundResource(getPrivateAppIcon(privateTag));
					badge.setVisibility(View.INVISIBLE);
				} else {
					imgCloned.setVisibility(View.VISIBLE);
					txtName.setText(item.mLabel);
					imgIcon.setBackground(AppUtils.getIcon(item.mPkgName));
					if (PrefUtils.shouldShowBadge(item.mPkgName)) { // 是否显示徽章
						badge.setVisibility(View.VISIBLE);
					} else {
						badge.setVisibility(View.INVISIBLE);
					}
				}
				imgIcon.setVisibility(View.VISIBLE);
				txtName.setVisibility(View.VISIBLE);
			} else {
				// Padding cells keep their background but hide all content.
				imgCloned.setVisibility(View.INVISIBLE);
				imgIcon.setVisibility(View.INVISIBLE);
				txtName.setVisibility(View.INVISIBLE);
				badge.setVisibility(View.INVISIBLE);
			}

			// Set on every bind so recycled cells stay square.
			convertView.setLayoutParams(layoutParams);

			return convertView;
		}
	}

	/**
	 * Backs the chooser dialog; selectedPosition is the single checked row, -1 for none.
	 */
	public class ChoiceListAdapter extends BaseAdapter {

		private Context context;
		private List<PackageItem> items;

		public ChoiceListAdapter(Context context, List<PackageItem> items) {
			this.context = context;
			this.items = items;
			selectedPosition = -1;
		}

		private int selectedPosition = -1;

		/**
		 * Redraws at once so only the new row shows the checked drawable.
		 */
		public void setSelectedPosition(int position) {
			selectedPosition = position;
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return items == null ? 0 : items.size();
		}

		@Override
		public Object getItem(int position) {
			return items == null ? null : items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			// Child views are looked up once per inflated row and kept in the tag holder for
			// reuse.
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(
						R.layout.dialog_install_package_item_layout, parent,
						false);
				viewHolder = new ViewHolder();
				viewHolder.nameView = (TextView) convertView
						.findViewById(R.id.item_name);
				viewHolder.iconView = (ImageView) convertView
						.findViewById(R.id.item_icon);
				viewHolder.switchView = (ImageView) convertView
						.findViewById(R.id.item_switch);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			if (items != null) {
				PackageItem item = items.get(position);
				viewHolder.nameView.setText(item.mLabel);
				viewHolder.iconView
						.setBackground(AppUtils.getIcon(item.mPkgName));
			}

			// Every row other than the selected one gets the unchecked drawable, so stale checks
			// on recycled rows are overwritten.
			if (selectedPosition == position) {
				viewHolder.switchView
						.setBackgroundResource(R.drawable.remove_checked);
			} else {
				viewHolder.switchView
						.setBackgroundResource(R.drawable.remove_unchecked);
			}

			return convertView;
		}

		class ViewHolder {
			public TextView nameView;
			public ImageView iconView;
			public ImageView switchView;
		}
	}

	/** 按私密分身类型取app名称 */
	private String getPrivateAppName(String privateTag) {
		// Unknown or null tags give an empty string.
		int nameId = 0;
		if ("Private_Browser".equals(privateTag)) {
			nameId = R.string.appclone_private_browser;
		} else if("Private_Album".equals(privateTag)){
			nameId = R.string.appclone_private_album;
		}
		return (nameId != 0) ? ResourceUtils.getString(nameId) : "";
	}

	private int getPrivateAppIcon(String privateTag) {
		// Unknown tags fall back to the browser icon.
		int iconId = 0;
		if ("Private_Browser".equals(privateTag)) {
			iconId = R.drawable.appclone_private_browser;
		} else if ("Private_Album".equals(privateTag)) {
			iconId = R.drawable.appclone_private_album;
		}
		return (iconId != 0) ? iconId : R.drawable.appclone_private_browser;
	}

	/** 启动应用锁监听服务 */
	private void startServiceForAppLockMonitor(String pkg) {
		// The package travels in an extra; the service is started through the attached activity.
		Intent i = new Intent(mContext, SecondaryAccountService.class);
		i.putExtra("add_applock_monitor_target",
				pkg);
		mActivity.startService(i);
	}

	private BroadcastReceiver mPackageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// The data string has the form package:name; the part after the first colon is kept.
			String packageName = intent.getDataString();
			// Events are ignored until the worker has created the browser list.
			if (action != null && !TextUtils.isEmpty(packageName)
					&& mPrivateBrowserList != null) {
				packageName = packageName.substring(
						packageName.indexOf(':') + 1, packageName.length());
				if (TextUtils.isEmpty(packageName)) {
					return;
				}

				switch (action) {
				case Intent.ACTION_PACKAGE_ADDED:
					// Only browser-tagged config packages are tracked, and only the first matching
					// entry is used. The map holds this same list object, so an added item shows
					// on the next redraw.
					for (AppConfigInfo config : AppCloneManager.getInstance()
							.getAppConfigList()) {
						if (config != null && config.pkgName.equals(packageName)
								&& "Private_Browser".equals(config.appTag)) {
							PackageInfo pi = AppCloneManager.getInstance()
									.getPackageInfo(packageName);
							if (pi != null) {
								PackageItem item = new PackageItem(mContext, pi);
								mPrivateBrowserList.add(item);
							}
							break;
						}
					}
					break;
				case Intent.ACTION_PACKAGE_REMOVED:
					for (AppConfigInfo config : AppCloneManager.getInstance()
							.getAppConfigList()) {
						if (config != null && config.pkgName.equals(packageName)
								&& "Private_Browser".equals(config.appTag)) {

							// Removing the package drops every item with that name from the
							// browser list.
							Iterator<PackageItem> iterator = mPrivateBrowserList.iterator();
							while (iterator.hasNext()) {
								PackageItem cloneApp = iterator.next();
								if (packageName.equals(cloneApp.mPkgName)) {
									// Removing through the iterator keeps the loop valid while the
									// list shrinks. It also clears the cloned flag for the removed
									// package, unless an update replaces it.
									if (!intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
										PrefUtils.setCloned(cloneApp.mPkgName, false);
									}
									iterator.remove();
								}
							}
							break;
						}
					}
					break;
				}
			}
		}
	};

}
