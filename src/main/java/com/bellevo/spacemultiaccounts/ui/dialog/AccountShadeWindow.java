/*
 * Shows a floating overlay over a cloned app that lets the user open it as the major or the minor
 * account, and reports each interaction to StatisticsAgent as a multiapplock_shade event. The
 * constructor inflates the layout and wires the hide callback and the toolbar overflow menu.
 * bindAccounts must be called before the avatars respond, because it looks up the accounts and
 * attaches their click listeners. show and hide toggle the shown flag, which guards blur setup and
 * release. Delayed hides go through AccountSelectionManager, so they reach whichever window it
 * holds for the package.
 */
package com.bellevo.spacemultiaccounts.ui.dialog;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jack.common.statistics.StatisticsAgent;
import com.bellevo.spacemultiaccounts.R;
import com.bellevo.spacemultiaccounts.monitor.AccountInfo;
import com.bellevo.spacemultiaccounts.ui.activity.NewSwitchSettingActivity;
import com.bellevo.spacemultiaccounts.ui.activity.SuggestionFeedbackActivity;
import com.bellevo.spacemultiaccounts.ui.widget.AvatarView;
import com.bellevo.spacemultiaccounts.ui.widget.BlurView;
import com.bellevo.spacemultiaccounts.ui.widget.FloatingWindow;
import com.bellevo.spacemultiaccounts.ui.widget.FreeToolbar;
import com.bellevo.spacemultiaccounts.ui.widget.PopupMenu;
import com.bellevo.spacemultiaccounts.utils.AccountUtils;
import com.bellevo.spacemultiaccounts.utils.AppUtils;
import com.bellevo.spacemultiaccounts.utils.IconUtils;
import com.bellevo.spacemultiaccounts.utils.LogUtils2;
import com.bellevo.spacemultiaccounts.utils.PrefUtils;

import java.util.HashMap;
import java.util.List;

public class AccountShadeWindow implements PopupMenu.PopupMenuListener {
    private static final boolean DEBUG = LogUtils2.DEBUG;

    /**
     * Set only by bindAccounts; null means no account of that type exists. getShowState and both
     * avatar listeners treat null as unbound, so before bindAccounts runs show_state is always 3.
     */
    private AccountInfo majorAccount;
    private AccountInfo minorAccount;

    private AvatarView majorAvatar;
    private AvatarView minorAvatar;

    private LinearLayout appInfoLayout;

    private String packageName = null;

    /**
     * Guards show and hide so that blur setup, the refresh broadcast and the release each run once
     * per visible period.
     */
    private boolean shown = false;

    private FloatingWindow floatingWindow;
    private BlurView blurView;
    private PopupMenu overflowMenu;
    private View rootView;
    private FreeToolbar toolbar;
    private Handler handler;

