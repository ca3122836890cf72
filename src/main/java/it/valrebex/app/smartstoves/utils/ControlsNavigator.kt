/*
 * Tells the Cicerone navigator which screen to build for each screen key, using the Asset passed
 * as navigation data. The six control keys become fragments placed in the container, and the
 * settings key becomes an activity intent. Both methods return null for any other key. Commands
 * that are not resolved end in unknownScreen, which shows a toast.
 */
package it.valrebex.app.smartstoves.utils

import android.content.Context
import android.content.Intent
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentActivity
import android.support.v4.app.FragmentManager

import com.belvadex.library.ext.toastShort

import it.valrebex.app.smartstoves.SSApplication
import it.valrebex.app.smartstoves.controls.chrono.ChronoFragment
import it.valrebex.app.smartstoves.controls.door.DoorFragment
import it.valrebex.app.smartstoves.controls.fan.FanFragment
import it.valrebex.app.smartstoves.controls.light.LightFragment
import it.valrebex.app.smartstoves.controls.power.PowerFragment
import it.valrebex.app.smartstoves.controls.settings.SettingsActivity
import it.valrebex.app.smartstoves.controls.temp.TempFragment
import it.valrebex.app.smartstoves.sdk.Asset

import ru.terrakok.cicerone.android.SupportAppNavigator
import ru.terrakok.cicerone.commands.Command

class ControlsNavigator(
    containerId: Int,
    fragmentManager: FragmentManager,
    activity: FragmentActivity)
    : SupportAppNavigator(activity, fragmentManager, containerId) {

    /**
     * Every control key casts data to Asset, so null or any other data makes the cast throw.
     */
    override fun createFragment(screenKey: String, data: Any?): Fragment? = when (screenKey) {
        Screens.DOOR_CONTROL -> DoorFragment.newInstance(data as Asset)
        Screens.LIGHT_CONTROL -> LightFragment.newInstance(data as Asset)
        Screens.TEMP_CONTROL -> TempFragment.newInstance(data as Asset)
        Screens.POWER_CONTROL -> PowerFragment.newInstance(data as Asset)
        Screens.FAN_CONTROL -> FanFragment.newInstance(data as Asset)
        Screens.CHRONO_CONTROL -> ChronoFragment.newInstance(data as Asset)
        else -> null
    }

    override fun createActivityIntent(context: Context, screenKey: String, data: Any?): Intent? = when (screenKey) {
        Screens.PRESENT_ASSET_SETTINGS -> SettingsActivity.createIntent(context, data as Asset)
        else -> null
    }

    override fun unknownScreen(command: Command) {
        // Uses the application instance, so SSApplication.INSTANCE must be set or the !! throws.
        SSApplication.INSTANCE!!.toastShort("Unknown command: $command")
    }
}
