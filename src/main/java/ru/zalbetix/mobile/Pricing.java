/*
 * Downloads a JSON price list over HTTP, checks it strictly and turns it into an immutable
 * Snapshot of three ruble prices. A caller builds a Request and calls fetch, which runs fetchHttp
 * on a daemon worker thread and polls it, so that cancel or an interrupt from another thread can
 * stop the download. fetchHttp reads at most MAX_BYTES, decodes them as strict UTF-8 and hands the
 * text to parse. Request shares its cancelled flag and current connection between threads under
 * its own lock. Snapshot.toJson writes the same schema that parse accepts, so a stored snapshot
 * can be parsed again.
 */
package ru.zalbetix.mobile;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

final class Pricing {
    /**
     * Size cap in bytes, applied to the declared Content-Length, to the streamed body, and again
     * to the UTF-8 encoding of any string given to parse.
     */
    static final int MAX_BYTES = 16 * 1024;
    static final String ENDPOINT = "https://tariffs.example/api/pricing";

    static final int CONNECT_TIMEOUT_MS = 10_000;
    static final int READ_TIMEOUT_MS = 12_000;

    private Pricing() {
    }

    /**
     * Supplies the connection that fetchHttp configures; the default constructor opens ENDPOINT,
     * while the three-argument constructor lets another source be plugged in.
     */
    interface ConnectionFactory {
        HttpURLConnection open() throws IOException;
    }

    static final class Request {
        private final ConnectionFactory factory;
        private final int connectTimeout;
        private final int readTimeout;
        /**
         * Connection in use by fetchHttp, or null before it opens and after it finishes; it is
         * read and written only under the Request lock, so cancel can reach it.
         */
        private HttpURLConnection connection;
        /**
         * Never reset, so once cancel runs, every later fetch on this Request fails at once.
         */
        private boolean cancelled;

        Request() {
            this(() -> (HttpURLConnection) new URL(ENDPOINT).openConnection(),
                    CONNECT_TIMEOUT_MS,
                    READ_TIMEOUT_MS);
        }

        /**
         * Both timeouts are in milliseconds and must be at least 1; their sum also sets the
         * overall body deadline in fetchHttp.
         */
        Request(ConnectionFactory factory, int connectTimeout, int readTimeout) {
            if (connectTimeout < 1 || readTimeout < 1) {
                throw new IllegalArgumentException("timeouts must be positive");
            }
            this.factory = factory;
            this.connectTimeout = connectTimeout;
            this.readTimeout = readTimeout;
        }

        /**
         * Marks the request cancelled and disconnects any live connection on a separate daemon
         * thread, so the caller returns without waiting on disconnect; if no connection is open
         * yet, the flag alone stops fetchHttp at its next check.
         */
        void cancel() {
            HttpURLConnection current;
            synchronized (this) {
                cancelled = true;
                current = connection;
            }
            if (current != null) {
                Thread closer = new Thread(current::disconnect, "ZalbeTix pricing close");
                closer.setDaemon(true);
                closer.start();
            }
        }

        /**
         * Also honours the interrupt flag, which is how the worker notices future.cancel(true)
         * from fetch.
         */
        private synchronized void checkCancelled() throws InterruptedIOException {
            if (cancelled || Thread.currentThread().isInterrupted()) {
                throw new InterruptedIOException("Загрузка тарифов отменена");
            }
        }

        /**
         * Blocks the caller until the worker returns a Snapshot, polling every 100 ms so that a
         * cancel or interrupt is seen within about that time, even while the worker sits in a
         * blocking read.
         */
        Snapshot fetch() throws IOException {
            checkCancelled();
            FutureTask<Snapshot> future = new FutureTask<>(this::fetchHttp);
            Thread worker = new Thread(future, "ZalbeTix pricing request");
            worker.setDaemon(true);
            worker.start();
            try {
                while (true) {
                    checkCancelled();
                    try {
                        return future.get(100, TimeUnit.MILLISECONDS);
                    } catch (TimeoutException ignored) {
                        checkCancelled();
                    } catch (ExecutionException error) {
                        // Unwraps the worker's failure so callers see the original IOException;
                        // any other cause, such as a runtime error, is wrapped.
                        if (error.getCause() instanceof IOException io) {
                            throw io;
                        }
                        throw new IOException("Не удалось загрузить тарифы", error.getCause());
                    } catch (InterruptedException error) {
                        // Restores the interrupt status that get cleared, then reports
                        // cancellation as an InterruptedIOException.
                        Thread.currentThread().interrupt();
                        throw new InterruptedIOException("Загрузка тарифов отменена");
                    }
                }
            } finally {
                // Reached when fetch leaves early through cancellation or interrupt; it interrupts
                // the worker and disconnects its connection, so the worker does not keep
                // downloading in the background.
                if (!future.isDone()) {
                    future.cancel(true);
                    cancel();
                }
            }
        }

