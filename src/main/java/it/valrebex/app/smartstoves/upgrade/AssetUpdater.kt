package it.valrebex.app.smartstoves.upgrade

import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import kotlinx.coroutines.experimental.Job
import kotlinx.coroutines.experimental.android.UI
import kotlinx.coroutines.experimental.delay
import kotlinx.coroutines.experimental.launch
import okhttp3.Call
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okio.BufferedSink
import java.io.IOException
import java.util.concurrent.TimeUnit

/**
 * Upgrades the firmware of the connection box at [host] over the box's HTTP interface on port 80,
 * the one the SDK uses (ApiRestClient). Requests carry JSON bodies; every reply is the box's
 * envelope `{"INFO":{"CMD","TS","RSP"},"SUCCESS":true|false,"DATA":...}`.
 *
 * 1. Connecting, CheckingCboxType: `POST http://<host>/cgi-bin/syscmd.lua`
 *    `{"cmd":"cboxtype","mac":"<macAddress>"}`, answered with `DATA {"CBTYPE":"<type>"}`.
 *    No HTTP answer: FailedToConnect. SUCCESS false or no CBTYPE: FailedToCheckCboxType.
 *    CBTYPE miniembplug or omni-plug takes the "plug" firmware, miniembwifi or omni-emb the
 *    "unplug" one; any other type: FailedCboxUnknown.
 * 2. UploadingFirmware: for each of develop_<plug|unplug>.bin, develop_<plug|unplug>.md5,
 *    upgrade.sh and myboard.sh (read from FirmwareManager, folder update/), in this order,
 *    `POST http://<host>/cgi-bin/upload.lua?file=<name>` with the file's bytes as the body
 *    (application/octet-stream), answered with SUCCESS true. Else FailedToUploadFirmware.
 * 3. FirmwareUpdating: `POST .../syscmd.lua {"cmd":"upgrade","mac":"<macAddress>"}`: the box runs
 *    the uploaded upgrade.sh, which checks the firmware against its .md5 and writes it, and
 *    answers SUCCESS true when done. Else FailedToUpgradeFirmware.
 * 4. Rebooting: `POST .../syscmd.lua {"cmd":"reboot","mac":"<macAddress>"}` (answered or not: the
 *    box may drop the link as it goes down); then every 5 s the request of step 1 until the box
 *    answers it with SUCCESS true (Rebooted), for at most [lastAttemptTimeout] seconds (at least
 *    once). Else FailedToUpgradeFirmware.
 *
 * Statuses reach the listener on the main thread. [stopUpdate] ends a running update with
 * UpdateCancelled and nothing after it.
 */
class AssetUpdater(private val host: String, private val macAddress: String, private val lastAttemptTimeout: Int) {

    sealed class UpdateStatus {
        object Connecting : UpdateStatus()
        object Connected : UpdateStatus()
        object CheckingCboxType : UpdateStatus()
        class UploadingFirmware(val progress: Float) : UpdateStatus()
        object FirmwareUpdating : UpdateStatus()
        object FirmwareUpdated : UpdateStatus()
        object Rebooting : UpdateStatus()
        object Rebooted : UpdateStatus()
        object UpdateCancelled : UpdateStatus()
        class Failed(val error: Errors) : UpdateStatus()
    }

    enum class Errors { FailedToConnect, FailedToCheckCboxType, FailedCboxUnknown, FailedToUploadFirmware, FailedToUpgradeFirmware }

    private class UpdateException(val error: Errors) : Exception()

    private val firmwares = mapOf("miniembplug" to "plug", "omni-plug" to "plug", "miniembwifi" to "unplug", "omni-emb" to "unplug")
    private val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .writeTimeout(60, TimeUnit.SECONDS)
        .build()

    private var job: Job? = null
    private var listener: ((UpdateStatus) -> Unit)? = null
    @Volatile private var call: Call? = null
    @Volatile private var cancelled = false

    fun isUpdating(): Boolean = job?.isActive == true

