/*
 * Stand-in for the native library "resproxy" that ResProxy loads. The real resource engine is not
 * part of this project; this plain JNI version does the work that ResProxy's native methods name:
 *
 * - NativeStart keeps the address prefix, the index list and the two search paths. Entry 0 is the
 *   main index, served from the app's assets under "<index>/"; every further entry is a remote
 *   index's base URL, whose last path segment is the index's name.
 * - A resource "<index>/<name>" is found in "<search path>/<index>/<name>" (content path first, then
 *   cache path), else in the asset "<prefix><index>/<name>". URLResponseStream.setSource is told
 *   where it lies.
 * - An index's list is "index.txt": one resource name a line. The main index's list is its asset;
 *   a remote index's list is downloaded through ResProxy.DownloadURL into the content path.
 * - Downloads and list reads run off the calling thread: ResProxy.DownloadURL answers through
 *   DownloadProgress/DownloadComplete by ctxID, and other work goes through
 *   ResProxy.RunOnWorkerThread, which comes back in RunOnWorkerThreadCB.
 */
#include <jni.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <unistd.h>

typedef struct {
    char *prefix;
    char *realm;
    int count;
    char **names;         /* index names; entry 0 is the main index */
    char **bases;         /* remote base URLs; NULL for the main index */
    char *paths[2];       /* content search path, cache search path */
    jobject proxy;        /* global ref to the ResProxy */
    jobject assets;       /* global ref to the AssetManager */
} State;

enum { OP_DETECT, OP_PRELOAD };
enum { PHASE_CACHED = 0, PHASE_DOWNLOADED = 1 };

typedef struct Op {
    int id;
    int kind;
    State *st;
    int index;
    jobject cb;           /* global ref to the DetectUpdateCallback or PreloadCallback */
    char **items;         /* preload: the resource names */
    int total, pos, done;
    int listing;          /* preload: 0 list not fetched, 1 waiting for it, 2 fetched */
    struct Op *next;
} Op;

typedef struct {
    void (*run)(JNIEnv *env, Op *op);
    Op *op;
} Task;

/* A new NativeStart replaces the state; an old one is kept, since work in flight may still use it. */
static State *g_state = NULL;
static Op *g_pending = NULL;
static int g_next_id = 1;
static pthread_mutex_t g_lock = PTHREAD_MUTEX_INITIALIZER;

static char *dup_jstring(JNIEnv *env, jstring s) {
    if (s == NULL) return strdup("");
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    char *r = strdup(c);
    (*env)->ReleaseStringUTFChars(env, s, c);
    return r;
}

static char *join(const char *a, const char *b, const char *c) {
    size_t n = strlen(a) + strlen(b) + strlen(c) + 1;
    char *r = malloc(n);
    snprintf(r, n, "%s%s%s", a, b, c);
    return r;
}

static char *join_path(const char *dir, const char *index, const char *name) {
    char *head = join(dir, "/", index);
    char *r = join(head, "/", name);
    free(head);
    return r;
}

static void clear_exception(JNIEnv *env) {
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
        (*env)->ExceptionClear(env);
    }
}

static int find_index(State *st, const char *name) {
    for (int i = 0; st != NULL && i < st->count; i++)
        if (strcmp(st->names[i], name) == 0) return i;
    return -1;
}

static int is_file(const char *path) {
    struct stat sb;
    return stat(path, &sb) == 0 && S_ISREG(sb.st_mode);
}

/* Points the stream at the cached file or the asset of the resource; 0 when neither exists. */
static int locate(JNIEnv *env, State *st, const char *index, const char *name, jobject stream) {
    jmethodID setSource = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, stream), "setSource", "(Ljava/lang/String;)Z");
    char *candidates[3];
    candidates[0] = join_path(st->paths[0], index, name);
    candidates[1] = join_path(st->paths[1], index, name);
    char *asset_head = join(st->prefix, index, "/");
    candidates[2] = join(asset_head, name, "");
    free(asset_head);
    int found = 0;
    for (int i = 0; i < 3 && !found; i++) {
        if (i < 2 && !is_file(candidates[i])) continue;
        jstring location = (*env)->NewStringUTF(env, candidates[i]);
        found = (*env)->CallBooleanMethod(env, stream, setSource, location);
        clear_exception(env);
        (*env)->DeleteLocalRef(env, location);
    }
    for (int i = 0; i < 3; i++) free(candidates[i]);
    return found;
}

