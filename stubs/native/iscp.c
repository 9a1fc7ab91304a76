/*
 * Stand-in for the vendor ISCP tunnel library libiscp-android.so: the natives of
 * com.evtevia.epri.iscp.ProxySocketImplFactory (connectIscpServer, disconnectIscpServer).
 *
 * It opens no tunnel and never connects to the gateway "ip:port" it is given. connectIscpServer
 * sets mStatus to connecting, checks that the CA file is a PEM certificate with client.p12 beside
 * it and that "ip:port" has a port 1..65535, then, for each entry of the Java system property
 * iscp.acl ("ip:port=127.0.0.1:P;..."), opens a listener on a free 127.0.0.1 port that relays to
 * 127.0.0.1:P and reports it with onAclItem(ip, port, "127.0.0.1", listenerPort). Then mStatus is
 * connected, onLog("<ip:port> connect successfully") and 0. A failure sets mStatus to not
 * connected, logs "<ip:port> connect stopped: <reason>", calls onStop and returns -1.
 * disconnectIscpServer closes the listeners and relays, then calls onStop.
 * Callbacks are made only on the calling Java thread; the relay threads make no JNI call.
 */
#include <jni.h>

#include <errno.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <unistd.h>

#include "relay.h"

#define MAX_ACL 16

static pthread_mutex_t acl_lock = PTHREAD_MUTEX_INITIALIZER;
static int listeners[MAX_ACL];
static int n_listeners;

struct tunnel {
    int fd;
    int target;
};

static void *accept_loop(void *arg) {
    struct tunnel t = *(struct tunnel *) arg;
    free(arg);
    for (;;) {
        int c = accept(t.fd, NULL, NULL);
        int s;
        if (c < 0 && errno == EINTR) continue;
        if (c < 0) break;
        s = relay_connect(t.target);
        if (s < 0) {
            close(c);
            continue;
        }
        relay_start(c, s);
    }
    close(t.fd);
    return NULL;
}

static void close_listeners(void) {
    int i;
    pthread_mutex_lock(&acl_lock);
    for (i = 0; i < n_listeners; i++) shutdown(listeners[i], SHUT_RDWR);
    n_listeners = 0;
    pthread_mutex_unlock(&acl_lock);
}

/* a listener on a free loopback port relaying to 127.0.0.1:target; its port, or -1 */
static int open_tunnel(int target) {
    int port = 0;
    pthread_t th;
    struct tunnel *t;
    int fd = relay_listen(&port);
    if (fd < 0) return -1;
    t = malloc(sizeof *t);
    t->fd = fd;
    t->target = target;
    pthread_mutex_lock(&acl_lock);
    if (n_listeners == MAX_ACL || pthread_create(&th, NULL, accept_loop, t) != 0) {
        pthread_mutex_unlock(&acl_lock);
        free(t);
        close(fd);
        return -1;
    }
    listeners[n_listeners++] = fd;
    pthread_mutex_unlock(&acl_lock);
    pthread_detach(th);
    return port;
}

/* "host:port" with port 1..65535: the host into host (size len), the port; -1 if malformed */
static int split_host_port(const char *text, char *host, size_t len) {
    const char *colon = strrchr(text, ':');
    char *end;
    long port;
    if (colon == NULL || colon == text || (size_t) (colon - text) >= len) return -1;
    port = strtol(colon + 1, &end, 10);
    if (*end != '\0' || colon[1] == '\0' || port < 1 || port > 65535) return -1;
    memcpy(host, text, (size_t) (colon - text));
    host[colon - text] = '\0';
    return (int) port;
}

static void set_status(JNIEnv *env, jobject self, int status) {
    jclass cls = (*env)->GetObjectClass(env, self);
    (*env)->SetIntField(env, self, (*env)->GetFieldID(env, cls, "mStatus", "I"), status);
}

static void call_on_log(JNIEnv *env, jobject self, const char *text) {
    jclass cls = (*env)->GetObjectClass(env, self);
    jstring s = (*env)->NewStringUTF(env, text);
    (*env)->CallVoidMethod(env, self, (*env)->GetMethodID(env, cls, "onLog", "(Ljava/lang/String;)V"), s);
    (*env)->DeleteLocalRef(env, s);
}

static void call_on_stop(JNIEnv *env, jobject self) {
    jclass cls = (*env)->GetObjectClass(env, self);
    (*env)->CallVoidMethod(env, self, (*env)->GetMethodID(env, cls, "onStop", "()V"));
}

static jint fail(JNIEnv *env, jobject self, const char *target, const char *reason) {
    char text[512];
    close_listeners();
    relay_close_all();
    if ((*env)->ExceptionCheck(env)) return -1;
    set_status(env, self, 0);
    snprintf(text, sizeof text, "%s connect stopped: %s", target, reason);
    call_on_log(env, self, text);
    if (!(*env)->ExceptionCheck(env)) call_on_stop(env, self);
    return -1;
}

