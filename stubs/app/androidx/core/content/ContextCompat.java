// STAND-IN for AndroidX Core's ContextCompat, which is published only as an AAR that this Maven build
// cannot compile against. Only the member that PublicApkExport calls.
package androidx.core.content;

import android.content.Context;
import android.os.Process;

public final class ContextCompat {
    private ContextCompat() {
    }

    /**
     * Unlike AndroidX, no null check on permission.
     */
    public static int checkSelfPermission(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }
}