static jobject new_stream(JNIEnv *env, State *st, const char *name) {
    jclass cls = (*env)->FindClass(env, "com/evrivio/resproxy/URLResponseStream");
    jmethodID ctor = (*env)->GetMethodID(env, cls, "<init>", "(Landroid/content/res/AssetManager;Ljava/lang/String;)V");
    jstring jname = (*env)->NewStringUTF(env, name);
    jobject stream = (*env)->NewObject(env, cls, ctor, st->assets, jname);
    (*env)->DeleteLocalRef(env, jname);
    return stream;
}

static void close_stream(JNIEnv *env, jobject stream) {
    jmethodID close = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, stream), "close", "()V");
    (*env)->CallVoidMethod(env, stream, close);
    clear_exception(env);
    (*env)->DeleteLocalRef(env, stream);
}

/* Reads a whole resource through a URLResponseStream; NULL when it can't be had. */
static char *read_resource(JNIEnv *env, State *st, const char *index, const char *name, int *len) {
    jobject stream = new_stream(env, st, name);
    char *data = NULL;
    *len = 0;
    if (locate(env, st, index, name, stream)) {
        jmethodID read = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, stream), "read", "([B)I");
        jbyteArray buf = (*env)->NewByteArray(env, 8192);
        data = malloc(1);
        int n;
        while ((n = (*env)->CallIntMethod(env, stream, read, buf)) >= 0 && !(*env)->ExceptionCheck(env)) {
            data = realloc(data, *len + n + 1);
            (*env)->GetByteArrayRegion(env, buf, 0, n, (jbyte *) (data + *len));
            *len += n;
        }
        if ((*env)->ExceptionCheck(env)) {
            clear_exception(env);
            free(data);
            data = NULL;
        }
        (*env)->DeleteLocalRef(env, buf);
    }
    close_stream(env, stream);
    return data;
}

static int is_present(JNIEnv *env, State *st, const char *index, const char *name) {
    jobject stream = new_stream(env, st, name);
    int found = locate(env, st, index, name, stream);
    close_stream(env, stream);
    return found;
}

static Op *new_op(JNIEnv *env, int kind, State *st, int index, jobject cb) {
    Op *op = calloc(1, sizeof(Op));
    op->kind = kind;
    op->st = st;
    op->index = index;
    op->cb = (*env)->NewGlobalRef(env, cb);
    return op;
}

static void free_op(JNIEnv *env, Op *op) {
    for (int i = 0; i < op->total; i++) free(op->items[i]);
    free(op->items);
    (*env)->DeleteGlobalRef(env, op->cb);
    free(op);
}

static void run_on_worker(JNIEnv *env, Op *op, void (*run)(JNIEnv *, Op *)) {
    Task *task = malloc(sizeof(Task));
    task->run = run;
    task->op = op;
    jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, op->st->proxy), "RunOnWorkerThread", "(J)V");
    (*env)->CallVoidMethod(env, op->st->proxy, m, (jlong) (intptr_t) task);
}

/* Asks ResProxy to download "<base>/<name>" into "<content path>/<index>/<name>"; DownloadComplete answers. */
static void download(JNIEnv *env, Op *op, const char *name) {
    State *st = op->st;
    pthread_mutex_lock(&g_lock);
    op->id = g_next_id++;
    op->next = g_pending;
    g_pending = op;
    pthread_mutex_unlock(&g_lock);
    char *url = join(st->bases[op->index], "/", name);
    char *path = join_path(st->paths[0], st->names[op->index], name);
    char *referer = join(st->realm, "/", st->names[op->index]);
    jstring jurl = (*env)->NewStringUTF(env, url);
    jstring jpath = (*env)->NewStringUTF(env, path);
    jstring jreferer = (*env)->NewStringUTF(env, referer);
    jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, st->proxy), "DownloadURL",
                                      "(Ljava/lang/String;Ljava/lang/String;ILjava/lang/String;)V");
    (*env)->CallVoidMethod(env, st->proxy, m, jurl, jpath, op->id, jreferer);
    (*env)->DeleteLocalRef(env, jurl);
    (*env)->DeleteLocalRef(env, jpath);
    (*env)->DeleteLocalRef(env, jreferer);
    free(url);
    free(path);
    free(referer);
}

static Op *take_pending(int id) {
    pthread_mutex_lock(&g_lock);
    Op **link = &g_pending;
    while (*link != NULL && (*link)->id != id) link = &(*link)->next;
    Op *op = *link;
    if (op != NULL) *link = op->next;
    pthread_mutex_unlock(&g_lock);
    return op;
}

/* FNV-1a over the list's bytes, kept non-negative. */
static jint board_hash(const char *data, int len) {
    uint32_t h = 2166136261u;
    for (int i = 0; i < len; i++) {
        h ^= (unsigned char) data[i];
        h *= 16777619u;
    }
    return (jint) (h & 0x7fffffff);
}

