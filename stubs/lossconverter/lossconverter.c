/*
 * Stand-in for liblossconverter, the native library behind
 * com.fennovo.studio.provider.LosslessConverter (not served). It implements that class's natives
 * and hands the work to Debian's ffmpeg (/usr/bin/ffmpeg), run as a child process:
 *   - several inputs: the first input's video and the audio of each further input are copied,
 *     without re-encoding, into one output (LosslessConverter.reFormatVideo: MP4 + M4A -> MP4);
 *   - one input with an output bitrate: its audio is re-encoded at that bitrate into the output,
 *     whose extension picks the codec (reFormatAudio: M4A -> MP3 at 128 kbit/s);
 *   - one input without a bitrate: its streams are copied into the output's container.
 * ID3 values given by nativeConverterSetMP3ID3Info are written as the output's metadata.
 *
 * Start returns at once; the conversion runs on its own thread, which reports through the
 * object's private onCallback(int event, int extra1, int extra2):
 *   START (0x8001), then PROGRESS (0x8002, extra1 = percent 0..100) as it moves, then
 *   END (0x8003, extra1 = 100) when the output is written; or one error instead of END:
 *   ERROR_ADD_FILE (0x8004): no input, an input that can't be read, isn't a media file or lacks
 *     the stream it is added for;
 *   ERROR_OPEN_OUTPUT (0x8005): no output, or the output can't be created;
 *   ERROR_WRITE_HEADER (0x8006): ffmpeg failed while writing the output (or could not be run).
 * An output that ffmpeg created and then failed to write is removed.
 *
 * Plain C (POSIX, no arch-specific code); built by build/prepare.sh with
 * gcc -shared -fPIC -O2 and the JDK's include dirs into <build dir>/native/liblossconverter.so.
 */
#include <jni.h>

#include <errno.h>
#include <fcntl.h>
#include <limits.h>
#include <pthread.h>
#include <spawn.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <sys/types.h>
#include <sys/wait.h>
#include <unistd.h>

#define FFMPEG_PATH "/usr/bin/ffmpeg"

#define EVENT_START 0x00008001
#define EVENT_PROGRESS 0x00008002
#define EVENT_END 0x00008003
#define ERROR_ADD_FILE 0x00008004
#define ERROR_OPEN_OUTPUT 0x00008005
#define ERROR_WRITE_HEADER 0x00008006

#define ID3_COUNT 7

extern char **environ;

/* One converter: what the Java object has set so far. */
typedef struct {
    char **inputs;
    int input_count;
    char *output;
    int bitrate;
    char *id3[ID3_COUNT]; /* title, artist, album, year, comment, track, genre */
} converter;

/* One running conversion: its own copy of the settings and a global ref to the Java object. */
typedef struct {
    converter conf;
    jobject self;
} job;

static JavaVM *g_vm;
static pthread_mutex_t g_lock = PTHREAD_MUTEX_INITIALIZER;
static converter **g_table; /* handle = index + 1, stored in mLossConverterInstance */
static int g_table_size;

static const char *ID3_KEYS[ID3_COUNT] = {"title", "artist", "album", "date", "comment", "track", "genre"};

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    (void) reserved;
    g_vm = vm;
    return JNI_VERSION_1_6;
}

static char *dup_or_null(const char *s) {
    return s ? strdup(s) : NULL;
}

static char *java_string(JNIEnv *env, jstring s) {
    if (s == NULL) {
        return NULL;
    }
    const char *chars = (*env)->GetStringUTFChars(env, s, NULL);
    if (chars == NULL) {
        return NULL;
    }
    char *copy = strdup(chars);
    (*env)->ReleaseStringUTFChars(env, s, chars);
    return copy;
}

static void free_converter(converter *c) {
    int i;
    for (i = 0; i < c->input_count; i++) {
        free(c->inputs[i]);
    }
    free(c->inputs);
    free(c->output);
    for (i = 0; i < ID3_COUNT; i++) {
        free(c->id3[i]);
    }
    memset(c, 0, sizeof(*c));
}

