/*
 * Checks SDK rules under Robolectric: a user claim decoded from a JWT payload and its cached round
 * trip, Version parsing and how an Asset ranks firmware upgrades, the grammar's mapping of raw
 * stove replies into flags and values, an asset read with no box, and a listener leaving during
 * notification. Tests that touch Asset or AssetsManager call initSdk first, which loads
 * grammar.json and initializes SmartStovesSDK with it. Replies are built as maps and fed through
 * Asset.inizialize and then Asset.update; maps parsed by Gson hold numbers as Double, which is why
 * expected numbers are written as doubles.
 */
package it.valrebex.app.smartstoves.sdk;

import android.content.Context;
import android.util.Base64;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import it.valrebex.app.smartstoves.sdk.internal.jwt.JWT;
import it.valrebex.app.smartstoves.sdk.internal.jwt.JWTDecodeException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class SdkRulesTest {

    /**
     * A JWT header and payload are URL-safe Base64 without padding or line breaks, so this
     * produces segments the JWT class can split on dots and decode.
     */
    private static String base64Url(String json) {
        return Base64.encodeToString(json.getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }

    @Test
    public void signInTokenUserClaimDecodesIntoUser() {
        // The token has three dot-joined parts: a header, a payload with exp and a nested user
        // object, and a fixed third segment; only the claims are read here.
        String token = base64Url("{\"alg\":\"HS256\"}") + "." + base64Url("{\"exp\":1900000000,\"user\":{"
                + "\"contactid\":\"c-1\",\"accountid\":\"a-1\",\"firstname\":\"Anna\",\"lastname\":\"Rossi\","
                + "\"email\":\"anna@home.example\",\"phone\":\"+39 333\",\"flag_verifyphonenumber\":true,"
                + "\"override_firmware_base_url\":\"http://127.0.0.1/fw/\","
                + "\"additional_informations\":{\"country\":\"Italia\",\"city\":\"Pordenone\"}}}") + ".c2ln";

        // The user claim is mapped onto User, with null passed as the second argument.
        User user = new JWT(token).getClaim("user").asObject(User.class, null);
        assertEquals("c-1", user.getContactId());
        assertEquals("a-1", user.getAccountId());
        assertEquals("Anna", user.getFirstName());
        assertEquals("Rossi", user.getLastName());
        assertEquals("+39 333", user.getUsername()); // verified by phone: signs in with the phone
        assertEquals("http://127.0.0.1/fw/", user.getOverrideFirmwareBaseUrl());
        assertEquals("Pordenone", user.getAdditionalInformations().getCity());

        // the cached user survives the preferences round trip
        User cached = (User) Utility.stringToObject(Utility.objectToString(user));
        // The email set in the token must survive the string round trip through objectToString and
        // stringToObject.
        assertEquals("anna@home.example", cached.getEmail());
        // A string that is not a serialized object yields null rather than an exception.
        assertNull(Utility.stringToObject("not a cached object"));

        // A claim missing from the payload gives null from asObject.
        assertNull(new JWT(token).getClaim("absent").asObject(User.class, null));
        // Two malformed tokens: one with only two dot-separated parts, one whose payload is a JSON
        // array instead of an object; each must make the constructor throw JWTDecodeException, or
        // fail(bad) ends the test naming it.
        for (String bad : new String[]{"only.two", base64Url("{}") + "." + base64Url("[1]") + ".x"}) {
            try {
                new JWT(bad);
                fail(bad);
            } catch (JWTDecodeException expected) {
            }
        }
    }

    @Test
    public void versionParsesAndRanksFirmwareUpgrades() {
        // A trailing newline, as in a version file, is ignored.
        assertEquals("1.2.3", Version.parse("1.2.3\n").toString());
        // Missing minor and patch parts are filled with zeros.
        assertEquals("2.0.0", Version.parse("2").toString());

        // Asset reads the SDK state, so the SDK is initialized before any Asset is built.
        initSdk();
        Map<String, Object> stdt = new LinkedHashMap<>();
        stdt.put("MAC", "78:25:44:00:00:01");
        stdt.put("SYSTEM", "1.2.3");
        Asset asset = new Asset("127.0.0.2");
        // SYSTEM in the STDT map gives the asset its current firmware, 1.2.3, against which every
        // candidate below is ranked.
        asset.inizialize(true, stdt, null);
        // A higher major (2.0.0) or minor (1.3.0) part is CRITICAL; only a higher patch is MINOR,
        // and 1.2.10 counts as higher than 1.2.3, so patches compare as numbers, not text; an
        // equal or older version is NONE.
        assertEquals(Asset.UpgradeType.CRITICAL, asset.needsFirmwareUpgrade(Version.parse("2.0.0")));
        assertEquals(Asset.UpgradeType.CRITICAL, asset.needsFirmwareUpgrade(Version.parse("1.3.0")));
        assertEquals(Asset.UpgradeType.MINOR, asset.needsFirmwareUpgrade(Version.parse("1.2.10")));
        assertEquals(Asset.UpgradeType.NONE, asset.needsFirmwareUpgrade(Version.parse("1.2.3")));
        assertEquals(Asset.UpgradeType.NONE, asset.needsFirmwareUpgrade(Version.parse("0.9.9")));
    }

    @Test
    public void grammarParsesEveryFlagAndValueFromARawStoveReply() throws Exception {
        // The grammar is kept so every flag key can be checked against it.
        Map<String, Object> grammar = initSdk();
        Gson gson = new Gson();
        // STDT capability reply: every HAS_ entry is 1 except HAS_POWER, with setpoint limits 12
        // to 28 and six fan limits.
        Map<String, Object> stdt = gson.fromJson("{\"SN\":\"LT2019000000000000001\",\"SYSTEM\":\"1.0.0\","
                + "\"MAC\":\"78:25:44:00:00:01\",\"LABEL\":\"Stove\",\"MODEL\":1,\"UICONFIG\":10,\"NFANS\":3,"
                + "\"HAS_CHRONO\":1,\"HAS_ECOSTART\":1,\"HAS_CLOCKSYNC\":1,\"HAS_SETPOINT\":1,\"HAS_ONOFF\":1,"
                + "\"HAS_FAN_ZERO\":1,\"HAS_FAN_AUTO\":1,\"HAS_FAN_HIGH\":1,\"HAS_FAN_PROP\":1,\"HAS_TOUT\":1,"
                + "\"HAS_DOOR\":1,\"HAS_LIGHT\":1,\"HAS_POWER\":0,\"SETP_MIN\":12,\"SETP_MAX\":28,"
                + "\"FAN_LIMITS\":[0,5,1,5,1,3]}", new TypeToken<Map<String, Object>>() {}.getType());
        // ALLS status reply: status 6, temperatures, power, setpoint, fan speeds, door and light.
        LinkedHashMap<String, Object> alls = gson.fromJson("{\"STATUS\":6,\"ERR\":2,\"TROOM\":20.5,\"T1\":55,"
                + "\"T2\":40,\"TOUT\":60,\"POWR_REAL\":2,\"POWR\":3,\"SETP\":21,\"RFAN_MODE\":2,\"RFAN\":4,"
                + "\"FN3L\":2,\"FN4L\":1,\"DOOR\":3,\"LGHT\":1}", new TypeToken<LinkedHashMap<String, Object>>() {}.getType());
        Asset asset = new Asset("127.0.0.2");
        asset.inizialize(true, stdt, null);
        // The command key tells update which reply the map is, here GET_ALLS.
        asset.update(alls, Command.GET_ALLS.getKey());

        // Each public static AssetFlag must have its key in the grammar and read true, except
        // flag_tipologia_aria, which must read false for this stove.
        for (Field field : AssetFlag.class.getFields()) {
            String key = ((AssetFlag) field.get(null)).getKey();
            assertTrue(key, grammar.containsKey(key));
            assertEquals(key, !key.equals("flag_tipologia_aria"), asset.getFlag((AssetFlag) field.get(null)));
        }
        // Expected values by grammar key; each is removed when its field is checked, so anything
        // left shows a key with no AssetValue field.
        Map<String, Object> expected = new LinkedHashMap<>();
        expected.put("value_accensione_macchina", false);
        expected.put("value_descrizione_temperatura_aria", "sonda_ambiente");
        expected.put("value_descrizione_temperatura_idro", "sonda_boiler");
        expected.put("value_descrizione_sonda_principale", "sonda_ambiente");
        expected.put("value_descrizione_sonda_t1_idro", "sonda_acqua");
        // Gson reads the JSON array as a list of doubles.
        expected.put("value_fan_limits", Arrays.asList(0.0, 5.0, 1.0, 5.0, 1.0, 3.0));
        Object[][] numbers = {{"value_tipologia_macchina", 1.0}, {"value_temperatura_sonda_principale", 20.5},
                {"value_temperatura_sonda_t1_idro", 55.0}, {"value_temperatura_sonda_t2_idro", 40.0},
                {"value_temperatura_sonda_uscita_aria", 60.0}, {"value_power_rilevato", 2.0}, {"value_power_impostato", 3.0},
                {"value_setpoint_minimo", 12.0}, {"value_setpoint_massimo", 28.0}, {"value_setpoint_impostato", 21.0},
                {"value_fan_function_first", 2.0}, {"value_fan_first", 4.0}, {"value_fan_second", 2.0},
                {"value_fan_third", 1.0}, {"value_apertura_porta", 3.0}, {"value_accensione_luce", 1.0}, {"value_status", 6.0}};
        for (Object[] n : numbers) expected.put((String) n[0], n[1]);
        for (Field field : AssetValue.class.getFields()) {
            // Fields of other types are skipped; only AssetValue constants are checked.
            if (field.getType() != AssetValue.class) continue;
            String key = ((AssetValue) field.get(null)).getKey();
            // remove returns null for a key not listed, so any AssetValue missing from the map
            // must read null.
            assertEquals(key, expected.remove(key), asset.getValue((AssetValue) field.get(null)));
        }
        assertTrue(expected.toString(), expected.isEmpty());

        // the stove turns on: the ignition value follows the polled status
        alls.put("STATUS", 2.0);
        // The same reply again with STATUS 2 in place of 6: the ignition value turns from false to
        // true.
        asset.update(alls, Command.GET_ALLS.getKey());
        assertEquals(true, asset.getValue(AssetValue.VALUE_ACCENSIONE_MACCHINA));
        assertFalse(asset.getFlag(AssetFlag.FLAG_PRENOTAZIONE_ACCENSIONE_PELLET));
    }

    @Test
    public void aStoveWithoutBoxIsRead() {
        initSdk();
        // a stove of the account with no box yet, its flags left out of the reply
        Asset stove = new Gson().fromJson("{\"serialnumber\":\"LT2019000000000000002\",\"standardinformations\":\"{}\"}", Asset.class);
        // With false and no STDT map the asset counts as NORMAL_OFFLINE.
        stove.inizialize(false, null, null);
        assertEquals(Asset.AssetType.NORMAL_OFFLINE, stove.getAssetType());
        // its reply names a probe layout below the grammar's list
        Map<String, Object> stdt = new LinkedHashMap<>();
        stdt.put("UICONFIG", -1.0);
        stove.update(stdt, Command.KEY_STDT);
        // With no matching layout the boiler probe description is null, and reading it does not
        // throw.
        assertNull(stove.getValue(AssetValue.VALUE_DESC_TEMP_IDRO));
    }

    @Test
    public void aListenerMayLeaveWhileNotified() {
        initSdk();
        // the first listener leaves when notified: the second still hears both changes
        StringBuilder heard = new StringBuilder();
        // This listener removes itself from inside its own callback.
        AssetsManager.addOnCurrentDeviceChangedListener(new AssetsManager.OnCurrentAssetChangedListener() {
            @Override
            public void onCurrentAssetChanged(Asset asset) {
                heard.append("leaves ");
                AssetsManager.removeOnCurrentDeviceChangedListener(this);
            }
        });
        AssetsManager.OnCurrentAssetChangedListener stays = asset -> heard.append("stays ");
        AssetsManager.addOnCurrentDeviceChangedListener(stays);
        // Two changes of the current asset, so two notifications.
        AssetsManager.getInstance().setCurrentAsset(new Asset("127.0.0.2"));
        AssetsManager.getInstance().setCurrentAsset(null);
        // Removed so it does not stay registered for later tests.
        AssetsManager.removeOnCurrentDeviceChangedListener(stays);
        // The first listener heard only the first change; removing it during dispatch neither
        // throws nor skips the second listener.
        assertEquals("leaves stays stays ", heard.toString());
    }

    /** Initializes the SDK as the app does, with the grammar asset; returns the grammar. */
    private static Map<String, Object> initSdk() {
        // The grammar is the app's own asset, read as UTF-8 into an ordered map.
        Context context = RuntimeEnvironment.getApplication();
        try (InputStreamReader reader = new InputStreamReader(context.getAssets().open("grammar.json"), StandardCharsets.UTF_8)) {
            LinkedHashMap<String, Object> grammar = new Gson().fromJson(reader, new TypeToken<LinkedHashMap<String, Object>>() {}.getType());
            // The key and base URL are fixed values; the grammar goes into the Config the SDK is
            // initialized with.
            SmartStovesSDK.sdkInizialize(context, new Config.Builder("key", "http://127.0.0.1:1/", grammar).build());
            return grammar;
        } catch (java.io.IOException e) {
            // A missing or unreadable grammar fails the test instead of being skipped.
            throw new AssertionError(e);
        }
    }
}
