/*
 * Stand-in for the vendor web proxy library libProxyService.so: the natives of
 * com.evtevia.epri.iscp.WebViewProxyService (polipoproxyStart, polipoproxyStop, polipoproxySetAcl).
 *
 * An HTTP proxy on 127.0.0.1:8123. polipoproxySetAcl keeps the tunnel list as the Java side
 * builds it ("<host>/<ip>:<port>|<localport>;" per item). A proxy request for an ip:port in that
 * list ("GET http://ip:port/... " or "CONNECT ip:port") is relayed to 127.0.0.1:<localport>;
 * "GET /polipo/config" answers 200 with the list; anything else answers 502 (the stand-in reaches
 * nothing beyond loopback). After polipoproxyStop the proxy answers its next request with 200 and
 * closes (the Java side sends GET /polipo/config? right after the stop). No JNI call is made off
 * the calling thread.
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

#define PROXY_PORT 8123

static pthread_mutex_t acl_lock = PTHREAD_MUTEX_INITIALIZER;
static char acl[4096];
static volatile int stop_requested;

static void answer(int fd, const char *status, const char *body) {
    char head[256];
    snprintf(head, sizeof head, "HTTP/1.0 %s\r\nContent-Type: text/plain\r\nContent-Length: %d\r\n"
            "Connection: close\r\n\r\n", status, (int) strlen(body));
    relay_write_all(fd, head, (int) strlen(head));
    relay_write_all(fd, body, (int) strlen(body));
}

/* the local port the ACL gives for "ip:port", or -1 */
static int lookup(const char *hostport) {
    char copy[sizeof acl];
    char *item, *save = NULL;
    int found = -1;
    pthread_mutex_lock(&acl_lock);
    snprintf(copy, sizeof copy, "%s", acl);
    pthread_mutex_unlock(&acl_lock);
    for (item = strtok_r(copy, ";", &save); item && found < 0; item = strtok_r(NULL, ";", &save)) {
        char *slash = strrchr(item, '/');
        char *bar = strchr(item, '|');
        char *key = slash ? slash + 1 : item;
        if (bar == NULL || bar < key) continue;
        *bar = '\0';
        if (strcmp(key, hostport) == 0) found = atoi(bar + 1);
    }
    return found;
}

/* reads a request head; its length, or -1 */
static int read_head(int fd, char *buf, int size) {
    int len = 0;
    while (len < size - 1) {
        ssize_t n = recv(fd, buf + len, (size_t) (size - 1 - len), 0);
        if (n <= 0) return -1;
        len += (int) n;
        buf[len] = '\0';
        if (strstr(buf, "\r\n\r\n")) return len;
    }
    return len;
}

static void *serve(void *arg) {
    int fd = (int) (long) arg;
    char buf[8192], method[16], uri[2048], hostport[2048];
    int len = read_head(fd, buf, sizeof buf);
    int port, up;
    if (len < 0 || sscanf(buf, "%15s %2047s", method, uri) != 2) {
        close(fd);
        return NULL;
    }
    if (strncmp(uri, "/polipo/config", 14) == 0) {
        char copy[sizeof acl + 2];
        pthread_mutex_lock(&acl_lock);
        snprintf(copy, sizeof copy, "%s\n", acl);
        pthread_mutex_unlock(&acl_lock);
        answer(fd, "200 OK", copy);
        close(fd);
        return NULL;
    }
    if (strcmp(method, "CONNECT") == 0) {
        snprintf(hostport, sizeof hostport, "%s", uri);
    } else if (strncmp(uri, "http://", 7) == 0) {
        size_t n = strcspn(uri + 7, "/?#");
        snprintf(hostport, sizeof hostport, "%.*s%s", (int) n, uri + 7, memchr(uri + 7, ':', n) ? "" : ":80");
    } else {
        hostport[0] = '\0';
    }
    port = lookup(hostport);
    up = port > 0 ? relay_connect(port) : -1;
    if (up < 0) {
        answer(fd, "502 Bad Gateway", "not in the tunnel list\n");
        close(fd);
        return NULL;
    }
    if (strcmp(method, "CONNECT") == 0) {
        const char *ok = "HTTP/1.0 200 Connection established\r\n\r\n";
        char *rest = strstr(buf, "\r\n\r\n");
        relay_write_all(fd, ok, (int) strlen(ok));
        if (rest) relay_write_all(up, rest + 4, len - (int) (rest + 4 - buf));
    } else {
        relay_write_all(up, buf, len);
    }
    relay_pipe(fd, up);
    return NULL;
}

static void *accept_loop(void *arg) {
    int listener = (int) (long) arg;
    for (;;) {
        pthread_t t;
        int c = accept(listener, NULL, NULL);
        if (c < 0 && errno == EINTR) continue;
        if (c < 0) break;
        if (stop_requested) {
            char buf[8192];
            close(listener);
            read_head(c, buf, sizeof buf);
            answer(c, "200 OK", "stopped\n");
            close(c);
            return NULL;
        }
        if (pthread_create(&t, NULL, serve, (void *) (long) c) != 0) {
            close(c);
            continue;
        }
        pthread_detach(t);
    }
    close(listener);
    return NULL;
}

JNIEXPORT jint JNICALL Java_com_evtevia_epri_iscp_WebViewProxyService_polipoproxyStart(JNIEnv *env, jobject self) {
    pthread_t t;
    int port = PROXY_PORT;
    int listener = relay_listen(&port);
    if (listener < 0) return -1;
    stop_requested = 0;
    if (pthread_create(&t, NULL, accept_loop, (void *) (long) listener) != 0) {
        close(listener);
        return -1;
    }
    pthread_detach(t);
    return 0;
}

JNIEXPORT void JNICALL Java_com_evtevia_epri_iscp_WebViewProxyService_polipoproxyStop(JNIEnv *env, jobject self) {
    stop_requested = 1;
}

JNIEXPORT void JNICALL Java_com_evtevia_epri_iscp_WebViewProxyService_polipoproxySetAcl(JNIEnv *env, jobject self,
        jstring jacl) {
    const char *chars = jacl ? (*env)->GetStringUTFChars(env, jacl, NULL) : NULL;
    pthread_mutex_lock(&acl_lock);
    snprintf(acl, sizeof acl, "%s", chars ? chars : "");
    pthread_mutex_unlock(&acl_lock);
    if (chars) (*env)->ReleaseStringUTFChars(env, jacl, chars);
}
