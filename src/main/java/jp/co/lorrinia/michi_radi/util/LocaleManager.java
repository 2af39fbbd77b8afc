/*
 * Keeps a map from the app's language codes to Locale objects, filled by init, and chooses the app
 * locale from a stored preference or else from the device locale. attachBaseContext stores a
 * language code on first run and wraps the context with resources for the chosen locale. The other
 * methods turn display names and stored codes into positions in the parallel resource arrays
 * R.array.language_list and R.array.language_code.
 */
package jp.co.lorrinia.michi_radi.util;

import android.content.Context;
import android.content.res.Configuration;
import android.os.LocaleList;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.StringTokenizer;

import jp.co.lorrinia.michi_radi.R;

public class LocaleManager {

    private static final String TAG = "LocaleManager";

    /**
     * Static and shared by every caller; each init call adds entries to it, and an entry for an
     * existing key replaces the old one.
     */
    private static final Map<String, Locale> allLang = new HashMap<>();

    public static void init(String[] arrayLang) {
        for (String s : arrayLang) {
            Log.d(TAG, "arrayLang[i]:" + s);
            try {
                // Codes longer than two characters are split at "_" into language and country, so
                // "zh_TW" becomes Locale("zh", "TW"), while "ja" becomes Locale("ja").
                if (s.toCharArray().length > 2) {
                    StringTokenizer tokenizer = new StringTokenizer(s, "_");
                    allLang.put(s, new Locale(tokenizer.nextToken(), tokenizer.nextToken()));
                } else {
                    allLang.put(s, new Locale(s));
                }
            } catch (NullPointerException ignore) {
            }
        }
    }

    @SuppressWarnings("deprecation")
    public static Context attachBaseContext(Context context) {
        String currentLanguage = Utils.getStringPreference(context, "key_now_locale");
        Locale newLocale;
        // On first run there is no stored code, so the device locale is resolved and its code is
        // saved for the next start.
        if (currentLanguage == null) {
            newLocale = getLocaleByLanguage("none");
            Utils.setPreference(context, "key_now_locale", getLanguageCode(newLocale));
            Log.d(TAG, "locale:" + newLocale.toLanguageTag());
        } else {
            newLocale = getLocaleByLanguage(currentLanguage);
        }
        return updateResourcesLocale(context, newLocale);
    }


    public static Context updateResourcesLocale(Context context, Locale locale) {
        // This changes the process-wide default locale as well as the returned context's
        // resources.
        Locale.setDefault(locale);
        Configuration config = context.getResources().getConfiguration();
        config.setLocale(locale);
        config.setLocales(new LocaleList(locale));
        // The given context is left as it is; only the returned context uses the new locale, so
        // callers must use the return value.
        return context.createConfigurationContext(config);
    }

    public static Locale getLocaleByLanguage(String lang) {
        Log.d(TAG, "lang:" + lang);
        // An exact key match wins; otherwise the app uses the device locale if its language is
        // registered.
        if (allLang.containsKey(lang)) {
            return allLang.get(lang);
        }
        Locale deviceLocale = LocaleList.getDefault().get(0);
        for (String key : allLang.keySet()) {
            // The device locale itself is returned, not the registered one; for example a device
            // set to fr_FR with "fr" registered gets fr_FR.
            if (TextUtils.equals(Objects.requireNonNull(allLang.get(key)).getLanguage(), deviceLocale.getLanguage())) {
                if (deviceLocale.getLanguage().equals(Locale.CHINESE.getLanguage())) {
                    // For Chinese, a Simplified script tag or the CN country maps to Locale.CHINA,
                    // and any other Chinese device locale maps to English.
                    if (Locale.getDefault().toString().contains("#Hans") || deviceLocale.getCountry().equalsIgnoreCase(Locale.CHINA.getCountry())) {
                        deviceLocale = Locale.CHINA;
                    } else {
                        deviceLocale = Locale.ENGLISH;
                    }
                }
                return deviceLocale;
            }
        }
        // English is the result when no registered language matches the device language.
        return Locale.ENGLISH;
    }

    public static String getLocaleByLanguageName(Context context, String name) {
        String[] array = context.getResources().getStringArray(R.array.language_list);
        // If the name is not found, the loop ends with count at the last index, so the last
        // language code is chosen.
        int count = -1;
        for (String type : array) {
            count++;
            if (type.equals(name)) {
                break;
            }
        }
        // The two arrays must be parallel: a name's position in language_list picks the code at
        // the same position.
        String languageCode = context.getResources().getStringArray(R.array.language_code)[count];
        Utils.setPreference(context, "key_now_locale", languageCode);
        return languageCode;
    }

    public static int getLanguageListNum(Context context, String id) {
        String[] array = context.getResources().getStringArray(R.array.language_code);

        for (int i = 0; i < array.length; i++) {
            if (array[i].equalsIgnoreCase(id)) {
                return i;
            }
        }
        // Index 0 is returned when no code matches, ignoring case.
        return 0;
    }

    /**
     * A missing stored preference matches no entry, so index 0 is returned in that case too.
     */
    public static int getLanguageListNum(Context context) {
        String id = Utils.getStringPreference(context, "key_now_locale");
        String[] array = context.getResources().getStringArray(R.array.language_code);

        for (int i = 0; i < array.length; i++) {
            if (array[i].equalsIgnoreCase(id)) {
                return i;
            }
        }
        return 0;
    }

    private static String getLanguageCode(Locale locale) {
        String language = locale.getLanguage();
        // Chinese codes carry a country: "zh_CN" for Simplified or CN, and "zh_TW" otherwise;
        // other languages keep only the language, so ja_JP gives "ja".
        if (locale.getLanguage().equals(Locale.CHINESE.getLanguage())) {
            if (Locale.getDefault().toString().contains("#Hans") ||
                    locale.getCountry().equalsIgnoreCase(Locale.CHINA.getCountry())) {
                language += "_" + Locale.CHINA.getCountry();
            } else {
                language = language + "_" + Locale.TAIWAN.getCountry();
            }
        }
        return language;
    }
}
