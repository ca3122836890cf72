package it.valrebex.app.smartstoves.sdk.internal.jwt;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

/**
 * The JWTDeserializer class is a Gson deserializer that knows how to parse a Token's Payload to a
 * {@link JWTPayload} instance.
 */
class JWTDeserializer implements JsonDeserializer<JWTPayload> {

    /**
     * Instantiates a JWTDeserializer to parse a Token's Payload.
     */
    JWTDeserializer() {
    }

    /**
     * Deserializes the payload into an instance of type JWTPayload
     *
     * @param json    The JSON data being deserialized
     * @param typeOfT The type of the Object to deserialize to
     * @return a JWTPayload
     * @throws JsonParseException if json is not in the expected format of typeOfT
     */
    @Override
    public JWTPayload deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException {

        // A null payload is rejected here too: JsonNull is not a JsonObject, so the second check
        // alone already covers it.
        if (json.isJsonNull() || !json.isJsonObject()) {
            throw new JWTDecodeException("The token's payload had an invalid JSON format.");
        }

        JsonObject payload = json.getAsJsonObject();
        // A claim that is present but holds JSON null, an object or an array makes getAsString
        // throw instead of returning null.
        String iss = getString(payload, "iss");
        String sub = getString(payload, "sub");
        Date exp = getDate(payload, "exp");
        Date nbf = getDate(payload, "nbf");
        Date iat = getDate(payload, "iat");
        String jti = getString(payload, "jti");
        List<String> aud = getStringOrArray(payload, "aud");

        // Every claim goes into the extra map, including the registered ones read above, so iss or
        // exp can be read either way.
        Map<String, Claim> extra = new HashMap<>();
        Set<Entry<String, JsonElement>> entries = payload.entrySet();
        for (Entry<String, JsonElement> e : entries) {
            extra.put(e.getKey(), new ClaimImpl(e.getValue()));
        }

        return new JWTPayload(iss, sub, exp, nbf, iat, jti, aud, extra);
    }

    /**
     * Accepts the claim either as a single string or as an array of strings. An absent claim
     * yields an immutable empty list and a single string yields an immutable singleton, so callers
     * must not modify the result.
     */
    private List<String> getStringOrArray(JsonObject payload, String claimName) {
        List<String> list = Collections.emptyList();
        if (payload.has(claimName)) {
            JsonElement jsonElement = payload.get(claimName);
            if (jsonElement.isJsonArray()) {
                JsonArray jsonAud = jsonElement.getAsJsonArray();
                list = new ArrayList<>(jsonAud.size());
                for (int i = 0; i < jsonAud.size(); i++) {
                    list.add(jsonAud.get(i).getAsString());
                }
            } else {
                list = Collections.singletonList(jsonElement.getAsString());
            }
        }
        return list;
    }

    /**
     * Returns null only when the claim is absent. A fractional value is truncated to whole seconds
     * by getAsLong.
     */
    private Date getDate(JsonObject payload, String claimName) {
        if (!payload.has(claimName)) {
            return null;
        }
        // claim values are in seconds, Date expects milliseconds
        long timestampInMillis = payload.get(claimName).getAsLong() * 1000;
        return new Date(timestampInMillis);
    }

    private String getString(JsonObject payload, String claimName) {
        if (!payload.has(claimName)) {
            return null;
        }
        return payload.get(claimName).getAsString();
    }
}