static int readable(const char *path, const char *starts) {
    char head[64] = "";
    FILE *f = fopen(path, "rb");
    size_t n;
    if (f == NULL) return 0;
    n = fread(head, 1, sizeof head - 1, f);
    fclose(f);
    head[n] = '\0';
    return n > 0 && strncmp(head, starts, strlen(starts)) == 0;
}

/* the value of System.getProperty(name) as a malloc'd string, or NULL */
static char *system_property(JNIEnv *env, const char *name) {
    jclass sys = (*env)->FindClass(env, "java/lang/System");
    jmethodID get = (*env)->GetStaticMethodID(env, sys, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
    jstring key = (*env)->NewStringUTF(env, name);
    jstring value = (jstring) (*env)->CallStaticObjectMethod(env, sys, get, key);
    const char *chars;
    char *copy;
    if (value == NULL) return NULL;
    chars = (*env)->GetStringUTFChars(env, value, NULL);
    copy = strdup(chars);
    (*env)->ReleaseStringUTFChars(env, value, chars);
    return copy;
}

JNIEXPORT jint JNICALL Java_com_evtevia_epri_iscp_ProxySocketImplFactory_connectIscpServer(
        JNIEnv *env, jobject self, jstring jca, jstring jaddr) {
    char ca[1024], p12[1100], target[256], host[256], connected[300];
    char *acl, *entry, *save = NULL;
    const char *chars;
    char *slash;

    set_status(env, self, 1);
    chars = jaddr ? (*env)->GetStringUTFChars(env, jaddr, NULL) : NULL;
    snprintf(target, sizeof target, "%s", chars ? chars : "null");
    if (chars) (*env)->ReleaseStringUTFChars(env, jaddr, chars);
    chars = jca ? (*env)->GetStringUTFChars(env, jca, NULL) : NULL;
    snprintf(ca, sizeof ca, "%s", chars ? chars : "");
    if (chars) (*env)->ReleaseStringUTFChars(env, jca, chars);

    if (!readable(ca, "-----BEGIN CERTIFICATE-----")) return fail(env, self, target, "no CA certificate");
    snprintf(p12, sizeof p12, "%s", ca);
    slash = strrchr(p12, '/');
    snprintf(slash ? slash + 1 : p12, sizeof p12 - (size_t) (slash ? slash + 1 - p12 : 0), "client.p12");
    if (!readable(p12, "")) return fail(env, self, target, "no client.p12");
    if (split_host_port(target, host, sizeof host) < 0) return fail(env, self, target, "bad server address");

    /* the gateway is not contacted: the tunnelled services come from the iscp.acl setting */
    acl = system_property(env, "iscp.acl");
    for (entry = acl ? strtok_r(acl, ";", &save) : NULL; entry; entry = strtok_r(NULL, ";", &save)) {
        char remote[256], local[256], rhost[256], lhost[256];
        char *eq = strchr(entry, '=');
        int rport, lport, port;
        jstring jr, jl;
        if (eq == NULL || (size_t) (eq - entry) >= sizeof remote) {
            free(acl);
            return fail(env, self, target, "bad iscp.acl entry");
        }
        memcpy(remote, entry, (size_t) (eq - entry));
        remote[eq - entry] = '\0';
        snprintf(local, sizeof local, "%s", eq + 1);
        rport = split_host_port(remote, rhost, sizeof rhost);
        lport = split_host_port(local, lhost, sizeof lhost);
        if (rport < 0 || lport < 0 || strcmp(lhost, "127.0.0.1") != 0) {
            free(acl);
            return fail(env, self, target, "bad iscp.acl entry");
        }
        port = open_tunnel(lport);
        if (port < 0) {
            free(acl);
            return fail(env, self, target, "no local port");
        }
        jr = (*env)->NewStringUTF(env, rhost);
        jl = (*env)->NewStringUTF(env, "127.0.0.1");
        (*env)->CallVoidMethod(env, self, (*env)->GetMethodID(env, (*env)->GetObjectClass(env, self),
                "onAclItem", "(Ljava/lang/String;ILjava/lang/String;I)V"), jr, rport, jl, port);
        (*env)->DeleteLocalRef(env, jr);
        (*env)->DeleteLocalRef(env, jl);
        if ((*env)->ExceptionCheck(env)) {
            free(acl);
            return fail(env, self, target, "onAclItem failed");
        }
    }
    free(acl);

    set_status(env, self, 2);
    snprintf(connected, sizeof connected, "%s connect successfully", target);
    call_on_log(env, self, connected);
    return 0;
}

JNIEXPORT void JNICALL Java_com_evtevia_epri_iscp_ProxySocketImplFactory_disconnectIscpServer(
        JNIEnv *env, jobject self) {
    close_listeners();
    relay_close_all();
    call_on_stop(env, self);
}
