/*
 * Runs a five-step firmware upgrade screen for one Asset and turns the presenter's status updates
 * into step views and dialogs. The asset arrives through the fragment arguments set by
 * newInstance. onViewCreated works out an expected wait time from the connection box and resets
 * the steps, and onResume asks the presenter to start unless an update is already running. Each
 * onStatusChange maps a status to a step index and calls stepInProgress. Failures and completion
 * open alert dialogs, whose button clicks return through onAlertDialogButtonClick to retry or to
 * exit with RESULT_CODE_UPGRADE.
 */
package it.valrebex.app.smartstoves.upgrade

import android.content.Context
import android.net.wifi.WifiManager
import android.os.Bundle
import android.support.v7.widget.Toolbar
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import com.belvadex.library.ext.invisible
import com.belvadex.library.ext.visible

import it.valrebex.app.smartstoves.R
import it.valrebex.app.smartstoves.base.AlertDialogFragment
import it.valrebex.app.smartstoves.base.BaseFragment
import it.valrebex.app.smartstoves.sdk.Asset
import it.valrebex.app.smartstoves.upgrade.presenter.UpgradeContract
import it.valrebex.app.smartstoves.utils.ToolbarBuilder
import it.valrebex.app.smartstoves.widget.OnBackPressedListener

class UpgradeFragment : BaseFragment<UpgradeContract.UpgradeView, UpgradeContract.UpgradePresenter>(),
  UpgradeContract.UpgradeView,
  Toolbar.OnMenuItemClickListener,
  OnBackPressedListener {

  /**
   * Request codes tag each alert dialog so onAlertDialogButtonClick can tell which one was
   * answered.
   */
  private val REQUEST_CODE_ERROR: Int = 10
  private val REQUEST_CODE_COMPLETED: Int = 100
  private val REQUEST_CODE_CLOSE: Int = 101

  /**
   * Looked up on first use and then cached; the first use is resetViews in onViewCreated, and any
   * access before a view exists throws through view!!. Index i here matches index i in stepImages
   * and stepProgresses.
   */
  private val stepTexts by lazy {
    listOf(
      view!!.findViewById<TextView>(R.id.upgradeStep1Text),
      view!!.findViewById<TextView>(R.id.upgradeStep2Text),
      view!!.findViewById<TextView>(R.id.upgradeStep3Text),
      view!!.findViewById<TextView>(R.id.upgradeStep4Text),
      view!!.findViewById<TextView>(R.id.upgradeStep5Text)
    )
  }

  private val stepImages by lazy {
    listOf(
      view!!.findViewById<ImageView>(R.id.upgradeStep1CompletedImage),
      view!!.findViewById<ImageView>(R.id.upgradeStep2CompletedImage),
      view!!.findViewById<ImageView>(R.id.upgradeStep3CompletedImage),
      view!!.findViewById<ImageView>(R.id.upgradeStep4CompletedImage),
      view!!.findViewById<ImageView>(R.id.upgradeStep5CompletedImage)
    )
  }

  private val stepProgresses by lazy {
    listOf(
      view!!.findViewById<ProgressBar>(R.id.upgradeStep1Progress),
      view!!.findViewById<ProgressBar>(R.id.upgradeStep2Progress),
      view!!.findViewById<ProgressBar>(R.id.upgradeStep3Progress),
      view!!.findViewById<ProgressBar>(R.id.upgradeStep4Progress),
      view!!.findViewById<ProgressBar>(R.id.upgradeStep5Progress)
    )
  }

  /**
   * Reads the Serializable that newInstance stores; the non-null cast throws if the arguments lack
   * it.
   */
  private val asset: Asset by lazy { arguments?.getSerializable(ARG_ASSET) as Asset }

  /**
   * Captured in onViewCreated before any update runs, so the completion message depends on how the
   * asset was reached at the start.
   */
  private var initialConnectionType = Asset.ConnectionType.AP;

  private var lastWaitMinutes: Int = 5

  override fun onAlertDialogButtonClick(dialogFragment: AlertDialogFragment, requestCode: Int, button: Long) {
    super.onAlertDialogButtonClick(dialogFragment, requestCode, button)
    // On the error dialog, positive retries the whole update from reset views and negative exits
    // without a prompt. The completion dialog and the exit prompt from close() both use
    // REQUEST_CODE_COMPLETED, so a positive answer on either one exits.
    when (requestCode) {
      REQUEST_CODE_ERROR -> {
        if (button == AlertDialogFragment.DIALOG_POSITIVE_BUTTON) startUpdate()
        else if (button == AlertDialogFragment.DIALOG_NEGATIVE_BUTTON) close(prompt = false)
      }
      REQUEST_CODE_COMPLETED -> {
        if (button == AlertDialogFragment.DIALOG_POSITIVE_BUTTON) close(prompt = false)
      }
      REQUEST_CODE_CLOSE -> {
        if (button == AlertDialogFragment.DIALOG_POSITIVE_BUTTON) close(prompt = false)
      }
    }
  }

  /**
   * Connected, FirmwareUpdated and Rebooted repeat the step of the status before them but mark it
   * completed, which swaps its spinner for the check image.
   */
  override fun onStatusChange(status: AssetUpdater.UpdateStatus) {
    when {
      (status == AssetUpdater.UpdateStatus.Connecting) -> {
        val message = getString(R.string.upgrade_step_1)
        stepInProgress(0, message)
      }
      (status == AssetUpdater.UpdateStatus.Connected) -> {
        val message = getString(R.string.upgrade_step_1_1)
        stepInProgress(0, message, true)
      }
      (status == AssetUpdater.UpdateStatus.CheckingCboxType) -> {
        val message = getString(R.string.upgrade_step_2)
        stepInProgress(1, message)
      }
      (status is AssetUpdater.UpdateStatus.UploadingFirmware) -> {
        // The progress is scaled by 100 for the step text, so 0.42 becomes 42; resetViews fills
        // the same string with 0f.
        val message = getString(R.string.upgrade_step_3, status.progress * 100)
        stepInProgress(2, message)
      }
      (status == AssetUpdater.UpdateStatus.FirmwareUpdating) -> {
        val message = getString(R.string.upgrade_step_4)
        stepInProgress(3, message)
      }
      (status == AssetUpdater.UpdateStatus.FirmwareUpdated) -> {
        val message = getString(R.string.upgrade_step_4_1)
        stepInProgress(3, message, true)
      }
      (status == AssetUpdater.UpdateStatus.Rebooting) -> {
        val message = getString(R.string.upgrade_step_5)
        stepInProgress(4, message)
      }
      (status == AssetUpdater.UpdateStatus.Rebooted) -> {
        val message = getString(R.string.upgrade_step_5_1)
        stepInProgress(4, message, true)

        // The delay leaves the final step on screen for a moment before the completion dialog
        // covers it.
        view!!.postDelayed({
          showUpdateCompletedDialog()
        }, 500)
      }
      (status == AssetUpdater.UpdateStatus.UpdateCancelled) -> {}
      (status is AssetUpdater.UpdateStatus.Failed) -> {
        val title = getString(R.string.dialog_upgrade_error_title)
        // Each listed error kind gets its own message naming the stage that failed.
        val message = when (status.error) {
          AssetUpdater.Errors.FailedToConnect -> getString(R.string.upgrade_error_connecting)
          AssetUpdater.Errors.FailedToCheckCboxType -> getString(R.string.upgrade_error_cbox_identify)
          AssetUpdater.Errors.FailedCboxUnknown -> getString(R.string.upgrade_error_cbox_not_supported)
          AssetUpdater.Errors.FailedToUploadFirmware -> getString(R.string.upgrade_error_upload_firmware)
          AssetUpdater.Errors.FailedToUpgradeFirmware -> getString(R.string.upgrade_error_update_firmware)
        }
        showAlertDialog(
          title,
          message,
          getString(R.string.dialog_upgrade_error_ok),
          getString(R.string.dialog_upgrade_error_cancel),
          REQUEST_CODE_ERROR
        )
      }
    }
  }


  override fun onMenuItemClick(item: MenuItem): Boolean {
    when (item.itemId) {
      R.id.actionClose -> close(true)
    }
    return false
  }

  override fun createPresenter(): UpgradeContract.UpgradePresenter {
    return UpgradeContract.UpgradePresenter(asset)
  }

  override fun getLayoutResId(): Int {
    return R.layout.fragment_upgrade
  }

  /**
   * Returns true for every back press, whatever the update state.
   */
  override fun onBackPressed(): Boolean {
    return true
  }

  override fun toolbarBuilder(): ToolbarBuilder {
    return ToolbarBuilder.Builder()
      .withId(R.id.toolbar)
      .withImage(R.drawable.logo_toolbar)
      .withMenu(R.menu.menu_wizard, this)
      .build()
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)

    initialConnectionType = asset.connectionType

    val cbType = asset.getRawValue("CBTYPE") as String?

    val wifiUpgradeOptimizedAssets = listOf("miniembplug", "omni-plug")

    // Expected wait time depends on the connection box hardware, identified by its MAC prefix
    lastWaitMinutes = 0
    // The first matching branch wins: a MAC starting "78:25:44:7E" with CBTYPE "omni-plug" gets 4
    // from the first branch, not 8. Without a cbox the wait stays 0.
    asset.cbox?.let { cbox ->
      lastWaitMinutes = when {
        cbox.macAddress.startsWith("78:25:44:7") && wifiUpgradeOptimizedAssets.contains(cbType) -> 4
        cbox.macAddress.startsWith("78:25:44:7E") -> 8
        cbox.macAddress.startsWith("78:25:44:7F") -> 8
        cbox.macAddress.startsWith("40:F3:85:7") -> 4
        else -> 5
      }
    }

    // The wait in minutes is shown in the intro message, and startUpdate later passes the same
    // value to the presenter.
    this.view!!.findViewById<TextView>(R.id.upgradeMessageText).text = getString(
      R.string.upgrade_steps_message,
      lastWaitMinutes
    )

    resetViews()
  }

  override fun onResume() {
    super.onResume()

    // A resume while an update runs (e.g. after the screen was off) keeps it and its step views.
    // Otherwise startUpdate resets all step views before asking the presenter to begin.
    view!!.postDelayed({
      if (!mvpPresenter.isUpdating) startUpdate()
    }, 250)
  }


  private fun startUpdate() {
    resetViews()
    mvpPresenter.startUpdate(lastWaitMinutes = lastWaitMinutes)
  }

  /**
   * With prompt, the user first confirms in a dialog; without it, the router exits at once with
   * RESULT_CODE_UPGRADE and no data.
   */
  private fun close(prompt: Boolean = true) {
    if (prompt) showAlertDialog(
      getString(R.string.dialog_upgrade_exit_title),
      getString(R.string.dialog_upgrade_exit_message),
      getString(R.string.dialog_upgrade_exit_ok),
      getString(R.string.dialog_upgrade_exit_cancel),
      REQUEST_CODE_COMPLETED
    )
    else router.exitWithResult(RESULT_CODE_UPGRADE, null)
  }

  /**
   * Hides every check image and spinner, deselects every label and restores each label's default
   * text, so a retry starts from a clean screen.
   */
  private fun resetViews() {
    stepImages.forEach { it.invisible() }
    stepProgresses.forEach { it.invisible() }
    stepTexts.forEachIndexed { i, view ->
      view.isSelected = false
      view.text = when (i) {
        0 -> getString(R.string.upgrade_step_1)
        1 -> getString(R.string.upgrade_step_2)
        2 -> getString(R.string.upgrade_step_3, 0f)
        3 -> getString(R.string.upgrade_step_4)
        4 -> getString(R.string.upgrade_step_5)
        else -> null
      }
    }
  }

  /**
   * With step 2 not completed, images 0 and 1 show, the spinner on 2 shows, labels 0 to 2 are
   * selected and only label 2 gets the new text. With completed true, image 2 also shows and every
   * spinner hides. Earlier labels keep the text they last received.
   */
  private fun stepInProgress(step: Int, text: String, completed: Boolean = false) {
    stepImages.forEachIndexed { i, view ->
      if (i < step) view.visible()
      else view.invisible()
      if (i == step && completed) view.visible()
    }

    stepProgresses.forEachIndexed { i, view ->
      if (i == step && !completed) view.visible()
      else view.invisible()
    }

    stepTexts.forEachIndexed { i, view ->
      view.isSelected = (i <= step)
      if (i == step) view.text = text
    }
  }

  private fun showUpdateCompletedDialog() {
    // For AP the message gets "connbox" and the last five hex digits of the MAC, so
    // "12:34:56:78:9A:BC" becomes "123456789ABC" and then "89ABC"; for any other connection type
    // it names the current Wi-Fi network.
    val message = when (initialConnectionType) {
      Asset.ConnectionType.AP -> {
        String.format(
          getString(R.string.dialog_upgrade_completed_message_ap),
          "connbox", asset.cbox?.macAddress?.replace(":", "")?.takeLast(5)
        )
      }
      else -> getString(R.string.dialog_upgrade_completed_message_wifi, getSSID())
    }

    showAlertDialog(
      getString(R.string.dialog_upgrade_completed_title),
      message,
      getString(R.string.dialog_upgrade_completed_ok),
      null,
      REQUEST_CODE_COMPLETED
    )
  }

  /**
   * Returns an empty string when the context, the Wi-Fi service or its connection info is missing.
   */
  private fun getSSID(): String {
    val wifiManager = context?.applicationContext?.getSystemService(Context.WIFI_SERVICE) as? WifiManager
    val wifiInfo = wifiManager?.connectionInfo
    return wifiInfo?.ssid ?: ""
  }

  companion object {

    /**
     * Result code the router receives whenever close exits without a prompt.
     */
    const val RESULT_CODE_UPGRADE: Int = 100

    /**
     * Bundle key shared by newInstance and the lazy asset property.
     */
    private var ARG_ASSET: String = "ARG_ASSET"

    @JvmStatic
    fun newInstance(asset: Asset): UpgradeFragment {
      return UpgradeFragment().apply {
        arguments = Bundle()
          .apply {
            putSerializable(ARG_ASSET, asset)
          }
      }
    }
  }
}