    fun update(listener: (UpdateStatus) -> Unit) {
        this.listener = listener
        job = launch {
            // Children of this job: none runs once the update is stopped.
            fun report(status: UpdateStatus) = launch(UI) { listener(status) }
            fun fail(error: Errors): Nothing = throw UpdateException(error)
            try {
                report(UpdateStatus.Connecting)
                val reply = try { syscmd("cboxtype") } catch (e: IOException) { fail(Errors.FailedToConnect) }
                report(UpdateStatus.Connected)
                report(UpdateStatus.CheckingCboxType)
                val type = try { reply?.asJsonObject?.get("CBTYPE")?.asString } catch (e: RuntimeException) { null }
                val firmware = firmwares[type ?: fail(Errors.FailedToCheckCboxType)] ?: fail(Errors.FailedCboxUnknown)

                report(UpdateStatus.UploadingFirmware(0f))
                val files = try {
                    listOf("develop_$firmware.bin", "develop_$firmware.md5", "upgrade.sh", "myboard.sh").map { name ->
                        name to FirmwareManager.INSTANCE.firmwareInputStream("update/$name").use { it.readBytes() }
                    }
                } catch (e: IOException) { fail(Errors.FailedToUploadFirmware) }
                val total = files.sumBy { it.second.size }.toFloat()
                var done = 0
                var percent = 0
                files.forEach { (name, bytes) ->
                    val body = progressBody(bytes) { sent ->
                        val progress = (done + sent) / total
                        if ((progress * 100).toInt() > percent) {
                            percent = (progress * 100).toInt()
                            report(UpdateStatus.UploadingFirmware(progress))
                        }
                    }
                    val uploaded = try { post("http://$host/cgi-bin/upload.lua?file=$name", body) } catch (e: IOException) { null }
                    if (uploaded == null) fail(Errors.FailedToUploadFirmware)
                    done += bytes.size
                }

                report(UpdateStatus.FirmwareUpdating)
                if ((try { syscmd("upgrade") } catch (e: IOException) { null }) == null) fail(Errors.FailedToUpgradeFirmware)
                report(UpdateStatus.FirmwareUpdated)

                report(UpdateStatus.Rebooting)
                try { syscmd("reboot") } catch (e: IOException) { }
                val deadline = System.currentTimeMillis() + lastAttemptTimeout * 1000L
                do {
                    delay(5000)
                    if ((try { syscmd("cboxtype") } catch (e: IOException) { null }) != null) {
                        report(UpdateStatus.Rebooted)
                        return@launch
                    }
                } while (System.currentTimeMillis() < deadline)
                fail(Errors.FailedToUpgradeFirmware)
            } catch (e: UpdateException) {
                if (!cancelled) report(UpdateStatus.Failed(e.error))
            }
        }
    }

    fun stopUpdate() {
        if (!isUpdating()) return
        cancelled = true
        job?.cancel()
        call?.cancel()
        listener?.let { listener -> launch(UI) { listener(UpdateStatus.UpdateCancelled) } }
    }

    private fun syscmd(cmd: String): JsonElement? {
        val json = JsonObject().apply { addProperty("cmd", cmd); addProperty("mac", macAddress) }
        return post("http://$host/cgi-bin/syscmd.lua", RequestBody.create(MediaType.parse("application/json"), json.toString()))
    }

    /**
     * Returns the reply's DATA (JsonNull when it has none) when its SUCCESS is true, else null.
     * Throws IOException when the box does not answer, or once the update is stopped.
     */
    private fun post(url: String, body: RequestBody): JsonElement? {
        if (cancelled) throw IOException("Update stopped")
        val text = client.newCall(Request.Builder().url(url).post(body).build()).also { call = it }
            .execute().use { it.body()?.string() }
        return try {
            val reply = JsonParser().parse(text).asJsonObject
            if (reply.get("SUCCESS").asBoolean) reply.get("DATA") ?: JsonNull.INSTANCE else null
        } catch (e: RuntimeException) { null }
    }

    /** Writes [bytes] in 8 KB chunks, telling [onSent] how many of them went out so far. */
    private fun progressBody(bytes: ByteArray, onSent: (Int) -> Unit) = object : RequestBody() {
        override fun contentType() = MediaType.parse("application/octet-stream")
        override fun contentLength() = bytes.size.toLong()
        override fun writeTo(sink: BufferedSink) {
            for (offset in 0 until bytes.size step 8192) {
                val count = minOf(8192, bytes.size - offset)
                sink.write(bytes, offset, count)
                onSent(offset + count)
            }
        }
    }
}
