/*
 * Gson-backed claim accessors. The scalar getters return null for anything that is not a JSON
 * primitive, whether null, array or object. The list, array and object readers decode through Gson
 * and wrap Gson's runtime failures in JWTDecodeException.
 */
package it.valrebex.app.smartstoves.sdk.internal.jwt;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A claim's JSON value. JSON null, which also stands for an absent claim, reads as null. A null Gson
 * means a plain one.
 */
class ClaimImpl implements Claim {
    private final JsonElement value;

    ClaimImpl(JsonElement value) {
        this.value = value;
    }

    @Override
    public Boolean asBoolean() {
        return value.isJsonPrimitive() ? value.getAsBoolean() : null;
    }

    /**
     * The value is multiplied by 1000 as a long, so 1500000000 becomes a Date of 1500000000000 ms.
     */
    @Override
    public Date asDate() {
        // seconds since the epoch, as the registered date claims
        return value.isJsonPrimitive() ? new Date(value.getAsLong() * 1000) : null;
    }

    @Override
    public Double asDouble() {
        return value.isJsonPrimitive() ? value.getAsDouble() : null;
    }

    @Override
    public Integer asInt() {
        return value.isJsonPrimitive() ? value.getAsInt() : null;
    }

    @Override
    public String asString() {
        return value.isJsonPrimitive() ? value.getAsString() : null;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T[] asArray(Class<T> clazz, Gson gson) throws JWTDecodeException {
        List<T> list = asList(clazz, gson);
        // The array is null only when asList is null, that is, for JSON null. Because T is erased,
        // the typed array is made by reflection, so String.class yields a String[].
        return list == null ? null : list.toArray((T[]) Array.newInstance(clazz, list.size()));
    }

    @Override
    public <T> List<T> asList(Class<T> clazz, Gson gson) throws JWTDecodeException {
        // JSON null is checked first, since it is no array yet must not throw; a scalar or an
        // object throws.
        if (value.isJsonNull()) return null;
        if (!value.isJsonArray()) throw new JWTDecodeException("The claim is not an array.");
        JsonArray array = value.getAsJsonArray();
        List<T> list = new ArrayList<>(array.size());
        for (JsonElement element : array) {
            // Every element goes through read, so one element that fails to decode fails the whole
            // list.
            list.add(read(element, clazz, gson));
        }
        return list;
    }

    @Override
    public <T> T asObject(Class<T> clazz, Gson gson) throws JWTDecodeException {
        return value.isJsonNull() ? null : read(value, clazz, gson);
    }

    private static <T> T read(JsonElement element, Class<T> clazz, Gson gson) {
        try {
            // Gson reports type mismatches with runtime exceptions. They are rewrapped with the
            // target class name, for example "Failed to decode the claim as Integer."
            return (gson != null ? gson : new Gson()).fromJson(element, clazz);
        } catch (RuntimeException e) {
            throw new JWTDecodeException("Failed to decode the claim as " + clazz.getSimpleName() + ".", e);
        }
    }
}
