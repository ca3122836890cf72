/*
 * Maps Cicerone screen keys to Android destinations for one activity's fragment container. The
 * base navigator asks createActivityIntent first; a null there makes it try createFragment, and a
 * null from that leads to unknownScreen. The data argument carries each screen's payload and is
 * cast to the type that screen expects: an Asset, Boolean, String or Bundle. Keys or commands that
 * cannot be resolved end in a short toast on the application instance.
 */
package it.valrebex.app.smartstoves.utils

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentActivity

import com.belvadex.library.ext.toastShort

import it.valrebex.app.smartstoves.R
import it.valrebex.app.smartstoves.SSApplication
import it.valrebex.app.smartstoves.associate.AssociateActivity
import it.valrebex.app.smartstoves.associate.AssociateScanFragment
import it.valrebex.app.smartstoves.associate.AssociateThanksFragment
import it.valrebex.app.smartstoves.auth.AuthActivity
import it.valrebex.app.smartstoves.auth.ChangePasswordFragment
import it.valrebex.app.smartstoves.auth.OnBoardingFragment
import it.valrebex.app.smartstoves.auth.RecoveryPasswordFragment
import it.valrebex.app.smartstoves.auth.SignInFragment
import it.valrebex.app.smartstoves.auth.SignUpFragment
import it.valrebex.app.smartstoves.controls.ControlsFragment
import it.valrebex.app.smartstoves.controls.assetoperation.AssetOperationsFragment
import it.valrebex.app.smartstoves.controls.assets.AssetsFragment
import it.valrebex.app.smartstoves.controls.chrono.ChronoSettingsActivity
import it.valrebex.app.smartstoves.controls.settings.InfoFragment
import it.valrebex.app.smartstoves.controls.settings.SettingsFragment
import it.valrebex.app.smartstoves.incident.CreateIncidentFragment
import it.valrebex.app.smartstoves.incident.SelectIncidentCustomerFragment
import it.valrebex.app.smartstoves.incident.SelectIncidentFragment
import it.valrebex.app.smartstoves.main.MainActivity
import it.valrebex.app.smartstoves.main.NotSignedInFragment
import it.valrebex.app.smartstoves.profile.PrivacyChangeFragment
import it.valrebex.app.smartstoves.profile.UserProfileFragment
import it.valrebex.app.smartstoves.profile.UserSettingsFragment
import it.valrebex.app.smartstoves.sdk.Asset
import it.valrebex.app.smartstoves.sdk.WifiSSID
import it.valrebex.app.smartstoves.upgrade.UpgradeActivity
import it.valrebex.app.smartstoves.upgrade.UpgradeFragment
import it.valrebex.app.smartstoves.wizard.CompletedFragment
import it.valrebex.app.smartstoves.wizard.DiscoveryFragment
import it.valrebex.app.smartstoves.wizard.FaqFragment
import it.valrebex.app.smartstoves.wizard.PreSelectFragment
import it.valrebex.app.smartstoves.wizard.SetlabelCompletedFragment
import it.valrebex.app.smartstoves.wizard.SetlabelFragment
import it.valrebex.app.smartstoves.wizard.WelcomeFragment
import it.valrebex.app.smartstoves.wizard.WifiConfigurationFragment
import it.valrebex.app.smartstoves.wizard.WifiDiscoveryFragment
import it.valrebex.app.smartstoves.wizard.WizardActivity

import ru.terrakok.cicerone.android.SupportAppNavigator
import ru.terrakok.cicerone.commands.Command

/**
 * The argument order is swapped relative to the superclass, which takes the activity first and the
 * container id second.
 */
