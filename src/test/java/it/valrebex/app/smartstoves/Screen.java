package it.valrebex.app.smartstoves;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Parcel;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import it.valrebex.app.smartstoves.main.MainActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * The user's and the phone's part: screens opened and closed as the system does, taps, typing, list sheets,
 * dialogs, the phone's location and its other apps.
 */
public final class Screen {

    private Screen() {
    }

    /** The activities on the screen, the last in front. */
    private static final List<ActivityController<? extends Activity>> shown = new ArrayList<>();

    /** The launcher's start. */
    public static MainActivity launch() {
        return launch(MainActivity.class, null);
    }

    /** The test's first screen, from the launcher, a link or another app (the intent); what the last test showed is forgotten. */
    public static <T extends Activity> T launch(Class<T> type, Intent intent) {
        shown.clear();
        return open(type, intent);
    }

    /** The test is over: its screens close, so that none of them works on into the next test. */
    static void closeAll() {
        if (!shown.isEmpty()) front().pause().stop();
        while (!shown.isEmpty()) shown.remove(shown.size() - 1).destroy();
    }

    /** The app started from the launcher (signed in): its stove list once it shows the text given. */
    public static MainActivity stoveList(String shows) {
        MainActivity main = launch();
        listed(main, shows);
        return main;
    }

    /** The stove list once its scan is over and it shows the text given (it takes no taps while it scans). */
    public static void listed(Activity main, String shows) {
        Host.idleUntil(() -> Host.texts(main).contains(shows)
                && !((SwipeRefreshLayout) main.findViewById(R.id.assetsSwipeRefreshLayout)).isRefreshing(), 15000);
    }

    /** Opens an activity over the one in front, which goes to the background as on a phone. */
    public static <T extends Activity> T open(Class<T> type, Intent intent) {
        if (!shown.isEmpty()) front().pause().stop();
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        shown.add(controller);
        Host.idle(500);
        return controller.get();
    }

    /** The activity the one in front started, opened over it. */
    public static <T extends Activity> T next(Class<T> type) {
        Intent next = shadowOf(front().get()).getNextStartedActivity();
        assertNotNull("no activity started", next);
        assertEquals(type.getName(), next.getComponent().getClassName());
        return open(type, next);
    }

    /** The activity in front goes (it finished, or the user left the app), with the finished ones below; the one below comes back. */
    public static void back() {
        shown.remove(shown.size() - 1).pause().stop().destroy();
        while (!shown.isEmpty() && front().get().isFinishing()) shown.remove(shown.size() - 1).destroy();
        if (!shown.isEmpty()) front().restart().resume();
        Host.idle(300);
    }

    /** Home pressed and back: the activity in front stops, its saved state goes to the system (a Parcel). */
    public static void awayAndBack() {
        Bundle state = new Bundle();
        front().pause().stop().saveInstanceState(state);
        Parcel parcel = Parcel.obtain();
        parcel.writeBundle(state);
        parcel.recycle();
        front().restart().resume();
        Host.idle(300);
    }

    /** The phone turned: the activity in front is made again from its saved state, as the system does. */
    public static <T extends Activity> T turn() {
        front().recreate();
        Host.idle(300);
        return (T) front().get();
    }

    private static ActivityController<? extends Activity> front() {
        return shown.get(shown.size() - 1);
    }

    public static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    public static void tap(Activity a, int id) {
        a.findViewById(id).performClick();
        Host.idle(500);
    }

    /** Taps the view showing the text (or its nearest clickable parent), then lets the app work. */
    public static void tap(Activity a, String text) {
        ArrayList<View> found = new ArrayList<>();
        a.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        View view = found.stream().filter(v -> v instanceof TextView && text.equals(((TextView) v).getText().toString())).findFirst()
                .orElseThrow(() -> new AssertionError(text + " not shown"));
        while (!view.isClickable()) view = (View) view.getParent();
        view.performClick();
        Host.idle(500);
    }

    /** A finger's touch: switches act only on pressed changes (the code tells taps from changes by isPressed). */
    public static void press(Activity a, int id) {
        View view = a.findViewById(id);
        view.setPressed(true);
        view.performClick();
        view.setPressed(false);
        Host.idle(300);
    }

    /** The toolbar's navigation (home or back) button. */
    public static void up(Activity a) {
        ViewGroup toolbar = a.findViewById(R.id.toolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) toolbar.getChildAt(i).performClick();
        }
        Host.idle(300);
    }

    public static void menu(Activity a, int itemId) {
        ((Toolbar) a.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(itemId, 0);
        Host.idle(500);
    }

    /** Taps an item of the open list sheet, waits until it settles in the centre, closes the sheet. */
    public static void pick(String item) {
        Dialog sheet = ShadowDialog.getLatestDialog();
        RecyclerView list = sheet.findViewById(R.id.dialogRecyclerView);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (((TextView) list.getChildAt(i)).getText().toString().equals(item)) list.getChildAt(i).performClick();
        }
        Host.idle(1000);
        sheet.dismiss();
        Host.idle(100);
    }

    /** The texts of the dialog shown last, once it shows the text expected. */
    public static List<String> dialogShowing(String text) {
        Host.idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing() && dialogTexts().contains(text), 10000);
        return dialogTexts();
    }

    public static List<String> dialogTexts() {
        return Host.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
    }

    /** Taps the positive (true) or negative (false) button of the dialog shown last, once it shows. */
    public static void answer(boolean positive) {
        int button = positive ? R.id.dialogPositiveButton : R.id.dialogNegativeButton;
        Host.idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(button) != null, 5000);
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
        Host.idle(300);
    }

    /** Types into the edit dialog on top and presses its positive button. */
    public static void typeInDialog(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.dialogEditText)).setText(text);
        dialog.findViewById(R.id.dialogPositiveButton).performClick();
        Host.idle(300);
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

    /** The phone's location: the permission granted, the providers off (the app asks to turn them on). */
    public static void locationOff() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(provider, false);
        }
    }

    /** The location settings the app in front opened for a result: the user turns location on (or not) and comes back. */
    public static void locationSettingsAnswered(boolean on) {
        ShadowActivity phone = shadowOf(front().get());
        ShadowActivity.IntentSenderRequest sent = phone.getLastIntentSenderRequest();
        int requestCode = sent != null ? sent.requestCode : phone.getNextStartedActivityForResult().requestCode;
        if (on) locationOn();
        front().pause().stop().restart();
        phone.callOnActivityResult(requestCode, on ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
        front().resume();
        Host.idle(300);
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
