package it.valrebex.app.smartstoves.sdk.internal.jwt;

import com.google.gson.JsonNull;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * A token's payload. The registered claims (iss, sub, exp, nbf, iat, jti, aud) are in the tree too,
 * so every claim is read by name.
 */
final class JWTPayload {
    private final Map<String, Claim> tree;

    JWTPayload(String iss, String sub, Date exp, Date nbf, Date iat, String jti, List<String> aud, Map<String, Claim> tree) {
        this.tree = tree;
    }

    Claim getClaim(String name) {
        Claim claim = tree.get(name);
        return claim != null ? claim : new ClaimImpl(JsonNull.INSTANCE);
    }
}