static jfieldID handle_field(JNIEnv *env, jobject thiz) {
    jclass cls = (*env)->GetObjectClass(env, thiz);
    jfieldID id = (*env)->GetFieldID(env, cls, "mLossConverterInstance", "I");
    (*env)->DeleteLocalRef(env, cls);
    return id;
}

/* The object's converter; the caller holds g_lock. */
static converter *lookup(JNIEnv *env, jobject thiz) {
    jfieldID id = handle_field(env, thiz);
    if (id == NULL) {
        return NULL;
    }
    int handle = (*env)->GetIntField(env, thiz, id);
    if (handle < 1 || handle > g_table_size) {
        return NULL;
    }
    return g_table[handle - 1];
}

JNIEXPORT void JNICALL
Java_com_fennovo_studio_provider_LosslessConverter_nativeCreateConverter(JNIEnv *env, jobject thiz) {
    jfieldID id = handle_field(env, thiz);
    if (id == NULL) {
        return;
    }
    converter *c = calloc(1, sizeof(converter));
    if (c == NULL) {
        return;
    }
    pthread_mutex_lock(&g_lock);
    int slot = 0;
    while (slot < g_table_size && g_table[slot] != NULL) {
        slot++;
    }
    if (slot == g_table_size) {
        int size = g_table_size ? g_table_size * 2 : 16;
        converter **grown = realloc(g_table, size * sizeof(converter *));
        if (grown == NULL) {
            pthread_mutex_unlock(&g_lock);
            free(c);
            return;
        }
        memset(grown + g_table_size, 0, (size - g_table_size) * sizeof(converter *));
        g_table = grown;
        g_table_size = size;
    }
    g_table[slot] = c;
    pthread_mutex_unlock(&g_lock);
    (*env)->SetIntField(env, thiz, id, slot + 1);
}

JNIEXPORT void JNICALL
Java_com_fennovo_studio_provider_LosslessConverter_nativeReleaseConverter(JNIEnv *env, jobject thiz) {
    jfieldID id = handle_field(env, thiz);
    if (id == NULL) {
        return;
    }
    pthread_mutex_lock(&g_lock);
    int handle = (*env)->GetIntField(env, thiz, id);
    if (handle >= 1 && handle <= g_table_size && g_table[handle - 1] != NULL) {
        free_converter(g_table[handle - 1]);
        free(g_table[handle - 1]);
        g_table[handle - 1] = NULL;
    }
    pthread_mutex_unlock(&g_lock);
    (*env)->SetIntField(env, thiz, id, 0);
}

JNIEXPORT void JNICALL
Java_com_fennovo_studio_provider_LosslessConverter_nativeConverterAddInputFile(JNIEnv *env, jobject thiz,
                                                                               jstring input) {
    char *path = java_string(env, input);
    pthread_mutex_lock(&g_lock);
    converter *c = lookup(env, thiz);
    char **grown = c ? realloc(c->inputs, (c->input_count + 1) * sizeof(char *)) : NULL;
    if (grown != NULL) {
        c->inputs = grown;
        /* A null path stays in the list, so Start reports it as a file that can't be added. */
        c->inputs[c->input_count++] = path;
        path = NULL;
    }
    pthread_mutex_unlock(&g_lock);
    free(path);
}

JNIEXPORT void JNICALL
Java_com_fennovo_studio_provider_LosslessConverter_nativeConverterSetOutputFile(JNIEnv *env, jobject thiz,
                                                                                jstring output) {
    char *path = java_string(env, output);
    pthread_mutex_lock(&g_lock);
    converter *c = lookup(env, thiz);
    if (c != NULL) {
        free(c->output);
        c->output = path;
        path = NULL;
    }
    pthread_mutex_unlock(&g_lock);
    free(path);
}

JNIEXPORT void JNICALL
Java_com_fennovo_studio_provider_LosslessConverter_nativeConverterSetOutputBitrate(JNIEnv *env, jobject thiz,
                                                                                   jint bitrate) {
    pthread_mutex_lock(&g_lock);
    converter *c = lookup(env, thiz);
    if (c != NULL) {
        c->bitrate = bitrate;
    }
    pthread_mutex_unlock(&g_lock);
}

