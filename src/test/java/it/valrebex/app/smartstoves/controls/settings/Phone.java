package it.valrebex.app.smartstoves.controls.settings;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.IntentFilter;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import it.valrebex.app.smartstoves.Host;
import it.valrebex.app.smartstoves.R;
import it.valrebex.app.smartstoves.main.MainActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** The user's and the phone's part in the stove jobs' tests: screens opened as the system does, taps, location. */
public final class Phone {

    /** Signed in, the app started from the launcher: its stove list once it shows the text given. */
    public static ActivityController<MainActivity> stoveList(Host host, String shows) {
        host.signIn("anna@example.com", "secret12");
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        listed(main.get(), shows);
        return main;
    }

    /** The stove list once its scan is over and it shows the text given (it takes no taps while it scans). */
    public static void listed(Activity main, String shows) {
        Host.idleUntil(() -> Host.texts(main).contains(shows)
                && !((SwipeRefreshLayout) main.findViewById(R.id.assetsSwipeRefreshLayout)).isRefreshing(), 15000);
    }

    /** The activity the screen started, opened as the system does: the one below is paused and stopped. */
    public static <T extends Activity> ActivityController<T> follow(ActivityController<? extends Activity> from, Class<T> type) {
        Intent next = shadowOf(from.get()).getNextStartedActivity();
        assertNotNull("no activity started", next);
        assertEquals(type.getName(), next.getComponent().getClassName());
        from.pause().stop();
        ActivityController<T> opened = Robolectric.buildActivity(type, next).setup();
        Host.idle(300);
        return opened;
    }

    /** The top activity finished: it goes, and the one below comes back. */
    public static void back(ActivityController<? extends Activity> top, ActivityController<? extends Activity> below) {
        top.pause().stop().destroy();
        below.restart().resume();
        Host.idle(300);
    }

    /** Taps the view showing the text (or the nearest clickable parent), then lets the app work. */
    public static void tap(View root, String text) {
        View view = find(root, text);
        while (!view.isClickable()) view = (View) view.getParent();
        view.performClick();
        Host.idle(500);
    }

    public static void tap(Activity activity, String text) {
        tap(activity.getWindow().getDecorView(), text);
    }

    /** A switch flipped by the user's finger (the code tells taps from changes by isPressed). */
    public static void flip(View view) {
        view.setPressed(true);
        view.performClick();
        view.setPressed(false);
        Host.idle(300);
    }

    /** The toolbar's navigation (home or back) button. */
    public static void up(Activity activity) {
        ViewGroup toolbar = activity.findViewById(R.id.toolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof android.widget.ImageButton) toolbar.getChildAt(i).performClick();
        }
        Host.idle(300);
    }

    public static void menu(Activity activity, int itemId) {
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(itemId, 0);
        Host.idle(500);
    }

    public static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Types into the edit dialog on top and presses its positive button. */
    public static void typeInDialog(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.dialogEditText)).setText(text);
        dialog.findViewById(R.id.dialogPositiveButton).performClick();
        Host.idle(300);
    }

    /** Presses the button of the message shown on top, once it shows. */
    public static void dialogOk() {
        Host.idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.dialogPositiveButton) != null, 5000);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialogPositiveButton).performClick();
        Host.idle(300);
    }

    /** The texts of the dialog on top. */
    public static java.util.List<String> dialogTexts() {
        return Host.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
    }

    public static View find(View root, String text) {
        if (root.getVisibility() != View.VISIBLE) return null;
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** An app on the phone that answers the intent filter's action (a browser, a mail app). */
    public static void appFor(IntentFilter filter) {
        ComponentName app = new ComponentName("org.example.app", "org.example.app.Main");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(app);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(app, filter);
    }

    /** The phone's location: the permission granted, a provider on. */
    public static void locationOn() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    /** A fix of the GPS provider. */
    public static void fix(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).simulateLocation(location);
        Host.idle(300);
    }
}
