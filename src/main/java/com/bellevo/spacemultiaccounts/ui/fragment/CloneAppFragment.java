/*
 * Builds two package lists once in onCreateView and shows the first as a grid. mHotAppList holds
 * PackageItems for the config's non-private apps, followed by the apps saved in
 * PrefUtils.getCloneApps. mMoreAppList holds the names of the other device packages. Both lists
 * are filtered by isCloneable and contain no duplicates. The same list objects, adapter, grid and
 * add-more layout are handed to HomeActivity, so both sides work on the same objects. Tapping a
 * grid cell or a more-app choice calls openClone, which either launches the sandboxed clone or
 * opens PluginInstallActivity, and in both cases asks SecondaryAccountService to monitor the
 * package.
 */
package com.bellevo.spacemultiaccounts.ui.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bellevo.spacemultiaccounts.HomeActivity;
import com.bellevo.spacemultiaccounts.R;
import com.bellevo.spacemultiaccounts.application.AppCloneManager;
import com.bellevo.spacemultiaccounts.model.AppConfigInfo;
import com.bellevo.spacemultiaccounts.model.PackageItem;
import com.bellevo.spacemultiaccounts.service.SecondaryAccountService;
import com.bellevo.spacemultiaccounts.ui.ViewCache;
import com.bellevo.spacemultiaccounts.ui.activity.PluginInstallActivity;
import com.bellevo.spacemultiaccounts.ui.widget.NonScrollableGridView;
import com.bellevo.spacemultiaccounts.ui.widget.dragdrop.AppCell;
import com.bellevo.spacemultiaccounts.utils.AppUtils;
import com.bellevo.spacemultiaccounts.utils.IconUtils;
import com.bellevo.spacemultiaccounts.utils.LogUtils2;
import com.bellevo.spacemultiaccounts.utils.PrefUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The first tab of the home screen: the grid of hot apps (the bundled config's apps that are on
 * the device, plus the apps the user cloned before) and the "add more app" entry that offers the
 * other device apps. A tap launches the app's clone, installing it into the sandbox first when
 * needed.
 */
public class CloneAppFragment extends BasicFragment {
    private static final String TAG = LogUtils2.getTag(CloneAppFragment.class);