static void finish_detect(JNIEnv *env, Op *op, const char *list, int len) {
    jbyteArray versions = (*env)->NewByteArray(env, list != NULL ? len : 0);
    if (list != NULL) (*env)->SetByteArrayRegion(env, versions, 0, len, (const jbyte *) list);
    jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, op->cb), "onCheckComplete", "(I[B)V");
    (*env)->CallVoidMethod(env, op->cb, m, list != NULL ? board_hash(list, len) : -1, versions);
    clear_exception(env);
    (*env)->DeleteLocalRef(env, versions);
    free_op(env, op);
}

static void read_list_and_detect(JNIEnv *env, Op *op) {
    int len;
    char *list = read_resource(env, op->st, op->st->names[op->index], "index.txt", &len);
    finish_detect(env, op, list, len);
    free(list);
}

static void progress(JNIEnv *env, Op *op, int phase) {
    jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, op->cb), "onProgress", "(III)V");
    (*env)->CallVoidMethod(env, op->cb, m, op->done, op->total, phase);
    clear_exception(env);
}

static void complete(JNIEnv *env, Op *op) {
    jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, op->cb), "onComplete", "()V");
    (*env)->CallVoidMethod(env, op->cb, m);
    clear_exception(env);
    free_op(env, op);
}

/* Counts the resources already had, downloads the next missing one of a remote index, else completes. */
static void preload_step(JNIEnv *env, Op *op) {
    State *st = op->st;
    while (op->pos < op->total) {
        const char *name = op->items[op->pos];
        if (is_present(env, st, st->names[op->index], name)) {
            op->pos++;
            op->done++;
            progress(env, op, PHASE_CACHED);
        } else if (st->bases[op->index] != NULL) {
            download(env, op, name);
            return;
        } else {
            op->pos++;
            progress(env, op, PHASE_CACHED);
        }
    }
    complete(env, op);
}

static void set_items(Op *op, const char *list, int len) {
    op->items = NULL;
    op->total = 0;
    int start = 0;
    for (int i = 0; i <= len; i++) {
        if (i < len && list[i] != '\n') continue;
        int end = i;
        if (end > start && list[end - 1] == '\r') end--;
        if (end > start) {
            op->items = realloc(op->items, sizeof(char *) * (op->total + 1));
            op->items[op->total] = strndup(list + start, end - start);
            op->total++;
        }
        start = i + 1;
    }
}

static void read_list_and_preload(JNIEnv *env, Op *op) {
    int len;
    char *list = read_resource(env, op->st, op->st->names[op->index], "index.txt", &len);
    if (list == NULL && op->st->bases[op->index] != NULL && op->listing == 0) {
        op->listing = 1;
        download(env, op, "index.txt");
        return;
    }
    set_items(op, list, len);
    free(list);
    preload_step(env, op);
}

JNIEXPORT jboolean JNICALL Java_com_evrivio_resproxy_ResProxy_NativeStart(JNIEnv *env, jobject thiz,
        jstring addressPrefix, jstring contentRealmName, jobjectArray remoteIndices, jstring contentSearchPath,
        jstring cacheSearchPath, jobject am, jstring countryCode) {
    int count = remoteIndices != NULL ? (*env)->GetArrayLength(env, remoteIndices) : 0;
    char *content = dup_jstring(env, contentSearchPath);
    struct stat sb;
    if (count == 0 || stat(content, &sb) != 0 || !S_ISDIR(sb.st_mode)) {
        free(content);
        return JNI_FALSE;
    }
    State *st = calloc(1, sizeof(State));
    st->count = count;
    st->names = calloc(count, sizeof(char *));
    st->bases = calloc(count, sizeof(char *));
    jboolean ok = JNI_TRUE;
    for (int i = 0; i < count; i++) {
        char *entry = dup_jstring(env, (*env)->GetObjectArrayElement(env, remoteIndices, i));
        if (i == 0) {
            st->names[i] = entry;
        } else {
            size_t n = strlen(entry);
            while (n > 0 && entry[n - 1] == '/') entry[--n] = '\0';
            char *slash = strrchr(entry, '/');
            st->bases[i] = entry;
            st->names[i] = strdup(slash != NULL ? slash + 1 : "");
            if (strstr(entry, "://") == NULL || slash == NULL || slash[-1] == '/') ok = JNI_FALSE;
        }
        if (st->names[i][0] == '\0') ok = JNI_FALSE;
    }
    st->prefix = dup_jstring(env, addressPrefix);
    st->realm = dup_jstring(env, contentRealmName);
    st->paths[0] = content;
    st->paths[1] = dup_jstring(env, cacheSearchPath);
    st->proxy = (*env)->NewGlobalRef(env, thiz);
    st->assets = (*env)->NewGlobalRef(env, am);
    if (ok) {
        pthread_mutex_lock(&g_lock);
        g_state = st;
        pthread_mutex_unlock(&g_lock);
    }
    return ok;
}

