package it.valrebex.app.smartstoves.utils

import android.os.Build
import android.util.Base64

import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonObject

import it.valrebex.app.smartstoves.SSApplication
import it.valrebex.app.smartstoves.sdk.Asset
import it.valrebex.app.smartstoves.sdk.UserManager
import it.valrebex.app.smartstoves.upgrade.FirmwareManager

import java.util.LinkedHashMap
import java.util.Locale

object EmailUtils {

    /**
     * This function returns information related to the smartphone, the app, the
     * current user and the raw values of the given asset.<br></br>
     * It builds a JSON tree such as:<br></br>
     * {
     * GENERAL:{
     * APP_LANG, APP_OS, APP_DVER, APP_AVER, APP_USER, APP_FW_VER
     * },
     * ASSET:{ group:{ key : raw value } }
     * }
     * and returns it Base64 encoded between "PLZ." and ".CC".
     *
     * @param asset the asset whose raw values are read
     * @param infos the keys to read, grouped by name
     */
    fun fullInfos(asset: Asset, infos: LinkedHashMap<String, List<String>>): String {

        val json = JsonObject()
        //small info
        val gen = JsonObject()
        // Upper-cased, so "it" becomes "IT".
        val deviceLanguage = Locale.getDefault().language.toUpperCase()
        gen.addProperty("APP_LANG", deviceLanguage)
        gen.addProperty("APP_OS", "Android")
        gen.addProperty("APP_DVER", Build.VERSION.SDK_INT)
        gen.addProperty("APP_AVER", appVersion())
        var email = UserManager.getInstance().currentUser?.email
        // With no signed-in user, APP_USER is still written, as an empty string.
        if (email == null) email = ""
        gen.addProperty("APP_USER", email)
        gen.addProperty("APP_FW_VER", FirmwareManager.INSTANCE.availableVersion.toString())
        json.add("GENERAL", gen)
        //complete info
        val all = JsonObject()
        // Groups come out in the caller's insertion order because infos is a LinkedHashMap.
        for (info in infos.keys) {
            val data = JsonObject()
            val keys = infos[info]
            // A group with no key list still appears, as an empty object.
            if (keys != null) {
                for (key in keys) {
                    // Every raw value is written as its string form, whatever its type.
                    data.addProperty(key, asset.getRawValue<Any?>(key).toString())
                }
            }
            all.add(info, data)
        }
        json.add("ASSET", all)
        val gson = GsonBuilder().setPrettyPrinting().create()
        val prettyJsonString = gson.toJson(json)
        // NO_WRAP keeps the code on one line so it can be copied whole. For example, 3 bytes of
        // UTF-8 JSON become 4 Base64 characters.
        return "PLZ." + Base64.encodeToString(prettyJsonString.toByteArray(), Base64.NO_WRAP) + ".CC"
    }

    /**
     * This function returns information related to the smartphone, the app, and
     * the current user.<br></br>
     * It builds a JSON tree such as:<br></br>
     * {
     * GENERAL:{
     * APP_LANG, APP_OS, APP_DVER, APP_AVER, APP_USER
     * },
     * ASSETS:[ { LABEL, MAC, SN, MOD } , ... ]
     * }
     * and returns it Base64 encoded between "PLZ." and ".CC".
     *
     * @param assets the assets to describe
     */
    fun infos(assets: List<Asset>): String {
        val json = JsonObject()
        //small info
        val gen = JsonObject()
        val deviceLanguage = Locale.getDefault().language.toUpperCase()
        gen.addProperty("APP_LANG", deviceLanguage)
        gen.addProperty("APP_OS", "Android")
        gen.addProperty("APP_DVER", Build.VERSION.SDK_INT)
        gen.addProperty("APP_AVER", appVersion())
        var email = UserManager.getInstance().currentUser?.email
        if (email == null) email = ""
        gen.addProperty("APP_USER", email)
        json.add("GENERAL", gen)
        //complete info
        val all = JsonArray()
        for (asset in assets) {
            val data = JsonObject()
            val cbox = asset.cbox
            // A missing cbox leaves LABEL and MAC null for that asset.
            data.addProperty("LABEL", cbox?.label)
            data.addProperty("MAC", cbox?.macAddress)
            data.addProperty("SN", asset.serialNumber)
            data.addProperty("MOD", asset.connectionType.name)
            all.add(data)
        }
        json.add("ASSETS", all)
        val gson = GsonBuilder().setPrettyPrinting().create()
        val prettyJsonString = gson.toJson(json)
        // This uses the same PLZ./.CC envelope as fullInfos, so both outputs can be decoded the
        // same way.
        return "PLZ." + Base64.encodeToString(prettyJsonString.toByteArray(), Base64.NO_WRAP) + ".CC"
    }

    /** The app's version name, from its package. */
    private fun appVersion() = SSApplication.INSTANCE!!.run { packageManager.getPackageInfo(packageName, 0).versionName }
}
