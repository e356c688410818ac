package com.bellevo.spacemultiaccounts.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.bellevo.spacemultiaccounts.HomeActivity;
import com.bellevo.spacemultiaccounts.R;
import com.bellevo.spacemultiaccounts.ui.dialog.AccountSelectionManager;
import com.bellevo.spacemultiaccounts.utils.LogUtils2;

import java.util.Locale;

/**
 * The list of languages the app can show. The choice is kept as the country of its locale in the
 * "language_setting" prefs under "current_language" (the form HomeActivity compares with the
 * country of its resources); "" follows the system.
 */
public class LanguageActivity extends Activity {
    private static final String TAG = LogUtils2.getTag(LanguageActivity.class);

    private static final String PREF_NAME = "language_setting";
    private static final String KEY_CURRENT_LANGUAGE = "current_language";

    private ListView mListView;
    // "" (follow the system) first, then the countries of R.array.screens_language_locales
    private String[] mCountries;

    /**
     * Opens the language list; newTask is needed when context is not an activity.
     */
    public static void launch(Context context, boolean newTask) {
        Intent intent = new Intent(context, LanguageActivity.class);
        if (newTask) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * Applies the stored language (the system's when none is stored) to the app's resources and
     * drops the cached selection windows, which hold texts of the old language. restartHome starts
     * HomeActivity anew over the screens above it, so they show the new texts.
     */
    public static void applyLanguage(Context context, boolean restartHome) {
        String country = getPrefs(context).getString(KEY_CURRENT_LANGUAGE, "");
        Locale locale = findLocale(context, country);
        if (locale == null) {
            locale = Resources.getSystem().getConfiguration().locale;
        }
        LogUtils2.log(TAG, "apply language " + locale + " (stored: \"" + country + "\")");
        Locale.setDefault(locale);
        updateLocale(context.getApplicationContext().getResources(), locale);
        if (context.getResources() != context.getApplicationContext().getResources()) {
            updateLocale(context.getResources(), locale);
        }
        AccountSelectionManager.getInstance().onLocaleChanged();

        if (restartHome) {
            Intent intent = new Intent(context, HomeActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent);
        }
    }

    private static SharedPreferences getPrefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREF_NAME, Context.MODE_MULTI_PROCESS);
    }

    private static void updateLocale(Resources res, Locale locale) {
        Configuration config = new Configuration(res.getConfiguration());
        config.setLocale(locale);
        res.updateConfiguration(config, res.getDisplayMetrics());
    }

    /** The listed locale of the country, or null for "" or an unlisted country. */
    private static Locale findLocale(Context context, String country) {
        if (TextUtils.isEmpty(country)) {
            return null;
        }
        for (String tag : context.getResources().getStringArray(R.array.screens_language_locales)) {
            Locale locale = toLocale(tag);
            if (locale.getCountry().equals(country)) {
                return locale;
            }
        }
        return null;
    }

    private static Locale toLocale(String tag) {
        String[] parts = tag.split("-");
        return new Locale(parts[0], parts.length > 1 ? parts[1] : "");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_language);
        setTitle(R.string.screens_language_title);

        String[] tags = getResources().getStringArray(R.array.screens_language_locales);
        mCountries = new String[tags.length + 1];
        String[] names = new String[tags.length + 1];
        mCountries[0] = "";
        names[0] = getString(R.string.screens_language_system);
        for (int i = 0; i < tags.length; i++) {
            Locale locale = toLocale(tags[i]);
            mCountries[i + 1] = locale.getCountry();
            // each language is named in itself, so the user can find it whatever is shown now
            String name = locale.getDisplayName(locale);
            names[i + 1] = name.substring(0, 1).toUpperCase(locale) + name.substring(1);
        }

        mListView = (ListView) findViewById(R.id.language_list);
        mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        mListView.setAdapter(new ArrayAdapter<String>(this,
                android.R.layout.simple_list_item_single_choice, names));
        String current = getPrefs(this).getString(KEY_CURRENT_LANGUAGE, "");
        for (int i = 0; i < mCountries.length; i++) {
            if (mCountries[i].equals(current)) {
                mListView.setItemChecked(i, true);
                break;
            }
        }
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onLanguageChosen(mCountries[position]);
            }
        });
    }

    private void onLanguageChosen(String country) {
        LogUtils2.log(TAG, "language chosen: \"" + country + "\"");
        getPrefs(this).edit().putString(KEY_CURRENT_LANGUAGE, country).commit();
        applyLanguage(this, true);
        finish();
    }
}