class AppNavigator(containerId: Int, activity: FragmentActivity) : SupportAppNavigator(activity, containerId) {
    /**
     * Handles keys that start whole activities or hand off to other apps; each branch returns
     * immediately.
     */
    override fun createActivityIntent(context: Context, screenKey: String, data: Any?): Intent? {

        // data must be the URL text; a null or non-String payload makes the cast throw.
        if (screenKey == Screens.OPEN_EXTERNAL_URL) {
            return Intent(Intent.ACTION_VIEW, Uri.parse(data as String))
        } else if (screenKey == Screens.SEND_EMAIL) {
            // This is a nullable cast, so a missing Bundle or a missing BODY entry both give an
            // empty message body.
            val bundle = data as Bundle?
            return Intent().apply {
                action = Intent.ACTION_SEND
                // The message/rfc822 type limits the handlers offered to mail apps.
                type = "message/rfc822"
                // The recipient is fixed; only the subject, taken from resources, and the body
                // vary.
                putExtra(Intent.EXTRA_EMAIL, arrayOf("support@vendor.example"))
                putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.support_email_subject))
                putExtra(Intent.EXTRA_TEXT, bundle?.getString("BODY") ?: "")
            }
        } else if (screenKey == Screens.PRESENT_MAIN) {
            return MainActivity.createIntent(context)
        } else if (screenKey == Screens.PRESENT_SIGN_IN) {
            return AuthActivity.createIntentForSingIn(context)
        } else if (screenKey == Screens.PRESENT_SIGN_UP) {
            return AuthActivity.createIntentForSignUp(context)
        } else if (screenKey == Screens.PRESENT_WIZARD) {
            return WizardActivity.createIntent(context)
        } else if (screenKey == Screens.PRESENT_UPGRADE) {
            return UpgradeActivity.createIntent(context, data as Asset)
        } else if (screenKey == Screens.PRESENT_WIZARD_WIFI) {
            return WizardActivity.createIntentForWifi(context, data as Asset)
        } else if (screenKey == Screens.PRESENT_WIZARD_PRE_SEL) {
            return WizardActivity.createIntentPreSelect(context, data as Boolean)
        } else if (screenKey == Screens.PRESENT_CHRONO_SCENARIOS) {
            return ChronoSettingsActivity.createIntentForScenarios(context, data as Asset)
        } else if (screenKey == Screens.PRESENT_CHRONO_COPY) {
            return ChronoSettingsActivity.createIntentForCopy(context, data as Asset)
        } else if (screenKey == Screens.PRESENT_CHRONO_DAY) {
            // Unlike the email Bundle, this one is required: a null payload, or a missing ASSET or
            // SCHED entry, makes a cast fail.
            val bundle = data as Bundle
            val asset = bundle.get("ASSET") as Asset
            // DAY goes through toString, so a missing entry becomes the text "null" instead of
            // failing.
            val day = bundle.get("DAY").toString()
            // SCHED must have been stored as an Int; a Long or String stored there fails the cast.
            val sched = bundle.get("SCHED") as Int
            return ChronoSettingsActivity.createIntentForSchedule(context, asset, day, sched)
        } else if (screenKey == Screens.PRESENT_ASSOCIATE_SCAN) {
            return AssociateActivity.createIntent(context)
        } else if (screenKey == Screens.PRESENT_ASSOCIATE_THANKS) {
            return AssociateActivity.createIntentForThanks(context)
        }

        // Returning null for every other key lets the base navigator look for a fragment instead.
        return null
    }

    /**
     * Builds the fragment shown in the container; a null result makes the base class report the
     * key through unknownScreen.
     */
    override fun createFragment(screenKey: String, data: Any?): Fragment? {

        return when (screenKey) {
            Screens.ONBOARDING -> OnBoardingFragment()
            Screens.ASSETS_LIST -> AssetsFragment()
            Screens.NOT_SIGNED_IN -> NotSignedInFragment()
            Screens.SIGN_IN -> SignInFragment()
            Screens.SIGN_UP -> SignUpFragment()
            Screens.RECOVERY_PASSWORD -> RecoveryPasswordFragment()
            Screens.USER_SETTINGS -> UserSettingsFragment()
            Screens.USER_PROFILE -> UserProfileFragment()
            Screens.CHANGE_PASSWORD -> ChangePasswordFragment()
            Screens.CHANGE_PRIVACY -> PrivacyChangeFragment()
            Screens.CONTROL_ASSET -> ControlsFragment.newInstance(data as Asset)
            Screens.ASSET_SETTINGS -> SettingsFragment.newInstance(data as Asset)
            Screens.ASSET_OPERATION -> AssetOperationsFragment.newInstance(data as Asset)
            Screens.ASSET_INFOS -> InfoFragment.newInstance(data as Asset)
            // This is the only key that tolerates a bad payload: anything that is not a String
            // becomes an empty string.
            Screens.SELECT_INCIDENT -> SelectIncidentFragment.newInstance(data as? String ?: "")
            Screens.SELECT_INCIDENT_CUSTOMER -> SelectIncidentCustomerFragment.newInstance(data as Bundle)
            Screens.CREATE_INCIDENT -> CreateIncidentFragment.newInstance(data as Bundle)
            Screens.WIZARD_WELCOME -> WelcomeFragment.newInstance()
            Screens.WIZARD_DISCOVERY -> DiscoveryFragment.newInstance()
            Screens.WIZARD_PRE_SEL -> PreSelectFragment.newInstance(data as Boolean)
            Screens.WIZARD_SETLABEL -> SetlabelFragment.newInstance(data as Asset)
            Screens.WIZARD_SETLABEL_COMPLETED -> SetlabelCompletedFragment.newInstance(data as Asset)
            Screens.WIZARD_WIFI_SCAN -> WifiDiscoveryFragment.newInstance(data as Asset)
            Screens.WIZARD_WIFI_FAQ -> FaqFragment.newInstance()
            // The Bundle is keyed by Screens constants, and both entries are required; a missing
            // one fails its non-null cast.
            Screens.WIZARD_WIFI_CONF -> {
                val bundle = data as Bundle
                val asset = bundle.getSerializable(Screens.DATA_ASSET) as Asset
                val wifiSSID = bundle.getSerializable(Screens.DATA_WIFISSID) as WifiSSID
                WifiConfigurationFragment.newInstance(asset, wifiSSID)
            }
            Screens.WIZARD_COMPLETED -> {
                val bundle = data as Bundle
                val wifiSSID = bundle.getSerializable(Screens.DATA_WIFISSID) as WifiSSID
                // A missing DATA_SUCCESS entry fails the cast rather than defaulting to false.
                val success = bundle.getSerializable(Screens.DATA_SUCCESS) as Boolean
                CompletedFragment.newInstance(wifiSSID, success)
            }
            Screens.UPGRADE_WELCOME -> UpgradeFragment.newInstance(data as Asset)
            // Returns the same fragment as ASSET_SETTINGS, reached through a second key.
            Screens.PRESENT_ASSET_SETTINGS -> SettingsFragment.newInstance(data as Asset)
            Screens.ASSOCIATE_SCAN -> AssociateScanFragment.newInstance()
            Screens.ASSOCIATE_THANKS -> AssociateThanksFragment.newInstance()
            else -> null
        }
    }

    /**
     * Runs when no installed app can handle the intent built above; it adds a toast naming the key
     * after the base behaviour.
     */
    override fun unexistingActivity(screenKey: String, activityIntent: Intent) {
        super.unexistingActivity(screenKey, activityIntent)
        // The !! throws if the application instance has not been set.
        SSApplication.INSTANCE!!.toastShort("Unknown screenKey: $screenKey")
    }

    /**
     * Replaces the base handling with a toast and does not call super.
     */
    override fun unknownScreen(command: Command) {
        SSApplication.INSTANCE!!.toastShort("Unknown command: $command")
    }

}
