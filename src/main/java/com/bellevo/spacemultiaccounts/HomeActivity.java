/*
 * Hosts the two-tab home screen, one tab for cloned apps and one for private apps, and handles
 * what happens when an app icon is dragged onto the shortcut or delete target. Grids, adapters,
 * lists and a handler are handed in through the public setters. A long-press starts a drag, and
 * the drag controller reports its start and end to the drag handler. That handler either creates a
 * launcher shortcut or starts removal, and an enabled app is removed only after a confirmation
 * screen returns to onActivityResult. A receiver registered in onCreate and unregistered in
 * onDestroy keeps the shared lists in step with installs, and onResume runs timed cleanup, avatar
 * and associated-app work.
 */
package com.bellevo.spacemultiaccounts;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.jack.common.statistics.StatisticsAgent;
import com.jack.helper.CleanupHelper;
import com.jack.privatealbum.AlbumActivity;
import com.jack.sandbox.pm.SandboxPackageManager;
import com.bellevo.spacemultiaccounts.application.AppCloneManager;
import com.bellevo.spacemultiaccounts.application.CMApplication;
import com.bellevo.spacemultiaccounts.model.AppConfigInfo;
import com.bellevo.spacemultiaccounts.model.PackageItem;
import com.bellevo.spacemultiaccounts.service.SecondaryAccountService;
import com.bellevo.spacemultiaccounts.ui.activity.AboutActivity;
import com.bellevo.spacemultiaccounts.ui.activity.AppLockSafeQuestionActivity;
import com.bellevo.spacemultiaccounts.ui.activity.AssociatedAppActivity;
import com.bellevo.spacemultiaccounts.ui.activity.LanguageActivity;
import com.bellevo.spacemultiaccounts.ui.activity.PluginRemoveActivity;
import com.bellevo.spacemultiaccounts.ui.activity.SettingActivity;
import com.bellevo.spacemultiaccounts.ui.activity.SuggestionFeedbackActivity;
import com.bellevo.spacemultiaccounts.ui.fragment.BasicFragment;
import com.bellevo.spacemultiaccounts.ui.fragment.CloneAppFragment;
import com.bellevo.spacemultiaccounts.ui.fragment.PrivateAppFragment;
import com.bellevo.spacemultiaccounts.ui.widget.NonScrollableGridView;
import com.bellevo.spacemultiaccounts.ui.widget.PagerSlidingTabStrip;
import com.bellevo.spacemultiaccounts.ui.widget.PopupMenuHelper;
import com.bellevo.spacemultiaccounts.ui.widget.dragdrop.DragController;
import com.bellevo.spacemultiaccounts.ui.widget.dragdrop.DragItemView;
import com.bellevo.spacemultiaccounts.ui.widget.dragdrop.DragLayer;
import com.bellevo.spacemultiaccounts.ui.widget.dragdrop.ShortcutDropTarget;
import com.bellevo.spacemultiaccounts.upgrade.ui.UpgradeDialogWrapper;
import com.bellevo.spacemultiaccounts.utils.AccountUtils;
import com.bellevo.spacemultiaccounts.utils.ActivityUtils;
import com.bellevo.spacemultiaccounts.utils.AppUtils;
import com.bellevo.spacemultiaccounts.utils.DensityUtils;
import com.bellevo.spacemultiaccounts.utils.DeviceUtils;
import com.bellevo.spacemultiaccounts.utils.IconUtils;
import com.bellevo.spacemultiaccounts.utils.LogUtils2;
import com.bellevo.spacemultiaccounts.utils.PrefUtils;
import com.bellevo.spacemultiaccounts.utils.ResourceUtils;
import com.bellevo.spacemultiaccounts.utils.ViewBitmapUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class HomeActivity extends FragmentActivity {
    /**
     * Values of Message.what that drag messages carry; the drag handler branches on them.
     */
    public static final int MSG_DRAG_STARTED = 0;
    public static final int MSG_DRAG_ENDED = 1;
    /**
     * Bundle keys the drag handler reads when a drag ends: the drop result flag, the ACTION_* code
     * of the target that was hit, and the dragged package name.
     */
    public static final String KEY_DROP_RESULT = "key_drop_result";
    public static final String KEY_DROP_ACTION = "key_drop_action";
    public static final String KEY_PACKAGE_NAME = "key_package_name";
    /**
     * Drop action codes: ACTION_CREATE_SHORTCUT leads to createPluginShortcut and
     * ACTION_REMOVE_PLUGIN to confirmRemovePlugin. ACTION_NONE leads to neither, even on a
     * successful drop.
     */
    public static final int ACTION_NONE = 0;
    public static final int ACTION_CREATE_SHORTCUT = 1;
    public static final int ACTION_REMOVE_PLUGIN = 2;
    public static final String TAG = LogUtils2.getTag(HomeActivity.class);
    public static final String KEY_ASSOCIATE_APP = "key_associate_app";
    public static final String KEY_ORIGIN_APP = "key_origin_app";
    public static final String KEY_MORE_APP_LIST = "key_more_app_list";
    /**
     * Created when the activity is constructed, so it is bound to that thread's looper. The
     * upgrade check posts back to it from a worker thread, and getHandler hands it out.
     */
    public Handler mHandler = new Handler();
    AdView mAdView;
    AdRequest adRequest;
    /**
     * Shared with AdLoadListener, which calls show once loading finishes; it is loaded with the
     * request that loadBanner builds.
     */
    InterstitialAd mInterstitialAd;
    private NonScrollableGridView mGridApps;
    private NonScrollableGridView mPrivateGridApps;
    private BaseAdapter mBaseAdapter;
    private BaseAdapter mPrivateBaseAdapter;
    private View mDraggedView;
    /**
     * Package names offered for adding on the clone tab; removePlugin appends to it and the
     * plugin-installed broadcast takes entries out.
     */
    private ArrayList<String> mMoreAppList;
    /**
     * Apps on the clone tab's grid, indexed by grid position in the long-click listener and edited
     * in place by removal and install handling.
     */
    private ArrayList<PackageItem> mHotAppList;
    /**
     * Private-tab apps grouped by app tag, looked up with the tags from AppCloneManager when a
     * plugin is installed.
     */
    private HashMap<String, ArrayList<PackageItem>> mPrivateHotAppMap;
    private AppClonePaperAdapter mAppClonePaperAdapter;
    private ViewPager mViewPaper;
    private PagerSlidingTabStrip mTabPageIndicator;
    private static final int TAB_CLONE_APP = 0;
    private static final int TAB_PRIVATE_APP = 1;
    /**
     * Fragment cache keyed by tab position, so getFragment returns the same instance on repeated
     * calls.
     */
    private SparseArray<BasicFragment> mFragments = new SparseArray<>();
    /**
     * Tab titles indexed by TAB_CLONE_APP and TAB_PRIVATE_APP; the array length sets the pager's
     * page count.
     */
    private String APPCLONE_TAB_TITLE[] = {
            ResourceUtils.getString(R.string.appclone_general_app_title),
            ResourceUtils.getString(R.string.appclone_Private_app_title)
    };

    /**
     * Icon for each tab, kept in the same order and length as the titles, because the adapter
     * indexes both with the same position.
     */
    private static final int APPCLONE_TAB_ICON[] = {
            R.drawable.appclone_general_app,
            R.drawable.appclone_private_app,
    };

    private RelativeLayout mLayoutAddMoreApp;
    private RelativeLayout mLayoutSetting;

    private LinearLayout mLayoutAddshortcutAndDelete;
    private ImageView mImgDeleteAppIcon;
    private ShortcutDropTarget mLayoutAddshortcut;
    private DragLayer mDragLayer;
    private DragController mDragController;
    private ImageView mDragDeleteImageView;
    private TextView mDragDeleterTextView;
    private ObjectAnimator mAnimDeleteAppIcon;
    /**
     * Currently selected tab, updated in onPageSelected; most handlers use it to choose which
     * list, which adapter and which drag-bar styling apply.
     */
    private int mCurrentTabsPosition = 0;
    private Handler mPrivateHandler;
    /**
     * Literal string used as the reset value; onPause logs it as the app name when nothing was
     * launched since the last report.
     */
    private String mCurrentLaunchPackage = "null";

    /**
     * Adapters stored by these setters are only refreshed through notifyDataSetChanged after list
     * edits; each may be null until set, and every use checks for that.
     */
    public void setAdapter(BaseAdapter adapter) {
        mBaseAdapter = adapter;
    }

    public void setPrivateAdapter(BaseAdapter adapter) {
        mPrivateBaseAdapter = adapter;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_home);

        // The interstitial is created before loadBanner but loaded only after it, because
        // loadBanner builds the AdRequest that both ads use; before that call adRequest is still
        // null.
        mInterstitialAd = new InterstitialAd(this);
        // Must follow setContentView, since loadBanner looks up the banner container in the
        // inflated layout.
        loadBanner();
        ActivityUtils.setupWindow(this);
        boolean isFirstLaunch = PrefUtils.getBoolean("key_first_launch_app", true);
        if (isFirstLaunch) {
            PrefUtils.putBoolean("key_first_launch_app", false);
        }
        createShortCut();
        if (DeviceUtils.isSpecialDevice()) {
            AppCloneManager.getInstance().refresh();
        }
        mLayoutSetting = (RelativeLayout) findViewById(R.id.layout_setting);
        mLayoutSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                showSettingMenu();
            }
        });


        mInterstitialAd.setAdUnitId("YOUR_INTERSTITIAL_AD_UNIT_ID");
        mInterstitialAd.setAdListener(new AdLoadListener(this));
        mInterstitialAd.loadAd(adRequest);

        // The tab strip reads titles and icons from the adapter, so it is attached only after the
        // pager has its adapter; page changes are then routed to mOnPageChangeListener.
        mAppClonePaperAdapter = new AppClonePaperAdapter(getSupportFragmentManager());
        mViewPaper = (ViewPager) findViewById(R.id.pager);
        mViewPaper.setAdapter(mAppClonePaperAdapter);
        mTabPageIndicator = (PagerSlidingTabStrip) findViewById(R.id.indicator);
        mTabPageIndicator.setViewPager(mViewPaper);
        mTabPageIndicator.setOnPageChangeListener(mOnPageChangeListener);

        mLayoutAddshortcutAndDelete = (LinearLayout) findViewById(R.id.layout_add_shortcut_and_delete);
        mImgDeleteAppIcon = (ImageView) findViewById(R.id.img_delete_appicon);
        mLayoutAddshortcut = (ShortcutDropTarget) findViewById(R.id.layout_add_shortcut);
        mDragDeleteImageView = (ImageView) findViewById(R.id.layout_delete).findViewById(R.id.img_delete);
        mDragDeleterTextView = (TextView) findViewById(R.id.layout_delete).findViewById(R.id.txt_delete);
        // Controller and layer are linked both ways here, before any grid is registered through
        // setGridView.
        mDragController = new DragController(this);
        mDragLayer = (DragLayer) findViewById(R.id.drag_layer);
        mDragLayer.setDragController(mDragController);
        mDragController.setupDragLayer(mDragLayer);

        // Because a data scheme is added, only intents that carry a package URI match this filter,
        // which lets the receiver take the package name from the URI host.
        IntentFilter filter = new IntentFilter();
        filter.addAction("CMX_ACTION_PACKAGE_ADDED");
        filter.addAction("com.bellevo.doirplugin.PACKAGE_ADDED");
        filter.addAction("com.bellevo.doirplugin.PACKAGE_REMOVED");
        filter.addAction("plugin_installed without_cancel");
        filter.addDataScheme("package");
        registerReceiver(mReceiver, filter);

        // Compares the saved language choice with the configuration locale and opens the language
        // screen on a mismatch; HK is mapped to TW on both sides, so those two count as the same.
        String countryPao = getResources().getConfiguration().locale.getCountry();
        if (countryPao.equals("HK")) {
            countryPao = "TW";
        }
        if (null != countryPao && !countryPao.equals("")) {
            String currentLanguage = getApplicationContext().getSharedPreferences("language_setting", MODE_MULTI_PROCESS).getString("current_language", "");
            String country;
            if (Locale.getDefault().getCountry().equals("HK")) {
                country = "TW";
            } else {
                country = Locale.getDefault().getCountry();
            }
            String lang = Locale.getDefault().getLanguage();
            String langPao = getResources().getConfiguration().locale.getLanguage();
            // Launches when no language was saved and either the default country differs from the
            // configuration country or, for IN, the languages differ. It also launches when a
            // saved choice differs from the configuration country. Example: nothing saved, default
            // IN/hi and configuration IN/en gives a launch, while US/en against US/en does not.
            if ((currentLanguage.equals("") && (!country.equals(countryPao)
                    || (country.equals("IN") && !lang.equals(langPao))))
                    || (!currentLanguage.equals("") && !currentLanguage.equals(countryPao))) {
                LanguageActivity.launch(getApplicationContext(), true);
            }
        }

        // Starts the background service, then begins the off-thread upgrade check, whose dialog is
        // posted back through mHandler.
        startService(new Intent(this, SecondaryAccountService.class));
        asynJudgeAndShowUpgradeDialog();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {

    }

    /**
     * These setters store references handed in from outside; the activity edits the passed lists
     * in place, so their owners see the changes once the matching adapter is notified.
     */
    public void setHotAppList(ArrayList<PackageItem> mHotAppList) {
        this.mHotAppList = mHotAppList;
    }

    public void setPrivateHotAppMap(HashMap<String, ArrayList<PackageItem>> mPrivateHotAppMap) {
        this.mPrivateHotAppMap = mPrivateHotAppMap;
    }

    public void setMoreAppList(ArrayList<String> moreAppList) {
        mMoreAppList = moreAppList;
    }

    public void setLayoutAddMoreApp(RelativeLayout layout) {
        mLayoutAddMoreApp = layout;
    }

    public void setPrivateHandler(Handler hd) {
        mPrivateHandler = hd;
    }

    /**
     * Registers the clone-tab grid with the drag layer and makes a long-press start an app drag;
     * it dereferences mDragLayer, so it only works after onCreate has run.
     */
    public void setGridView(final NonScrollableGridView gridView) {
        mGridApps = gridView;
        mDragLayer.setGridView(mGridApps);
        mGridApps.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // A press past the end of the list, or before any list is set, is consumed without
                // dragging; returning true keeps the press from also acting as a click.
                if (mHotAppList == null || position >= mHotAppList.size()) {
                    return true;
                }
                PackageItem app = mHotAppList.get(position);
                DragItemView v = (DragItemView) view;
                mDragController.startDrag(view, v, app, DragController.DRAG_MODE_APP);
                // Remembered so that the drag handler and removal code can show it again
                // afterwards, and so confirmRemovePlugin can capture its icon.
                mDraggedView = view;
                HashMap<String, String> map = new HashMap<>();
                map.put("app_name", app.mPkgName);
                map.put("click_type", "6");
                map.put("action", "2");
                map.put("icon_num", "0");
                StatisticsAgent.logEvent("multiapplock_mainpage", map);

                return true;
            }
        });

    }

    /**
     * Same as setGridView for the private tab, except the pressed item comes from the tag-grouped
     * map instead of a flat list.
     */
    public void setPrivateGridView(final NonScrollableGridView gridView) {
        mPrivateGridApps = gridView;
        mDragLayer.setGridView(mPrivateGridApps);
        mPrivateGridApps.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // The bound checked here is the map's size, that is the number of tags. The item
                // itself is resolved by AppCloneManager, and a null result skips the drag but
                // still consumes the press.
                if (mPrivateHotAppMap == null || position >= mPrivateHotAppMap.size()) {
                    return true;
                }
                PackageItem app = AppCloneManager.getInstance().getPrivateAppItem(mPrivateHotAppMap, position);
                if (app != null) {
                    DragItemView v = (DragItemView) view;
                    mDragController.startDrag(view, v, app, DragController.DRAG_MODE_APP);
                    mDraggedView = view;
                    HashMap<String, String> map = new HashMap<>();
                    map.put("app_name", app.mPkgName);
                    map.put("click_type", "6");
                    map.put("action", "2");
                    map.put("icon_num", "0");
                    StatisticsAgent.logEvent("multiapplock_mainpage", map);
                }

                return true;
            }
        });
    }


    @Override
    public void onResume() {
        super.onResume();
        // Each resume runs three independent steps: a one-time associated-app screen, timed
        // cleanup and avatar refresh gated by stored timestamps, and a pass over the associated
        // app pairs.
        LogUtils2.log(TAG, "HomeActivity-->onResume");
        /**displayAssociateApp**/

        String displayAppPkg = PrefUtils.getString("key_display_associate_app", "");
        // The key is written by the pair loop at the end of this method and cleared here before
        // use. The screen therefore shows at most once per write, on the resume after the partner
        // app was installed.
        if (!TextUtils.isEmpty(displayAppPkg)) {
            PrefUtils.putString("key_display_associate_app", "");
            String associateApp = AppCloneManager.associateApps.get(displayAppPkg);
            // Shown only when a partner is registered for the app and both the app and its partner
            // are installed; the partner also gets its launcher shortcut.
            if (!TextUtils.isEmpty(associateApp) && IconUtils.isInstalled(displayAppPkg) && IconUtils.isInstalled(associateApp)) {
                Intent showIntent = new Intent(HomeActivity.this, AssociatedAppActivity.class);
                showIntent.putExtra(KEY_ORIGIN_APP, displayAppPkg);
                showIntent.putExtra(KEY_ASSOCIATE_APP, associateApp);
                startActivity(showIntent);
                addAppShortcut(associateApp);
            }
        }

        /**clean**/
        long curTime = System.currentTimeMillis();
        long lastClean = PrefUtils.getLastCleanTime();
        // 7L forces long arithmetic: 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms, one week since the
        // stored last-clean time.
        if ((curTime - lastClean) > (7L * 24 * 60 * 60 * 1000)) {
            PrefUtils.setCleanPending(false);
            CleanupHelper.clean();
        }

        /** check avatar **/
        long lastUpgradeCheck = PrefUtils.getLastUpgradeCheckTime();
        // Once more than 86,400,000 ms (one day) have passed, the timestamp is updated first. Then
        // an avatar download starts for each account of every config whose avatarState equals 2.
        if ((curTime - lastUpgradeCheck) > 60 * 60 * 24 * 1000) {
            PrefUtils.setLastUpgradeCheckTime(curTime);
            for (AppConfigInfo config : AppCloneManager.getInstance().getAppConfigList()) {
                if (config.avatarState == 2) {
                    for (String name : AccountUtils.getAccountNames(config.pkgName)) {
                        new AvatarDownloadTask(config.pkgName, name).execute();
                    }
                }
            }
        }

        /**associate monitor and install**/
        for (Map.Entry<String, String> entry : AppCloneManager.associateApps.entrySet()) {
            String origin = entry.getKey();
            String associate = entry.getValue();

            boolean originEnabled = PrefUtils.isAppEnabled(origin);
            boolean associateEnabled = PrefUtils.isAppEnabled(associate);
            // If either side of a pair is enabled, the partner is installed and enabled only when
            // the origin is enabled and pending, the partner is not yet enabled, and the partner
            // can be installed. Handled is then reset to false, and the origin is saved for
            // display on the next resume. Pairs with neither side enabled are marked handled.
            if (originEnabled || associateEnabled) {
                if (originEnabled && !associateEnabled && PrefUtils.isAppPending(origin) && IconUtils.canInstall(associate)) {
                    LogUtils2.log(TAG, "hit the install associate plugin condition, install " + associate);

                    // The install is skipped when the package is already present, but the enabled
                    // flag is set in both cases.
                    if (!IconUtils.isInstalled(associate))
                        IconUtils.install(associate);
                    PrefUtils.setAppEnabled(associate, true);
                    PrefUtils.setAssociateHandled(origin, false);
                    PrefUtils.putString("key_display_associate_app", origin);
                }
            } else {
                LogUtils2.log(TAG, origin + " and " + associate + "are not enabled, set handle associate to true");

                PrefUtils.setAssociateHandled(origin, true);
            }
        }
    }


    /**
     * Records the last launched private app so that onPause can report it.
     */
    public void setCurrentLaunchPackage(String pkgName) {
        mCurrentLaunchPackage = pkgName;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Reported only while the private tab is selected. login_status is 2 when logged in and 1
        // otherwise, and the launch package is reset to the literal string afterwards.
        if (mCurrentTabsPosition == TAB_PRIVATE_APP) {
            HashMap<String, String> map = new HashMap<>();
            map.put("app_name", mCurrentLaunchPackage);
            map.put("login_status", (PrefUtils.isLoggedIn() ? "2" : "1"));
            StatisticsAgent.logEvent("multiapplock_private_tab_info", map);
            mCurrentLaunchPackage = "null";
        }
    }

    @Override
    public void onDestroy() {
        // Pairs with the registerReceiver call in onCreate.
        if (mReceiver != null) {
            unregisterReceiver(mReceiver);
        }

        LogUtils2.log(TAG, "onDestroy");
        super.onDestroy();
    }

    /**
     * Runs on the looper of the thread that constructs the activity; drag code reaches it through
     * getDragHandler. On a drag start it shows the drop bar styled for the current tab. On a drag
     * end it either restores the grid and bar, or hands off to shortcut creation or to removal.
     */
    private Handler mDragHandler = new Handler() {
        public void handleMessage(Message msg) {
            Bundle data = msg.getData();
            if (msg.what == MSG_DRAG_ENDED) {
                String pkgName = data.getString(KEY_PACKAGE_NAME);
                boolean success = data.getBoolean(KEY_DROP_RESULT);
                int action = data.getInt(KEY_DROP_ACTION);
                LogUtils2.log(TAG, "action=" + action + " package=" + pkgName + " result=" + success);
                // After a successful shortcut drop the UI is restored before createPluginShortcut
                // runs. After a removal drop the bar and dragged view stay as they are, because
                // confirmRemovePlugin still needs the dragged view's icon and the UI is restored
                // later.
                if (success) {
                    if (action == ACTION_CREATE_SHORTCUT) {

                        if (mLayoutAddMoreApp != null && mCurrentTabsPosition == TAB_CLONE_APP) {
                            mLayoutAddMoreApp.setVisibility(View.VISIBLE);
                        }
                        mLayoutAddshortcutAndDelete.setVisibility(View.GONE);
                        if (mDraggedView != null) {
                            mDraggedView.setVisibility(View.VISIBLE);
                            mDraggedView = null;
                        }

                        createPluginShortcut(pkgName);
                    } else if (action == ACTION_REMOVE_PLUGIN) {

                        confirmRemovePlugin(pkgName);
                    }
                } else {
                    // A failed drop, whatever its action, restores the add-more button on the
                    // clone tab, hides the bar and shows the dragged view again.
                    if (mLayoutAddMoreApp != null && mCurrentTabsPosition == TAB_CLONE_APP) {
                        mLayoutAddMoreApp.setVisibility(View.VISIBLE);
                    }
                    mLayoutAddshortcutAndDelete.setVisibility(View.GONE);
                    if (mDraggedView != null) {
                        mDraggedView.setVisibility(View.VISIBLE);
                        mDraggedView = null;
                    }
                }
            } else if (msg.what == MSG_DRAG_STARTED) {

                // INVISIBLE rather than GONE, so the add-more button keeps its layout space while
                // the drag lasts.
                if (mLayoutAddMoreApp != null && mCurrentTabsPosition == TAB_CLONE_APP) {
                    mLayoutAddMoreApp.setVisibility(View.INVISIBLE);
                }
                if (mLayoutAddshortcutAndDelete != null) {
                    mLayoutAddshortcutAndDelete.setVisibility(View.VISIBLE);
                }
                if (mLayoutAddshortcutAndDelete != null) {
                    // The clone tab gets a white bar with dark delete art and the private tab a
                    // dark grey bar with white art. The add-shortcut target is offered only on the
                    // clone tab.
                    if (mCurrentTabsPosition == TAB_CLONE_APP) {
                        mLayoutAddshortcutAndDelete.setBackgroundColor(Color.parseColor("#FFFFFFFF"));
                        mDragDeleteImageView.setImageResource(R.drawable.icon_delete_black);
                        mDragDeleterTextView.setTextColor(Color.parseColor("#4A4A4A"));
                    } else {
                        mLayoutAddshortcutAndDelete.setBackgroundColor(Color.parseColor("#FF54545D"));
                        mDragDeleteImageView.setImageResource(R.drawable.icon_delete_white);
                        mDragDeleterTextView.setTextColor(Color.parseColor("#FFFFFFFF"));
                    }
                }
                if (mCurrentTabsPosition == TAB_CLONE_APP) {
                    mLayoutAddshortcut.setVisibility(View.VISIBLE);
                } else {
                    mLayoutAddshortcut.setVisibility(View.GONE);
                }
            }
        }

    };

    private ViewPager.OnPageChangeListener mOnPageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {

            mCurrentTabsPosition = position;
            // Hides any drop bar left over from a drag on the other tab.
            mLayoutAddshortcutAndDelete.setVisibility(View.GONE);

            // Tutorial messages are sent only when no PIN is set and a private handler has been
            // supplied; showing is delayed 500 ms, while hiding is sent at once.
            if (!PrefUtils.isPinEnabled()) {
                if (mPrivateHandler != null) {
                    if (position == TAB_PRIVATE_APP) {
                        mPrivateHandler.sendEmptyMessageDelayed(PrivateAppFragment.MSG_SHOW_TUTORIAL_DIALOG, 500);
                    }
                    if (position == TAB_CLONE_APP) {
                        mPrivateHandler.sendEmptyMessage(PrivateAppFragment.MSG_HIDE_TUTORIAL_DIALOG);
                    }
                }
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };


    /**
     * Supplies the two tab pages. getItem delegates to getFragment, so when the state adapter asks
     * for a page again it gets the cached instance instead of a new one.
     */
    private class AppClonePaperAdapter extends FragmentStatePagerAdapter implements PagerSlidingTabStrip.TabIconProvider {

        public AppClonePaperAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return getFragment(position);
        }

        @Override
        public int getCount() {
            return APPCLONE_TAB_TITLE.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return APPCLONE_TAB_TITLE[position];
        }

        @Override
        public int getPageIconResId(int position) {
            return APPCLONE_TAB_ICON[position];
        }

        /**
         * Tells the tab strip which tab carries the badge: the private tab.
         */
        @Override
        public int onShowTabBangeIndex() {
            return TAB_PRIVATE_APP;
        }
    }

    /**
     * Builds each tab fragment on first request and caches it in mFragments for later calls.
     */
    private BasicFragment getFragment(int position) {
        BasicFragment fragment = mFragments.get(position);
        if (fragment == null) {
            switch (position) {
                case TAB_CLONE_APP:
                    fragment = new CloneAppFragment();
                    break;
                case TAB_PRIVATE_APP:
                    fragment = new PrivateAppFragment();
                    break;
            }
            mFragments.put(position, fragment);
        }
        return fragment;
    }

    /**
     * Request code 1 is the one confirmRemovePlugin uses for the removal screen; any other result
     * goes straight to the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK && requestCode == 1) {

            // The result carries whether to remove, whether to also clear data, and the package,
            // under the same key used to launch the screen.
            boolean shouldRemove = data.getBooleanExtra("key_remove_confirm", false);
            boolean shouldClearData = data.getBooleanExtra("key_clear_data", false);
            String pkgName = data.getStringExtra("key_appclone_package_name");
            // Stops the wobble started in confirmRemovePlugin and restores the bar, the add-more
            // button and the dragged view, whether or not removal was confirmed.
            if (mAnimDeleteAppIcon != null) {
                mAnimDeleteAppIcon.cancel();
            }
            mImgDeleteAppIcon.setVisibility(View.GONE);
            mLayoutAddshortcutAndDelete.setVisibility(View.GONE);
            if (mCurrentTabsPosition == TAB_CLONE_APP && mLayoutAddMoreApp != null) {
                mLayoutAddMoreApp.setVisibility(View.VISIBLE);
            }
            if (mDraggedView != null) {
                mDraggedView.setVisibility(View.VISIBLE);
                mDraggedView = null;
            }

            if (shouldRemove) {
                LogUtils2.log(TAG, "clear data = " + shouldClearData);
                LogUtils2.log(TAG, "package = " + pkgName);
                // Data is cleared before removePlugin uninstalls the package; a RemoteException is
                // only printed, and removal goes on.
                if (shouldClearData) {
                    try {
                        SandboxPackageManager.getInstance().clearAppData(pkgName, 0);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
                removePlugin(pkgName);
            } else {
                LogUtils2.log(TAG, "remove plugin canceled");
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * An enabled app needs confirmation: a copy of the dragged icon wobbles over the delete target
     * while the confirmation screen is open, and onActivityResult finishes the job. An app that is
     * not enabled is removed at once, and the drag UI is restored here.
     */
    public void confirmRemovePlugin(String pkgName) {

        if (PrefUtils.isAppEnabled(pkgName)) {
            mImgDeleteAppIcon.setVisibility(View.VISIBLE);
            // Relies on mDraggedView still being set, which the drag handler keeps in place for
            // removal drops.
            Bitmap icon = ViewBitmapUtils.captureView(mDraggedView.findViewById(R.id.img_app_icon));
            mImgDeleteAppIcon.setImageBitmap(icon);
            // The copy is 60 dp square and placed at the bottom, with a left margin of the delete
            // icon's screen x minus 18 dp and a bottom margin of 55 dp. For example, an icon at x
            // = 500 px on a 2× screen gives 500 − 36 = 464 px.
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(DensityUtils.dpToPx(this, 60f), DensityUtils.dpToPx(this, 60f), Gravity.BOTTOM);
            int location[] = new int[2];
            findViewById(R.id.layout_delete).findViewById(R.id.img_delete).getLocationOnScreen(location);
            params.setMargins(location[0] - DensityUtils.dpToPx(this, 18f), 0, 0, DensityUtils.dpToPx(this, 55f));
            mImgDeleteAppIcon.setLayoutParams(params);
            // Rotates between −4 and 4 degrees every 100 ms, reversing without end until
            // onActivityResult cancels it.
            mAnimDeleteAppIcon = new ObjectAnimator();
            mAnimDeleteAppIcon.setDuration(100);
            mAnimDeleteAppIcon.setRepeatMode(ValueAnimator.REVERSE);
            mAnimDeleteAppIcon.setRepeatCount(ValueAnimator.INFINITE);
            mAnimDeleteAppIcon.setPropertyName("rotation");
            mAnimDeleteAppIcon.setTarget(mImgDeleteAppIcon);
            mAnimDeleteAppIcon.setFloatValues(-4f, 4f);
            mAnimDeleteAppIcon.start();

            Intent intent = new Intent(HomeActivity.this, PluginRemoveActivity.class);
            intent.putExtra("key_appclone_package_name", pkgName);
            startActivityForResult(intent, 1);
        } else {
            removePlugin(pkgName);

            if (mLayoutAddMoreApp != null && mCurrentTabsPosition == TAB_CLONE_APP) {
                mLayoutAddMoreApp.setVisibility(View.VISIBLE);
            }
            mLayoutAddshortcutAndDelete.setVisibility(View.GONE);

            if (mDraggedView != null) {
                mDraggedView.setVisibility(View.VISIBLE);
                mDraggedView = null;
            }
        }


    }

    /**
     * Adds a smart banner to the adLinear container and keeps the built request in adRequest for
     * the interstitial; it must run after setContentView.
     */
    void loadBanner() {
        mAdView = new AdView(this);
        mAdView.setAdSize(AdSize.SMART_BANNER);
        mAdView.setAdUnitId("YOUR_BANNER_AD_UNIT_ID");
        adRequest = new AdRequest.Builder().build();

        mAdView.loadAd(adRequest);
        mAdView.invalidate();
        LinearLayout llAdview = (LinearLayout) findViewById(R.id.adLinear);

        llAdview.addView(mAdView);
    }

    /**
     * Takes a package off the home screen. It edits the clone-tab lists or refreshes the private
     * adapter, updates flags, tells the service to stop monitoring, uninstalls the package from
     * the sandbox, broadcasts a clear request, removes the launcher shortcut and logs the event.
     */
    public void removePlugin(String pkgName) {
        LogUtils2.log(TAG, "remove plugin " + pkgName);

        // On the clone tab the item leaves the grid list and goes back onto the more-apps list.
        if (mCurrentTabsPosition == TAB_CLONE_APP) {
            removeAppFromPackageInfoList(mHotAppList, pkgName);
            if (mBaseAdapter != null) {
                mBaseAdapter.notifyDataSetChanged();
            }
            if (mMoreAppList != null) {
                mMoreAppList.add(pkgName);
            }
        }

        if (mCurrentTabsPosition == TAB_PRIVATE_APP && mPrivateBaseAdapter != null) {
            mPrivateBaseAdapter.notifyDataSetChanged();
        }


        // The count is decremented only when the app is not marked enabled at this point, and
        // Math.max keeps it at zero or above: a count of 0 stays 0.
        if (!PrefUtils.isAppEnabled(pkgName)) {
            int appCount = PrefUtils.getAppCount();
            PrefUtils.setAppCount(Math.max(0, appCount - 1));
        }
        PrefUtils.setAppEnabled(pkgName, false);
        // Leaves the app disabled, pending and removed; createPluginShortcut later clears the
        // pending flag when it finds the removed flag set.
        PrefUtils.setAppPending(pkgName, true);
        PrefUtils.setAppRemoved(pkgName, true);
        Intent serviceIntent = new Intent(HomeActivity.this, SecondaryAccountService.class);
        // The extra's name tells the service which monitor to drop: the app-lock monitor for
        // cloned apps, the app monitor otherwise.
        if (AppCloneManager.getInstance().isAppCloned(pkgName)) {
            serviceIntent.putExtra("remove_applock_monitor_target", pkgName);
        } else {
            serviceIntent.putExtra("remove_app_monitor_target", pkgName);
        }
        startService(serviceIntent);
        try {
            // A failed uninstall call is only printed; the clear broadcast and the shortcut
            // removal still run.
            SandboxPackageManager.getInstance().uninstallPackage(pkgName);
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        Intent i = new Intent("com.secondaccount.intent.action.ClearApp");
        i.putExtra("key_appclone_package_name", pkgName);
        HomeActivity.this.sendBroadcast(i);
        removeShortcut(pkgName);

        HashMap<String, String> map = new HashMap<>();
        map.put("app_name", pkgName);
        map.put("click_type", "4");
        map.put("action", "2");
        map.put("icon_num", "0");
        StatisticsAgent.logEvent("multiapplock_mainpage", map);

    }

    /**
     * Asks the launcher to delete the shortcut whose name is built as prefix + app label + suffix,
     * the same pattern addAppShortcut uses when it creates one.
     */
    public void removeShortcut(String pkgName) {
        Intent intent = new Intent();
        intent.setClassName(getPackageName(), LaunchDelegateActivity.class.getName());
        intent.setAction("android.intent.action.MAIN");

        Intent delIntent = new Intent("com.android.launcher.action.UNINSTALL_SHORTCUT");
        delIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(R.string.app_shortcut_prefix) + AppUtils.getAppLabel(pkgName) + getString(R.string.app_shortcut_suffix));
        delIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent);
        delIntent.putExtra("duplicate", true);
        getBaseContext().sendBroadcast(delIntent);
    }

    public Handler getDragHandler() {
        return mDragHandler;
    }

    /**
     * Called after a successful drop on the shortcut target. A first-time enable installs the
     * package if needed, marks the shortcut pending and starts monitoring, without adding the
     * shortcut here. An app that is already enabled gets its shortcut immediately.
     */
    public void createPluginShortcut(String pkgName) {


        LogUtils2.log(TAG, "create plugin shortcut" + pkgName);

        // Set first, so that the next addAppShortcut that runs shows the success toast and clears
        // the flag.
        PrefUtils.setToastPending(true);
        if (!PrefUtils.isAppEnabled(pkgName)) {
            PrefUtils.setAppEnabled(pkgName, true);
            if (mCurrentTabsPosition == TAB_CLONE_APP && mBaseAdapter != null) {
                mBaseAdapter.notifyDataSetChanged();
            }
            if (mCurrentTabsPosition == TAB_PRIVATE_APP && mPrivateBaseAdapter != null) {
                mPrivateBaseAdapter.notifyDataSetChanged();
            }
            // An app that was removed earlier has its pending flag cleared when it is enabled
            // again.
            if (PrefUtils.isAppRemoved(pkgName)) {
                PrefUtils.setAppPending(pkgName, false);
            }
            if (!IconUtils.isInstalled(pkgName)) {
                IconUtils.install(pkgName);
            }
            PrefUtils.setAppShortcutPending(pkgName, true);

            startServiceForAppMonitor(pkgName);
        } else {

            LogUtils2.log(TAG, "add app shortcut for " + pkgName + " immediately by user.");
            // add shortcut immediately when enabled by user
            addAppShortcut(pkgName);
        }


        HashMap<String, String> map = new HashMap<>();
        map.put("app_name", pkgName);
        map.put("click_type", "5");
        map.put("action", "2");
        map.put("icon_num", "0");
        StatisticsAgent.logEvent("multiapplock_mainpage", map);
    }


    /**
     * Finds the last item whose package name matches and removes only that one; a null list or no
     * match leaves everything unchanged.
     */
    private void removeAppFromPackageInfoList(List<PackageItem> list, String packageName) {
        PackageItem packageItem = null;
        if (list != null) {
            for (PackageItem item : list) {
                if (item.mPkgName.equals(packageName)) {
                    packageItem = item;
                }
            }
        }
        if (packageItem != null) {
            list.remove(packageItem);
        }
    }


    public Handler getHandler() {
        return mHandler;
    }

    /**
     * Takes the package name from the intent's URI host. Of the four registered actions, only the
     * plugin-added and plugin-installed ones act here.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            LogUtils2.log(TAG, "package action = " + action);
            String pkgName = intent.getData().getHost();
            LogUtils2.log(TAG, "package name = " + pkgName);

            if (action.equals("CMX_ACTION_PACKAGE_ADDED")) {

            } else if (action.equals("com.bellevo.doirplugin.PACKAGE_ADDED")) {

                // Re-adds the launcher shortcut only if one was recorded as added for this
                // package.
                if (PrefUtils.isShortcutAdded(pkgName)) {
                    LogUtils2.log(TAG, "add app shortcut when receive " + action + " for " + pkgName);
                    addAppShortcut(pkgName);
                }
            } else if (action.equals("com.bellevo.doirplugin.PACKAGE_REMOVED")) {


            } else if (action.equals("plugin_installed without_cancel")) {

                // On the clone tab the app is added to the grid list when absent and not hidden,
                // then taken off the more-apps list. The grid is refreshed and scrolled to the
                // end, and the shortcut is re-added if one was recorded. Nothing happens unless
                // the grid, the adapter and both lists are set.
                if (mCurrentTabsPosition == TAB_CLONE_APP) {
                    if (mGridApps == null || mBaseAdapter == null || mHotAppList == null || mMoreAppList == null) {
                        return;
                    }
                    boolean exist = false;
                    // The scan has no break, so it always walks the whole list.
                    for (PackageItem app : mHotAppList) {
                        if (app.mPkgName.equals(pkgName)) {

                            LogUtils2.log(TAG, pkgName + " already in hot app list");

                            exist = true;
                        }
                    }
                    if (!exist) {
                        try {
                            PackageInfo pkgInfo = getPackageManager().getPackageInfo(pkgName, 0);
                            if (null != pkgInfo &&
                                    !AppCloneManager.isAppHidden(pkgInfo.packageName)) {
                                mHotAppList.add(new PackageItem(HomeActivity.this, pkgInfo));

                                LogUtils2.log(TAG, "add new enabled app " + pkgName);
                            }
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                    if (mMoreAppList != null) {
                        String remove = null;
                        for (String app : mMoreAppList) {
                            if (app.equals(pkgName)) {
                                remove = app;
                                break;
                            }
                        }
                        if (remove != null) {
                            mMoreAppList.remove(remove);
                        }
                    }

                    mBaseAdapter.notifyDataSetChanged();
                    // Scrolls to the position equal to the list size, one past the last item.
                    mGridApps.smoothScrollToPosition(mHotAppList.size());

                    if (PrefUtils.isShortcutAdded(pkgName)) {
                        LogUtils2.log(TAG, "add app shortcut when receive " + action + " for " + pkgName);
                        addAppShortcut(pkgName);
                    }
                } else {
                    // On the private tab the target tag starts as the config's appTag and is
                    // replaced by the tag of any list already holding the package. A new item is
                    // added only when the package is absent, the tag is non-empty and that tag's
                    // list exists. The adapter is refreshed in every case.
                    if (null == mPrivateHotAppMap || null == mPrivateBaseAdapter) {
                        return;
                    }
                    AppConfigInfo config = AppCloneManager.getInstance().getAppConfigs().get(pkgName);
                    String key = config == null ? "" : config.appTag;
                    boolean exist = false;
                    for (String privateTag : AppCloneManager.getInstance().getPrivateAppTags()) {

                        ArrayList<PackageItem> packageItems = mPrivateHotAppMap.get(privateTag);
                        if (null != packageItems) {
                            for (PackageItem app : packageItems) {
                                if (app.mPkgName.equals(pkgName)) {

                                    LogUtils2.log(TAG, pkgName + " already in hot private app list");

                                    // The break leaves only the inner loop; the remaining tags are
                                    // still scanned, and a later match would overwrite key.
                                    exist = true;
                                    key = privateTag;
                                    break;
                                }
                            }
                        }
                    }
                    if (!exist && !TextUtils.isEmpty(key)) {
                        try {
                            PackageInfo pkgInfo = getPackageManager().getPackageInfo(pkgName, 0);
                            if (null != pkgInfo &&
                                    !AppCloneManager.isAppHidden(pkgInfo.packageName)) {
                                ArrayList<PackageItem> infos = mPrivateHotAppMap.get(key);
                                if (null != infos) {
                                    infos.add(new PackageItem(HomeActivity.this, pkgInfo));
                                }
                            }
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                    mPrivateBaseAdapter.notifyDataSetChanged();
                }
            }
        }
    };


    /**
     * Builds the popup with item ids 0–4 matching the switch cases; the forgot-password item, id
     * 3, is added only on the private tab.
     */
    private void showSettingMenu() {
        List<PopupMenuHelper.PopupMenuItem> menuList = new ArrayList<PopupMenuHelper.PopupMenuItem>();
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = null;

                switch (v.getId()) {
                    case 0:
                        intent = new Intent(HomeActivity.this, SettingActivity.class);
                        break;
                    case 1:
                        intent = new Intent(HomeActivity.this, SuggestionFeedbackActivity.class);
                        break;
                    case 2:
                        intent = new Intent(HomeActivity.this, AlbumActivity.class);
                        break;
                    case 3:
                        // Id 3 opens the question screen in reset mode only when a safety question
                        // exists; otherwise no intent is built, and the menu just closes.
                        if (PrefUtils.isSafeQuestionSet()) {
                            intent = new Intent(HomeActivity.this, AppLockSafeQuestionActivity.class);
                            intent.putExtra("title", getString(R.string.al_change_security_question));
                            intent.putExtra("password_reset", true);
                        }
                        break;
                    case 4:
                        intent = new Intent(HomeActivity.this, AboutActivity.class);
                        break;
                    default:
                        break;
                }
                if (intent != null) {
                    try {
                        startActivity(intent);
                    } catch (Throwable e) {
                        // Dismisses before rethrowing, so a failed start does not leave the popup
                        // on screen.
                        PopupMenuHelper.dismiss();
                        throw e;
                    }
                }
                PopupMenuHelper.dismiss();
            }
        };

        menuList.add(new PopupMenuHelper.PopupMenuItem(0, getString(R.string.menu_Setting), clickListener));
        menuList.add(new PopupMenuHelper.PopupMenuItem(1, getString(R.string.menu_feedback), clickListener));
        menuList.add(new PopupMenuHelper.PopupMenuItem(2, getString(R.string.menu_faq), clickListener));
        if (mCurrentTabsPosition == TAB_PRIVATE_APP) {
            menuList.add(new PopupMenuHelper.PopupMenuItem(3, getString(R.string.menu_forgot_password), clickListener));
        }
        menuList.add(new PopupMenuHelper.PopupMenuItem(4, getString(R.string.menu_about), clickListener));

        PopupMenuHelper.show(mLayoutSetting, menuList);


    }

    /* ================= create shortcut ============= */
    private void createShortCut() {
        // Three outcomes. A shortcut is sent when isNeedShortcut says so. An authority matching
        // the second checked vendor's launcher gets nothing more. Otherwise a shortcut is sent
        // while no prompt has been recorded, and only if the launcher database shows none yet.
        String launcherAuthority = getAuthorityFromPermission(getApplicationContext());

        if (isNeedShortcut(launcherAuthority)) {
            addShortcut();
        } else if (launcherAuthority != null &&
                launcherAuthority.contains("huawei") && launcherAuthority.contains("launcher")) {
        } else {
            if (!PrefUtils.isShortcutPrompted()) {
                if (!hasInstallShortcut(launcherAuthority)) {
                    addShortcut();
                }
            }
        }
    }

    /**
     * True only when a launcher authority exists and contains launcher plus one of the checked
     * vendor substrings, and the saved version name is non-empty and differs from the installed
     * one. It saves the current version on every call, so a later call with the same install
     * returns false. Example: saved 1.0 and installed 1.1 gives true, while an empty saved name on
     * first run gives false.
     */
    private boolean isNeedShortcut(String authority) {
        String currVersionName = "";
        String oldVersionName = PrefUtils.getSavedVersionName();
        try {
            currVersionName = getApplicationContext().getPackageManager().getPackageInfo(AppUtils.getContext().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        PrefUtils.setVersionName(currVersionName);
        return (authority != null &&
                (authority.contains("sec") && authority.contains("launcher")
                        || authority.contains("huawei") && authority.contains("launcher")))
                && !currVersionName.equals(oldVersionName) && !oldVersionName.equals("");
    }

    /**
     * Broadcasts a launcher request for a main-screen shortcut to this activity, with the app name
     * and icon; duplicate false asks the launcher not to add a second one.
     */
    private void addShortcut() {
        Intent shortcutIntent = new Intent(
                "com.android.launcher.action.INSTALL_SHORTCUT");
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setClass(this, HomeActivity.class);

        shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent);
        shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(R.string.app_name));
        shortcutIntent.putExtra("duplicate", false);
        Intent.ShortcutIconResource shortcutIconResource =
                Intent.ShortcutIconResource.fromContext(
                        getApplicationContext(), R.drawable.main_icon);
        shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
                shortcutIconResource);
        sendBroadcast(shortcutIntent);
        PrefUtils.setShortcutCreated(true);
    }

    /**
     * Looks for an existing favorite titled with either the English or the Chinese app name in the
     * launcher's favorites provider. Without a known authority the URI is chosen by SDK level:
     * below 8 launcher, below 19 launcher2, otherwise launcher3.
     */
    private boolean hasInstallShortcut(String authority) {
        String url;
        if (authority == null) {
            if (getSystemVersion() < Build.VERSION_CODES.FROYO) {
                url = "content://com.android.launcher.settings/favorites?notify=true";
            } else if (getSystemVersion() < Build.VERSION_CODES.KITKAT) {
                url = "content://com.android.launcher2.settings/favorites?notify=true";
            } else {
                url = "content://com.android.launcher3.settings/favorites?notify=true";
            }
        } else {
            url = "content://" + authority + "/favorites?notify=true";
        }

        ContentResolver resolver = getContentResolver();
        Cursor cursor_en = null;
        Cursor cursor_cn = null;
        try {
            cursor_en = resolver.query(Uri.parse(url), null, "title=?", new String[]{"AppClone"}, null);
            cursor_cn = resolver.query(Uri.parse(url), null, "title=?", new String[]{"开小号"}, null);
        } catch (Exception e) {
            e.printStackTrace();
            // If a query throws, the shortcut is recorded as created and true is returned, so the
            // caller does not add one.
            PrefUtils.setShortcutCreated(true);
            return true;
        }

        // A cursor that can move to its first row means a match; both cursors are closed before
        // returning.
        boolean getEN = cursor_en != null && cursor_en.moveToFirst();

        boolean getCN = cursor_cn != null && cursor_cn.moveToFirst();

        if (cursor_en != null)
            cursor_en.close();
        if (cursor_cn != null)
            cursor_cn.close();
        return getEN || getCN;
    }

    /**
     * Returns the authority of the first provider, across installed packages, whose read
     * permission contains both launcher and READ_SETTINGS, and null when none does. createShortCut
     * uses the result for both shortcut checks.
     */
    public static String getAuthorityFromPermission(Context context) {
        List<PackageInfo> packInfos = context.getPackageManager().getInstalledPackages(PackageManager.GET_PROVIDERS);
        if (packInfos != null) {
            for (PackageInfo info : packInfos) {
                if (info != null) {
                    ProviderInfo[] providers = info.providers;
                    if (providers != null) {
                        for (ProviderInfo provider : providers) {
                            if (provider != null) {
                                String readPermission = provider.readPermission;
                                if (readPermission != null && readPermission.contains("launcher") && readPermission.contains("READ_SETTINGS"))
                                    return provider.authority;
                            }
                        }
                    }
                }
            }
        }
        return null;
    }

    private static int getSystemVersion() {
        return Build.VERSION.SDK_INT;
    }

    /**
     * This helper and the next differ only in the extra's name, which tells the service which kind
     * of monitor to add.
     */
    private void startServiceForAppMonitor(String pkgName) {
        Intent serviceIntent = new Intent(this, SecondaryAccountService.class);
        serviceIntent.putExtra("add_app_monitor_target", pkgName);
        startService(serviceIntent);
    }

    private void startServiceForAppLockMonitor(String pkgName) {
        Intent serviceIntent = new Intent(this, SecondaryAccountService.class);
        serviceIntent.putExtra("add_applock_monitor_target", pkgName);
        startService(serviceIntent);

    }

    /**
     * Checks on a new thread whether an upgrade dialog is due. Only if it is, the showing is
     * posted to mHandler so that the dialog is built on the activity's thread.
     */
    private void asynJudgeAndShowUpgradeDialog() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                final UpgradeDialogWrapper upgradeDialogWrapper = UpgradeDialogWrapper.getInstance();
                if (upgradeDialogWrapper.shouldShowUpgradeDialog()) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {

                            upgradeDialogWrapper.showUpgradeDialog(HomeActivity.this);

                        }
                    });
                }
            }
        });
        thread.start();
    }

    /**
     * Static, so broadcast and resume paths can call it without an instance, and it uses the
     * application context throughout. It acts only for an empty package name or one that
     * AppCloneManager does not report as cloned, and otherwise does nothing.
     */
    public static void addAppShortcut(final String packageName) {
        LogUtils2.log(TAG, "add shortcut for " + packageName);
        if (TextUtils.isEmpty(packageName) || !AppCloneManager.getInstance().isAppCloned(packageName)) {
            Context targetContext = AppUtils.getContext();

            Intent templateIntent = new Intent(Intent.ACTION_MAIN);
            // The shortcut opens LaunchDelegateActivity with the package name attached under the
            // same key that is used across this activity.
            templateIntent.putExtra("key_appclone_package_name", packageName);
            templateIntent.setClassName(CMApplication.getInstance().getPackageName(), LaunchDelegateActivity.class.getName());


            Intent intent = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
            intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, templateIntent);
            intent.putExtra(Intent.EXTRA_SHORTCUT_NAME,

                    targetContext.getString(R.string.app_shortcut_prefix) +
                            AppUtils.getAppLabel(packageName) + targetContext.getString(R.string.app_shortcut_suffix));

            Bitmap icon = generatorShortcutIcon(AppUtils.getIcon(packageName));
            intent.putExtra(Intent.EXTRA_SHORTCUT_ICON, icon);
            intent.putExtra("duplicate", false);

            targetContext.sendBroadcast(intent);

            // The toast appears only when createPluginShortcut has set the pending flag; clearing
            // the flag keeps it from showing again.
            if (PrefUtils.isToastPending()) {
                Toast.makeText(targetContext, R.string.app_shortcut_create_success, Toast.LENGTH_SHORT).show();
                PrefUtils.setToastPending(false);
            }

            Intent serviceIntent = new Intent(targetContext, SecondaryAccountService.class);
            serviceIntent.putExtra("shortcut_added", packageName);

            targetContext.startService(serviceIntent);

            // Records the shortcut as added, which the install broadcasts check before re-adding,
            // and clears the pending mark set by createPluginShortcut.
            PrefUtils.setShortcutAdded(packageName, true);
            PrefUtils.setAppShortcutPending(packageName, false);
        }
    }

    /**
     * Composes a square icon of the system app-icon size in three layers: a white frame inset 2
     * px, the app icon inset 20 px, and a country-specific frame across the whole square. For a 96
     * px icon size the white frame fills 2 to 94 and the app art 20 to 76, a 56 px square.
     */
    private static Bitmap generatorShortcutIcon(Drawable icon) {
        int iconWH = (int) AppUtils.getContext().getResources().getDimension(android.R.dimen.app_icon_size);
        Bitmap resultIcon = Bitmap.createBitmap(iconWH, iconWH, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(resultIcon);
        Paint paint = new Paint();
        paint.setDither(true);
        paint.setFilterBitmap(true);
        Bitmap mFrameBitmap = ((BitmapDrawable) AppUtils.getContext().getResources().
                getDrawable(R.drawable.frame_bg_white)).getBitmap();
        canvas.drawBitmap(mFrameBitmap, new Rect(0, 0, mFrameBitmap.getWidth(), mFrameBitmap.getHeight()),
                new Rect(2, 2, iconWH - 2, iconWH - 2), paint);

        // For a layered icon every BitmapDrawable layer is drawn into the same inset rectangle, in
        // layer order, and other layer types are skipped. Any other icon must be a BitmapDrawable,
        // or the cast throws ClassCastException.
        if (icon instanceof LayerDrawable) {
            LayerDrawable adaptiveIcon = (LayerDrawable) icon;
            int n = adaptiveIcon.getNumberOfLayers();
            for (int i = 0; i < n; i++) {
                Drawable drawable = adaptiveIcon.getDrawable(i);
                if (drawable instanceof BitmapDrawable) {
                    Bitmap iconBitmap = ((BitmapDrawable) drawable).getBitmap();
                    canvas.drawBitmap(iconBitmap, new Rect(0, 0, iconBitmap.getWidth(), iconBitmap.getHeight()),
                            new Rect(20, 20, iconWH - 20, iconWH - 20), paint);
                }
            }
        } else {
            Bitmap iconBitmap = ((BitmapDrawable) icon).getBitmap();
            canvas.drawBitmap(iconBitmap, new Rect(0, 0, iconBitmap.getWidth(), iconBitmap.getHeight()),
                    new Rect(20, 20, iconWH - 20, iconWH - 20), paint);
        }

        // Uses the resource configuration's country and falls back to the default locale when it
        // is empty; only CN selects frame_cn, and every other country gets frame_en.
        String country = AppUtils.getContext().getResources().getConfiguration().locale.getCountry();
        if (null == country || country.equals("")) {
            country = Locale.getDefault().getCountry();
        }
        BitmapDrawable frame;
        if (country.equals("CN")) {
            frame = (BitmapDrawable) AppUtils.getContext().getResources().getDrawable(R.drawable.frame_cn);
        } else {
            frame = (BitmapDrawable) AppUtils.getContext().getResources().getDrawable(R.drawable.frame_en);
        }
        Bitmap bitmap = frame.getBitmap();
        // Drawn last so the frame lies over the icon; the whole bitmap is scaled into the full
        // square.
        canvas.drawBitmap(bitmap, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), new Rect(0, 0, iconWH, iconWH), paint);

        return resultIcon;
    }


}
