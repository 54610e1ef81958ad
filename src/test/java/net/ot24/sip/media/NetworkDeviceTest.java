/*
 * Sends 20-byte frames over loopback UDP to NetworkDevice and reads them back in order. Two
 * devices can talk to each other, or a raw socket can play the peer with hand-built RTP packets so
 * the test picks the sequence numbers. create() returns the local port, and start() is given the
 * peer's host and port.
 */
package net.ot24.sip.media;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// Robolectric: the receive thread sets its priority through android.os.Process.
@RunWith(RobolectricTestRunner.class)
public class NetworkDeviceTest {
	NetworkDevice mA = new NetworkDevice();
	NetworkDevice mB = new NetworkDevice();
	DatagramSocket mRaw;

	@After
	public void tearDown() {
		mA.close();
		mB.close();
		if (mRaw != null) {
			mRaw.close();
		}
	}

	/**
	 * Every byte is n, so a frame read back shows which one it was.
	 */
	static byte[] frame(int n) {
		byte[] f = new byte[20];
		Arrays.fill(f, (byte) n);
		return f;
	}

	/** Waits for play-out to start (all packets were sent before), then reads the first frame. */
	static void assertFirst(NetworkDevice device, int n) throws InterruptedException {
		byte[] out = new byte[20];
		Thread.sleep(200);
		// Polls for up to about 5 s, 20 ms apart, for the first frame.
		for (int i = 0; i < 250 && !device.receive(out); i++) {
			Thread.sleep(20);
		}
		assertArrayEquals(frame(n), out);
	}

	static void assertNext(NetworkDevice device, int n) {
		byte[] out = new byte[20];
		assertTrue(device.receive(out));
		assertArrayEquals(frame(n), out);
	}

	/**
	 * Builds a 12-byte RTP header: 0x80 is version 2, with the marker bit clear and payload type
	 * 18. The sequence number goes big-endian into bytes 2–3 and the low 16 bits of seq*160 into
	 * bytes 6–7. For example, seq 0xffff gives timestamp 10485600 (0x9FFF60), so bytes 6–7 are
	 * 0xFF 0x60. Bytes 4–5 and the SSRC stay zero.
	 */
	void sendRtp(int port, int seq, int n) throws Exception {
		byte[] p = new byte[12 + 20];
		p[0] = (byte) 0x80;
		p[1] = 18;
		p[2] = (byte) (seq >> 8);
		p[3] = (byte) seq;
		p[6] = (byte) (seq * 160 >> 8);
		p[7] = (byte) (seq * 160);
		System.arraycopy(frame(n), 0, p, 12, 20);
		mRaw.send(new DatagramPacket(p, p.length, InetAddress.getLoopbackAddress(), port));
	}

	@Test
	public void devicesExchangeFrames() throws Exception {
		// Each device is started with the other's port.
		int portA = mA.create();
		int portB = mB.create();
		mA.start("127.0.0.1", portB);
		mB.start("127.0.0.1", portA);
		for (int n = 1; n <= 3; n++) {
			mA.send(frame(n));
			mB.send(frame(10 + n));
		}

		assertFirst(mB, 1);
		assertNext(mB, 2);
		assertNext(mB, 3);
		// Only three frames were sent, so a fourth read returns false.
		assertFalse(mB.receive(new byte[20]));
		assertFirst(mA, 11);
		assertNext(mA, 12);
		assertNext(mA, 13);
	}

	@Test
	public void outOfOrderPacketsPlayInOrderAndALostOneReadsFalse() throws Exception {
		// The raw socket binds any free loopback port, and mB is started toward it as its peer.
		mRaw = new DatagramSocket(0, InetAddress.getLoopbackAddress());
		int port = mB.create();
		mB.start("127.0.0.1", mRaw.getLocalPort());
		// Sequence numbers 0xfffe, 0xffff, 0, (1 lost), 2, 3 sent out of order across the wrap.
		sendRtp(port, 0xfffe, 1);
		sendRtp(port, 0, 3);
		sendRtp(port, 0xffff, 2);
		sendRtp(port, 3, 6);
		sendRtp(port, 2, 5);

		assertFirst(mB, 1);
		assertNext(mB, 2);
		assertNext(mB, 3);
		// Sequence 1 was never sent, so its slot reads false, and then 2 and 3 play on.
		assertFalse(mB.receive(new byte[20]));
		assertNext(mB, 5);
		assertNext(mB, 6);

		// A new stream far from the old one plays from its own first packet.
		for (int n = 7; n <= 9; n++) {
			// Sequence numbers 30007–30009 are far from the previous 3, which makes this a new
			// stream.
			sendRtp(port, 30000 + n, n);
		}
		assertFirst(mB, 7);
		assertNext(mB, 8);
		assertNext(mB, 9);
	}
}
