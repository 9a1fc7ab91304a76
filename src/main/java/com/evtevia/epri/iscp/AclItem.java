package com.evtevia.epri.iscp;

import java.net.InetAddress;

/**
 * One tunnelled service: the remote address/port (mAddr1:mPort1) reached through the local
 * loopback port (mAddr2:mPort2).
 */
class AclItem {
	InetAddress mAddr1;
	InetAddress mAddr2;
	int mPort1;
	int mPort2;
}
