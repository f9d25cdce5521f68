/*
 * A stand-in for the app's native core (libzalbetix.so). The real core (networking, host and
 * viewer sessions, video) is outside code that is not in this repository, and this file does not
 * rebuild it. It only lets the app's Java code run: it checks what it is given, keeps the session
 * state a real core would report, and lets a test play the remote viewer through extra request
 * commands (viewer-attach, viewer-input, viewer-send, viewer-leave, network-drop).
 * It has no network, no video and no licence server; licence checks are always refused.
 *
 * Requests and answers are flat JSON objects. All state sits under one mutex, and one condition
 * variable, broadcast on every state change, serves both waitForHostInput and nextJob.
 *
 * Build: gcc -shared -fPIC -O2 -std=gnu11 -I$JAVA_HOME/include -I$JAVA_HOME/include/linux \
 *        stubs/native/zalbetix_core.c -o libzalbetix.so -lpthread
 */
#include <jni.h>
#include <errno.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <time.h>

#define DIGIT(c) ((c) >= '0' && (c) <= '9')

/* A growing, always NUL-terminated text buffer; running out of memory aborts the process. */
typedef struct { char *text; size_t len, cap; } Buf;

static void add(Buf *b, const char *s, size_t n) {
    if (!b->text || b->len + n + 1 > b->cap) {
        size_t cap = b->cap ? b->cap : 64;
        while (cap < b->len + n + 1) cap *= 2;
        char *grown = realloc(b->text, cap);
        if (!grown) abort();
        b->text = grown;
        b->cap = cap;
    }
    if (n) memcpy(b->text + b->len, s, n);
    b->len += n;
    b->text[b->len] = 0;
}

static void adds(Buf *b, const char *s) { add(b, s, strlen(s)); }

static void add_number(Buf *b, long long value) {
    char digits[24];
    add(b, digits, (size_t)snprintf(digits, sizeof digits, "%lld", value));
}

static void put_utf8(Buf *b, unsigned cp) {
    static const unsigned char lead[] = {0, 0, 0xC0, 0xE0, 0xF0};
    int n = cp < 0x80 ? 1 : cp < 0x800 ? 2 : cp < 0x10000 ? 3 : 4;
    char s[4];
    for (int i = n - 1; i > 0; i--, cp >>= 6) s[i] = (char)(0x80 | (cp & 0x3F));
    s[0] = (char)(lead[n] | cp);
    add(b, s, (size_t)n);
}

/* Appends s as a quoted JSON string; UTF-8 passes through, quotes and control bytes are escaped. */
static void add_string(Buf *b, const char *s) {
    add(b, "\"", 1);
    for (; *s; s++) {
        unsigned char c = (unsigned char)*s;
        char escaped[8];
        if (c == '"' || c == '\\') { escaped[0] = '\\'; escaped[1] = (char)c; add(b, escaped, 2); }
        else if (c == '\n') adds(b, "\\n");
        else if (c == '\r') adds(b, "\\r");
        else if (c == '\t') adds(b, "\\t");
        else if (c < 0x20) add(b, escaped, (size_t)snprintf(escaped, sizeof escaped, "\\u%04x", c));
        else add(b, (const char *)&c, 1);
    }
    add(b, "\"", 1);
}

/* Appends the object {"key":"value"}. */
static void add_pair(Buf *b, const char *key, const char *value) {
    adds(b, "{\"");
    adds(b, key);
    adds(b, "\":");
    add_string(b, value);
    adds(b, "}");
}

/* Reads one code point of UTF-8 at *p and advances; malformed bytes read as U+FFFD. */
static unsigned next_utf8(const unsigned char **p, const unsigned char *end) {
    static const unsigned least[] = {0, 0x80, 0x800, 0x10000};
    const unsigned char *s = *p;
    unsigned c = *s++, cp;
    int extra;
    if (c < 0x80) { *p = s; return c; }
    if (c >= 0xC2 && c < 0xE0) { extra = 1; cp = c & 0x1F; }
    else if (c >= 0xE0 && c < 0xF0) { extra = 2; cp = c & 0x0F; }
    else if (c >= 0xF0 && c < 0xF5) { extra = 3; cp = c & 0x07; }
    else { *p = s; return 0xFFFD; }
    for (int i = 0; i < extra; i++) {
        if (s >= end || (*s & 0xC0) != 0x80) { *p = s; return 0xFFFD; }
        cp = cp << 6 | (*s++ & 0x3F);
    }
    *p = s;
    if (cp < least[extra] || cp > 0x10FFFF || (cp >= 0xD800 && cp < 0xE000)) return 0xFFFD;
    return cp;
}

