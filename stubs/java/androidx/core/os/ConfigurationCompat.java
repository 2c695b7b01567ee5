// Stand-in for androidx.core's ConfigurationCompat (an AAR on Google's repository, not served here):
// the configuration's locales, through the framework.
package androidx.core.os;

import android.content.res.Configuration;

public final class ConfigurationCompat {
    private ConfigurationCompat() {
    }

    public static LocaleListCompat getLocales(Configuration configuration) {
        return new LocaleListCompat(configuration.getLocales());
    }
}
