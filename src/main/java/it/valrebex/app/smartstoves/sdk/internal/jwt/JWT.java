package it.valrebex.app.smartstoves.sdk.internal.jwt;

import android.support.annotation.NonNull;
import android.util.Base64;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import java.nio.charset.Charset;

/**
 * A JSON Web Token read for its claims (header.payload.signature, base64url). The signature is not
 * checked: the token comes from the cloud over its own connection and is only handed back to it.
 */
public final class JWT {
    private final JWTPayload payload;

    /**
     * @throws JWTDecodeException if the token has not three parts or its payload is not a JSON object
     */
    public JWT(@NonNull String token) {
        String[] parts = token.split("\\.", -1);
        if (parts.length != 3) {
            throw new JWTDecodeException("The token was expected to have 3 parts, but got " + parts.length + ".");
        }
        try {
            String json = new String(Base64.decode(parts[1], Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING),
                    Charset.forName("UTF-8"));
            payload = new GsonBuilder()
                    .registerTypeAdapter(JWTPayload.class, new JWTDeserializer())
                    .create()
                    .fromJson(json, JWTPayload.class);
        } catch (IllegalArgumentException | JsonParseException e) {
            throw new JWTDecodeException("The token's payload could not be decoded.", e);
        }
        if (payload == null) {
            throw new JWTDecodeException("The token's payload is empty.");
        }
    }

    /**
     * The named claim of the payload; an absent claim reads as null through every accessor.
     */
    @NonNull
    public Claim getClaim(@NonNull String name) {
        return payload.getClaim(name);
    }
}
