/*
 * Part of the native stand-ins for the vendor libraries libiscp-android.so and libProxyService.so
 * (see iscp.c and proxyservice.c): loopback sockets and a two-way byte relay between two sockets.
 */
#ifndef ISCP_RELAY_H
#define ISCP_RELAY_H

/* a listening socket on 127.0.0.1 at the given port (0: any free port, written back); -1 on failure */
int relay_listen(int *port);
/* a socket connected to 127.0.0.1:port; -1 on failure */
int relay_connect(int port);
/* copies bytes both ways between a and b until one side closes, then closes both (blocks) */
void relay_pipe(int a, int b);
/* the same on a new detached thread */
void relay_start(int a, int b);
/* ends every relay running in this library */
void relay_close_all(void);
/* writes all of buf; -1 on failure */
int relay_write_all(int fd, const char *buf, int len);

#endif