/*
 * Java text to new UTF-8 text; NULL for a null string, a failure, or text holding U+0000. It goes
 * through UTF-16 because JNI's "modified UTF-8" differs from UTF-8 for U+0000 and emoji.
 */
static char *from_java(JNIEnv *env, jstring s) {
    if (!s) return NULL;
    jsize n = (*env)->GetStringLength(env, s);
    const jchar *u = (*env)->GetStringChars(env, s, NULL);
    if (!u) return NULL;
    Buf b = {0};
    add(&b, "", 0);
    int ok = 1;
    for (jsize i = 0; i < n; i++) {
        unsigned cp = u[i];
        if (cp >= 0xD800 && cp < 0xDC00 && i + 1 < n && u[i + 1] >= 0xDC00 && u[i + 1] < 0xE000)
            cp = 0x10000 + ((cp - 0xD800) << 10) + (u[++i] - 0xDC00u);
        else if (cp >= 0xD800 && cp < 0xE000) cp = 0xFFFD;
        if (cp == 0) ok = 0;
        put_utf8(&b, cp);
    }
    (*env)->ReleaseStringChars(env, s, u);
    if (!ok) { free(b.text); return NULL; }
    return b.text;
}

/* UTF-8 text to a Java string (built from UTF-16, so any code point survives). */
static jstring to_java(JNIEnv *env, const char *text) {
    size_t n = strlen(text);
    jchar *units = malloc((n + 1) * sizeof(jchar));
    if (!units) abort();
    const unsigned char *p = (const unsigned char *)text, *end = p + n;
    jsize count = 0;
    while (p < end) {
        unsigned cp = next_utf8(&p, end);
        if (cp >= 0x10000) {
            units[count++] = (jchar)(0xD800 + ((cp - 0x10000) >> 10));
            units[count++] = (jchar)(0xDC00 + ((cp - 0x10000) & 0x3FF));
        } else units[count++] = (jchar)cp;
    }
    jstring result = (*env)->NewString(env, units, count);
    free(units);
    return result;
}

/* ---- A small JSON reader: validates a document, then looks up top-level members. ---- */

static const char *ws(const char *p) {
    while (*p == ' ' || *p == '\t' || *p == '\n' || *p == '\r') p++;
    return p;
}

static int hex(char c) {
    return DIGIT(c) ? c - '0' : c >= 'a' && c <= 'f' ? c - 'a' + 10 : c >= 'A' && c <= 'F' ? c - 'A' + 10 : -1;
}

/* Returns the end of the string whose quote is at p, or NULL if it is malformed. */
static const char *skip_string(const char *p) {
    if (*p++ != '"') return NULL;
    for (;;) {
        unsigned char c = (unsigned char)*p++;
        if (c == '"') return p;
        if (c < 0x20) return NULL;
        if (c != '\\') continue;
        c = (unsigned char)*p++;
        if (c == 'u') {
            for (int i = 0; i < 4; i++) if (hex(*p++) < 0) return NULL;
        } else if (!c || !strchr("\"\\/bfnrt", c)) return NULL;
    }
}

static const char *skip_number(const char *p) {
    if (*p == '-') p++;
    if (*p == '0') p++;
    else if (DIGIT(*p)) while (DIGIT(*p)) p++;
    else return NULL;
    if (*p == '.') { if (!DIGIT(p[1])) return NULL; for (p++; DIGIT(*p); p++) {} }
    if (*p == 'e' || *p == 'E') {
        if (*++p == '+' || *p == '-') p++;
        if (!DIGIT(*p)) return NULL;
        while (DIGIT(*p)) p++;
    }
    return p;
}

