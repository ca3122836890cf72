package it.valrebex.app.smartstoves.sdk

import android.content.Context
import android.net.wifi.WifiManager
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.experimental.Job
import kotlinx.coroutines.experimental.android.UI
import kotlinx.coroutines.experimental.launch
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.MulticastSocket
import java.net.SocketAddress
import java.net.SocketTimeoutException

class LanScanner: AssetScanner {
    internal var socket: DatagramSocket? = null
    private var assetScannerListener: AssetScanner.AssetScannerListener? = null
    private var job: Job? = null

    override fun scan(assetScannerListener: AssetScanner.AssetScannerListener) {
        this.assetScannerListener = assetScannerListener
        job?.cancel()
        job = launch {
            val configuration = SmartStovesSDK.getConfiguration()
            val logger = configuration.logger
            val networkType = Utility.getCurrentNetworkType(SmartStovesSDK.getApplicationContext())
            // Without Wi-Fi the scan reports completion at once and sends nothing.
            if (networkType != Utility.NetworkType.WIFI) {
                logger.log("Lan scanner skipped", null)
                launch(UI) {
                    assetScannerListener.onScanCompleted()
                }
                return@launch
            }

            val startTime = System.currentTimeMillis()
            logger.log("Lan scanner started", null)

            // Setup UDP discovery
            val broadcastPort = SmartStovesSDK.getConfiguration().broadcastPort
            val broadcastMessage = SmartStovesSDK.getConfiguration().broadcastMessage
            val oldReplyPrefix = SmartStovesSDK.getConfiguration().oldReplyPrefix
            val broadcastTimeout = SmartStovesSDK.getConfiguration().broadcastTimeout

            // Create a list that the broadcast replies will be added to.
            val assets = ArrayList<Asset>(2)

            // This scan's own socket: a later scan replaces the field, not the socket this loop uses.
            var socket: DatagramSocket? = null

            // Try to send a broadcast message.
            try {
                // Closing the socket from a previous scan frees the port before binding again.
                this@LanScanner.socket?.close()

                // The socket is created unbound so broadcast and the timeout are set before
                // binding. It binds to the same port it sends to, so it also hears its own
                // broadcast.
                socket = MulticastSocket(null as SocketAddress?)
                this@LanScanner.socket = socket
                socket!!.broadcast = true
                // Each receive waits at most broadcastTimeout ms. The scan ends only after a full
                // timeout passes with no reply.
                socket!!.soTimeout = broadcastTimeout
                val listenAddress = InetSocketAddress(broadcastPort)
                socket!!.bind(listenAddress)

                // Build a datagram message and send it over the socket.
                val sendData = broadcastMessage.toByteArray()
                val sendDataLength = broadcastMessage.length
                val broadcastIpAddress = getWiFiBroadcastAddress()
                val sendPacket = DatagramPacket(sendData, sendDataLength, broadcastIpAddress, broadcastPort)
                socket!!.send(sendPacket)

                // Prepare to receive replies over the socket.
                val receiveData = ByteArray(4096)

                while (true) {
                    try {
                        // Have the socket receive a reply.
                        if (socket!!.isClosed) break
                        val receivePacket = DatagramPacket(receiveData, receiveData.size)
                        socket!!.receive(receivePacket)

                        // Reply received. Check if it is the same as the broadcast message;
                        // if so, then ignore it.
                        val receivedString = String(receivePacket.data, 0, receivePacket.length)

                        // This drops the echo of our own broadcast, which arrives because the
                        // socket listens on the broadcast port.
                        if (broadcastMessage.equals(receivedString, ignoreCase = true))
                            continue

                        val hostAddress = (receivePacket.socketAddress as InetSocketAddress).address.hostAddress

                        // Check if the reply is the legacy format.
                        val prefix = oldReplyPrefix + "-"
                        // A legacy reply is the prefix, a dash and the MAC. The text after the
                        // dash is passed as the MAC.
                        if (receivedString.startsWith(prefix)) {
                            val byMac = receivedString.substring(prefix.length)

                            val asset = Asset(hostAddress)
                            asset.inizialize(true, null, byMac)

                            assets.add(asset)

                            // A copy of the growing list is passed every time, so the listener always
                            // sees every asset found so far, while this thread goes on adding.
                            val found = ArrayList(assets)
                            launch(UI) {
                                assetScannerListener.onAssetsFound(found)
                            }

                            continue
                        }

                        // Reply is in the new format. Proceed from here in assuming that it is.
                        try {
                            val type = object: TypeToken<Api.Response<Map<String, Any>>>() {}.type
                            val response: Api.Response<Map<String, Any>> = Gson().fromJson(receivedString, type)

                            val asset = Asset(hostAddress)
                            asset.inizialize(true, response.data, null)

                            assets.add(asset)

                            val found = ArrayList(assets)
                            launch(UI) {
                                assetScannerListener.onAssetsFound(found)
                            }
                        }
                        // Reply could not be decoded.
                        catch (e: Exception) {
                            logger.log("Lan Scanner error decoding asset: ${e.localizedMessage}", e)
                            e.printStackTrace()
                        }
                    } catch (e: SocketTimeoutException) {
                        val finishTime = System.currentTimeMillis()
                        logger.log("Lan scanner completed in ${finishTime - startTime}",null)
                        break
                    }
                }

                socket?.close()

            }
            // Setting up the socket, sending or receiving failed.
            catch (ex: IOException) {
                logger.log("Could not send discovery request: ${ex.localizedMessage}", ex)
                socket?.close()
            }

            // Completion is reported after a timeout or an IOException alike.
            launch(UI) {
                assetScannerListener.onScanCompleted()
            }
        }
    }

    override fun stop() {
        val configuration = SmartStovesSDK.getConfiguration()
        configuration.logger.log("Lan scanner stopped", null)
        job?.cancel()
        // Closing the socket ends a receive that is waiting; the cancelled scan then reports nothing.
        socket?.close()
        // This runs on the caller's thread, not through UI.
        assetScannerListener?.onScanCompleted()
    }

    // Broadcast address of the current Wi-Fi network, or null without DHCP info.
    internal fun getWiFiBroadcastAddress(): InetAddress? {
        val applicationContext = SmartStovesSDK.getApplicationContext()
        val wifi = applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        val dhcp = wifi.dhcpInfo ?: return null
        val broadcast = dhcp.ipAddress and dhcp.netmask or dhcp.netmask.inv()
        val quads = ByteArray(4)
        for (k in 0..3)
            // The low byte of the int becomes the first octet, so the DhcpInfo value is read least
            // significant byte first.
            quads[k] = ((broadcast shr k * 8) and 0xFF).toByte()
        return InetAddress.getByAddress(quads)
    }
}
