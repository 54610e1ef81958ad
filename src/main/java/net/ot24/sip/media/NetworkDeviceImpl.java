/*
 * Owns the UDP socket, which is bound at construction to an ephemeral port on the wildcard
 * address, along with the remote address. connect only records that address, and close releases
 * both.
 */
package net.ot24.sip.media;

import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;

class NetworkDeviceImpl {
	DatagramSocket mSocket;
	InetSocketAddress mRemoteAddr;

	public NetworkDeviceImpl() {
		try {
			create();
		} catch (SocketException e) {
			throw new RuntimeException(e);
		}
	}

	void create() throws SocketException {
		mSocket = new DatagramSocket(null);
		mSocket.bind(null);
	}

	public void connect(String remoteHost, int remotePort) {
		mRemoteAddr = new InetSocketAddress(remoteHost, remotePort);
	}

	public int getLocalPort() {
		return mSocket.getLocalPort();
	}

	public void close() {
		mSocket.close();
		mSocket = null;
		mRemoteAddr = null;
	}
}