        private Snapshot fetchHttp() throws IOException {
            checkCancelled();
            HttpURLConnection opened = factory.open();
            // Checking cancelled and publishing connection under one lock closes the gap where
            // cancel runs right after factory.open: either cancel sees the connection and
            // disconnects it, or this block sees the flag and disconnects it itself.
            synchronized (this) {
                if (cancelled) {
                    opened.disconnect();
                    throw new InterruptedIOException("Загрузка тарифов отменена");
                }
                connection = opened;
            }
            // Overall deadline covers both connecting and reading the body.
            long totalTimeoutNanos = (connectTimeout + readTimeout) * 1_000_000L;
            // With the default timeouts, 10,000 + 12,000 ms gives a deadline 22,000,000,000 ns
            // after the connection object is opened. It is checked only between reads, while a
            // single blocking read is bounded by readTimeout.
            long deadline = System.nanoTime() + totalTimeoutNanos;
            try {
                opened.setConnectTimeout(connectTimeout);
                opened.setReadTimeout(readTimeout);
                opened.setRequestMethod("GET");
                // Redirects are not followed, so any 3xx response fails the HTTP_OK check below.
                opened.setInstanceFollowRedirects(false);
                opened.setUseCaches(false);
                opened.setRequestProperty("Accept", "application/json");
                // Requests an uncompressed body, so the bytes counted below are the JSON text
                // itself.
                opened.setRequestProperty("Accept-Encoding", "identity");
                if (opened.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("Сервер тарифов недоступен");
                }
                String contentType = opened.getContentType();
                // Keeps only the media type, lowercased; for example, "Application/JSON;
                // charset=utf-8" becomes "application/json", and a missing header becomes an empty
                // type that fails the check.
                String mediaType = contentType == null
                        ? ""
                        : contentType.toLowerCase(Locale.ROOT).split(";", 2)[0].trim();
                if (!"application/json".equals(mediaType)) {
                    throw new IOException("Некорректный тип ответа тарифов");
                }
                // An unknown length is reported as -1 and passes here; the streaming loop still
                // enforces the limit.
                if (opened.getContentLengthLong() > MAX_BYTES) {
                    throw new IOException("Слишком большой ответ тарифов");
                }
                try (InputStream input = opened.getInputStream();
                     ByteArrayOutputStream bytes = new ByteArrayOutputStream()) {
                    byte[] buffer = new byte[2048];
                    while (true) {
                        checkCancelled();
                        if (System.nanoTime() >= deadline) {
                            throw new InterruptedIOException("Истекло время загрузки тарифов");
                        }
                        int read = input.read(buffer);
                        if (read < 0) {
                            break;
                        }
                        // Checked before writing, so the buffer never holds more than MAX_BYTES; a
                        // body of exactly MAX_BYTES is accepted.
                        if (bytes.size() + read > MAX_BYTES) {
                            throw new IOException("Слишком большой ответ тарифов");
                        }
                        bytes.write(buffer, 0, read);
                    }
                    checkCancelled();
                    try {
                        // Malformed or unmappable UTF-8 raises CharacterCodingException instead of
                        // being replaced silently, and it is reported as an IOException.
                        return Pricing.parse(StandardCharsets.UTF_8.newDecoder()
                                .onMalformedInput(CodingErrorAction.REPORT)
                                .onUnmappableCharacter(CodingErrorAction.REPORT)
                                .decode(ByteBuffer.wrap(bytes.toByteArray()))
                                .toString());
                    } catch (CharacterCodingException error) {
                        throw new IOException("Некорректная кодировка тарифов", error);
                    }
                }
            } finally {
                // Clears the shared field before disconnecting, so a later cancel finds nothing to
                // close; the connection is disconnected on every exit path.
                synchronized (this) {
                    connection = null;
                }
                opened.disconnect();
            }
        }
    }