JNIEXPORT void JNICALL
Java_com_fennovo_studio_provider_LosslessConverter_nativeConverterSetMP3ID3Info(
        JNIEnv *env, jobject thiz, jstring title, jstring artist, jstring album, jstring year,
        jstring comment, jstring track, jstring genre) {
    jstring values[ID3_COUNT] = {title, artist, album, year, comment, track, genre};
    char *copies[ID3_COUNT];
    int i;
    for (i = 0; i < ID3_COUNT; i++) {
        copies[i] = java_string(env, values[i]);
    }
    pthread_mutex_lock(&g_lock);
    converter *c = lookup(env, thiz);
    if (c != NULL) {
        for (i = 0; i < ID3_COUNT; i++) {
            free(c->id3[i]);
            c->id3[i] = copies[i];
            copies[i] = NULL;
        }
    }
    pthread_mutex_unlock(&g_lock);
    for (i = 0; i < ID3_COUNT; i++) {
        free(copies[i]);
    }
}

/* Calls the object's onCallback; an exception it throws is printed and cleared. */
static void callback(JNIEnv *env, jobject self, int event, int extra1, int extra2) {
    jclass cls = (*env)->GetObjectClass(env, self);
    jmethodID method = (*env)->GetMethodID(env, cls, "onCallback", "(III)V");
    (*env)->DeleteLocalRef(env, cls);
    if (method != NULL) {
        (*env)->CallVoidMethod(env, self, method, event, extra1, extra2);
    }
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
        (*env)->ExceptionClear(env);
    }
}

static int is_readable_file(const char *path) {
    struct stat st;
    return path != NULL && stat(path, &st) == 0 && S_ISREG(st.st_mode) && access(path, R_OK) == 0;
}

static int output_dir_writable(const char *path) {
    if (path == NULL || *path == '\0') {
        return 0;
    }
    char dir[PATH_MAX];
    const char *slash = strrchr(path, '/');
    if (slash == NULL) {
        strcpy(dir, ".");
    } else if (slash == path) {
        strcpy(dir, "/");
    } else {
        size_t len = (size_t) (slash - path);
        if (len >= sizeof(dir)) {
            return 0;
        }
        memcpy(dir, path, len);
        dir[len] = '\0';
    }
    struct stat st;
    return stat(dir, &st) == 0 && S_ISDIR(st.st_mode) && access(dir, W_OK | X_OK) == 0;
}

/* "HH:MM:SS.frac" -> microseconds, or -1. */
static long long parse_clock(const char *s) {
    int h, m;
    double sec;
    if (sscanf(s, "%d:%d:%lf", &h, &m, &sec) != 3) {
        return -1;
    }
    return ((long long) h * 3600 + m * 60) * 1000000LL + (long long) (sec * 1000000.0);
}

/* Builds ffmpeg's argument list (the strings stay the caller's); the caller frees the array. */
static char **build_args(const converter *c, char *bitrate_text, char maps[][16], char **metadata) {
    int max = 16 + 4 * c->input_count + 2 * ID3_COUNT;
    char **argv = calloc((size_t) max, sizeof(char *));
    int n = 0, i;
    if (argv == NULL) {
        return NULL;
    }
    argv[n++] = FFMPEG_PATH;
    argv[n++] = "-hide_banner";
    argv[n++] = "-nostdin";
    argv[n++] = "-nostats";
    argv[n++] = "-y";
    for (i = 0; i < c->input_count; i++) {
        argv[n++] = "-i";
        argv[n++] = c->inputs[i];
    }
    if (c->input_count > 1) {
        argv[n++] = "-map";
        argv[n++] = "0:v:0";
        for (i = 1; i < c->input_count && i < 64; i++) {
            snprintf(maps[i], sizeof(maps[i]), "%d:a:0", i);
            argv[n++] = "-map";
            argv[n++] = maps[i];
        }
    }
    if (c->bitrate > 0) {
        snprintf(bitrate_text, 32, "%d", c->bitrate);
        if (c->input_count > 1) {
            argv[n++] = "-c:v";
            argv[n++] = "copy";
        } else {
            argv[n++] = "-vn";
        }
        argv[n++] = "-b:a";
        argv[n++] = bitrate_text;
    } else {
        argv[n++] = "-c";
        argv[n++] = "copy";
    }
    for (i = 0; i < ID3_COUNT; i++) {
        if (metadata[i] != NULL) {
            argv[n++] = "-metadata";
            argv[n++] = metadata[i];
        }
    }
    argv[n++] = "-progress";
    argv[n++] = "pipe:1";
    argv[n++] = c->output;
    argv[n] = NULL;
    return argv;
}