/* Returns the end of the JSON value at p (after white space), or NULL if it is malformed. */
static const char *skip_value(const char *p, int depth) {
    p = ws(p);
    if (*p == '"') return skip_string(p);
    if (!strncmp(p, "true", 4) || !strncmp(p, "null", 4)) return p + 4;
    if (!strncmp(p, "false", 5)) return p + 5;
    if (*p != '{' && *p != '[') return skip_number(p);
    char close = *p == '{' ? '}' : ']';
    if (depth > 32) return NULL;
    p = ws(p + 1);
    if (*p == close) return p + 1;
    for (;;) {
        if (close == '}') {
            if (!(p = skip_string(ws(p)))) return NULL;
            p = ws(p);
            if (*p++ != ':') return NULL;
        }
        if (!(p = skip_value(p, depth + 1))) return NULL;
        p = ws(p);
        if (*p == close) return p + 1;
        if (*p++ != ',') return NULL;
    }
}

/* Finds key among the members of the (already validated) object at json; NULL if absent. */
static const char *member(const char *json, const char *key) {
    const char *p = ws(json);
    size_t n = strlen(key);
    if (*p != '{') return NULL;
    for (p = ws(p + 1); *p == '"'; ) {
        const char *end = skip_string(p);
        int match = (size_t)(end - p) == n + 2 && !strncmp(p + 1, key, n);
        p = ws(ws(end) + 1);
        if (match) return p;
        p = ws(skip_value(p, 0));
        if (*p == ',') p = ws(p + 1);
    }
    return NULL;
}

/* Decodes the JSON string at p into new UTF-8 text; NULL if p is no string or holds \u0000. */
static char *decode(const char *p) {
    if (!p || *p != '"') return NULL;
    Buf b = {0};
    add(&b, "", 0);
    for (p++; *p != '"'; ) {
        if (*p != '\\') { add(&b, p++, 1); continue; }
        char c = p[1];
        p += 2;
        if (c != 'u') {
            const char *plain = strchr("b\bf\fn\nr\rt\t", c);
            add(&b, plain ? plain + 1 : &c, 1);
            continue;
        }
        unsigned cp = (unsigned)(hex(p[0]) << 12 | hex(p[1]) << 8 | hex(p[2]) << 4 | hex(p[3]));
        p += 4;
        if (cp >= 0xD800 && cp < 0xDC00 && p[0] == '\\' && p[1] == 'u') {
            unsigned low = (unsigned)(hex(p[2]) << 12 | hex(p[3]) << 8 | hex(p[4]) << 4 | hex(p[5]));
            if (low >= 0xDC00 && low < 0xE000) { cp = 0x10000 + ((cp - 0xD800) << 10) + (low - 0xDC00); p += 6; }
        }
        if (cp >= 0xD800 && cp < 0xE000) cp = 0xFFFD;
        if (cp == 0) { free(b.text); return NULL; }
        put_utf8(&b, cp);
    }
    return b.text;
}

static char *text(const char *json, const char *key) { return decode(member(json, key)); }

/* 1 for true, 0 for false, -1 when the member is missing or not a boolean. */
static int flag(const char *json, const char *key) {
    const char *p = member(json, key);
    return !p ? -1 : !strncmp(p, "true", 4) ? 1 : !strncmp(p, "false", 5) ? 0 : -1;
}

/* Reads a number member; returns 0 if it is missing or not a number. */
static int number(const char *json, const char *key, double *value) {
    const char *p = member(json, key);
    if (!p || !skip_number(p)) return 0;
    double sign = *p == '-' ? -1 : 1, v = 0, scale = 1;
    if (*p == '-') p++;
    while (DIGIT(*p)) v = v * 10 + (*p++ - '0');
    if (*p == '.') for (p++; DIGIT(*p); p++) v += (*p - '0') * (scale /= 10);
    if (*p == 'e' || *p == 'E') {
        int negative = *++p == '-', exponent = 0;
        if (*p == '+' || *p == '-') p++;
        for (; DIGIT(*p); p++) if (exponent < 1000) exponent = exponent * 10 + (*p - '0');
        while (exponent-- > 0) v = negative ? v / 10 : v * 10;
    }
    *value = sign * v;
    return 1;
}

/* ---- Shared state ---- */

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t changed;
static pthread_once_t once = PTHREAD_ONCE_INIT;

