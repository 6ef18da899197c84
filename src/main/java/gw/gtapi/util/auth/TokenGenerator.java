package gw.gtapi.util.auth;

import java.security.PrivateKey;
import java.util.Map;

import org.jose4j.json.JsonUtil;
import org.jose4j.jws.JsonWebSignature;
import org.jose4j.lang.JoseException;

/**
 * Builds signed tokens (compact JWS) with jose4j.
 */
public class TokenGenerator {

    /**
     * @param headers extra header parameters; "alg" is always set from the algorithm
     * @return the compact serialization of the payload signed with the key
     */
    public static String generateToken(JwsAlgorithm algorithm, Map<String, Object> headers,
                                       Map<String, Object> payload, PrivateKey key) throws JoseException {
        JsonWebSignature jws = new JsonWebSignature();
        for (Map.Entry<String, Object> header : headers.entrySet()) {
            jws.setHeader(header.getKey(), header.getValue());
        }
        jws.setAlgorithmHeaderValue(algorithm.getIdentifier());
        jws.setPayload(JsonUtil.toJson(payload));
        jws.setKey(key);
        return jws.getCompactSerialization();
    }
}
