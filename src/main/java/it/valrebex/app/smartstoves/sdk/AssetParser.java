/*
 * Turns raw device responses into named values and flags. Three buckets (STDT, ALLS, CNTR) hold
 * raw key/value maps, and a grammar map from the SDK configuration says how each output key is
 * derived from them. The constructor fills STDT and parses at once; each later update merges
 * entries into one bucket and re-runs the whole grammar, replacing parsedData. getFlag and
 * getValue read the parsed map, while getRawValue and the getRaw views read the buckets directly.
 */
package it.valrebex.app.smartstoves.sdk;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class AssetParser implements Serializable {

    private final static long serialVersionUID = -2576936949122578618L;

    private final static String GET_STDT = "GET_STDT";
    private final static String GET_ALLS = "GET_ALLS";
    private final static String GET_CNTR = "GET_CNTR";

    /**
     * Maps a bucket name to its raw map. The three names are put in the constructor and never
     * removed, so looking up any of them never returns null.
     */
    private final Map<String, Map<String, Object>> rawData = new HashMap<>(2);
    private Map<String, Object> grammar;
    /**
     * Each parse replaces this map as a whole rather than editing it; after the first parse it is
     * a HashMap, so its iteration order is unspecified.
     */
    private Map<String, Object> parsedData = new LinkedHashMap<>();

    /**
     * The initialization check runs before the grammar is read from the configuration. A null STDT
     * map becomes an empty one, and the first parse runs here so the getters work right after
     * construction.
     */
    AssetParser(final Map<String, Object> assetSTDT) {
        Validate.sdkInitialized();
        this.grammar = SmartStovesSDK.getConfiguration()
                .getParserData();
        this.rawData.put(GET_STDT, assetSTDT == null ? new LinkedHashMap<String, Object>() : assetSTDT);
        this.rawData.put(GET_ALLS, new LinkedHashMap<String, Object>());
        this.rawData.put(GET_CNTR, new LinkedHashMap<String, Object>());
        updateParsedData();
    }

    /**
     * A key that the grammar did not produce, or whose lookup was skipped, reads as false.
     */
    public boolean getFlag(final AssetFlag key) {
        final Boolean value = (Boolean) parsedData.get(key.getKey());
        if (value != null) {
            return value;
        }
        return false;
    }

    @Nullable
    public <T> T getValue(final AssetValue value) {
        return (T) parsedData.get(value.getKey());
    }

    @Nullable
    public <T> T getRawValue(final String id) {
        if (rawData.get(GET_STDT).containsKey(id)) {
            return (T) rawData.get(GET_STDT).get(id);
        } else if (rawData.get(GET_ALLS).containsKey(id)) {
            return (T) rawData.get(GET_ALLS).get(id);
        } else if (rawData.get(GET_CNTR).containsKey(id)) {
            return (T) rawData.get(GET_CNTR).get(id);
        }
        return null;
    }

    /**
     * These are read-only views over the live buckets, so they reflect later updates.
     */
    public Map<String, Object> getRawSTDT() {
        return Collections.unmodifiableMap(rawData.get(GET_STDT));
    }

    public Map<String, Object> getRawALLS() {
        return Collections.unmodifiableMap(rawData.get(GET_ALLS));
    }

    public Map<String, Object> getRawCNTR() {
        return Collections.unmodifiableMap(rawData.get(GET_CNTR));
    }

    /**
     * key must be exactly GET_STDT, GET_ALLS or GET_CNTR, because this lookup does not uppercase
     * as dict does; any other name leaves map null and the loop throws. Incoming entries overwrite
     * same-key ones, older keys stay, and then the whole grammar is parsed again.
     */
    void update(final Map<String, Object> rawData, final String key) {
        final Map<String, Object> map = this.rawData.get(key);
        for (String k : rawData.keySet()) {
            map.put(k, rawData.get(k));
        }
        updateParsedData();
    }

    private void updateParsedData() {
        parsedData = parse(grammar);
    }

    /**
     * Each grammar key yields at most one result entry. A List is an AND over condition maps: it
     * is true for an empty list and stops at the first false. A Map is a lookup by path and key.
     * Anything else is a constant, stored as a Boolean, a double or its toString.
     */
    private Map<String, Object> parse(final Map<String, Object> grammar) {
        final Map<String, Object> result = new HashMap<>();
        for (String key : grammar.keySet()) {

            final Object v = grammar.get(key);
            if ((v instanceof List) || v instanceof Map) {
                if (v instanceof List) {
                    boolean additionalResult = true;
                    final List all = (List) v;
                    for (Object o : all) {
                        final Map additionalMap = (Map) o;
                        boolean localResult = evaluate(additionalMap);
                        if (!localResult) {
                            additionalResult = false;
                            break;
                        }
                    }
                    result.put(key, additionalResult);
                } else {
                    final Map item = (Map) v;
                    final Object value = value(item.get("path")
                            .toString(), item.get("key").toString());
                    // A missing raw value leaves the key out of the result, so getValue returns
                    // null for it.
                    if (value == null) {
                        continue;
                    }
                    // If map_keys is present but is not a List, or the raw value is not a Number,
                    // nothing is stored for the key.
                    if (item.containsKey("map_keys")) {
                        if (item.get("map_keys") instanceof List && value instanceof Number) {
                            final List mapKeys = (List) item.get("map_keys");
                            // Example: raw value 2 with map_keys [a, b, c] yields "c", or, with
                            // map_path, the raw value stored under "c" in that response. A
                            // fractional value is truncated, and an index below 0 or at or past the
                            // list size is skipped.
                            int index = ((Number) value).intValue();
                            if (index < 0 || index >= mapKeys.size()) {
                                continue;
                            }
                            if (item.containsKey("map_path")) {
                                final String absoluteKey = mapKeys.get(index).toString();
                                final String absolutePath = item.get("map_path").toString();
                                Object mapValue = value(absolutePath, absoluteKey);
                                result.put(key, mapValue);
                            } else {
                                result.put(key, mapKeys.get(index).toString());
                            }
                        }
                    } else {
                        // Numbers are widened to double so that numeric lookups share one type;
                        // for example, an Integer 21 is stored as 21.0, and a grammar constant 5
                        // becomes 5.0 below.
                        if (value instanceof Boolean) {
                            result.put(key, value);
                        } else if (value instanceof Number) {
                            double doubleValue = ((Number) value).doubleValue();
                            result.put(key, doubleValue);
                        } else {
                            result.put(key, value);
                        }
                    }
                }
            } else if (v instanceof Boolean) {
                result.put(key, v);
            } else if (v instanceof Number) {
                final double doubleValue = ((Number) v).doubleValue();
                result.put(key, doubleValue);
            } else {
                result.put(key, v.toString());
            }
        }
        return result;
    }

    /**
     * Reads the raw value at path/key and applies the operator to it. A reference of the wrong
     * type, an unknown operator, or an exception inside the try gives false, which fails the whole
     * condition list. path and key are read outside the try, so a condition missing either one
     * throws from here.
     */
    private boolean evaluate(Map map) {
        final String path = map.get("path").toString();
        final String key = map.get("key").toString();
        final Object reference = value(path, key);
        try {
            final String rule = map.get("operator").toString();
            switch (rule.toLowerCase()) {
                // Numeric operators truncate both sides with intValue. For example, a reference of
                // 2.9 against a value of 2 passes eq and fails gt.
                case "eq":
                    if (reference instanceof Number) {
                        final Number number = (Number) reference;
                        final int value = ((Number) map.get("value")).intValue();
                        return number.intValue() == value;
                    }
                    break;
                case "neq":
                    if (reference instanceof Number) {
                        final Number number = (Number) reference;
                        final int value = ((Number) map.get("value")).intValue();
                        return number.intValue() != value;
                    }
                    break;
                case "gt":
                    if (reference instanceof Number) {
                        final Number number = (Number) reference;
                        final int value = ((Number) map.get("value")).intValue();
                        return number.intValue() > value;
                    }
                    break;
                case "gte":
                    if (reference instanceof Number) {
                        final Number number = (Number) reference;
                        final int value = ((Number) map.get("value")).intValue();
                        return number.intValue() >= value;
                    }
                    break;
                case "lt":
                    if (reference instanceof Number) {
                        final Number number = (Number) reference;
                        final int value = ((Number) map.get("value")).intValue();
                        return number.intValue() < value;
                    }
                    break;
                case "lte":
                    if (reference instanceof Number) {
                        final Number number = (Number) reference;
                        final int value = ((Number) map.get("value")).intValue();
                        return number.intValue() <= value;
                    }
                    break;
                case "vgt":
                    if (reference instanceof String) {
                        final Version referenceVersion = Version.parse((String) reference);
                        final Version currentVersion = Version.parse(map.get("value").toString());
                        // Compares major, then minor, then patch. For example, major 1 minor 3
                        // beats major 1 minor 2 whatever the patch numbers are.
                        return referenceVersion.getMajor() > currentVersion.getMajor() ||
                                (referenceVersion.getMajor() == currentVersion.getMajor() && referenceVersion.getMinor() > currentVersion.getMinor()) ||
                                (referenceVersion.getMajor() == currentVersion.getMajor() && referenceVersion.getMinor() == currentVersion.getMinor() && referenceVersion.getPatch() > currentVersion.getPatch());
                    }
                    break;
                case "vgte":
                    if (reference instanceof String) {
                        final Version referenceVersion = Version.parse((String) reference);
                        final Version currentVersion = Version.parse(map.get("value").toString());
                        boolean gt = referenceVersion.getMajor() > currentVersion.getMajor() ||
                                (referenceVersion.getMajor() == currentVersion.getMajor() && referenceVersion.getMinor() > currentVersion.getMinor()) ||
                                (referenceVersion.getMajor() == currentVersion.getMajor() && referenceVersion.getMinor() == currentVersion.getMinor() && referenceVersion.getPatch() > currentVersion.getPatch());
                        // vgte also accepts exact equality of all three parts, so equal versions
                        // pass here but fail vgt.
                        boolean eq = currentVersion.getMajor() == referenceVersion.getMajor() && currentVersion.getMinor() == referenceVersion.getMinor() && currentVersion.getPatch() == referenceVersion.getPatch();
                        return gt || eq;
                    }
                    break;
                // contains uses equals, so the raw Number must have the same boxed type as the
                // list items; a Double 2.0 does not match an Integer 2.
                case "in":
                    if (reference instanceof Number) {
                        final Number number = (Number) reference;
                        final List list = (List) map.get("value");
                        return list.contains(number);
                    }
                    break;

                case "nin":
                    if (reference instanceof Number) {
                        final Number number = (Number) reference;
                        final List list = (List) map.get("value");
                        return !list.contains(number);
                    }
            }
        } catch (Exception e) {
            // A missing or mistyped value, a non-List for in or nin, or an exception from
            // Version.parse is printed here and ends as false.
            e.printStackTrace();
        }
        return false;
    }

    @Nullable
    private Map dict(@NonNull String key) {
        return rawData.get(key.toUpperCase());
    }

    @Nullable
    private Object value(String dict, String key) {
        Map d = dict(dict);
        if (d == null) {
            return null;
        }
        return d.get(key);
    }
}