    /**
     * Only parse creates instances, so each price string has passed money and revision is at least
     * 1.
     */
    static final class Snapshot {
        final long revision;
        final String month;
        final String halfYear;
        final String year;

        private Snapshot(long revision, String month, String halfYear, String year) {
            this.revision = revision;
            this.month = month;
            this.halfYear = halfYear;
            this.year = year;
        }

        /**
         * Produces schema version 1 with currency RUB, the same shape parse accepts, with prices
         * kept as the original decimal strings.
         */
        String toJson() throws JSONException {
            JSONObject prices = new JSONObject()
                    .put("month", month)
                    .put("half_year", halfYear)
                    .put("year", year);
            return new JSONObject()
                    .put("schema_version", 1)
                    .put("revision", revision)
                    .put("policy", new JSONObject().put("currency", "RUB").put("prices", prices))
                    .toString();
        }

        /**
         * Formats prices with a decimal comma, for example "1490.00" shown as "1490,00".
         */
        String description() {
            return "1 месяц · " + month.replace('.', ',') + " ₽\n"
                    + "6 месяцев · " + halfYear.replace('.', ',') + " ₽\n"
                    + "12 месяцев · " + year.replace('.', ',') + " ₽";
        }
    }

    /**
     * Accepts exactly one JSON object with nothing but whitespace after it; every JSON or number
     * failure is rethrown as IOException, so callers handle a single exception type.
     */
    static Snapshot parse(String body) throws IOException {
        if (body == null
                || body.getBytes(StandardCharsets.UTF_8).length > MAX_BYTES) {
            throw new IOException("Некорректный ответ сервера тарифов");
        }
        try {
            JSONTokener tokener = new JSONTokener(body);
            Object nextValue = tokener.nextValue();
            // nextClean returns 0 only at the end of input, so trailing text such as a second
            // object is rejected.
            if (!(nextValue instanceof JSONObject root)
                    || tokener.nextClean() != 0) {
                throw new IOException("Некорректный ответ сервера тарифов");
            }
            Object schemaValue = root.get("schema_version");
            Object revisionValue = root.get("revision");
            if (!integer(schemaValue)
                    || ((Number) schemaValue).longValue() != 1
                    || !integer(revisionValue)
                    || ((Number) revisionValue).longValue() < 1) {
                throw new IOException("Неподдерживаемая версия тарифов");
            }
            JSONObject policy = root.getJSONObject("policy");
            if (!"RUB".equals(policy.get("currency"))) {
                throw new IOException("Некорректная валюта тарифов");
            }
            JSONObject prices = policy.getJSONObject("prices");
            return new Snapshot(
                    ((Number) revisionValue).longValue(),
                    money(prices.get("month")),
                    money(prices.get("half_year")),
                    money(prices.get("year")));
        } catch (JSONException | NumberFormatException error) {
            throw new IOException("Некорректный ответ сервера тарифов", error);
        }
    }

    /**
     * Accepts only whole-number JSON values, so 1.0 or "1" for schema_version or revision is
     * rejected.
     */
    private static boolean integer(Object value) {
        return value instanceof Integer || value instanceof Long;
    }

    /**
     * Accepts a string with up to seven integer digits, no leading zeros and exactly two decimals,
     * then checks its value in kopecks: "1234.50" gives 1234 × 100 + 50 = 123450, inside 100 to
     * 100,000,000, while "0.99" (99) and "9999999.99" (999999999) are rejected.
     */
    private static String money(Object value) throws IOException {
        if (!(value instanceof String string)
                || !string.matches("(?:0|[1-9][0-9]{0,6})\\.[0-9]{2}")) {
            throw new IOException("Некорректная сумма тарифа");
        }
        int point = string.indexOf('.');
        long kopecks = Long.parseLong(string.substring(0, point)) * 100L
                + Long.parseLong(string.substring(point + 1));
        if (kopecks < 100 || kopecks > 100_000_000) {
            throw new IOException("Сумма тарифа вне технического диапазона");
        }
        return string;
    }
}
