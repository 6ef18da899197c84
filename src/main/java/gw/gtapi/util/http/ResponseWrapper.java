package gw.gtapi.util.http;

import java.util.Map;

/**
 * The result of RequestBuilder.execute(): the JSON object of the response (null if it had none)
 * and its status code.
 */
public class ResponseWrapper {

    private final Map _data;
    private final int _statusCode;

    public ResponseWrapper(Map data, int statusCode) {
        _data = data;
        _statusCode = statusCode;
    }

    public Map getData() {
        return _data;
    }

    public int getStatusCode() {
        return _statusCode;
    }
}
