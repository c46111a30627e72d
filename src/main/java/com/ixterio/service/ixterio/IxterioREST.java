/*
 * Builds and sends HTTP requests to the app's REST server through one shared NetworkClient. The
 * static block configures that client once, with a logging wrapper in the dev environment and a
 * common User-Agent header. A RequestBuilder assembles a Request from a method, an endpoint under
 * the client's base URL, query parameters, headers and an optional JSON body. execute locks the
 * shared client, installs that request's headers and dispatches to the client call for its method.
 * Parameters turns typed values into strings, and ResultCodes names the HTTP status codes used in
 * checks such as resultOk.
 */
package com.ixterio.service.ixterio;

import android.graphics.Bitmap;

import com.ixterio.IxterioApp;
import com.ixterio.tools.Const;
import com.ixterio.tools.SigmaLogger;
import com.qualafen.network.HttpURLConnectionImpl;
import com.qualafen.network.LogWrapperImpl;
import com.qualafen.network.NetworkClient;
import com.qualafen.network.NetworkResponse;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class IxterioREST
{
    public static final String TAG = IxterioREST.class.getSimpleName();
    public static final NetworkClient netClient;
    /**
     * Default headers installed on the shared client at class load, and the starting point copied
     * into each Request.
     */
    public static final HashMap<String, String> headersCommon;

    static
    {
        netClient = NetworkClient.getInstance();

        // In dev the HTTP implementation is wrapped by a logging layer; both variants use the same
        // Const.BASE_URL.
        if (Const.ENV == Const.Environment.dev)
        {
            netClient.setImpl( new LogWrapperImpl( new HttpURLConnectionImpl( Const.BASE_URL ) ) );
        }
        else
        {
            netClient.setImpl( new HttpURLConnectionImpl( Const.BASE_URL ) );
        }

        headersCommon = new HashMap<>();
        headersCommon.put("User-Agent", IxterioApp.utils.getUserAgent());

        netClient.setHeaders( headersCommon );
    }

    /**
     * Joins the entries as URL-encoded name=value pairs separated by "&", in HashMap iteration
     * order, which is unspecified. For example, {limit="10"} gives "limit=10", a value "a b" is
     * encoded as "a+b", and null parameters give "".
     */
    private static final String generateQueryString(Parameters aParams)
    {
        String result = "";
        if (aParams != null)
        {
            try
            {
                Iterator<Map.Entry<String, String>> iter = aParams.entrySet().iterator();
                while (iter.hasNext())
                {
                    Map.Entry<String, String> param = iter.next();
                    result += URLEncoder.encode(param.getKey(), "UTF-8") + "=" + URLEncoder.encode(param.getValue(), "UTF-8");
                    if (iter.hasNext())
                    {
                        result += "&";
                    }
                }
            }
            catch (UnsupportedEncodingException e)
            {
                SigmaLogger.e(TAG, e.toString());
            }
        }
        return result;
    }

    /**
     * This is a simple test to see if the code returned from the server conforms to the expected response code.
     */
    public static boolean resultOk(NetworkResponse aResponse)
    {
        // Only status 200 counts as success; a 201 Created or a null response gives false.
        return (aResponse == null) ? false : (aResponse.getCode() == ResultCodes.OK.code);
    }

    public static class Request
    {
        public enum Method
        {
            GET,
            PUT,
            POST,
            DELETE
        }

        private String url;
        private Parameters params;
        private Parameters headers;
        private Method method;
        private JSONObject body;
        private Bitmap image;
        private IxterioService.RequestCompleteCallback completeCallback;
        private IxterioService.RequestProgressCallback progressCallback;

        public Request(String endpoint)
        {
            this(Method.GET, endpoint);
        }

        public Request(Method method, String endpoint)
        {
            this.method = method;
            // The endpoint is joined to the base URL by plain string concatenation, so it must
            // carry any separator it needs.
            this.url = netClient.getBaseUrl() + endpoint;
            // Copying headersCommon gives this request its own header map, so addHeader affects
            // only this request and never the shared defaults.
            this.headers =  new Parameters( headersCommon );
        }

        public void addHeader(String name, String value)
        {
            headers.put(name, value);
        }

        /**
         * The parameter map is created only on first use, so params stays null for a request with
         * none. get, put and post then use the client call that takes no parameters.
         */
        public void addParameter(String name, Object value)
        {
            if (params == null)
            {
                params = new Parameters();
            }
            params.set(name, value);
        }

        public void setBody(JSONObject body)
        {
            this.body = body;
        }

        /**
         * Attaching an image also forces the method to POST, overriding the method given to the
         * constructor.
         */
        public void setPhoto(Bitmap aImage)
        {
            method = Method.POST;
            image = aImage;
        }

        public void setCompleteCallback(IxterioService.RequestCompleteCallback callback)
        {
            completeCallback = callback;
        }

        public void setProgressCallback(IxterioService.RequestProgressCallback callback)
        {
            progressCallback = callback;
        }

        public String getUrl()
        {
            return url;
        }

        public String getUrlWithParameters()
        {
            // With no parameters the result still ends in "?"; e.g. base + "settings" becomes
            // ".../settings?".
            return url + "?" + generateQueryString(params);
        }

        public Parameters getParameters()
        {
            return params;
        }

        public IxterioService.RequestCompleteCallback getCallback()
        {
            return completeCallback;
        }

        public IxterioService.RequestProgressCallback getProgressCallback()
        {
            return progressCallback;
        }

        public NetworkResponse execute() throws Exception
        {
            // The client is one shared instance whose headers are replaced per request. The lock
            // keeps setHeaders and the matching network call together; without it, another thread
            // could send using this request's headers, or this request could send using another's.
            // Requests therefore run one at a time.
            synchronized (netClient)
            {
                //***** add headers for each request
                netClient.setHeaders( headers );
                if ( Const.ENV == Const.Environment.dev )
                {
                    //***** dump to logs for debug
                    if (method == Method.GET || method == Method.DELETE)
                    {
                        SigmaLogger.d(TAG, method.name() + ": " + getUrlWithParameters());
                    }
                    else
                    {
                        SigmaLogger.d(TAG, method.name() + ": " + getUrl());
                        if (body != null)
                        {
                            SigmaLogger.d(TAG, "BODY: " + body.toString());
                        }
                        else if (params != null)
                        {
                            SigmaLogger.d(TAG, "PAYLOAD: " + generateQueryString(params));
                        }
                    }
                }
                NetworkResponse result = null;
                switch (method)
                {
                    case GET:
                        result = get();
                        break;
                    case PUT:
                        result = put();
                        break;
                    case POST:
                        result = post();
                        break;
                    case DELETE:
                        result = delete();
                        break;
                }
                return result;
            }
        }

        private NetworkResponse get() throws Exception {
            return params == null ? netClient.get(url) : netClient.get( url, params );
        }

        private NetworkResponse put() throws Exception {
            // Priority is body, then parameters, then a bare call; parameters are not sent when a
            // body is set.
            return body != null? netClient.put( url, body ) : params != null?netClient.put( url, params ) : netClient.put( url );
        }

        private NetworkResponse post() throws Exception {
            return image != null ? null : body != null? netClient.post( url, body ) : params != null?netClient.post( url, params ) : netClient.post( url );
        }

        private NetworkResponse delete() throws Exception {
            // DELETE always goes through the full URL with the query string and never sends a
            // body.
            return netClient.delete( getUrlWithParameters() );
        }
    }

    public enum ResultCodes
    {
        OK                  (200,   "Ok"),
        CREATED             (201,   "Created"),
        BAD_REQUEST         (400,   "Bad Request"),
        UNAUTHORIZED        (401,   "Unauthorized"),
        FORBIDDEN           (403,   "Forbidden"),
        NOT_FOUND           (404,   "Not Found"),
        NOT_ACCEPTABLE      (406,   "Not Acceptable"),
        INTERNAL_ERROR      (500,   "Internal Error"),
        NOT_IMPLEMENTED     (501,   "Not Implemented");

        int code;
        String name;

        ResultCodes(int code, String name)
        {
            this.code = code;
            this.name = name;
        }

        @Override
        public String toString()
        {
            // For example, NOT_FOUND prints as "404 - Not Found"; Locale.US keeps the digits
            // ASCII.
            return String.format(Locale.US, "%d - %s", code, name);
        }
    }



    public static class Parameters extends HashMap<String,String>
    {
        public Parameters()
        {
            super();
        }

        public Parameters( HashMap<String,String> addAll )
        {
            super( addAll );
        }

        /**
         * Booleans become "1" or "0", and every other value its String.valueOf form; a null value
         * is stored as the text "null".
         */
        public void set(String name, Object value)
        {
            if (value instanceof String)
            {
                put(name, (String)value);
            }
            else if (value instanceof Integer)
            {
                put(name, String.valueOf(value));
            }
            else if (value instanceof Boolean)
            {
                boolean param = (Boolean)value;
                if (param)
                {
                    put(name, "1");
                }
                else
                {
                    put(name, "0");
                }
            }
            else
            {
                put(name, String.valueOf(value));
            }
        }
    }

    /**
     * Fluent wrapper over one Request; build returns that same instance, so calls on the builder
     * after build still change it.
     */
    public static class RequestBuilder
    {
        private Request request;

        public RequestBuilder(String endpoint)
        {
            request = new Request(endpoint);
        }

        public RequestBuilder(Request.Method method, String endpoint)
        {
            request = new Request(method, endpoint);
        }

        public RequestBuilder setAcceptHeader(String mimeType)
        {
            request.addHeader( "Accept", mimeType );
            return this;
        }

        public RequestBuilder addUserToken()
        {
            // Reads the stored access token from preferences and sends it as the user_token query
            // parameter, not as a header.
            String token = IxterioApp.utils.getFromPreferencesString( "ACCESS_TOKEN" );
            request.addParameter("user_token", token);
            return this;
        }

        /**
         * Joins names with commas, e.g. ("user", "location") becomes "user,location"; null or no
         * arguments add nothing.
         */
        public RequestBuilder setRelatedObjects(String... relatedObjects)
        {
            if (relatedObjects != null && relatedObjects.length > 0)
            {
                StringBuilder related = new StringBuilder();
                related.append(relatedObjects[0]);
                for (int i = 1, n = relatedObjects.length; i < n; i += 1)
                {
                    related.append(",").append(relatedObjects[i]);
                }
                request.addParameter("related_objects", related.toString());
            }
            return this;
        }

        public RequestBuilder setAfterFilter(String filterObjectId)
        {
            request.addParameter("after", filterObjectId);
            return this;
        }

        public RequestBuilder setBeforeFilter(String filterObjectId)
        {
            request.addParameter("before", filterObjectId);
            return this;
        }

        /**
         * Parameters is a map, so a later sort call replaces the earlier sort field and direction.
         */
        public RequestBuilder setSortDescending(String sortField)
        {
            request.addParameter("sort", sortField);
            request.addParameter("direction", "desc");
            return this;
        }

        public RequestBuilder setSortAscending(String sortField)
        {
            request.addParameter("sort", sortField);
            request.addParameter("direction", "asc");
            return this;
        }

        public RequestBuilder setLimit(int limit)
        {
            // The int is boxed to Integer and stored as its decimal string; e.g. 20 becomes "20".
            request.addParameter("limit", limit);
            return this;
        }

        public RequestBuilder addParameter(String name, Object value)
        {
            request.addParameter(name, value);
            return this;
        }

        public Request build()
        {
            return request;
        }
    }
}
