/*
 * Sends the ONVIF capabilities, profiles and stream URI requests as SOAP over HTTP POST. Each
 * request body comes from a Soap* helper, which gets the current auth mode and the credentials,
 * and the response is handed back to that helper to check and parse. The useDigestSoapAuth flag is
 * shared state: it starts false and, once set, stays true for the rest of this instance's life.
 * When a response is unauthorized and digest is still off, the method sets the flag and calls
 * itself once, but only if both user and pass are non-empty. Otherwise it throws
 * OnvifAuthorizationException.
 */
package pl.bralelix.onvifcamera.onvif.communication;

import android.util.Base64;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URL;
import java.util.List;

import pl.bralelix.onvifcamera.onvif.communication.soap.SoapCapabilities;
import pl.bralelix.onvifcamera.onvif.communication.soap.SoapProfile;
import pl.bralelix.onvifcamera.onvif.communication.soap.SoapStream;
import pl.bralelix.onvifcamera.onvif.exception.OnvifAuthorizationException;
import pl.bralelix.onvifcamera.onvif.exception.OnvifSoapException;

public class OnvifCommunicator {

    /**
     * Goes from false to true at most once and never back, so every later request from this
     * instance uses digest mode.
     */
    private boolean useDigestSoapAuth;
    private final String user;
    private final String pass;
    private final String TAG = "ONVIF_COMMUNICATOR";

    public OnvifCommunicator(String username, String password) {
        useDigestSoapAuth = false;
        // Null credentials become empty strings, so the later isEmpty and equals checks need no
        // null handling. An empty user or pass also turns off the Basic header and the digest
        // retry.
        user = username == null ? "" : username;
        pass = password == null ? "" : password;
    }

    URL getMediaUrl(URL uri) throws OnvifAuthorizationException, OnvifSoapException {

        SoapCapabilities soap = new SoapCapabilities();
        // The capabilities request takes no profile, so null is passed in its place.
        String response = callSoap(uri, soap.createSoapMessage(null, useDigestSoapAuth, user, pass));

        if (!soap.checkIfAuthorized(response)) {
            // Unauthorized without digest: switch to digest auth once and retry if credentials are set
            if (!useDigestSoapAuth) {
                // The flag is set before the credentials check, so even when the retry is skipped
                // and the exception is thrown, later calls still use digest mode.
                useDigestSoapAuth = true;
                if ( ! (user.isEmpty() || pass.isEmpty() ) ) {
                    // The recursion runs at most once, because on the second pass the flag is
                    // already true and a second unauthorized reply falls through to the throw.
                    return getMediaUrl(uri);
                }
            }
            throw new OnvifAuthorizationException();
        } else {
            // An authorized but incorrect reply throws. A correct reply with no media URL, or with
            // one the URL constructor rejects, ends in the null return below.
            if (soap.checkIfCorrect(response)) {
                String mediaUrl = soap.getCapabilitiesFromResponse(response);
                if (mediaUrl != null) {
                    try {
                        return new URL(mediaUrl);
                    } catch(Exception e) {
                        Log.w(TAG, "Exception in GetCapabilities SOAP request processing");
                    }
                }
            } else {
                throw new OnvifSoapException("Incorrect Capabilities SOAP response");
            }
        }
        return null;
    }

    List<String> getProfiles(URL uri) throws OnvifAuthorizationException, OnvifSoapException {
        SoapProfile soap = new SoapProfile();
        String response = callSoap(uri, soap.createSoapMessage(null, useDigestSoapAuth, user, pass));

        if (!soap.checkIfAuthorized(response)) {
            if (!useDigestSoapAuth) {
                useDigestSoapAuth = true;
                if ( ! (user.isEmpty() || pass.isEmpty() ) ) {
                    return getProfiles(uri);
                }
            }
            throw new OnvifAuthorizationException();
        } else {
            if (soap.checkIfCorrect(response)) {
                return soap.getProfilesFromResponse(response);
            } else {
                throw new OnvifSoapException("Incorrect Profiles SOAP response");
            }
        }
    }

    URI getStreamUri(URL uri, String profile) throws OnvifAuthorizationException, OnvifSoapException {
        SoapStream soap = new SoapStream();
        // Unlike the other two requests, this one passes the profile name to the message builder.
        String response = callSoap(uri, soap.createSoapMessage(profile, useDigestSoapAuth, user, pass));

        if (!soap.checkIfAuthorized(response)) {
            if (!useDigestSoapAuth) {
                useDigestSoapAuth = true;
                if ( ! (user.isEmpty() || pass.isEmpty() ) ) {
                    return getStreamUri(uri, profile);
                }
            }
            throw new OnvifAuthorizationException();
        } else {
            if (soap.checkIfCorrect(response)) {
                String streamUri = soap.getStreamsFromResponse(response);
                if(streamUri != null) {
                    // URI.create throws IllegalArgumentException on malformed text, and nothing
                    // here catches it.
                    return URI.create(streamUri);
                }
            } else {
                throw new OnvifSoapException("Incorrect Stream SOAP response");
            }
        }
        return null;
    }

    private String callSoap(URL url, String message) {
        String responseMessage = "";
        HttpURLConnection mHttpConn = null;

        try {
            mHttpConn = (HttpURLConnection) url.openConnection();

            mHttpConn.setRequestMethod("POST");
            mHttpConn.setRequestProperty("Content-Type", "application/soap+xml");

            // The Basic header is sent on every request that has both credentials, in digest mode
            // as well.
            if (!"".equals(user) && !"".equals(pass)) {
                mHttpConn.setRequestProperty("Authorization", "Basic " + new String(Base64.encode((user + ":" + pass).getBytes(), Base64.NO_WRAP)));
            }

            // Both the connect and the read wait are capped at 2000 ms.
            mHttpConn.setReadTimeout(2000);
            mHttpConn.setConnectTimeout(2000);
            mHttpConn.setDoInput(true);
            mHttpConn.setDoOutput(true);

            BufferedWriter mHttpOStream = new BufferedWriter(new OutputStreamWriter(mHttpConn.getOutputStream()));

            mHttpOStream.write(message);
            mHttpOStream.flush();
            mHttpOStream.close();

            // On any status other than 200 the body is not read, and an empty string is returned.
            if (mHttpConn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                BufferedReader mHttpIStream = new BufferedReader(new InputStreamReader(mHttpConn.getInputStream()));

                String tmpResponse;
                while ((tmpResponse = mHttpIStream.readLine()) != null) {
                    // Lines are joined without separators, so the result is the body with its line
                    // breaks removed.
                    responseMessage += tmpResponse;
                }
                mHttpIStream.close();
            }
            return responseMessage;
        } catch (SocketTimeoutException e) {
            Log.e(TAG, "Timeout exception during SOAP request");
        }  catch (InterruptedIOException e) {
            // Restores the thread's interrupt status, then falls through to the empty return.
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            Log.e(TAG, "Exception during SOAP request");
        } finally {
            // Also closes the streams a failure left open.
            if (mHttpConn != null) {
                mHttpConn.disconnect();
            }
        }

        // Every failure path ends here with an empty string instead of an exception, so callers
        // see the same result as a reply with no body.
        return "";
    }
}
