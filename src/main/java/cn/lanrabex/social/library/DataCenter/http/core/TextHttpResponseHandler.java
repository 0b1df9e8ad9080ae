package cn.lanrabex.social.library.DataCenter.http.core;

import cn.lanrabex.social.library.Utils.LogUtil;

import java.io.UnsupportedEncodingException;

import org.apache.http.Header;

/**
 * Response handler that decodes the response body into a string using the
 * configured charset and passes it on to <code>onSuccessText</code> or
 * <code>onFailureText</code>.
 */
public abstract class TextHttpResponseHandler extends AsyncHttpResponseHandler {

    /**
     * Defaults to UTF-8 when no charset is given.
     */
    public TextHttpResponseHandler() {
        this("UTF-8");
    }

    public TextHttpResponseHandler(String encoding) {
        super();
        setCharset(encoding);
    }

    /**
     * Fired when a request returns successfully, override to handle in your own
     * code
     *
     * @param statusCode http response status code
     * @param headers    response headers if any
     * @param response   string response of data
     */
    abstract public void onSuccessText(int statusCode, Header[] headers, String response);

    @Override
    public void onSuccess(int statusCode, Header[] headers, byte[] response) {
        onSuccessText(statusCode, headers, decodeBody(response, getCharset()));
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
        // The error body may be null, so onFailureText can receive a null string.
        onFailureText(statusCode, headers, decodeBody(errorResponse, getCharset()), e);
    }

    /**
     * Fired when a request fails and needs to be handled, override to handle in
     * your own code
     *
     * @param statusCode    http response status code
     * @param headers       response headers if any
     * @param errorResponse string response of data
     * @param error         cause of request failure
     */
    abstract public void onFailureText(int statusCode, Header[] headers,
                                       String errorResponse, Throwable error);



    /**
     * Returns null for a null body or an unsupported encoding; the encoding error is logged, not
     * thrown.
     */
    public static String decodeBody(byte[] body, String encoding) {
        String result = null;
        try {
            result = body == null ? null : new String(body, encoding);
            // strip a leading byte order mark
            if (result != null && result.startsWith("\uFEFF")) {
                result = result.substring(1);
            }
        } catch (UnsupportedEncodingException e) {
            LogUtil.logErrorWithThrowable("TextHttpResponseHandler", "Encoding response into string failed", e);
        }

        return result;
    }
}
