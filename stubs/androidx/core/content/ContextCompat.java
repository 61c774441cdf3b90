/* Stand-in for androidx.core's ContextCompat, which no registry here serves: it hands on to the platform's permission check. */
package androidx.core.content;

import android.content.Context;

public class ContextCompat {
    public static int checkSelfPermission(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }
}
