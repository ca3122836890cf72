package it.valrebex.app.smartstoves.sdk.internal.jwt;

import android.support.annotation.Nullable;

import com.google.gson.Gson;

import java.util.Date;
import java.util.List;

/**
 * Definition of a Token Claim. The value can be read by using its different type transformers.
 */
public interface Claim {

    /**
     * Returns the value as an array of the given type.
     *
     * @throws JWTDecodeException if the claim's value can't be converted.
     */
    <T> T[] asArray(Class<T> clazz, Gson gson) throws JWTDecodeException;

    /**
     * Get this Claim as Boolean.
     */
    @Nullable
    Boolean asBoolean();

    /**
     * Get this Claim as Date.
     */
    @Nullable
    Date asDate();

    /**
     * Get this Claim as Double.
     */
    @Nullable
    Double asDouble();

    /**
     * Get this Claim as Integer.
     */
    @Nullable
    Integer asInt();

    /**
     * Returns the value as a List of the given type.
     *
     * @throws JWTDecodeException if the claim's value can't be converted.
     */
    <T> List<T> asList(Class<T> clazz, Gson gson) throws JWTDecodeException;

    /**
     * Returns this claim as an object of a predefined class type
     *
     * @param clazz the type of the object
     * @param <T> the type of class
     * @return a valid instance of the predefined type
     * @throws JWTDecodeException if it's not possible to create an instance of the predefined type
     */
    <T> T asObject(Class<T> clazz, Gson gson) throws JWTDecodeException;

    /**
     * Get this Claim as String.
     */
    @Nullable
    String asString();

}
