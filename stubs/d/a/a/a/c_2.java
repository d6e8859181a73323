/* Stand-in for the Fabric start call that takes the Crashlytics kit (not served from a registry), under the name this app's code gives it. */
package d.a.a.a;

import android.content.Context;

public class c_2 {
    /** Starts the given kits. */
    public static void a(Context context, Object... kits) {
    }
}
