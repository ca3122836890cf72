package it.valrebex.app.smartstoves;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import it.valrebex.app.smartstoves.main.MainActivity;
import it.valrebex.app.smartstoves.sdk.UserManager;

import static org.robolectric.Shadows.shadowOf;

/** A finger on the account screens: types, taps, picks from list sheets, reads dialogs. */
public final class Screen {

    private Screen() {
    }

    /** The activities on the screen, the last in front. */
    private static final List<ActivityController<? extends Activity>> shown = new ArrayList<>();

    /** The launcher's start. The SDK's listeners outlive a test in the sandbox: nobody listens at first. */
    public static MainActivity launch() {
        return launch(null);
    }

    /** The start from a link (the intent) or from the launcher (null). */
    public static MainActivity launch(Intent intent) {
        UserManager.removeAllOnSessionExpiredListener();
        shown.clear();
        return open(MainActivity.class, intent);
    }

    /** The launcher again, over what the app shows. */
    public static MainActivity relaunch() {
        return open(MainActivity.class, null);
    }

    /** Home pressed and back: the activity in front stops, its saved state goes to the system (a Parcel). */
    public static void awayAndBack() {
        ActivityController<? extends Activity> front = shown.get(shown.size() - 1);
        Bundle state = new Bundle();
        front.pause().stop().saveInstanceState(state);
        Parcel parcel = Parcel.obtain();
        parcel.writeBundle(state);
        parcel.recycle();
        front.restart().resume();
        Host.idle(300);
    }

    /** The activity the given one started. */
    public static <T extends Activity> T next(Activity from, Class<T> type) {
        return open(type, shadowOf(from).getNextStartedActivity());
    }

    /** Opens an activity over the one in front, which goes to the background as on a phone. */
    public static <T extends Activity> T open(Class<T> type, Intent intent) {
        if (!shown.isEmpty()) shown.remove(shown.size() - 1).pause().stop();
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        shown.add(controller);
        Host.idle(300);
        return controller.get();
    }

    public static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    public static void tap(Activity a, int id) {
        a.findViewById(id).performClick();
        Host.idle(200);
    }

    /** A touch: switches act only on pressed changes. */
    public static void press(Activity a, int id) {
        View view = a.findViewById(id);
        view.setPressed(true);
        view.performClick();
        view.setPressed(false);
        Host.idle(200);
    }

    public static void tapText(Activity a, String text) {
        ArrayList<View> found = new ArrayList<>();
        a.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
        Host.idle(300);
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

    /** Taps the last dialog's positive (1) or negative (0) button. */
    public static void answer(boolean positive) {
        ShadowDialog.getLatestDialog().findViewById(positive ? R.id.dialogPositiveButton : R.id.dialogNegativeButton).performClick();
        Host.idle(300);
    }
}
