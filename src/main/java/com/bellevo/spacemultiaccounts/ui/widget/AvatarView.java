/*
 * Shows one account slot for a cloned app, in one of three forms: the app's own icon, an add
 * placeholder, or a user's picture or initial letter with nickname, app-icon overlay,
 * second-account tag and badge. The constructor reads the name color, then inflates
 * R.layout.avatar and caches its views. setPackageAndUser or setPackageIcon then chooses which of
 * those views are visible. onTouchEvent tints the FeedbackImageViews while pressed, and on release
 * calls performClick unless the finger moved outside the avatar image's area.
 */
package com.bellevo.spacemultiaccounts.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bellevo.spacemultiaccounts.R;
import com.bellevo.spacemultiaccounts.application.AppCloneManager;
import com.bellevo.spacemultiaccounts.application.CMApplication;
import com.bellevo.spacemultiaccounts.model.AppConfigInfo;
import com.bellevo.spacemultiaccounts.res.Styleables;
import com.bellevo.spacemultiaccounts.ui.CircleTransform;
import com.bellevo.spacemultiaccounts.utils.AccountUtils;
import com.bellevo.spacemultiaccounts.utils.DensityUtils;
import com.bellevo.spacemultiaccounts.utils.IconUtils;
import com.bellevo.spacemultiaccounts.utils.PrefUtils;
import com.squareup.picasso.Picasso;

public class AvatarView extends FrameLayout {
    private Context context;

    private FeedbackImageView avatarImage;
    private RelativeLayout nameLayout;
    private FeedbackImageView nameImage;
    private TextView nameText;
    private TextView nicknameText;

    private RelativeLayout addLayout;
    private FeedbackImageView secondTagImage;
    private FeedbackImageView circleImage;
    private FeedbackImageView plusImage;

    private ImageView appIconImage;
    private ImageView badgeImage;
    /**
     * Nickname text color, replaced by the first Styleables.AvatarView attribute when it is set.
     */
    private int nameColor = 0xFF4A4A4A;

    public AvatarView(Context context) {
        this(context, null);
    }

