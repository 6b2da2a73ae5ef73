/*
 * Wraps a locale list behind LocaleListInterface, using the platform LocaleList on API 24 and
 * above and a compat wrapper below. Every query, equality and hash delegates to that impl.
 */
package app.locale;

import android.os.Build;
import android.os.LocaleList;

import java.util.Locale;

public final class LocaleListCompat {

    abstract static class LocaleListPlatform {
        static LocaleList newPlatformList(Locale... localeArr) {
            return new LocaleList(localeArr);
        }
    }

    abstract static class LocaleTags {
        private static final Locale[] pseudoLocales = {new Locale("en", "XA"), new Locale("ar", "XB")};

        static Locale forLanguageTag(String str) {
            return Locale.forLanguageTag(str);
        }
    }

    private final LocaleListInterface impl;
    /**
     * Built once with no locales when the class loads and returned by getEmptyLocaleList for null
     * or empty input.
     */
    private static final LocaleListCompat EMPTY = create();

    private LocaleListCompat(LocaleListInterface localeListInterface) {
        this.impl = localeListInterface;
    }

    /**
     * A hyphen is preferred over an underscore as the separator, and at most three parts are used.
     * Example: "en-US" gives language en, country US. With limit -1 a trailing separator is kept,
     * so "en-" gives language en with an empty country.
     */
    static Locale parseLocale(String languageTag) {
        String separator;
        if (languageTag.contains("-")) {
            separator = "-";
        } else {
            if (!languageTag.contains("_")) {
                return new Locale(languageTag);
            }
            separator = "_";
        }
        String[] parts = languageTag.split(separator, -1);
        if (parts.length > 2) {
            return new Locale(parts[0], parts[1], parts[2]);
        }
        if (parts.length > 1) {
            return new Locale(parts[0], parts[1]);
        }
        if (parts.length == 1) {
            return new Locale(parts[0]);
        }
        throw new IllegalArgumentException("Can not parse language tag: [" + languageTag + "]");
    }

    public static LocaleListCompat create(Locale... locales) {
        return Build.VERSION.SDK_INT >= 24 ? wrap(LocaleListPlatform.newPlatformList(locales)) : new LocaleListCompat(new LocaleListCompatWrapper(locales));
    }

    /**
     * Splitting with limit -1 keeps empty entries, so "en,,fr" yields three locales with an empty
     * tag in the middle.
     */
    public static LocaleListCompat forLanguageTags(String languageTags) {
        if (languageTags == null || languageTags.isEmpty()) {
            return getEmptyLocaleList();
        }
        String[] tags = languageTags.split(",", -1);
        Locale[] localeArr = new Locale[tags.length];
        for (int i = 0; i < localeArr.length; i++) {
            localeArr[i] = LocaleTags.forLanguageTag(tags[i]);
        }
        return create(localeArr);
    }

    public static LocaleListCompat getEmptyLocaleList() {
        return EMPTY;
    }

    public static LocaleListCompat wrap(LocaleList locales) {
        return new LocaleListCompat(new LocaleListPlatformWrapper(locales));
    }

    public Locale get(int index) {
        return this.impl.get(index);
    }

    /**
     * Equal only to another LocaleListCompat whose impl is equal.
     */
    public boolean equals(Object other) {
        return (other instanceof LocaleListCompat) && this.impl.equals(((LocaleListCompat) other).impl);
    }

    public int hashCode() {
        return this.impl.hashCode();
    }

    public boolean isEmpty() {
        return this.impl.isEmpty();
    }

    public int size() {
        return this.impl.size();
    }

    public String toLanguageTags() {
        return this.impl.toLanguageTags();
    }

    public String toString() {
        return this.impl.toString();
    }
}
