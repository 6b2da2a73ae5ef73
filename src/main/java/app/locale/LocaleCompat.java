/*
 * Builds a LocaleListCompat from a Configuration. On API 24 and above it wraps the platform locale
 * list; below that it wraps the configuration's single locale.
 */
package app.locale;

import android.content.res.Configuration;
import android.os.Build;
import android.os.LocaleList;

public abstract class LocaleCompat {

    abstract static class ConfigurationLocales {
        static LocaleList getLocales(Configuration configuration) {
            return configuration.getLocales();
        }
    }

    public static LocaleListCompat forConfiguration(Configuration configuration) {
        if (Build.VERSION.SDK_INT >= 24) {
            return LocaleListCompat.wrap(ConfigurationLocales.getLocales(configuration));
        }
        return LocaleListCompat.create(configuration.locale);
    }
}