static struct {
    int host, allow_control, viewer;        /* host session, control granted, viewer attached */
    char number[5];
    char *password;
    Buf events, inputs;                     /* queued JSON objects, comma-separated */
    jlong session, last_session;            /* current viewer session id (0: none), id counter */
    int bridge_open;
} st;

static void init(void) {
    pthread_condattr_t attr;
    pthread_condattr_init(&attr);
    pthread_condattr_setclock(&attr, CLOCK_MONOTONIC);
    pthread_cond_init(&changed, &attr);
    pthread_condattr_destroy(&attr);
}

static void enter(void) { pthread_once(&once, init); pthread_mutex_lock(&lock); }
static void leave(void) { pthread_mutex_unlock(&lock); }

static struct timespec after(jint millis) {
    struct timespec t;
    clock_gettime(CLOCK_MONOTONIC, &t);
    if (millis < 0) millis = 0;
    t.tv_sec += millis / 1000;
    t.tv_nsec += (long)(millis % 1000) * 1000000L;
    if (t.tv_nsec >= 1000000000L) { t.tv_sec++; t.tv_nsec -= 1000000000L; }
    return t;
}

static void clear(Buf *b) { b->len = 0; if (b->text) b->text[0] = 0; }

static void queue(Buf *q, const char *item, size_t n) {
    if (q->len) add(q, ",", 1);
    add(q, item, n);
}

static void event(const char *item) { queue(&st.events, item, strlen(item)); }

static void event_text(const char *key, const char *value) {
    Buf b = {0};
    add_pair(&b, key, value);
    event(b.text);
    free(b.text);
}

static void end_host(void) {
    st.host = st.viewer = st.allow_control = 0;
    free(st.password);
    st.password = NULL;
    clear(&st.events);
    clear(&st.inputs);
    pthread_cond_broadcast(&changed);
}

static void error(Buf *out, const char *message) { add_pair(out, "error", message); }

static void ok(Buf *out) { adds(out, "{\"ok\":true}"); }

static int four_digits(const char *s) {
    return s && strlen(s) == 4 && DIGIT(s[0]) && DIGIT(s[1]) && DIGIT(s[2]) && DIGIT(s[3]);
}

/* ---- Commands; each runs with the lock held and writes one answer object into out. ---- */

static void host_start(const char *json, Buf *out) {
    char *number = text(json, "number"), *password = text(json, "password");
    int control = flag(json, "allow_control");
    if (!number || !password || control < 0) error(out, "Неверный запрос");
    else if (!four_digits(number)) error(out, "Номер подключения должен состоять из 4 цифр");
    else if (!*password) error(out, "Пароль не задан");
    else if (st.host) error(out, "Доступ к экрану уже открыт");
    else {
        end_host();
        st.host = 1;
        st.allow_control = control;
        memcpy(st.number, number, 5);
        st.password = password;
        password = NULL;
        event("{\"visible\":true}");
        ok(out);
    }
    free(number);
    free(password);
}

static void host_poll(Buf *out) {
    if (!st.host) { adds(out, "{\"closed\":true}"); return; }
    adds(out, "{\"closed\":false,\"events\":[");
    add(out, st.events.text, st.events.len);
    adds(out, "],\"inputs\":[");
    add(out, st.inputs.text, st.inputs.len);
    adds(out, "]}");
    clear(&st.events);
    clear(&st.inputs);
}

static void viewer_attach(const char *json, Buf *out) {
    char *number = text(json, "number"), *password = text(json, "password");
    const char *peer_value = member(json, "peer_number");
    char *peer = peer_value ? decode(peer_value) : strdup("");
    if (!number || !password || !peer) error(out, "Неверный запрос");
    else if (!st.host || strcmp(number, st.number) || strcmp(password, st.password))
        error(out, "Неверный номер или пароль");
    else {
        st.viewer = 1;
        event_text("peer_number", peer);
        event("{\"connected\":true}");
        ok(out);
    }
    free(number);
    free(password);
    free(peer);
}

/* One viewer input: {"action":"down"|"move"|"up","x":0..1,"y":0..1}. */
static int valid_input(const char *element) {
    char *action = text(element, "action");
    double x, y;
    int valid = action && (!strcmp(action, "down") || !strcmp(action, "move") || !strcmp(action, "up"))
            && number(element, "x", &x) && number(element, "y", &y)
            && x >= 0 && x <= 1 && y >= 0 && y <= 1;
    free(action);
    return valid;
}

