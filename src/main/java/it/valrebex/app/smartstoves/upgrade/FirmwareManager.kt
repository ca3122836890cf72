/*
 * Decides whether firmware files come from the app's assets or from a newer set downloaded into
 * the private files folder. At construction it reads the bundled version, switches to a stored
 * download if readExternal finds that one newer, and then starts refresh. refresh runs in a
 * coroutine: it compares the online version text with availableVersion, downloads all seven files
 * when they differ, deletes the folder if any download fails, and then reads the stored version
 * again. The externalFirmware flag, written by the coroutine, decides whether firmwareInputStream
 * opens files or assets.
 */
package it.valrebex.app.smartstoves.upgrade

import android.annotation.SuppressLint
import android.content.Context
import it.valrebex.app.smartstoves.sdk.UserManager
import it.valrebex.app.smartstoves.sdk.Version
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.experimental.async
import kotlinx.coroutines.experimental.launch

class FirmwareManager(private val context: Context) {

    /**
     * init must run before INSTANCE is read, because reading an unassigned lateinit property
     * throws.
     */
    companion object {
        @SuppressLint("StaticFieldLeak")
        lateinit var INSTANCE : FirmwareManager
            private set

        fun init(context : Context) {
            INSTANCE = FirmwareManager(context.applicationContext)
        }
    }

    /**
     * Holds the bundled version, or the downloaded one while externalFirmware is true.
     */
    var availableVersion = Version()
        private set

    private val OUTPUT_FOLDER = "update"
    /**
     * This same relative path is opened inside assets by bundledVersion and under filesDir by
     * readExternal.
     */
    private val VERSION_FILE = "$OUTPUT_FOLDER/develop.VERSION"

    private var baseUrl = "https://firmware-files.example/toolchains/release/"

    /**
     * Volatile because the coroutine writes it while callers of firmwareInputStream may read it on
     * other threads.
     */
    @Volatile private var externalFirmware = false
    private var isRunning = false

    init {
        // This has to come before readExternal, which compares the stored file against
        // availableVersion.
        availableVersion = bundledVersion()
        val res = readExternal()
        if (res != null) {
            availableVersion = res
        }
        refresh()

    }

    @Throws(IOException::class)
    fun firmwareInputStream(path: String): InputStream {
        // The caller's relative path is resolved under filesDir only while a newer download is
        // active, and inside assets otherwise.
        if (externalFirmware) {
            val file = File(context.filesDir, path)
            return FileInputStream(file)
        }
        return context.assets.open(path)
    }

    fun refresh() {
        // Stops overlapping refreshes; each exit path of the coroutine sets isRunning back to
        // false.
        if (isRunning) {
            return
        }
        val user = UserManager.getInstance().currentUser
        // The user's override URL is read again on every refresh, with the default as the
        // fallback.
        baseUrl = user?.overrideFirmwareBaseUrl?: "https://firmware-files.example/toolchains/release/"

        isRunning = true
        launch {

            val newVersionOnline = checkOnlineVersion().await()
            // Any difference in the text counts, not only a newer version, so an older online
            // version is still downloaded; readExternal then ignores it.
            if (!newVersionOnline) {
                isRunning = false
                return@launch
            }

            val isValid = downloadFiles().await()
            // A partial set is discarded. readExternal then recreates an empty folder and returns
            // null, so the bundled version set by downloadFiles stays in place.
            if (!isValid) {
                cleanUpExternal()
            }
            val res = readExternal()
            if (res != null) {
                availableVersion = res
            }
            isRunning = false
        }
    }

    private fun readExternal() : Version? {
        // The flag is reset first, so assets are served unless a stored file proves newer; a
        // missing file or folder that can't be created gives null.
        externalFirmware = false
        var returnable : Version? = null
        val updateFolder = File(context.filesDir, OUTPUT_FOLDER)
        if (!updateFolder.exists()) {
            val isCreated = updateFolder.mkdirs()
            if (!isCreated) {
                return null
            }
        }
        val versionFile = File(context.filesDir, VERSION_FILE).takeIf {
            it.exists()
        }
        versionFile?.let {
            val version = Version.parse(it.inputStream().bufferedReader().use {
                it.readText()
            })
            // The downloaded firmware is only used when it is newer than the current one
            externalFirmware = version.major > availableVersion.major || (
                    version.major == availableVersion.major && version.minor > availableVersion.minor
                    ) || (version.major == availableVersion.major && version.minor == availableVersion.minor && version.patch > availableVersion.patch
                    )
            // With 1.2.3 available, a stored 1.3.0 wins on minor, while a stored 1.2.3 is equal
            // and is ignored.
            if (externalFirmware) {
                returnable = version
            }
        }
        return returnable
    }

