package com.milerio.atc.util;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

/**
 * The app language (th, en or zh), kept in SharedPreferences and applied to a context's resources
 * so that layouts and getString load in it.
 */
public class LocaleHelper {
    private static final String PREFS = "locale_prefs";
    private static final String KEY_LANGUAGE = "language";

    public static String getSavedLanguage(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_LANGUAGE, "en");
    }

    /** Saves the language and applies it to the context and to the application. */
    public static void setLocale(Context context, String language) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY_LANGUAGE, language).apply();
        Locale locale = new Locale(language);
        Locale.setDefault(locale);
        apply(context.getResources(), locale);
        apply(context.getApplicationContext().getResources(), locale);
    }

    @SuppressWarnings("deprecation")
    private static void apply(Resources resources, Locale locale) {
        Configuration config = new Configuration(resources.getConfiguration());
        config.setLocale(locale);
        resources.updateConfiguration(config, resources.getDisplayMetrics());
    }
}
