package androidx.core.content;

import android.content.Context;
import android.graphics.drawable.Drawable;

/**
 * Replacement for androidx.core's ContextCompat, which is not served here: the two calls the app
 * makes, handed on to the platform (the app's minimum SDK has both).
 */
public final class ContextCompat {
    private ContextCompat() {
    }

    public static Drawable getDrawable(Context context, int id) {
        return context.getDrawable(id);
    }

    public static int checkSelfPermission(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }
}
