// Stand-in for the Cicerone 3.0.0 navigation library (ru.terrakok.cicerone), which is not served here;
// written from the callers in this tree.
package ru.terrakok.cicerone.android;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import java.util.LinkedList;

import ru.terrakok.cicerone.Navigator;
import ru.terrakok.cicerone.commands.Back;
import ru.terrakok.cicerone.commands.BackTo;
import ru.terrakok.cicerone.commands.Command;
import ru.terrakok.cicerone.commands.Forward;
import ru.terrakok.cicerone.commands.Replace;

/**
 * Applies commands as activity starts and fragment transactions in one container. Each forward
 * fragment is an entry on the FragmentManager's back stack named by its key; the root is not.
 */
public abstract class SupportAppNavigator implements Navigator {
    private final FragmentActivity activity;
    private final FragmentManager fragmentManager;
    private final int containerId;
    private final LinkedList<String> backStackKeys = new LinkedList<>();

    public SupportAppNavigator(FragmentActivity activity, int containerId) {
        this(activity, activity.getSupportFragmentManager(), containerId);
    }

    public SupportAppNavigator(FragmentActivity activity, FragmentManager fragmentManager, int containerId) {
        this.activity = activity;
        this.fragmentManager = fragmentManager;
        this.containerId = containerId;
    }

    /** An intent for an activity key, or null when the key is a fragment. */
    protected Intent createActivityIntent(Context context, String screenKey, Object data) {
        return null;
    }

    protected abstract Fragment createFragment(String screenKey, Object data);

    /** Called when no activity answers the intent of an activity key. */
    protected void unexistingActivity(String screenKey, Intent activityIntent) {
    }

    /** Called when a key has neither an activity nor a fragment. */
    protected void unknownScreen(Command command) {
        throw new RuntimeException("Can't create a screen for " + command);
    }

    @Override
    public void applyCommands(Command[] commands) {
        try {
            fragmentManager.executePendingTransactions();
        } catch (IllegalStateException running) {
            // Called from a fragment that the running transaction creates: applied once it is done.
            new Handler(Looper.getMainLooper()).post(() -> {
                fragmentManager.executePendingTransactions();
                apply(commands);
            });
            return;
        }
        apply(commands);
    }

    private void apply(Command[] commands) {
        backStackKeys.clear();
        for (int i = 0; i < fragmentManager.getBackStackEntryCount(); i++) {
            backStackKeys.add(fragmentManager.getBackStackEntryAt(i).getName());
        }
        for (Command command : commands) applyCommand(command);
    }

    protected void applyCommand(Command command) {
        if (command instanceof Forward) {
            Forward forward = (Forward) command;
            show(command, forward.getScreenKey(), forward.getTransitionData(), false);
        } else if (command instanceof Replace) {
            Replace replace = (Replace) command;
            show(command, replace.getScreenKey(), replace.getTransitionData(), true);
        } else if (command instanceof BackTo) {
            backTo(((BackTo) command).getScreenKey());
        } else if (command instanceof Back) {
            if (backStackKeys.isEmpty()) {
                activity.finish();
            } else {
                fragmentManager.popBackStack();
                backStackKeys.removeLast();
            }
        }
    }

    private void show(Command command, String screenKey, Object data, boolean replace) {
        Intent intent = createActivityIntent(activity, screenKey, data);
        if (intent != null) {
            if (intent.resolveActivity(activity.getPackageManager()) == null) {
                unexistingActivity(screenKey, intent);
                return;
            }
            activity.startActivity(intent);
            if (replace) activity.finish();
            return;
        }
        Fragment fragment = createFragment(screenKey, data);
        if (fragment == null) {
            unknownScreen(command);
            return;
        }
        if (replace && !backStackKeys.isEmpty()) {
            fragmentManager.popBackStack();
            backStackKeys.removeLast();
        } else if (replace) {
            fragmentManager.beginTransaction().replace(containerId, fragment).commit();
            return;
        }
        fragmentManager.beginTransaction().replace(containerId, fragment).addToBackStack(screenKey).commit();
        backStackKeys.add(screenKey);
    }

    private void backTo(String screenKey) {
        int index = screenKey == null ? -1 : backStackKeys.lastIndexOf(screenKey);
        if (index < 0) {
            fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            backStackKeys.clear();
        } else {
            fragmentManager.popBackStack(screenKey, 0);
            while (backStackKeys.size() > index + 1) backStackKeys.removeLast();
        }
    }
}
