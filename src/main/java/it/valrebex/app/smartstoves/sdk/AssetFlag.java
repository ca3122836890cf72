/*
 * Names the boolean entries that AssetParser.getFlag reads. Each constant wraps a string key, and
 * getFlag looks that key up in the map built from the configured parser grammar, returning false
 * when the grammar produced no entry for it. The class holds only that key and has a private
 * constructor, so instances come from the constants or from create.
 */
package it.valrebex.app.smartstoves.sdk;

public final class AssetFlag {

    /**
     * Each key must equal a top-level key of the parser grammar. For example, FLAG_PRESENZA_LUCI
     * is found only if the grammar has an entry named flag_presenza_luci; otherwise the flag reads
     * as false.
     */
    public static final AssetFlag FLAG_PRESENZA_CHRONO = create("flag_presenza_chrono");
    public static final AssetFlag FLAG_MODALITA_ECOSTART = create("flag_modalita_ecostart");
    public static final AssetFlag FLAG_SINCRONIZZAZIONE_ORARIO = create("flag_sincronizzazione_orario");
    public static final AssetFlag FLAG_IMPOSTAZIONE_SETPOINT = create("flag_impostazione_setpoint");
    public static final AssetFlag FLAG_ACCENSIONE_MACCHINA = create("flag_accensione_macchina");
    public static final AssetFlag FLAG_PRESENZA_ERRORE_MACCHINA = create("flag_presenza_errore_macchina");
    public static final AssetFlag FLAG_PRENOTAZIONE_ACCENSIONE_PELLET = create("flag_prenotazione_accensione_pellet");
    public static final AssetFlag FLAG_TIPOLOGIA_ARIA = create("flag_tipologia_aria");
    public static final AssetFlag FLAG_TIPOLOGIA_IDRO = create("flag_tipologia_idro");
    public static final AssetFlag FLAG_PRESENZA_VENTILATORE = create("flag_presenza_ventilatore");
    public static final AssetFlag FLAG_PRESENZA_ZERO_SPEED_FAN = create("flag_presenza_zero_speed_fan");
    public static final AssetFlag FLAG_MODALITA_VENTILATORE_AUTO = create("flag_presenza_ventilatore_mod_auto");
    public static final AssetFlag FLAG_MODALITA_VENTILATORE_HIGH = create("flag_presenza_ventilatore_mod_high");
    public static final AssetFlag FLAG_MODALITA_VENTILATORE_PROP = create("flag_presenza_ventilatore_mod_prop");
    public static final AssetFlag FLAG_PRESENZA_VENTILATORE_1 = create("flag_presenza_primo_ventilatore");
    public static final AssetFlag FLAG_PRESENZA_VENTILATORE_2 = create("flag_presenza_secondo_ventilatore");
    public static final AssetFlag FLAG_PRESENZA_VENTILATORE_3 = create("flag_presenza_terzo_ventilatore");
    public static final AssetFlag FLAG_PRESENZA_TEMP_USCITA_ARIA = create("flag_presenza_temperatura_uscita_aria");
    public static final AssetFlag FLAG_PRESENZA_PORTA = create("flag_presenza_porta");
    public static final AssetFlag FLAG_PRESENZA_LUCI = create("flag_presenza_luci");
    public static final AssetFlag FLAG_ASSENZA_REGOLAZIONE_POTENZA = create("flag_assenza_regolazione_potenza");

    private final String key;

    private AssetFlag(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    /**
     * Every call builds a new instance, and equals is not overridden, so two flags with the same
     * key are different objects; AssetParser only ever uses getKey, so its lookups still match.
     */
    public static AssetFlag create(String _id) {
        return new AssetFlag(_id);
    }
}