    public AvatarView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AvatarView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs,
                Styleables.AvatarView, defStyleAttr, 0);
        int n = a.getIndexCount();
        for (int i = 0; i < n; i++) {
            int attr = a.getIndex(i);
            switch (attr) {
                case 0:
                    nameColor = a.getColor(attr, nameColor);
                    break;
                default:
                    break;
            }
        }
        // Must run after the attribute loop, since initViews applies nameColor to the nickname
        // text.
        initViews();
    }

    private void initViews() {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Attaches the inflated layout as this FrameLayout's children, so the findViewById calls
        // below search it.
        inflater.inflate(R.layout.avatar, this, true);
        avatarImage = (FeedbackImageView) findViewById(R.id.img_avatar);

        nameLayout = (RelativeLayout) findViewById(R.id.layout_name);
        nameImage = (FeedbackImageView) findViewById(R.id.img_name);
        nameText = (TextView) findViewById(R.id.txt_name);

        nicknameText = (TextView) findViewById(R.id.txt_nickname);
        nicknameText.setTextColor(nameColor);

        addLayout = (RelativeLayout) findViewById(R.id.layout_add);
        secondTagImage = (FeedbackImageView) findViewById(R.id.img_second_tag);
        circleImage = (FeedbackImageView) findViewById(R.id.img_circle);
        plusImage = (FeedbackImageView) findViewById(R.id.img_plus);

        appIconImage = (ImageView) findViewById(R.id.img_app_icon);
        badgeImage = (ImageView) findViewById(R.id.layout_avatar_badge);
    }

    /**
     * Picks one of three displays. The app-icon display is used when AccountUtils lists no users
     * for the package, cloning is off for it, or it is one of the system clone apps. Otherwise a
     * null userId shows the add placeholder, and a non-null userId shows that user. userIndex 2
     * marks the second account throughout. The tag language check and the badge at the end apply
     * in every case.
     */
    public void setPackageAndUser(String packageName, String userId, int userIndex) {
        if (AccountUtils.getUserList(packageName).size() == 0
                || !PrefUtils.isCloneEnabled(packageName)
                || AppCloneManager.getInstance().getSystemCloneApps().contains(packageName)) {
            addLayout.setVisibility(INVISIBLE);
            nameLayout.setVisibility(INVISIBLE);
            appIconImage.setVisibility(INVISIBLE);

            avatarImage.setVisibility(VISIBLE);
            // userIndex 2 gets the minor default picture and second-user label; any other index
            // gets the main-user ones.
            if (userIndex == 2) {
                avatarImage.setImageResource(R.drawable.minor_default);
                secondTagImage.setVisibility(VISIBLE);
                nicknameText.setText(R.string.second_user);
            } else {
                avatarImage.setImageResource(R.drawable.major_default);
                secondTagImage.setVisibility(INVISIBLE);
                nicknameText.setText(R.string.main_user);
            }
            // The icon is requested at 90 dp converted to pixels, and it replaces the default
            // picture set just above.
            Bitmap bitmap = IconUtils.getAppIcon(packageName,
                    DensityUtils.dpToPx(CMApplication.getInstance(), 90.0F));
            avatarImage.setImageBitmap(bitmap);

        } else {
            if (userId == null) {
                nameLayout.setVisibility(INVISIBLE);
                avatarImage.setVisibility(INVISIBLE);
                secondTagImage.setVisibility(INVISIBLE);
                appIconImage.setVisibility(INVISIBLE);
                addLayout.setVisibility(VISIBLE);

                // Only indices 1 and 2 set a label; any other index leaves the nickname text as it
                // was.
                if (userIndex == 2) {
                    nicknameText.setText(R.string.second_user);
                } else if (userIndex == 1) {
                    nicknameText.setText(R.string.main_user);
                }
            } else {
                addLayout.setVisibility(INVISIBLE);
                if (userIndex == 2) {
                    secondTagImage.setVisibility(VISIBLE);
                } else {
                    secondTagImage.setVisibility(INVISIBLE);
                }
                String nickName = PrefUtils.getNickname(packageName, userId);
                String avatarPath = PrefUtils.getAvatarPath(packageName, userId);
                // A stored nickname wins. When it is null or empty, the default nickname derived
                // from userId is shown.
                if (!TextUtils.isEmpty(nickName)) {
                    nicknameText.setText(nickName);
                } else {
                    nicknameText.setText(AccountUtils.getDefaultNickname(userId));
                }

                // Picasso loads the stored picture asynchronously and crops it with
                // CircleTransform. The default drawable shows while loading and stays if loading
                // fails.
                if (!TextUtils.isEmpty(avatarPath)) {
                    nameLayout.setVisibility(INVISIBLE);
                    avatarImage.setVisibility(VISIBLE);
                    Drawable loadDrawable;
                    // Only index 1 gets the major default here; every other index, not just 2,
                    // gets the minor one.
                    if (userIndex == 1) {
                        loadDrawable = context.getResources()
                                .getDrawable(R.drawable.major_default);
                    } else {
                        loadDrawable = context.getResources()
                                .getDrawable(R.drawable.minor_default);
                    }
                    Picasso.with(context)
                            .load(avatarPath)
                            .placeholder(loadDrawable)
                            .error(loadDrawable)
                            .transform(new CircleTransform())
                            .into(avatarImage);
                } else {
                    // Without a picture, the user's initial letter sits on a circle. The second
                    // account gets the white circle with the minor-account text color; any other
                    // account gets the plain circle with white text.
                    if (userIndex == 2) {
                        nameImage.setImageResource(R.drawable.avatar_circle_white);
                        nameText.setTextColor(getResources().getColor(R.color.colorMinorAccount));
                    } else {
                        nameImage.setImageResource(R.drawable.avatar_circle);
                        nameText.setTextColor(getResources().getColor(R.color.colorWhite));
                    }
                    nameLayout.setVisibility(VISIBLE);
                    avatarImage.setVisibility(INVISIBLE);
                    nameText.setText(AccountUtils.getNameLetter(userId));
                }

                AppConfigInfo appConfigInfo = AppCloneManager.getInstance().getAppConfigs().get(packageName);
                if (appConfigInfo != null && !TextUtils.isEmpty(appConfigInfo.iconPath)) {
                    String path = "file:///android_asset/" + appConfigInfo.iconPath;
                    appIconImage.setVisibility(VISIBLE);
                    Picasso.with(context)
                            .load(path)
                            .into(appIconImage);
                } else {
                    appIconImage.setVisibility(INVISIBLE);
                }
            }
        }

        // The tag image follows the locale's language code. English and Chinese have their own
        // drawables; any other language keeps whatever image the layout or an earlier call set.
        String lang = getResources().getConfiguration().locale.getLanguage();
        if (lang.endsWith("en")) {
            secondTagImage.setImageResource(R.drawable.second_tag);
        } else if (lang.endsWith("zh")) {
            secondTagImage.setImageResource(R.drawable.second_tag_cn);
        }

        // The badge shows only for the second account, and only when its preference is on.
        if (userIndex == 2 && PrefUtils.isBadgeVisible(packageName)) {
            badgeImage.setVisibility(VISIBLE);
        } else {
            badgeImage.setVisibility(INVISIBLE);
        }

        invalidate();
    }

    /**
     * Set during a press once the pointer moves outside the avatar image's box. ACTION_UP reads it
     * to decide whether to click.
     */
    private boolean touchOutside;

    /**
     * userIndex 2 gives the second-account tag and label.
     */
    public void setPackageIcon(String packageName, int userIndex) {
        // Works like the app-icon display of setPackageAndUser without its checks, and leaves the
        // app-icon overlay, badge and tag image untouched.
        addLayout.setVisibility(INVISIBLE);
        nameLayout.setVisibility(INVISIBLE);

        avatarImage.setVisibility(VISIBLE);
        if (userIndex == 2) {
            secondTagImage.setVisibility(VISIBLE);
            nicknameText.setText(R.string.second_user);
        } else {
            secondTagImage.setVisibility(INVISIBLE);
            nicknameText.setText(R.string.main_user);
        }

        Bitmap bitmap = IconUtils.getAppIcon(packageName,
                DensityUtils.dpToPx(CMApplication.getInstance(), 90.0F));
        avatarImage.setImageBitmap(bitmap);
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning true for every event keeps the rest of each gesture coming here after
        // ACTION_DOWN.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A new press clears any outside flag left from an earlier gesture and darkens all
                // five images.
                touchOutside = false;
                avatarImage.setColorFilter();
                nameImage.setColorFilter();
                secondTagImage.setColorFilter();
                circleImage.setColorFilter();
                plusImage.setColorFilter();
                break;
            case MotionEvent.ACTION_CANCEL:
                avatarImage.resetFeedback();
                nameImage.resetFeedback();
                secondTagImage.resetFeedback();
                circleImage.resetFeedback();
                plusImage.resetFeedback();
                break;
            case MotionEvent.ACTION_MOVE:
                // The test compares coordinates in this view against the avatar image's measured
                // size from (0, 0). With a 200 by 200 image, a move to (210, 50) sets the flag,
                // and a later move back to (150, 50) clears it.
                int right = avatarImage.getMeasuredWidth();
                int bottom = avatarImage.getMeasuredHeight();

                int x = (int) event.getX();
                int y = (int) event.getY();

                if (x < 0 || x > right || y < 0 || y > bottom) {
                    touchOutside = true;
                } else {
                    touchOutside = false;
                }
                break;
            case MotionEvent.ACTION_UP:
                avatarImage.resetFeedback();
                nameImage.resetFeedback();
                secondTagImage.resetFeedback();
                circleImage.resetFeedback();
                plusImage.resetFeedback();
                // A tap with no move events leaves the flag false and so clicks.
                if (!touchOutside) {
                    performClick();
                }
                touchOutside = false;
                break;
            default:
                break;
        }
        return true;
    }
}
