package gw.gtapi.util.auth;

import org.jose4j.jws.AlgorithmIdentifiers;

/**
 * JWS signing algorithms, by the identifier that jose4j and the token header use.
 */
public enum JwsAlgorithm {
    RS256(AlgorithmIdentifiers.RSA_USING_SHA256);

    private final String _identifier;

    JwsAlgorithm(String identifier) {
        _identifier = identifier;
    }

    public String getIdentifier() {
        return _identifier;
    }
}
