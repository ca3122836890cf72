package it.valrebex.app.smartstoves

import android.app.Application
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import it.valrebex.app.smartstoves.sdk.Config
import it.valrebex.app.smartstoves.sdk.SmartStovesSDK
import it.valrebex.app.smartstoves.upgrade.FirmwareManager
import ru.terrakok.cicerone.Cicerone
import ru.terrakok.cicerone.NavigatorHolder
import ru.terrakok.cicerone.Router
import timber.log.Timber

/**
 * The app: one Cicerone for all activities, and the SDK set up with the cloud settings from the
 * resources and the parser grammar from the asset grammar.json.
 */
class SSApplication : Application() {

    companion object {
        var INSTANCE: SSApplication? = null
    }

    private val cicerone = Cicerone.create()
    val router: Router = cicerone.router
    val navigatorHolder: NavigatorHolder = cicerone.navigatorHolder

    override fun onCreate() {
        INSTANCE = this
        super.onCreate()
        Timber.plant(Timber.DebugTree())
        val grammar: LinkedHashMap<String, Any> = assets.open("grammar.json").reader().use {
            Gson().fromJson(it, object : TypeToken<LinkedHashMap<String, Any>>() {}.type)
        }
        SmartStovesSDK.sdkInizialize(this, Config.Builder(getString(R.string.api_key), getString(R.string.base_url), grammar).build())
        FirmwareManager.init(this)
    }
}