static void viewer_input(const char *json, Buf *out) {
    const char *p = member(json, "inputs");
    if (!st.host || !st.viewer || !st.allow_control) { error(out, "Управление не разрешено"); return; }
    if (!p || *p != '[') { error(out, "Неверный запрос"); return; }
    Buf accepted = {0};
    for (p = ws(p + 1); *p != ']'; ) {
        const char *end = skip_value(p, 0);
        if (!valid_input(p)) { error(out, "Неверные данные управления"); free(accepted.text); return; }
        queue(&accepted, p, (size_t)(end - p));
        p = ws(end);
        if (*p == ',') p = ws(p + 1);
    }
    if (accepted.len) {
        queue(&st.inputs, accepted.text, accepted.len);
        pthread_cond_broadcast(&changed);
    }
    free(accepted.text);
    ok(out);
}

/* Asks Android for the public Downloads folder; new UTF-8 text, or NULL if Java refuses. */
static char *downloads(JNIEnv *env) {
    char *path = NULL;
    jclass environment = (*env)->FindClass(env, "android/os/Environment");
    jfieldID field = environment ? (*env)->GetStaticFieldID(env, environment,
            "DIRECTORY_DOWNLOADS", "Ljava/lang/String;") : NULL;
    jmethodID method = field ? (*env)->GetStaticMethodID(env, environment,
            "getExternalStoragePublicDirectory", "(Ljava/lang/String;)Ljava/io/File;") : NULL;
    jobject type = method ? (*env)->GetStaticObjectField(env, environment, field) : NULL;
    jobject folder = type ? (*env)->CallStaticObjectMethod(env, environment, method, type) : NULL;
    jclass file = folder ? (*env)->GetObjectClass(env, folder) : NULL;
    jmethodID absolute = file ? (*env)->GetMethodID(env, file, "getAbsolutePath", "()Ljava/lang/String;") : NULL;
    jstring name = absolute ? (*env)->CallObjectMethod(env, folder, absolute) : NULL;
    if (name) path = from_java(env, name);
    if ((*env)->ExceptionCheck(env)) (*env)->ExceptionClear(env);
    return path;
}

static int make_folders(char *path) {
    for (char *p = path + 1; *p; p++)
        if (*p == '/') { *p = 0; mkdir(path, 0775); *p = '/'; }
    return mkdir(path, 0775) == 0 || errno == EEXIST;
}

static int plain_name(const char *name) {
    size_t chars = 0;
    for (const unsigned char *p = (const unsigned char *)name; *p; p++) chars += (*p & 0xC0) != 0x80;
    return *name && !strchr(name, '/') && strcmp(name, ".") && strcmp(name, "..") && chars <= 100;
}

static void viewer_send(JNIEnv *env, const char *json, Buf *out) {
    char *name = text(json, "name"), *body = text(json, "text"), *folder = NULL;
    Buf path = {0};
    FILE *file = NULL;
    if (!st.host || !st.viewer) error(out, "Нет подключённого устройства");
    else if (!name || !body) error(out, "Неверный запрос");
    else if (!plain_name(name)) error(out, "Недопустимое имя файла");
    else if (!(folder = downloads(env)) || !make_folders(folder)) error(out, "Папка загрузок недоступна");
    else {
        adds(&path, folder);
        adds(&path, "/");
        adds(&path, name);
        size_t length = strlen(body);
        int written = (file = fopen(path.text, "wb")) && fwrite(body, 1, length, file) == length;
        if (file && fclose(file)) written = 0;
        if (written) { event_text("received", name); ok(out); }
        else error(out, "Не удалось сохранить файл");
    }
    free(name);
    free(body);
    free(folder);
    free(path.text);
}

