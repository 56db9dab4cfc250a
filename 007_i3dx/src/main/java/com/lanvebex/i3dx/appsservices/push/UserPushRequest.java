/*
 * Each instance is built with a client, a target URI and PushData, then started as a thread. run
 * builds a fresh HttpPost from data.json() for every attempt and executes it through the shared
 * client, with an HttpClientContext that carries this object. A response handler turns the JSON
 * reply into per-user status strings. The status map is shared between the sending thread and
 * callers of getStatus, so every access locks on the map. An IOException in any attempt ends the
 * loop and marks every user with the exception text.
 */
package com.lanvebex.i3dx.appsservices.push;

import com.lanvebex.i3dx.appsmodel.util.PCS;
import com.lanvebex.i3dx.appsservices.push.data.PushData;
import com.lanvebex.i3dx.appsservices.push.data.PushResponse;
import com.lanvebex.i3dx.appsservices.push.data.PushResponseUser;
import com.lanvebex.i3dx.appsservices.util.HashUtil;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHeaders;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Pushes the users of a PushData to one service on its own thread: the JSON of the data is posted
 * with its X-3DCOMPASS hash, and the service answers one code per user (0 ok, 1 retry, other ko).
 * The outcome of each user is left in {@link #getStatus()}, "ko pending" until an answer comes.
 * The push is tried again, up to maxTries times, while some user is answered with code 1.
 */
public class UserPushRequest extends Thread {

    private static final Logger logger = LoggerFactory.getLogger(UserPushRequest.class);

    private final CloseableHttpClient client;
    private final String service;
    private final String uri;
    private final PushData data;
    private final int maxTries;
    private final int retryDelay;
    private final String id;
    private final PCS pcs;
    /**
     * Keyed by the user ids of data.get() and filled in the constructor, so it holds every user
     * before the thread starts. It is guarded by synchronizing on the map itself.
     */
    private final Map<String, String> status = new HashMap<>();
    /**
     * Set by recordSendTime. Until then it is 0, and getRequestDuration returns the current epoch
     * milliseconds instead of a duration.
     */
    private long start;

    public UserPushRequest(CloseableHttpClient client, String service, String uri, PushData data, int maxTries, int retryDelay) {
        this.client = client;
        this.service = service;
        this.uri = uri;
        this.data = data;
        this.maxTries = maxTries;
        this.retryDelay = retryDelay;
        String hash;
        try {
            // The id is a hash of the URI from HashUtil. If SHA-1 is unavailable, a fixed id is
            // used, so all such requests share it in the logs.
            hash = HashUtil.sha1Timestamp(uri);
        } catch (NoSuchAlgorithmException e) {
            hash = "pushRequestID";
            logger.error("Cannot compute sha1Timestamp", e);
        }
        this.id = hash;
        // Every user starts as a pending failure until a reply overrides the status; this relies
        // on data having been assigned above.
        setAllStatus("ko pending");
        this.pcs = new PCS("push " + service).start();
        logger.info("[UserPushRequest {}] Service {} {}", id, service, uri);
    }

    public String id() {
        return id;
    }

    public String getService() {
        return service;
    }

    public String getUri() {
        return uri;
    }

    public PCS getPcs() {
        return pcs;
    }

    /** Status of each user of the data, by user id. */
    public Map<String, String> getStatus() {
        synchronized (status) {
            // Returns a read-only copy, so callers get a snapshot that later updates by the
            // sending thread do not change.
            return Collections.unmodifiableMap(new HashMap<>(status));
        }
    }

    /** Gives every user of the data the same status. */
    public void setAllStatus(String value) {
        synchronized (status) {
            // Only the users in data get a value, and no other key is ever added.
            for (String user : data.get().keySet()) {
                status.put(user, value);
            }
        }
    }

    /** Called by UserPushRequestInterceptor before each send. */
    public void recordSendTime() {
        // Uses epoch milliseconds, the same clock that getRequestDuration reads.
        start = Calendar.getInstance().getTimeInMillis();
        pcs.lap("send");
    }

    public long getRequestDuration() {
        return Calendar.getInstance().getTimeInMillis() - start;
    }

    private HttpPost buildRequest() throws IOException {
        HttpPost request = new HttpPost(uri);
        request.addHeader(HttpHeaders.ACCEPT, ContentType.APPLICATION_JSON.getMimeType());
        // The body string is built once and used for both the entity and the hash header, so the
        // header is computed on the same text that is sent.
        final String body = data.json();
        request.setEntity(new StringEntity(body, ContentType.APPLICATION_JSON.withCharset(StandardCharsets.UTF_8)));
        try {
            // Any hash failure becomes an IOException, which run catches and reports as a ko
            // status for all users.
            request.addHeader("X-3DCOMPASS", HashUtil.synchroSecurity(body));
        } catch (Exception e) {
            throw new IOException("Cannot build request hash", e);
        }
        return request;
    }

    /** Reads the per-user answer; null when the status is not 200, else whether a user asks to retry. */
    private ResponseHandler<Boolean> buildResponseHandler() {
        return httpResponse -> {
            pcs.lap("handle begin");
            final int statusCode = httpResponse.getStatusLine().getStatusCode();
            // A non-200 reply returns null so that run stops trying. The statuses are left as they
            // were, either "ko pending" or the values of an earlier attempt.
            if (statusCode != 200) {
                logger.debug("[UserPushRequest {}] code {} status set by the ServiceUnavailableRetryStrategy", id, statusCode);
                return null;
            }
            logger.info("[UserPushRequest {}] RESPONSE Code {} after {}ms for service {} {}", id, statusCode, getRequestDuration(), service, uri);
            HttpEntity entity = httpResponse.getEntity();
            if (entity == null) {
                // A 200 with no body marks all users ko and then throws. ClientProtocolException
                // is an IOException, so run catches it and overwrites these statuses with the
                // exception text.
                setAllStatus("ko HTTP 200 but response is empty (entity is null)");
                throw new ClientProtocolException("Response contains no content");
            }
            // Answers are looked up by user id, so users in the reply that are not in data are
            // ignored.
            final Map<String, PushResponseUser> users = new PushResponse(EntityUtils.toString(entity, StandardCharsets.UTF_8)).getUsers();
            boolean retry = false;
            synchronized (status) {
                for (String user : data.get().keySet()) {
                    PushResponseUser answer = users.get(user);
                    if (answer == null) {
                        status.put(user, "ko user missing in response");
                    } else if (answer.getCode() == 0) {
                        status.put(user, "ok " + answer.getMsg());
                    } else {
                        // |= keeps retry true once any user has code 1, while the loop still
                        // updates every user.
                        retry |= answer.getCode() == 1;
                        status.put(user, "ko code " + answer.getCode() + " " + answer.getMsg());
                    }
                }
            }
            pcs.lap("handle end");
            return retry;
        };
    }

    @Override
    public void run() {
        ResponseHandler<Boolean> handler = buildResponseHandler();
        try {
            // Tries run from 1 to maxTries. With maxTries 0 or less nothing is sent, and all users
            // stay "ko pending".
            for (int tryNumber = 1; tryNumber <= maxTries; tryNumber++) {
                if (tryNumber > 1 && retryDelay > 0) {
                    try {
                        // The wait applies only between tries. An interrupt is logged and the next
                        // try goes ahead without the full delay.
                        sleep(retryDelay);
                    } catch (InterruptedException e) {
                        logger.warn("[UserPushRequest {}] Sleep interrupted for service {} {}", id, service, uri);
                    }
                }
                // A new context is created for each try, so nothing from one attempt's context
                // carries over to the next.
                final HttpClientContext context = HttpClientContext.create();
                // the interceptor and the retry handlers read this request under "request"
                context.setAttribute("request", this);
                logger.info("[UserPushRequest {}] Send push request {}/{} for service {} to {}", id, tryNumber, maxTries, service, uri);
                // The request is rebuilt on every try, so entity and headers are fresh. The
                // handler returns null, false or true.
                Boolean retry = client.execute(buildRequest(), handler, context);
                // Stops on null (non-200) or false (no code 1); only true loops again. After a
                // last try that still returns true, users keep their "ko code 1" status.
                if (retry == null || !retry) {
                    break;
                }
                logger.error("[UserPushRequest {}] code 1 for a user, retry is needed for service {} {}", id, service, uri);
            }
        } catch (IOException e) {
            logger.error("Error while running UserPushRequest", e);
            setAllStatus("ko IOException(" + e.getClass().getName() + ") " + e.getMessage() + "(" + uri + ")");
        }
        // Reached after the loop ends normally and also after the IOException path.
        pcs.lap("end").log();
    }

    @Override
    public String toString() {
        // getName is the Thread name of this request.
        return String.format("[UserPushRequest %s] %s %s %s", id, service, getName(), uri);
    }
}
