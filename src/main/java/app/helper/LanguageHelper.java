package app.helper;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.LocaleList;

import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

public class LanguageHelper {

    /**
     * Last non-empty language code applied. It stays empty until setLanguageContext receives one.
     */
    static String language = "";

    public static String getLanguage() {
        return LanguageHelper.language;
    }

    public static Context applyCurrentLanguage(Context base) {
        // Apply the language based on the current app state
        return setLanguageContext(base, getLanguage());
    }

    public static Context setLanguageContext(Context context, String language) {
        // An empty code leaves the stored language unchanged.
        if (language.isEmpty()) {
            return context; // Don't apply changes if language is empty
        }
        else {
            // The code is stored before the update, so applyCurrentLanguage reapplies it even if
            // updateResources fails.
            LanguageHelper.language = language;
            return updateResources(context, language);
        }
    }

    private static Context updateResources(Context context, String language) {
        try {
            Locale locale = new Locale(language);
            // This changes the process-wide default Locale, not only this context.
            Locale.setDefault(locale);
            Resources resources = context.getResources();
            Configuration configuration = new Configuration(resources.getConfiguration());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // For Android 7.0 and above, use LocaleList to preserve existing locales
                Set<Locale> locales = new LinkedHashSet<>();
                locales.add(locale); // Add the passed language

                // Keep the default locales after it
                LocaleList systemLocales = LocaleList.getDefault();
                for (int i = 0; i < systemLocales.size(); i++) {
                    locales.add(systemLocales.get(i));
                }

                // Convert to array and set LocaleList
                configuration.setLocales(new LocaleList(locales.toArray(new Locale[0])));
            } else {
                // For older Android versions (< 7.0)
                configuration.locale = locale;
                configuration.setLocale(locale);
                configuration.setLayoutDirection(locale);
            }

            // Update the application's resources with the new configuration. The context's own
            // resources, when made for a language, are shared with every later context made for
            // that language, which would then get this one's resources.
            Resources appResources = context.getApplicationContext().getResources();
            appResources.updateConfiguration(configuration, appResources.getDisplayMetrics());

            // Create and return the new context with updated configuration
            return context.createConfigurationContext(configuration);
        } catch (Exception err) {
        }
        // The stored language stays set even when this fallback is taken.
        return context; // If something fails, return original context
    }


}