/* Runs ffmpeg, reporting progress; returns 0 on success or the error event. */
static int run_ffmpeg(JNIEnv *env, jobject self, const converter *c) {
    char bitrate_text[32];
    char maps[64][16];
    char *metadata[ID3_COUNT] = {0};
    int i, result;
    for (i = 0; i < ID3_COUNT; i++) {
        if (c->id3[i] != NULL && c->id3[i][0] != '\0') {
            size_t len = strlen(ID3_KEYS[i]) + strlen(c->id3[i]) + 2;
            metadata[i] = malloc(len);
            if (metadata[i] != NULL) {
                snprintf(metadata[i], len, "%s=%s", ID3_KEYS[i], c->id3[i]);
            }
        }
    }
    char **argv = build_args(c, bitrate_text, maps, metadata);
    int fds[2] = {-1, -1};
    posix_spawn_file_actions_t actions;
    pid_t pid = 0;
    int spawned = 0;

    if (argv != NULL && pipe(fds) == 0) {
        posix_spawn_file_actions_init(&actions);
        posix_spawn_file_actions_addopen(&actions, 0, "/dev/null", O_RDONLY, 0);
        posix_spawn_file_actions_adddup2(&actions, fds[1], 1);
        posix_spawn_file_actions_adddup2(&actions, fds[1], 2);
        posix_spawn_file_actions_addclose(&actions, fds[0]);
        posix_spawn_file_actions_addclose(&actions, fds[1]);
        spawned = posix_spawn(&pid, FFMPEG_PATH, &actions, NULL, argv, environ) == 0;
        posix_spawn_file_actions_destroy(&actions);
        close(fds[1]);
    }

    int inputs_opened = 0, output_error = 0, header_error = 0, map_error = 0, last_percent = -1;
    long long duration = 0;
    if (spawned) {
        size_t out_len = strlen(c->output);
        char line[8192];
        size_t used = 0;
        char buf[4096];
        ssize_t got;
        while ((got = read(fds[0], buf, sizeof(buf))) > 0 || (got < 0 && errno == EINTR)) {
            ssize_t k;
            for (k = 0; k < got; k++) {
                char ch = buf[k];
                if (ch != '\n' && ch != '\r') {
                    if (used < sizeof(line) - 1) {
                        line[used++] = ch;
                    }
                    continue;
                }
                line[used] = '\0';
                used = 0;
                const char *text = line;
                while (*text == ' ') {
                    text++;
                }
                if (strncmp(text, "Input #", 7) == 0) {
                    inputs_opened++;
                } else if (strncmp(text, "Duration: ", 10) == 0) {
                    long long d = parse_clock(text + 10);
                    if (d > duration) {
                        duration = d;
                    }
                } else if (strncmp(text, "out_time_us=", 12) == 0 && duration > 0) {
                    long long t = atoll(text + 12);
                    int percent = (int) (t * 100 / duration);
                    if (percent < 0) percent = 0;
                    if (percent > 99) percent = 99;
                    if (percent != last_percent) {
                        last_percent = percent;
                        callback(env, self, EVENT_PROGRESS, percent, 0);
                    }
                } else if (strncmp(text, "Stream map '", 12) == 0) {
                    map_error = 1;
                } else if (strncmp(text, "Could not write header", 22) == 0) {
                    header_error = 1;
                } else if (strncmp(line, c->output, out_len) == 0 && strncmp(line + out_len, ": ", 2) == 0) {
                    output_error = 1;
                }
            }
        }
        close(fds[0]);
    } else if (fds[0] >= 0) {
        close(fds[0]);
    }

    int status = 0;
    if (spawned) {
        while (waitpid(pid, &status, 0) < 0 && errno == EINTR) {
        }
    }
    if (!spawned) {
        result = ERROR_WRITE_HEADER;
    } else if (WIFEXITED(status) && WEXITSTATUS(status) == 0 && is_readable_file(c->output)) {
        result = 0;
    } else if (inputs_opened < c->input_count || map_error) {
        result = ERROR_ADD_FILE;
    } else if (output_error && !header_error) {
        result = ERROR_OPEN_OUTPUT;
    } else {
        result = ERROR_WRITE_HEADER;
    }
    if (result == 0 && last_percent < 100) {
        callback(env, self, EVENT_PROGRESS, 100, 0);
    }
    free(argv);
    for (i = 0; i < ID3_COUNT; i++) {
        free(metadata[i]);
    }
    return result;
}

