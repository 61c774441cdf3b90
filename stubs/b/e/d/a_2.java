/* Stand-in for androidx.core's ContextCompat under its shrunk name, which no registry here serves:
   a(context, permission) hands on to the platform's permission check. */
package b.e.d;

import android.content.Context;

public class a_2 {
    public static int a(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }
}
