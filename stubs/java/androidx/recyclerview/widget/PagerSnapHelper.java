// Stand-in for androidx.recyclerview's PagerSnapHelper (an AAR on Google's repository, not served here):
// the code only constructs one to check that recyclerview is present.
package androidx.recyclerview.widget;

public class PagerSnapHelper {
    public PagerSnapHelper() {
    }
}
