/*
 * Names the values that AssetParser.getValue reads, each constant wrapping a string key that is
 * looked up in the map parsed from the configured grammar. It also declares int codes for fan
 * mode, fan, door and light values. The key holder has a private constructor, so instances come
 * from the constants or from create.
 */
package it.valrebex.app.smartstoves.sdk;

public final class AssetValue {

    /**
     * MODE_FAN codes run from 0 to 3, while VALUE_FAN codes use 0, 6, 7 and 8; the two sets share
     * only 0, so they must not be mixed up.
     */
    public static final int MODE_FAN_NONE = 0;
    public static final int MODE_FAN_HIGH = 1;
    public static final int MODE_FAN_AUTO = 2;
    public static final int MODE_FAN_PROPORTIONAL = 3;
    public static final int VALUE_FAN_OFF = 0;
    public static final int VALUE_FAN_HIGH = 6;
    public static final int VALUE_FAN_AUTO = 7;
    public static final int VALUE_FAN_PROPORTIONAL = 8;
    /**
     * Door codes cover 0 to 4 but are declared out of numeric order, with CLOSED as 3 and OPEN as
     * 4.
     */
    public static final int VALUE_DOOR_CLOSED = 3;
    public static final int VALUE_DOOR_OPENING = 1;
    public static final int VALUE_DOOR_CLOSING = 2;
    public static final int VALUE_DOOR_STOP = 0;
    public static final int VALUE_DOOR_OPEN = 4;
    public static final int VALUE_LIGHT_OFF = 0;
    public static final int VALUE_LIGHT_ON = 1;

    /**
     * Each key must equal a top-level grammar key. getValue returns null for keys the grammar
     * lacks or whose lookup was skipped, and plain numeric results arrive as Double rather than
     * int.
     */
    public static final AssetValue VALUE_TIPOLOGIA_MACCHINA = create("value_tipologia_macchina");
    public static final AssetValue VALUE_ACCENSIONE_MACCHINA = create("value_accensione_macchina");
    public static final AssetValue VALUE_DESC_TEMP_ARIA = create("value_descrizione_temperatura_aria");
    public static final AssetValue VALUE_DESC_TEMP_IDRO = create("value_descrizione_temperatura_idro");
    public static final AssetValue VALUE_TEMP_SONDA_PRINCIPALE = create("value_temperatura_sonda_principale");
    public static final AssetValue VALUE_DESC_SONDA_PRINCIPALE = create("value_descrizione_sonda_principale");
    public static final AssetValue VALUE_TEMP_SONDA_T1_IDRO = create("value_temperatura_sonda_t1_idro");
    public static final AssetValue VALUE_DESC_SONDA_T1_IDRO = create("value_descrizione_sonda_t1_idro");
    public static final AssetValue VALUE_TEMP_SONDA_T2_IDRO = create("value_temperatura_sonda_t2_idro");
    public static final AssetValue VALUE_TEMP_SONDA_USCITA_ARIA = create("value_temperatura_sonda_uscita_aria");
    public static final AssetValue VALUE_POWER_RILEVATO = create("value_power_rilevato");
    public static final AssetValue VALUE_POWER_IMPOSTATO = create("value_power_impostato");
    public static final AssetValue VALUE_SETPOINT_MINIMO = create("value_setpoint_minimo");
    public static final AssetValue VALUE_SETPOINT_MASSIMO = create("value_setpoint_massimo");
    public static final AssetValue VALUE_SETPOINT_IMPOSTATO = create("value_setpoint_impostato");
    public static final AssetValue VALUE_FAN_FUNCTION = create("value_fan_function_first");
    public static final AssetValue VALUE_FAN_FIRST = create("value_fan_first");
    public static final AssetValue VALUE_FAN_SECOND = create("value_fan_second");
    public static final AssetValue VALUE_FAN_THIRD = create("value_fan_third");
    public static final AssetValue VALUE_FAN_LIMITS = create("value_fan_limits");
    public static final AssetValue VALUE_DOOR = create("value_apertura_porta");
    public static final AssetValue VALUE_LIGHT = create("value_accensione_luce");
    public static final AssetValue VALUE_STATUS = create("value_status");

    private final String key;

    private AssetValue(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    /**
     * Every call returns a new instance, and equals is not overridden, so values with the same key
     * are distinct objects; AssetParser only uses getKey, so its lookups still match.
     */
    public static AssetValue create(String _id) {
        return new AssetValue(_id);
    }

}
