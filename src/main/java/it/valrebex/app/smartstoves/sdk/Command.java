/*
 * Builds the text commands sent to a device. Each constant pairs a command template with a key.
 * withValues fills the template's %s placeholder, and getCommandString renders the final text. The
 * constants are single shared instances, so values set on one stay on it until the next withValues
 * call.
 */
package it.valrebex.app.smartstoves.sdk;

import java.util.Locale;

public class Command {

    /**
     * Key strings that group commands. Every command not given a key explicitly gets KEY_ALLS.
     */
    public static final String KEY_STDT = "GET_STDT";
    public static final String KEY_ALLS = "GET_ALLS";
    public static final String KEY_CNTR = "GET_CNTR";

    public static final Command GET_STDT = create("GET STDT", KEY_STDT);
    public static final Command GET_ALLS = create("GET ALLS");
    public static final Command GET_LABEL = create("GET LABL", KEY_STDT);
    /**
     * A template with %s needs withValues before rendering, or the raw placeholder text is
     * returned.
     */
    public static final Command GET_PARM = create("GET PARM %s");
    public static final Command GET_CNTR = create("GET CNTR", KEY_CNTR);
    public static final Command GET_STATUS = create("GET STAT");
    public static final Command GET_FAN = create("GET FAND");
    public static final Command GET_TMPS = create("GET TMPS");
    public static final Command GET_CHRONO = create("GET JTMR");

    public static final Command SET_SERN = create("SET SERN %s", KEY_STDT);
    public static final Command SET_LABEL = create("SET LABL %s", KEY_STDT);
    public static final Command SET_ON = create("CMD ON");
    public static final Command SET_OFF = create("CMD OFF");
    public static final Command SET_SETPOINT = create("SET SETP %s");
    public static final Command SET_POWER = create("SET POWR %s");
    public static final Command SET_FAN_FIRST = create("SET RFAN %s");
    public static final Command SET_FAN_SECOND = create("SET FN3L %s");
    public static final Command SET_FAN_THIRD = create("SET FN4L %s");
    public static final Command SET_FAN_SILENT_ALL = create("SET SLNT 1");
    public static final Command SET_DOOR = create("SET DOOR %s");
    public static final Command SET_LIGHT = create("SET LGHT %s");
    public static final Command SET_CHRONO = create("SET JTMR %s");

    private final String cmd;
    private String[] args;
    private String key = KEY_ALLS;

    private Command(String cmd) {
        this.cmd = cmd;
    }

    private Command(String cmd, String key) {
        this.cmd = cmd;
        this.key = key;
    }

    /**
     * Stores the argument array on this same instance rather than on a new command, and returns it
     * for chaining.
     */
    public Command withValues(String... args) {
        this.args = args;
        return this;
    }

    public String getKey() {
        return key;
    }

    public String getCommandString() {
        // With no values the template is returned as is, so GET_PARM comes back as "GET PARM %s".
        if (args == null || args.length == 0) {
            return cmd;
        }
        // Locale.US fixes the formatting. For example, SET_POWER.withValues("3") renders "SET POWR
        // 3", and values beyond the single %s are ignored.
        return String.format(Locale.US, cmd, args);
    }

    public static Command create(String cmd) {
        return new Command(cmd);
    }

    public static Command create(String cmd, String key) {
        return new Command(cmd, key);
    }
}