    private fun checkOnlineVersion() = async {
        try {
            val url = URL(baseUrl + "develop.VERSION")
            val c = url.openConnection()
            val versionString = c.inputStream.bufferedReader().use {
                it.readText()
            }
            // Any exception, whether from the network or from parsing, falls through to false, and
            // refresh then stops.
            return@async availableVersion.toString() != Version.parse(versionString).toString()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return@async false
    }

    /** The version of the firmware shipped in the app's assets. */
    private fun bundledVersion() = Version.parse(context.assets.open(VERSION_FILE).bufferedReader().use {
        it.readText()
    })

    private fun cleanUpExternal() {
        val file = File(context.filesDir, OUTPUT_FOLDER)
        file.deleteRecursively()
    }

    private fun downloadFiles() = async {
        // True only when every download succeeded
        fun allTrue(vararg results: Boolean): Boolean {
            for (result in results) {
                if (!result) {
                    return false
                }
            }
            return true
        }

        //Remove previous download content; until the new one is read, the bundled firmware is served
        externalFirmware = false
        availableVersion = bundledVersion()
        cleanUpExternal()

        val updateFolder = File(context.filesDir, OUTPUT_FOLDER)
        if (!updateFolder.exists()) {
            val isCreated = updateFolder.mkdirs()
            if (!isCreated) {
                return@async false
            }
        }

        val plugSrc = baseUrl + "develop_plug.bin"
        // Each file is saved under the last path segment of its URL, so the stored develop.VERSION
        // ends up at VERSION_FILE.
        val plugBinFile = File(updateFolder, plugSrc.substringAfterLast("/"))
        // All seven downloads start here at the same time and run concurrently.
        val developPlugBin = downloadAndSaveFile(plugSrc, plugBinFile.absolutePath)

        val plugSrcMd5 = baseUrl + "develop_plug.md5"
        val plugMd5File = File(updateFolder, plugSrcMd5.substringAfterLast("/"))
        val developPlugMd5 = downloadAndSaveFile(plugSrcMd5, plugMd5File.absolutePath)

        val unplugSrc = baseUrl + "develop_unplug.bin"
        val unplugBinFile = File(updateFolder, unplugSrc.substringAfterLast("/"))
        val developUnplugBin = downloadAndSaveFile(unplugSrc, unplugBinFile.absolutePath)

        val unplugSrcMd5 = baseUrl + "develop_unplug.md5"
        val unplugMd5File = File(updateFolder, unplugSrcMd5.substringAfterLast("/"))
        val developUnplugMd5 = downloadAndSaveFile(unplugSrcMd5, unplugMd5File.absolutePath)

        val upgradeSrc = baseUrl + "upgrade.sh"
        val upgradeSHFile = File(updateFolder, upgradeSrc.substringAfterLast("/"))
        val upgradeSh = downloadAndSaveFile(upgradeSrc, upgradeSHFile.absolutePath)

        val myboardSrc = baseUrl + "myboard.sh"
        val myboardFile = File(updateFolder, myboardSrc.substringAfterLast("/"))
        val myboardSH = downloadAndSaveFile(myboardSrc, myboardFile.absolutePath)

        val developVersionSrc = baseUrl + "develop.VERSION"
        val developVersionFile = File(updateFolder, developVersionSrc.substringAfterLast("/"))
        val developVersionTxt = downloadAndSaveFile(developVersionSrc, developVersionFile.absolutePath)

        // Every download is awaited before any result is checked, so all of them have finished
        // before the folder can be cleaned.
        val results = booleanArrayOf(developVersionTxt.await(), developPlugBin.await(), developPlugMd5.await(), developUnplugBin.await(), developUnplugMd5.await(), upgradeSh.await(), myboardSH.await())
        return@async allTrue(*results)
    }

    private fun downloadAndSaveFile(url: String, destinationPath: String) = async {
        try {
            val url = URL(url)
            val c = url.openConnection()
            // A connection that isn't HTTP, or a status other than 200, gives false without any
            // file being opened here.
            if (c is HttpURLConnection) {
                if (c.responseCode == HttpURLConnection.HTTP_OK) {
                    FileOutputStream(destinationPath).use { fileOutput ->
                        c.inputStream?.use { inputStream ->
                            inputStream.copyTo(fileOutput, DEFAULT_BUFFER_SIZE)
                        }
                    }
                    return@async true
                } else {
                    c.inputStream?.close()
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return@async false
    }
}
