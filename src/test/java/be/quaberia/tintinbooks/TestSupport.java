/*
 * Helpers for Robolectric tests: resetSingletons clears the static instance fields of ProductModel
 * and UserAccount through reflection, idleUntil keeps draining the main looper until a condition
 * holds, and alertText reads a text view inside the latest toast's custom view.
 */
package be.quaberia.tintinbooks;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowToast;

/** Shared test helpers: fresh singletons, waiting on the main looper, the alert on screen. */
final class TestSupport {

    private TestSupport() {
    }

    /** Forgets the app's singletons, as a new start of the app would. */
    static void resetSingletons() throws Exception {
        for (Class<?> type : new Class<?>[] {ProductModel.class, UserAccount.class}) {
            Field instance = type.getDeclaredField("instance");
            instance.setAccessible(true);
            // The field is static, so the target object is null, and setAccessible lets a private
            // field be written.
            instance.set(null, null);
        }
    }

    /** Runs the main looper until the condition holds, for ten seconds at most. */
    static boolean idleUntil(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < deadline) {
            // Each pass runs the tasks already posted to the main thread, then sleeps 20 ms so
            // background work can post more.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }

    /** The text of the latest alert's view (id R.id.alert_*), or null when no alert was shown. */
    static String alertText(int viewId) {
        Toast toast = ShadowToast.getLatestToast();
        // A toast with no custom view counts as no alert.
        if (toast == null || toast.getView() == null) {
            return null;
        }
        return ((TextView) toast.getView().findViewById(viewId)).getText().toString();
    }

    static String alertMessage() {
        return alertText(R.id.alert_message);
    }
}