    private View mRootView;
    private NonScrollableGridView mGridApps;
    private RelativeLayout mLayoutAddMoreApp;
    private CloneAppGridAdapter mAdapter;
    /**
     * Filled by clear and add and never reassigned, so the reference given to HomeActivity stays
     * the list the adapter reads.
     */
    private ArrayList<PackageItem> mHotAppList = new ArrayList<>();
    private ArrayList<String> mMoreAppList = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_clone_app, container, false);
        mGridApps = (NonScrollableGridView) mRootView.findViewById(R.id.grid_clone_app);
        mLayoutAddMoreApp = (RelativeLayout) mRootView.findViewById(R.id.layout_add_more_app);
        mAdapter = new CloneAppGridAdapter();
        // The lists are loaded before the adapter is set on the grid, so the first layout already
        // has every hot app.
        loadApps();
        mGridApps.setAdapter(mAdapter);
        mGridApps.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (position < mHotAppList.size()) {
                    openClone(mHotAppList.get(position).mPkgName);
                }
            }
        });
        mLayoutAddMoreApp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMoreAppList();
            }
        });

        // Only a HomeActivity host receives the grid, adapter and lists; in any other host the
        // fragment still runs on its own.
        if (mActivity instanceof HomeActivity) {
            HomeActivity home = (HomeActivity) mActivity;
            home.setAdapter(mAdapter);
            home.setHotAppList(mHotAppList);
            home.setMoreAppList(mMoreAppList);
            home.setLayoutAddMoreApp(mLayoutAddMoreApp);
            home.setGridView(mGridApps);
        }
        return mRootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebinding on resume redraws each cell's cloned mark and badge from PrefUtils. mAdapter
        // is null if the view was never created.
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    private void loadApps() {
        AppCloneManager manager = AppCloneManager.getInstance();
        List<String> privateTags = manager.getPrivateAppTags();
        mHotAppList.clear();
        for (AppConfigInfo config : manager.getAppConfigList()) {
            // Config apps whose tag is in the private list are left out of this grid.
            if (!privateTags.contains(config.appTag)) {
                addHotApp(config.pkgName);
            }
        }
        // apps the user cloned from the more-app list stay in the grid
        for (String pkgName : PrefUtils.getCloneApps()) {
            // addHotApp skips packages already added, so an app that is both in the config and in
            // the saved list shows once, at its config position.
            addHotApp(pkgName);
        }

        mMoreAppList.clear();
        PackageManager pm = mContext.getPackageManager();
        for (PackageInfo info : pm.getInstalledPackages(0)) {
            String pkgName = info.packageName;
            // A package with no applicationInfo counts as a system app here.
            boolean userApp = info.applicationInfo != null
                    && (info.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0;
            // A package is offered only if all of these hold: it is not this app, it is not
            // already in the grid, it passes isCloneable, and it is either a user app or a system
            // app with a launch intent. For example, a system package with no launch intent is
            // skipped.
            if (pkgName.equals(mContext.getPackageName()) || isInGrid(pkgName)
                    || !isCloneable(pkgName)
                    || (!userApp && pm.getLaunchIntentForPackage(pkgName) == null)) {
                continue;
            }
            mMoreAppList.add(pkgName);
        }
        LogUtils2.log(TAG, "hot apps " + mHotAppList.size() + ", more apps " + mMoreAppList.size());
    }

    private void addHotApp(String pkgName) {
        // Uses the same filter as the more-app list and also skips packages already in the grid.
        if (isInGrid(pkgName) || !isCloneable(pkgName)) {
            return;
        }
        PackageInfo info = AppCloneManager.getInstance().getPackageInfo(pkgName);
        // A package for which AppCloneManager has no PackageInfo is left out.
        if (info != null) {
            mHotAppList.add(new PackageItem(mContext, info));
        }
    }

    /**
     * True only when the package is neither hidden nor already reported as cloned by
     * AppCloneManager.
     */
    private boolean isCloneable(String pkgName) {
        return !AppCloneManager.isAppHidden(pkgName) && !AppCloneManager.getInstance().isAppCloned(pkgName);
    }

    private boolean isInGrid(String pkgName) {
        for (PackageItem item : mHotAppList) {
            if (item.mPkgName.equals(pkgName)) {
                return true;
            }
        }
        return false;
    }

    /** Starts the clone, or the install screen (which starts it) when the sandbox lacks it. */
    private void openClone(String pkgName) {
        // IconUtils.isInstalled decides between the two paths, and only the direct launch records
        // the package as launched here.
        if (IconUtils.isInstalled(pkgName)) {
            LogUtils2.log(TAG, "launch clone of " + pkgName);
            IconUtils.launchApp(pkgName, null, true, 0);
            PrefUtils.setLaunched(pkgName, true);
        } else {
            Intent intent = new Intent(mContext, PluginInstallActivity.class);
            intent.putExtra("key_appclone_package_name", pkgName);
            startActivity(intent);
        }
        // The monitor request is sent on both paths, so the service learns the package even when
        // the install screen opens first.
        Intent serviceIntent = new Intent(mContext, SecondaryAccountService.class);
        serviceIntent.putExtra("add_app_monitor_target", pkgName);
        mContext.startService(serviceIntent);
    }

    private void showMoreAppList() {
        if (mMoreAppList.isEmpty()) {
            Toast.makeText(mContext, R.string.home_no_more_app, Toast.LENGTH_SHORT).show();
            return;
        }
        // A copy fixes the order behind the labels, so which in the click handler maps to the same
        // package even if mMoreAppList changes while the dialog is open.
        final ArrayList<String> choices = new ArrayList<>(mMoreAppList);
        CharSequence[] labels = new CharSequence[choices.size()];
        for (int i = 0; i < choices.size(); i++) {
            labels[i] = AppUtils.getAppLabel(choices.get(i));
        }
        new AlertDialog.Builder(mActivity)
                .setTitle(R.string.home_add_more_app)
                .setItems(labels, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        openClone(choices.get(which));
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private class CloneAppGridAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mHotAppList.size();
        }

        @Override
        public Object getItem(int position) {
            return mHotAppList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // New cells are AppCells tagged TAG_CLONE_APP; recycled cells are reused and only
                // rebound below.
                convertView = new AppCell(mContext, AppCell.TAG_CLONE_APP);
            }
            ImageView imgCloned = ViewCache.findCachedView(convertView, R.id.img_cloned);
            ImageView imgIcon = ViewCache.findCachedView(convertView, R.id.img_app_icon);
            TextView txtName = ViewCache.findCachedView(convertView, R.id.txt_app_name);
            ImageView badge = ViewCache.findCachedView(convertView, R.id.img_app_icon_badge);

            PackageItem item = mHotAppList.get(position);
            txtName.setText(item.mLabel);
            Drawable icon = AppUtils.getIcon(item.mPkgName);
            // A null icon falls back to the package manager's default activity icon, so the cell
            // always gets an image.
            imgIcon.setImageDrawable(icon != null ? icon : mContext.getPackageManager().getDefaultActivityIcon());
            // INVISIBLE rather than GONE keeps the mark's space, so every cell has the same layout
            // whether or not the app is enabled or badged.
            imgCloned.setVisibility(PrefUtils.isAppEnabled(item.mPkgName) ? View.VISIBLE : View.INVISIBLE);
            badge.setVisibility(PrefUtils.shouldShowBadge(item.mPkgName) ? View.VISIBLE : View.INVISIBLE);
            return convertView;
        }
    }
}