/* Looks number up in the PC list; answers the PC's name or an error. */
static void connect_computer(const char *json, Buf *out) {
    char *number = text(json, "number"), *password = text(json, "password"), *line = NULL;
    const char *list = getenv("ZALBETIX_COMPUTERS");
    FILE *file = NULL;
    size_t size = 0;
    int found = 0, row = 0;
    if (!list || !*list) list = "stubs/native/computers.tsv";
    if (!number || !password) error(out, "Неверный запрос");
    else if (!(file = fopen(list, "r"))) error(out, "Не удалось прочитать список компьютеров");
    else {
        while (!found && getline(&line, &size, file) > 0) {
            row++;
            line[strcspn(line, "\r\n")] = 0;
            if (!*line || *line == '#') continue;
            char *secret = strchr(line, '\t'), *name = secret ? strchr(secret + 1, '\t') : NULL;
            if (name) { *secret++ = 0; *name++ = 0; }
            if (!name || !four_digits(line) || !*secret || !*name || strchr(name, '\t')) {
                char message[96];
                snprintf(message, sizeof message, "Список компьютеров повреждён (строка %d)", row);
                error(out, message);
                found = -1;
            } else if (!strcmp(line, number)) {
                found = 1;
                if (strcmp(secret, password)) error(out, "Неверный пароль");
                else {
                    st.session = ++st.last_session;
                    st.bridge_open = 0;
                    pthread_cond_broadcast(&changed);
                    adds(out, "{\"session\":");
                    add_number(out, st.session);
                    adds(out, ",\"name\":");
                    add_string(out, name);
                    adds(out, "}");
                }
            }
        }
        if (ferror(file)) { out->len = 0; error(out, "Не удалось прочитать список компьютеров"); }
        else if (!found) {
            char message[96];
            snprintf(message, sizeof message, "Устройство %.40s не найдено", number);
            error(out, message);
        }
        fclose(file);
    }
    free(number);
    free(password);
    free(line);
}

static void answer(JNIEnv *env, const char *command, const char *json, Buf *out) {
    if (!strcmp(command, "host-start")) host_start(json, out);
    else if (!strcmp(command, "host-poll")) host_poll(out);
    else if (!strcmp(command, "host-disable-control")) {
        st.allow_control = 0;
        clear(&st.inputs);
        ok(out);
    } else if (!strcmp(command, "host-stop")) { end_host(); ok(out); }
    else if (!strcmp(command, "viewer-attach")) viewer_attach(json, out);
    else if (!strcmp(command, "viewer-input")) viewer_input(json, out);
    else if (!strcmp(command, "viewer-send")) viewer_send(env, json, out);
    else if (!strcmp(command, "viewer-leave")) {
        if (!st.host || !st.viewer) { error(out, "Нет подключённого устройства"); return; }
        st.viewer = 0;
        clear(&st.inputs);
        event("{\"connected\":false}");
        ok(out);
    } else if (!strcmp(command, "network-drop")) {
        if (!st.host) { error(out, "Доступ к экрану не открыт"); return; }
        event_text("failed", "Соединение с сервером потеряно");
        ok(out);
    } else if (!strcmp(command, "connect")) connect_computer(json, out);
    else if (!strcmp(command, "disconnect")) {
        st.session = 0;
        st.bridge_open = 0;
        pthread_cond_broadcast(&changed);
        ok(out);
    } else if (!strcmp(command, "license"))
        adds(out, "{\"verified\":false,\"active\":false,"
                "\"message\":\"Лицензия не активна: сервер лицензий отказал в проверке\"}");
    else if (!strcmp(command, "license-action")) error(out, "Сервер лицензий отказал в запросе");
    else error(out, "Неизвестная команда");
}

/* ---- JNI entry points: NativeBridge ---- */

JNIEXPORT jstring JNICALL Java_ru_zalbetix_mobile_NativeBridge_request(
        JNIEnv *env, jclass type, jstring command, jstring json) {
    char *name = from_java(env, command), *body = json ? from_java(env, json) : strdup("null");
    if ((*env)->ExceptionCheck(env)) { free(name); free(body); return NULL; }
    const char *start = body ? ws(body) : NULL, *end = body ? skip_value(start, 0) : NULL;
    Buf out = {0};
    if (!name) error(&out, "Неизвестная команда");
    else if (!end || *ws(end) || (*start != '{' && strncmp(start, "null", 4))) error(&out, "Неверный запрос");
    else { enter(); answer(env, name, start, &out); leave(); }
    jstring result = to_java(env, out.text);
    free(name);
    free(body);
    free(out.text);
    return result;
}

