// Stand-in for androidx.core's LocaleListCompat (an AAR on Google's repository, not served here):
// wraps the framework LocaleList.
package androidx.core.os;

import android.os.LocaleList;

import java.util.Locale;

public final class LocaleListCompat {
    private final LocaleList locales;

    LocaleListCompat(LocaleList locales) {
        this.locales = locales;
    }

    public Locale get(int index) {
        return locales.get(index);
    }

    public int size() {
        return locales.size();
    }
}