    public AccountShadeWindow(String packageName, Handler handler) {
        this.packageName = packageName;
        this.handler = handler;

        floatingWindow = new FloatingWindow(AppUtils.getContext());
        LayoutInflater inflater = LayoutInflater.from(AppUtils.getContext());
        rootView = inflater.inflate(R.layout.floating_window, null);
        blurView = (BlurView) rootView.findViewById(R.id.cmx_blur_background);

        floatingWindow.setView(rootView);
        // When the floating window reports it hid, pending state is cleared and hide() runs 500 ms
        // later. If shown is still true at that point, that call releases the blur and dismisses
        // the menu; otherwise it does nothing.
        floatingWindow.setOnHideListener(new FloatingWindow.OnHideListener() {
            @Override
            public void onHide() {
                AppUtils.clearPendingState();
                AccountShadeWindow.this.handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        hide();
                    }
                }, 500);
            }
        });

        // Needs rootView to be inflated already, because it finds the toolbar inside it. If the
        // toolbar is absent, overflowMenu stays null.
        setupToolbar();

        TextView nameView = (TextView) rootView.findViewById(R.id.cmx_account_selection_app_name);
        nameView.setText(AppUtils.getAppLabel(this.packageName));
    }

    public void show() {
        // Only a call made while hidden initialises the blur from the package, shows the window
        // and broadcasts the refresh action with the package name.
        if (!shown) {
            blurView.initBlur();
            blurView.setBlurSource(packageName);
            floatingWindow.show();
            shown = true;
            Intent restartAppIntent = new Intent("com.secondaccount.intent.action.RefreshApp");
            restartAppIntent.putExtra("key_appclone_package_name", packageName);
            AppUtils.getContext().sendBroadcast(restartAppIntent);
        }
        // The action 1 event is sent on every call, even when the window was already shown.
        HashMap<String, String> map = new HashMap<>();
        map.put("action", "1");
        map.put("page_state", "" + getPageState());
        map.put("show_state", "" + getShowState());
        StatisticsAgent.onEvent("multiapplock_shade", map);
    }

    public void hide() {
        // Release and dismiss run only while shown, so a repeated hide, for example from the
        // delayed onHide callback, is a no-op.
        if (shown) {
        	blurView.release();
            overflowMenu.dismiss();
            floatingWindow.hide();
            shown = false;
        }

    }

    /**
     * Rebinds from scratch: both account fields are reset first, so an account removed since the
     * last call is not kept. If several accounts share a type, the last one in the list wins.
     */
    public void bindAccounts() {
        List<AccountInfo> accounts = AccountUtils.getAccounts(packageName);
        // The per-package preferences hold last_account, the avatar tapped last. Both listeners
        // capture this one instance and read and write it.
        final SharedPreferences prefs = AppUtils.getContext().getSharedPreferences(
                packageName, Context.MODE_MULTI_PROCESS);
        majorAccount = null;
        minorAccount = null;
        for (AccountInfo each : accounts) {
            if (each.getType() == AccountInfo.TYPE_MAJOR) {
                majorAccount = each;
            } else if (each.getType() == 2) {
                minorAccount = each;
            }
        }

        appInfoLayout = (LinearLayout) rootView.findViewById(R.id.layout_appinfo);

        majorAvatar = (AvatarView) rootView.findViewById(R.id.major_avatar);
        // A null account id is passed when no major account exists.
        majorAvatar.setPackageAndUser(packageName, majorAccount == null ? null : majorAccount.getAccountId(), 1);
        majorAvatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A login_day event is sent only when a major account exists and the previous tap
                // was on the minor avatar. With the empty default, the first tap ever logs
                // nothing.
                String lastAccount = prefs.getString("last_account", "");
                if (majorAccount != null && lastAccount.equals("minor")) {
                    HashMap<String, String> map = new HashMap<>();
                    map.put("login_app_type", packageName);
                    map.put("login_switch_type", "1");
                    StatisticsAgent.onEvent("multiapplock_account_login_day", map);
                }
                prefs.edit().putString("last_account", "major").commit();
                // The window hides immediately after the switch. hide leaves the account fields
                // alone, so show_state below still reflects them.
                IconUtils.switchAccount(packageName, null, false, 4);
                hide();
                int state = getShowState();
                // show_state 3 means neither account is bound, so this event is skipped. Otherwise
                // the action is 2 with a major account and 3 without one. Example: major bound and
                // minor missing gives 3 - 1 - 0 = 2, so the event is sent with action 2.
                if (state != 3) {
                    HashMap<String, String> map = new HashMap<>();
                    map.put("action", majorAccount != null ? "2" : "3");
                    map.put("page_state", "" + getPageState());
                    map.put("show_state", "" + getShowState());
                    StatisticsAgent.onEvent("multiapplock_shade", map);
                }

                // Action 7 is logged on every major tap, whatever the state.
                HashMap<String, String> map = new HashMap<>();
                map.put("action", "7");
                map.put("page_state", "" + getPageState());
                map.put("show_state", "" + getShowState());
                StatisticsAgent.onEvent("multiapplock_shade", map);
            }
        });
        minorAvatar = (AvatarView) rootView.findViewById(R.id.minor_avatar);
        minorAvatar.setPackageAndUser(packageName, minorAccount == null ? null : minorAccount.getAccountId(), 2);
        minorAvatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike the major path, hiding waits 100 ms and looks the window up through
                // AccountSelectionManager. It then hides whichever shade window is registered for
                // the package, if that window is shown.
                IconUtils.switchAccount(packageName,
                        minorAccount == null ? null : minorAccount.getAccountId(), true, 4);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        AccountShadeWindow w = AccountSelectionManager.getInstance().getShadeWindow(packageName);
                        if (w != null && w.isShown())
                            w.hide();
                    }
                }, 100);
                // The refresh broadcast is sent only on the first minor switch for the package.
                // The flag is set before sending, so later taps skip it.
                if(!PrefUtils.isFirstSwitch(packageName)){
                    PrefUtils.setFirstSwitch(packageName,true);
                    Intent intent = new Intent("com.secondaccount.intent.action.RefreshApp");
                    intent.putExtra("key_appclone_package_name", packageName);
                    AppUtils.getContext().sendBroadcast(intent);
                }

                //statistics
                String lastAccount = prefs.getString("last_account", "");
                // Mirrors the major path: login_day is logged only when a minor account exists and
                // the previous tap was on the major avatar.
                if (minorAccount != null && lastAccount.equals("major")) {
                    HashMap<String, String> map = new HashMap<>();
                    map.put("login_app_type", packageName);
                    map.put("login_switch_type", "1");
                    StatisticsAgent.onEvent("multiapplock_account_login_day", map);
                }
                prefs.edit().putString("last_account", "minor").commit();
                int state = getShowState();
                if (state != 3) {
                    HashMap<String, String> map = new HashMap<>();
                    map.put("action", minorAccount != null ? "2" : "3");
                    map.put("page_state", "" + getPageState());
                    map.put("show_state", "" + getShowState());
                    StatisticsAgent.onEvent("multiapplock_shade", map);
                }

                // Action 8 is logged on every minor tap, whatever the state.
                HashMap<String, String> map = new HashMap<>();
                map.put("action", "8");
                map.put("page_state", "" + getPageState());
                map.put("show_state", "" + getShowState());
                StatisticsAgent.onEvent("multiapplock_shade", map);
            }
        });
    }

    public boolean isShown() {
        return shown;
    }

    private void setupToolbar() {
        toolbar = (FreeToolbar) this.rootView.findViewById(R.id.cmx_toolbar);
        if (toolbar == null) {
            return;
        }
        toolbar.setNavigationEnabled(false);
        toolbar.setTitle(AppUtils.getContext().getText(R.string.home_title).toString());

        final LayoutInflater inflater = LayoutInflater.from(AppUtils.getContext());
        View customMenu = inflater.inflate(R.layout.toolbar_menu, null);
        // measure(0, 0) passes UNSPECIFIED specs, so getMeasuredWidth below gives the menu's
        // natural width before the menu is attached anywhere.
        customMenu.measure(0, 0);
        overflowMenu = new PopupMenu((ViewGroup) customMenu);
        overflowMenu.setListener(this);

        final float offsetX = toolbar.getOverflowMenuOffsetX();
        final float offsetY = toolbar.getOverflowMenuOffsetY();
        final float width = customMenu.getMeasuredWidth();
        final View menuButton = toolbar.findViewById(R.id.cmx_toolbar_menu);
        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap toggles the menu. The x offset right-aligns it with the button: a 48 px
                // button, offsetX 8 and a 200 px menu give 48 - 8 - 200 = -160.
                if (overflowMenu.isShowing())
                    overflowMenu.dismiss();
                else
                    overflowMenu.show(menuButton,
                            (int) (menuButton.getWidth() - offsetX - width), (int) offsetY);

                // Action 4 is logged on every button tap, whether it opens or closes the menu.
                HashMap<String, String> map = new HashMap<>();
                map.put("action", "4");
                map.put("page_state", "" + getPageState());
                map.put("show_state", "" + getShowState());
                StatisticsAgent.onEvent("multiapplock_shade", map);
            }
        });
    }

    @Override
    public void onMenuItemClick(View menuItem) {
        Intent intent = null;
        // This map is sent even for an unmatched id; in that case it carries no action key.
        HashMap<String, String> map = new HashMap<>();
        switch (menuItem.getId()) {
            case R.id.cmx_toolbar_menu_turn_off:
                intent = new Intent(AppUtils.getContext(), NewSwitchSettingActivity.class);
                intent.putExtra("key_jump_from_window", true);
                intent.putExtra("key_appclone_package_name", packageName);
                // Android requires FLAG_ACTIVITY_NEW_TASK when the starting context is not an
                // Activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                AppUtils.getContext().startActivity(intent);
                // The window stays up for 1000 ms after the activity starts. Then the manager's
                // window for this package is hidden if it is still shown.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        AccountShadeWindow w = AccountSelectionManager.getInstance().getShadeWindow(packageName);
                        if (w != null && w.isShown())
                            w.hide();
                    }
                }, 1000);
                map.put("action", "5");
                break;
            case R.id.cmx_toolbar_menu_feedback:
                intent = new Intent(AppUtils.getContext(), SuggestionFeedbackActivity.class);
                intent.putExtra("key_jump_from_window", true);
                intent.putExtra("key_appclone_package_name", packageName);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                AppUtils.getContext().startActivity(intent);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        AccountShadeWindow w = AccountSelectionManager.getInstance().getShadeWindow(packageName);
                        if (w != null && w.isShown())
                            w.hide();
                    }
                }, 1000);
                map.put("action", "6");
                break;
            default:
                break;
        }
        map.put("page_state", "" + getPageState());
        map.put("show_state", "" + getShowState());
        StatisticsAgent.onEvent("multiapplock_shade", map);
    }

    // 3 with no account bound, one less for each bound account
    private int getShowState() {
        return 3 - (majorAccount != null ? 1 : 0) - (minorAccount == null ? 0 : 1);
    }

    /**
     * Looks up the current account count again rather than using the bound fields, so it can
     * differ from show_state. Counts of 0 and 1 are both reported as 1; for example, 3 accounts
     * give 3.
     */
    private int getPageState() {
        int state = AccountUtils.getAccounts(packageName).size();
        if (state < 2) state = 1;
        return state;
    }
}
