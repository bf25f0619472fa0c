package nl.zenmedor.SSO;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import nl.zenvaro.util.IOUtil;
import nl.zenvaro.util.Log4jUtil;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.AuthCache;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.client.utils.HttpClientUtils;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.BasicAuthCache;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.message.BasicNameValuePair;
import org.apache.log4j.Logger;

/**
 * Simple OpenID Connect client: exchanges an authorization code at the token endpoint
 * and retrieves user information from the info endpoint.
 */
public class OpenIDClient {
    private static Logger                log4j = Log4jUtil.createLogger();

    /**
     * @param pEndPoint the URL of the token endpoint
     * @param pClientID the identification of this client (the caller)
     * @param pClientSecret the secret of this client (the caller)
     * @param pAuthCode a code received from the authorization endpoint
     * @param pRedirUri the Redirect URI provided in the authorisation call
     * @return the response body of the token endpoint
     * @throws OpenIDException when the URI is invalid, the request fails or the status is not 200
     */
    public static String callTokenEndPoint( String pEndPoint
                                          , String pClientID
                                          , String pClientSecret
                                          , String pAuthCode
                                          , String pRedirUri
                                          ) throws OpenIDException {
        // A new client is built for every call, so no connections or auth state carry over from
        // one call to the next.
        HttpClient lClient = HttpClientBuilder.create().build();
        HttpPost   lPost = new HttpPost(pEndPoint);
        // The endpoint is parsed before anything is sent, so a malformed URL fails with an
        // OpenIDException and no request goes out.
        HttpHost   targetHost = getHost(pEndPoint);

        CredentialsProvider credsProvider = new BasicCredentialsProvider();
        // The client ID and secret travel as the basic-auth user name and password. They never
        // appear in the form body below.
        credsProvider.setCredentials(
                AuthScope.ANY, 
                new UsernamePasswordCredentials(pClientID, pClientSecret));

        // Create AuthCache instance so basic authentication is sent preemptively
        AuthCache authCache = new BasicAuthCache();
        // The cache key comes from the same endpoint URL as lPost, so it matches the request's
        // host. The credentials then go with the first POST instead of after a 401 challenge.
        authCache.put(targetHost, new BasicScheme());

        // This context holds the credentials and auth cache for this single request only.
        HttpClientContext context = HttpClientContext.create();
        context.setCredentialsProvider(credsProvider);
        context.setAuthCache(authCache);

        try {
            List<NameValuePair> urlParameters = new ArrayList<>();
            // Form-encoded authorization code grant. The redirect URI must equal the one sent in
            // the authorisation call, or the code is refused.
            urlParameters.add(new BasicNameValuePair("grant_type"   , "authorization_code"));
            urlParameters.add(new BasicNameValuePair("code"         , pAuthCode));
            urlParameters.add(new BasicNameValuePair("redirect_uri" , pRedirUri));
            if (log4j.isDebugEnabled())
                log4j.debug("POST parameters: "+urlParameters.toString());
            lPost.setEntity(new UrlEncodedFormEntity(urlParameters));
            HttpResponse response = lClient.execute(lPost, context);
            // Only 200 counts as success; any other status, including other 2xx codes, raises
            // OpenIDException.
            if (response.getStatusLine().getStatusCode()!=200) {
                log4j.error("Token endpoint responded with status "+response.getStatusLine().getStatusCode());
                log4j.debug("Error content: "+IOUtil.toString(response.getEntity().getContent()));
                throw new OpenIDException("Token endpoint responded with status "+response.getStatusLine().getStatusCode());
            }
            // The body is returned unparsed, and the caller extracts the tokens from it.
            return IOUtil.toString(response.getEntity().getContent());
        } catch (UnsupportedEncodingException e) {
            // UnsupportedEncodingException and ClientProtocolException both extend IOException.
            // Their catch clauses must stay ahead of the IOException one, or the code will not
            // compile.
            log4j.error("Could not set parameters for endpoint: "+pEndPoint, e);
            throw new OpenIDException("Could not set parameters", e);
        } catch (ClientProtocolException e) {
            log4j.error("Error executing reqeust for endpoint: " + pEndPoint, e);
            throw new OpenIDException("Error executing reqeust", e);
        } catch (IOException e) {
            log4j.error("Error executing reqeust for endpoint: " + pEndPoint, e);
            throw new OpenIDException("Error executing reqeust", e);
        } finally {
            // Closing the client also releases its connections and the response
            HttpClientUtils.closeQuietly(lClient);
        }
    }

    /**
     * @param pEndPoint the URL of the openid-connect info web service
     * @param pAccessToken the access token obtained from the token endpoint
     * @return the response body of the info endpoint
     * @throws OpenIDException when the URI is invalid, the request fails or the status is not 200
     */
    public static String callInfoEndPoint( String pEndPoint, String pAccessToken) throws OpenIDException {
        HttpClient lClient = HttpClientBuilder.create().build();
        HttpGet   lGet = new HttpGet(pEndPoint);
        HttpHost   targetHost = getHost(pEndPoint);
        lGet.setHeader("Host", targetHost.toHostString());
        // The access token from callTokenEndPoint is the only credential here; no basic auth is
        // configured.
        lGet.setHeader("Authorization", "Bearer "+pAccessToken);
        try {
            HttpResponse response = lClient.execute(lGet);
            if (response.getStatusLine().getStatusCode()!=200) {
                log4j.error("Token endpoint responded with status "+response.getStatusLine().getStatusCode());
                log4j.debug("Error content: "+IOUtil.toString(response.getEntity().getContent()));
                throw new OpenIDException("Token endpoint responded with status "+response.getStatusLine().getStatusCode());
            }
            return IOUtil.toString(response.getEntity().getContent());
        } catch (UnsupportedEncodingException e) {
            log4j.error("Could not set parameters for endpoint: "+pEndPoint, e);
            throw new OpenIDException("Could not set parameters", e);
        } catch (ClientProtocolException e) {
            log4j.error("Error executing reqeust for endpoint: " + pEndPoint, e);
            throw new OpenIDException("Error executing reqeust", e);
        } catch (IOException e) {
            log4j.error("Error executing reqeust for endpoint: " + pEndPoint, e);
            throw new OpenIDException("Error executing reqeust", e);
        } finally {
            // Closing the client also releases its connections and the response
            HttpClientUtils.closeQuietly(lClient);
        }
    }

    private static HttpHost getHost(String pUri) throws OpenIDException {
        try {
            URI    lUri = new URI(pUri);
            String lHost = lUri.getHost();
            String lSchema = lUri.getScheme();
            int    lPort = lUri.getPort();
            if (lPort==-1 && lSchema.equalsIgnoreCase("http"))
                lPort = 80;
            else if (lPort==-1 && lSchema.equalsIgnoreCase("https"))
                lPort = 443;
            return new HttpHost(lHost, lPort, lSchema);
        } catch (URISyntaxException e) {
            log4j.error("Cannot parse URI: "+pUri, e);
            throw new OpenIDException("Cannot parse URI: "+pUri, e);
        }
    }

}