static State *current_state(void) {
    pthread_mutex_lock(&g_lock);
    State *st = g_state;
    pthread_mutex_unlock(&g_lock);
    return st;
}

JNIEXPORT jboolean JNICALL Java_com_evrivio_resproxy_ResProxy_BeginProcessResRequest(JNIEnv *env, jobject thiz,
        jstring index, jstring ev, jobject stream) {
    State *st = current_state();
    if (st == NULL) return JNI_FALSE;
    char *cindex = dup_jstring(env, index);
    char *cname = dup_jstring(env, ev);
    jboolean found = locate(env, st, cindex, cname, stream) ? JNI_TRUE : JNI_FALSE;
    free(cindex);
    free(cname);
    return found;
}

JNIEXPORT void JNICALL Java_com_evrivio_resproxy_ResProxy_NativeDetectUpdate(JNIEnv *env, jobject thiz,
        jstring indexName, jobject callback) {
    State *st = current_state();
    char *cindex = dup_jstring(env, indexName);
    int index = find_index(st, cindex);
    free(cindex);
    Op *op = new_op(env, OP_DETECT, st, index, callback);
    if (index < 0)
        finish_detect(env, op, NULL, 0);
    else if (st->bases[index] == NULL)
        run_on_worker(env, op, read_list_and_detect);
    else
        download(env, op, "index.txt");
}

static void start_preload(JNIEnv *env, jstring indexName, jstring resourceName, jobject callback) {
    State *st = current_state();
    char *cindex = dup_jstring(env, indexName);
    int index = find_index(st, cindex);
    free(cindex);
    Op *op = new_op(env, OP_PRELOAD, st, index, callback);
    if (index < 0) {
        complete(env, op);
    } else if (resourceName != NULL) {
        op->items = malloc(sizeof(char *));
        op->items[0] = dup_jstring(env, resourceName);
        op->total = 1;
        run_on_worker(env, op, preload_step);
    } else {
        run_on_worker(env, op, read_list_and_preload);
    }
}

JNIEXPORT void JNICALL Java_com_evrivio_resproxy_ResProxy_Preload(JNIEnv *env, jobject thiz,
        jstring indexName, jobject callback) {
    start_preload(env, indexName, NULL, callback);
}

JNIEXPORT void JNICALL Java_com_evrivio_resproxy_ResProxy_PreloadRes(JNIEnv *env, jobject thiz,
        jstring indexName, jstring resourceName, jobject callback) {
    start_preload(env, indexName, resourceName, callback);
}

JNIEXPORT void JNICALL Java_com_evrivio_resproxy_ResProxy_DeleteCachedRes(JNIEnv *env, jobject thiz,
        jstring indexName, jstring fileName) {
    State *st = current_state();
    if (st == NULL) return;
    char *cindex = dup_jstring(env, indexName);
    char *cname = dup_jstring(env, fileName);
    for (int i = 0; i < 2; i++) {
        char *path = join_path(st->paths[i], cindex, cname);
        unlink(path);
        free(path);
    }
    free(cindex);
    free(cname);
}

JNIEXPORT void JNICALL Java_com_evrivio_resproxy_ResProxy_DownloadProgress(JNIEnv *env, jobject thiz,
        jint id, jint receivedSize, jint downloadSize, jint frameSize) {
    /* Nothing waits on partial data: a resource is counted once its download completes. */
}

JNIEXPORT void JNICALL Java_com_evrivio_resproxy_ResProxy_DownloadComplete(JNIEnv *env, jobject thiz,
        jint id, jint status, jint totalSize) {
    Op *op = take_pending(id);
    if (op == NULL) return;
    if (op->kind == OP_DETECT) {
        if (status == 200)
            read_list_and_detect(env, op);
        else
            finish_detect(env, op, NULL, 0);
    } else if (op->listing == 1) {
        op->listing = 2;
        if (status == 200) {
            read_list_and_preload(env, op);
        } else {
            complete(env, op);
        }
    } else {
        op->pos++;
        if (status == 200) op->done++;
        progress(env, op, PHASE_DOWNLOADED);
        preload_step(env, op);
    }
}

JNIEXPORT void JNICALL Java_com_evrivio_resproxy_ResProxy_RunOnWorkerThreadCB(JNIEnv *env, jobject thiz, jlong function) {
    Task *task = (Task *) (intptr_t) function;
    task->run(env, task->op);
    free(task);
}
