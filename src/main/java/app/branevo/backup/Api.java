/*
 * Sends every request to the backup server through one shared OkHttp client. JSON requests and
 * binary upload chunks both pass through execute. execute adds the auth and version headers and
 * links the call to an optional TransferControl, which can cancel it or shorten its timeout. Any
 * response that is not 2xx becomes an ApiError carrying the status code and a retry delay.
 * Redirects are not followed, so a 3xx answer counts as a failure too.
 */
package app.branevo.backup;

final class Api {
    static final okhttp3.MediaType JSON = okhttp3.MediaType.get("application/json; charset=utf-8");
    static final okhttp3.MediaType BINARY = okhttp3.MediaType.get("application/octet-stream");
    static final String ORIGINAL_POLICY = "required-v1";
    /**
     * One client is shared by all instances. Its 90 s call timeout is the same ceiling that
     * execute uses when a TransferControl deadline applies.
     */
    static final okhttp3.OkHttpClient CLIENT = new okhttp3.OkHttpClient.Builder()
            .connectTimeout(java.time.Duration.ofSeconds(20))
            .readTimeout(java.time.Duration.ofSeconds(60))
            .writeTimeout(java.time.Duration.ofSeconds(60))
            .callTimeout(java.time.Duration.ofSeconds(90))
            .followRedirects(false)
            .followSslRedirects(false)
            .build();
    final String server;
    final String token;
    final String destination;
    /**
     * Set by the caller and read once at the start of each execute, so replacing it only affects
     * later calls.
     */
    TransferControl control;
    Api(Settings settings) throws Exception {
        this(settings.connection());
    }
    private Api(Settings.Connection connection) {
        server = normalize(connection.server);
        token = connection.token;
        // destination joins the normalized server and the device with a newline. It is left null
        // when the instance is built from a bare server and token.
        destination = server + "\n" + connection.device;
    }
    Api(String server, String token) {
        this.server = normalize(server);
        this.token = token;
        destination = null;
    }
    static String normalize(String value) {
        return ServerAddress.normalize(value);
    }
    org.json.JSONObject request(String method, String path, org.json.JSONObject body) throws Exception {
        // A POST with no body gets an empty binary body, because OkHttp rejects POST without a
        // request body. Other methods with no body send none.
        okhttp3.RequestBody request = body != null ? okhttp3.RequestBody.create(
                body.toString(),
                JSON
        ) : method.equals("POST") ? okhttp3.RequestBody.create(
                new byte[0],
                BINARY
        ) : null;
        okhttp3.Request.Builder builder = new okhttp3.Request.Builder()
                .url(server + path)
                .method(method, request);
        // Both the upload collection path and any path under it carry the X-Photo-Original header.
        if (method.equals("POST") && (path.equals("/api/v1/uploads")
                || path.startsWith("/api/v1/uploads/"))) builder.header("X-Photo-Original",
                ORIGINAL_POLICY);
        return execute(builder);
    }
    /**
     * Sends the first count bytes of the buffer as a PATCH, with Upload-Offset giving their start
     * position. It uses the destination parameter, not the field.
     */
    org.json.JSONObject chunk(String destination, long offset, byte[] bytes, int count)
            throws Exception {
        return execute(new okhttp3.Request.Builder()
                .url(server + "/api/v1/uploads/" + destination)
                .header("X-Photo-Original", ORIGINAL_POLICY)
                .header("Upload-Offset", Long.toString(offset))
                .patch(okhttp3.RequestBody.create(
                        bytes,
                        BINARY,
                        0,
                        count
                )));
    }
    org.json.JSONObject execute(okhttp3.Request.Builder builder) throws Exception {
        if (token != null) builder.header("Authorization", "Bearer " + token);
        builder.header("X-Backup-Version", BuildConfig.VERSION_NAME);
        okhttp3.Call call = CLIENT.newCall(builder.build());
        // The control is read once into a local so that attach and detach always act on the same
        // object.
        TransferControl current = control;
        if (current != null) {
            // check runs before attach and before any network work. attach registers the call with
            // the control, and the finally block detaches it even when the call throws.
            current.check();
            current.attach(call);
            // The remaining time to the deadline is clamped to 1..90000 ms. For example, 5 s left
            // gives 5000 ms, an expired deadline gives 1 ms, and 200 s left gives 90 s.
            if (current.deadline != Long.MAX_VALUE)
                call.timeout().timeout(Math.max(1, Math.min(90_000, current.deadline - android.os.SystemClock.elapsedRealtime())), java.util.concurrent.TimeUnit.MILLISECONDS);
        }
        try (okhttp3.Response response = call.execute()) {
            // The body is read before the status check. A missing body becomes "{}".
            String text = response.body() == null ? "{}" : response.body().string();
            if (!response.isSuccessful()) throw new ApiError(
                    response.code(),
                    response.header("Retry-After")
            );
            // A success body that is not a JSON object makes the JSONObject constructor throw.
            return new org.json.JSONObject(text);
        } finally {
            if (current != null) current.detach(call);
        }
    }
    static class ApiError extends java.io.IOException {
        final int status;
        final long retrySeconds;
        ApiError(int status) {
            this(status, null);
        }
        ApiError(int status, String retryAfter) {
            super(message(status));
            this.status = status;
            // A Retry-After that is absent or not a plain integer, such as a date, falls back to
            // 60. The result is clamped to 1..3600, so "0" becomes 1 and "7200" becomes 3600.
            long seconds = 60;
            try {
                seconds = Long.parseLong(retryAfter);
            } catch (Exception ignored) {
            }
            retrySeconds = Math.max(1, Math.min(seconds, 3600));
        }
        static String message(int status) {
            switch (status) {
                case 401: return "Pairing has expired or this phone’s access was revoked. Pair again.";
                case 409: return "Resuming from the last saved chunk…";
                case 413: return "This photo exceeds the server’s size limit.";
                case 422: return "The photo changed during upload. It will be checked again.";
                case 426: return "Update tidewell backup to continue backing up original files.";
                case 429: return "Server busy. Backup will retry automatically.";
                case 507: return "Server storage is nearly full. Existing backups are safe.";
                default: return "The server is temporarily unavailable (" + status
                        + "). Will retry.";
            }
        }
    }
}