static void *convert_thread(void *arg) {
    job *work = (job *) arg;
    JNIEnv *env = NULL;
    if ((*g_vm)->AttachCurrentThreadAsDaemon(g_vm, (void **) &env, NULL) != JNI_OK) {
        free_converter(&work->conf);
        free(work);
        return NULL;
    }
    const converter *c = &work->conf;
    callback(env, work->self, EVENT_START, 0, 0);

    int result = 0, i;
    if (c->input_count == 0) {
        result = ERROR_ADD_FILE;
    }
    for (i = 0; i < c->input_count && result == 0; i++) {
        if (!is_readable_file(c->inputs[i])) {
            result = ERROR_ADD_FILE;
        }
    }
    if (result == 0 && !output_dir_writable(c->output)) {
        result = ERROR_OPEN_OUTPUT;
    }
    if (result == 0) {
        result = run_ffmpeg(env, work->self, c);
        if (result == ERROR_WRITE_HEADER) {
            /* ffmpeg got as far as creating the output: a broken file is not left behind. */
            unlink(c->output);
        }
    }
    if (result == 0) {
        callback(env, work->self, EVENT_END, 100, 0);
    } else {
        callback(env, work->self, result, 0, 0);
    }

    (*env)->DeleteGlobalRef(env, work->self);
    free_converter(&work->conf);
    free(work);
    (*g_vm)->DetachCurrentThread(g_vm);
    return NULL;
}

JNIEXPORT void JNICALL
Java_com_fennovo_studio_provider_LosslessConverter_nativeConverterStart(JNIEnv *env, jobject thiz) {
    job *work = calloc(1, sizeof(job));
    if (work == NULL) {
        return;
    }
    int i, ok = 1;
    pthread_mutex_lock(&g_lock);
    converter *c = lookup(env, thiz);
    if (c != NULL) {
        work->conf.inputs = calloc((size_t) (c->input_count ? c->input_count : 1), sizeof(char *));
        ok = work->conf.inputs != NULL;
        for (i = 0; ok && i < c->input_count; i++) {
            work->conf.inputs[i] = dup_or_null(c->inputs[i]);
        }
        work->conf.input_count = ok ? c->input_count : 0;
        work->conf.output = dup_or_null(c->output);
        work->conf.bitrate = c->bitrate;
        for (i = 0; i < ID3_COUNT; i++) {
            work->conf.id3[i] = dup_or_null(c->id3[i]);
        }
    }
    pthread_mutex_unlock(&g_lock);
    work->self = (*env)->NewGlobalRef(env, thiz);

    pthread_t thread;
    pthread_attr_t attr;
    pthread_attr_init(&attr);
    pthread_attr_setdetachstate(&attr, PTHREAD_CREATE_DETACHED);
    if (work->self == NULL || pthread_create(&thread, &attr, convert_thread, work) != 0) {
        if (work->self != NULL) {
            (*env)->DeleteGlobalRef(env, work->self);
        }
        free_converter(&work->conf);
        free(work);
    }
    pthread_attr_destroy(&attr);
}
