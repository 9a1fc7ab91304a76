/*
 * Part of the native stand-ins for the vendor libraries libiscp-android.so and libProxyService.so
 * (see iscp.c and proxyservice.c): loopback sockets and a two-way byte relay between two sockets.
 * Only 127.0.0.1 is ever bound or connected to.
 */
#include "relay.h"

#include <arpa/inet.h>
#include <errno.h>
#include <netinet/in.h>
#include <poll.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <unistd.h>

#define MAX_RELAYS 64

static pthread_mutex_t relays_lock = PTHREAD_MUTEX_INITIALIZER;
static int relays[MAX_RELAYS * 2];

static struct sockaddr_in loopback(int port) {
    struct sockaddr_in a;
    memset(&a, 0, sizeof a);
    a.sin_family = AF_INET;
    a.sin_port = htons((unsigned short) port);
    a.sin_addr.s_addr = htonl(INADDR_LOOPBACK);
    return a;
}

int relay_listen(int *port) {
    struct sockaddr_in a = loopback(*port);
    socklen_t len = sizeof a;
    int one = 1;
    int fd = socket(AF_INET, SOCK_STREAM | SOCK_CLOEXEC, 0);
    if (fd < 0) return -1;
    setsockopt(fd, SOL_SOCKET, SO_REUSEADDR, &one, sizeof one);
    if (bind(fd, (struct sockaddr *) &a, sizeof a) < 0 || listen(fd, 16) < 0
            || getsockname(fd, (struct sockaddr *) &a, &len) < 0) {
        close(fd);
        return -1;
    }
    *port = ntohs(a.sin_port);
    return fd;
}

int relay_connect(int port) {
    struct sockaddr_in a = loopback(port);
    int fd = socket(AF_INET, SOCK_STREAM | SOCK_CLOEXEC, 0);
    if (fd < 0) return -1;
    if (connect(fd, (struct sockaddr *) &a, sizeof a) < 0) {
        close(fd);
        return -1;
    }
    return fd;
}

int relay_write_all(int fd, const char *buf, int len) {
    while (len > 0) {
        ssize_t n = send(fd, buf, (size_t) len, MSG_NOSIGNAL);
        if (n < 0 && errno == EINTR) continue;
        if (n <= 0) return -1;
        buf += n;
        len -= (int) n;
    }
    return 0;
}

static void track(int a, int b, int add) {
    int i;
    pthread_mutex_lock(&relays_lock);
    for (i = 0; i < MAX_RELAYS * 2; i += 2) {
        if (add && relays[i] == 0 && relays[i + 1] == 0) {
            relays[i] = a + 1;
            relays[i + 1] = b + 1;
            break;
        }
        if (!add && relays[i] == a + 1 && relays[i + 1] == b + 1) {
            relays[i] = relays[i + 1] = 0;
            break;
        }
    }
    pthread_mutex_unlock(&relays_lock);
}

void relay_pipe(int a, int b) {
    struct pollfd p[2];
    char buf[8192];
    track(a, b, 1);
    p[0].fd = a;
    p[1].fd = b;
    p[0].events = p[1].events = POLLIN;
    for (;;) {
        int i;
        if (poll(p, 2, -1) < 0) {
            if (errno == EINTR) continue;
            break;
        }
        for (i = 0; i < 2; i++) {
            if (p[i].revents & (POLLIN | POLLHUP | POLLERR)) {
                ssize_t n = recv(p[i].fd, buf, sizeof buf, 0);
                if (n <= 0 || relay_write_all(p[1 - i].fd, buf, (int) n) < 0) goto done;
            }
        }
    }
done:
    track(a, b, 0);
    close(a);
    close(b);
}

static void *pipe_thread(void *arg) {
    int *fds = arg;
    relay_pipe(fds[0], fds[1]);
    free(fds);
    return NULL;
}

void relay_start(int a, int b) {
    pthread_t t;
    int *fds = malloc(2 * sizeof(int));
    fds[0] = a;
    fds[1] = b;
    if (pthread_create(&t, NULL, pipe_thread, fds) != 0) {
        free(fds);
        close(a);
        close(b);
        return;
    }
    pthread_detach(t);
}

void relay_close_all(void) {
    int i;
    pthread_mutex_lock(&relays_lock);
    for (i = 0; i < MAX_RELAYS * 2; i++) {
        if (relays[i]) shutdown(relays[i] - 1, SHUT_RDWR);
    }
    pthread_mutex_unlock(&relays_lock);
}