static void refuse(JNIEnv *env, const char *message) {
    jclass failure = (*env)->FindClass(env, "java/lang/IllegalArgumentException");
    if (failure) (*env)->ThrowNew(env, failure, message);
}

/* The stand-in sends no video: it checks a captured frame's size against its buffer and keeps none. */
JNIEXPORT void JNICALL Java_ru_zalbetix_mobile_NativeBridge_captureFrame(
        JNIEnv *env, jclass type, jobject frame, jint width, jint height, jint rowStride) {
    if (!frame || width <= 0 || height <= 0 || width > 16384 || height > 16384
            || rowStride < width * 4) { refuse(env, "Bad frame size"); return; }
    jlong capacity = (*env)->GetDirectBufferCapacity(env, frame);
    if (capacity >= 0 && capacity < (jlong)rowStride * (height - 1) + (jlong)width * 4)
        refuse(env, "Frame buffer is smaller than its size says");
}

JNIEXPORT void JNICALL Java_ru_zalbetix_mobile_NativeBridge_clearCaptureFrame(JNIEnv *env, jclass type) {}

JNIEXPORT jboolean JNICALL Java_ru_zalbetix_mobile_NativeBridge_waitForHostInput(
        JNIEnv *env, jclass type, jint millis) {
    enter();
    struct timespec deadline = after(millis);
    while (!st.inputs.len && pthread_cond_timedwait(&changed, &lock, &deadline) != ETIMEDOUT) {}
    jboolean waiting = st.inputs.len ? JNI_TRUE : JNI_FALSE;
    leave();
    return waiting;
}

/* ---- JNI entry points: AvcViewer. The stand-in has no video, so no job ever arrives. ---- */

static int bridge_live(jlong session) { return session && session == st.session && st.bridge_open; }

JNIEXPORT jlong JNICALL Java_ru_zalbetix_mobile_AvcViewer_sessionId(JNIEnv *env, jclass type) {
    enter();
    jlong session = st.session;
    leave();
    return session;
}

JNIEXPORT jlong JNICALL Java_ru_zalbetix_mobile_AvcViewer_restartBridge(
        JNIEnv *env, jclass type, jlong expected) {
    jlong session = 0;
    enter();
    if (expected && expected == st.session) {
        session = st.session = ++st.last_session;
        st.bridge_open = 0;
        pthread_cond_broadcast(&changed);
    }
    leave();
    return session;
}

JNIEXPORT jboolean JNICALL Java_ru_zalbetix_mobile_AvcViewer_openBridge(
        JNIEnv *env, jclass type, jlong session) {
    enter();
    jboolean opened = session && session == st.session ? JNI_TRUE : JNI_FALSE;
    if (opened) st.bridge_open = 1;
    leave();
    return opened;
}

JNIEXPORT void JNICALL Java_ru_zalbetix_mobile_AvcViewer_closeBridge(
        JNIEnv *env, jclass type, jlong session) {
    enter();
    if (session && session == st.session) st.bridge_open = 0;
    pthread_cond_broadcast(&changed);
    leave();
}

/* Waits up to timeoutMillis; meta[1] = -1 once the session or its bridge has ended, else 0. */
JNIEXPORT jbyteArray JNICALL Java_ru_zalbetix_mobile_AvcViewer_nextJob(
        JNIEnv *env, jclass type, jlong session, jlongArray meta, jint timeoutMillis) {
    if (!meta || (*env)->GetArrayLength(env, meta) < 2) { refuse(env, "meta needs two slots"); return NULL; }
    enter();
    struct timespec deadline = after(timeoutMillis);
    while (bridge_live(session) && pthread_cond_timedwait(&changed, &lock, &deadline) != ETIMEDOUT) {}
    jlong job[2] = {0, bridge_live(session) ? 0 : -1};
    leave();
    (*env)->SetLongArrayRegion(env, meta, 0, 2, job);
    return NULL;
}

JNIEXPORT jboolean JNICALL Java_ru_zalbetix_mobile_AvcViewer_finishJob(
        JNIEnv *env, jclass type, jlong session, jlong token, jboolean success) { return JNI_FALSE; }
