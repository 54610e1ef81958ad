/*
 * Exchanges fixed-size RTP packets over one UDP socket, each made of a 12-byte header and a
 * 20-byte payload. start records the remote address, builds the sender and starts a background
 * thread that feeds incoming frames into a shared jitter buffer. send builds and sends one packet
 * on the caller's thread, and receive takes one frame out of that buffer, so both need start to
 * have run first.
 */
package net.ot24.sip.media;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.SocketException;

import net.ot24.audio.Jitbuf;
import net.ot24.util.Random;

public class NetworkDevice {
	NetworkDeviceImpl mDevice = new NetworkDeviceImpl();

	public int create() {
		return mDevice.getLocalPort();
	}

	RtpSendThread mSendThread;
	RtpRecvThread mRecvThread;

	public void start(String remoteHost, int remotePort) {
		mDevice.connect(remoteHost, remotePort);
		mSendThread = new RtpSendThread(mDevice);
		mRecvThread = new RtpRecvThread(mDevice);
		mRecvThread.start();
	}

	public void close() {
		if (mSendThread != null) {
			mSendThread = null;
		}
		if (mRecvThread != null) {
			mRecvThread.close();
			mRecvThread = null;
		}
		if (mDevice != null) {
			mDevice.close();
			mDevice = null;
		}
	}

	public boolean receive(byte[] data) {
		// True only when jitterGet returns 20, the payload size used throughout this class.
		return (mRecvThread.jitterGet(data) == 20);
	}

	public void send(byte[] data) throws IOException {
		mSendThread.send(data);
	}

	class RtpRecvThread extends NetThread {
		public RtpRecvThread(NetworkDeviceImpl device) {
			super(device);
		}

		DatagramPacket mUdpPacket;
		byte[] mRecvBuf;

		/**
		 * Runs from the NetThread constructor, before this class's field initializers. The fields
		 * set here have no initializers, so these values are kept, and mPayload is filled in
		 * afterwards.
		 */
		public void onCreate() {
			try {
				mRecvBuf = new byte[12 + 20];
				mUdpPacket = new DatagramPacket(mRecvBuf, mRecvBuf.length,
						mDevice.mRemoteAddr);
			} catch (IllegalArgumentException e) {
				throw new RuntimeException(e);
			}
			mJit = Jitbuf.getInstance();
		}

		public void onStart() {
			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);
		}

		Jitbuf mJit;

		/**
		 * Reads one frame and advances the buffer under the same lock that put uses, so the
		 * receive thread cannot insert a frame midway through.
		 */
		public int jitterGet(byte[] data) {
			synchronized (mJit) {
				int ret = mJit.get(data);
				mJit.tick();
				return ret;
			}
		}

		public void onRun() throws Exception {
			receive();
		}

		byte[] mPayload = new byte[20];
		void receive() throws IOException {
			// The 100 ms timeout lets the loop recheck running when no packets arrive. A timeout
			// or any other IOException just skips this round.
			mDevice.mSocket.setSoTimeout(100);
			try {
				mUdpPacket.setData(mRecvBuf);
				mDevice.mSocket.receive(mUdpPacket);
			} catch (IOException e) {
				return;
			}
			// Packets of any other length are dropped.
			if (mUdpPacket.getLength() == 12 + 20) {
				byte[] buffer = mUdpPacket.getData();

				int timestamp = ((buffer[4] & 0xff) << 24)
						| ((buffer[5] & 0xff) << 16) | ((buffer[6] & 0xff) << 8)
						| (buffer[7] & 0xff);

				// The short cast makes sequence numbers signed, e.g. bytes 0xFF 0xFF give -1.
				int seq = (short) (((buffer[2] & 0xff) << 8) | (buffer[3] & 0xff));
				System.arraycopy(buffer, 12, mPayload, 0, 20);

				synchronized (mJit) {
					mJit.put(mPayload, timestamp, seq);
				}

			}
		}

		public void onDestroy() {
			mUdpPacket = null;
		}
	}

	class RtpSendThread {
		public RtpSendThread(NetworkDeviceImpl device) {
			mDevice = device;
			onCreate();
		}

		DatagramPacket mUdpPacket;
		NetworkDeviceImpl mDevice;
		byte[] mRtp;

		public void onCreate() {
			try {
				mUdpPacket = new DatagramPacket(new byte[1], 1, mDevice.mRemoteAddr);
			} catch (IllegalArgumentException e) {
				throw new RuntimeException(e);
			}
			prepareRtp();
		}

		short mSeqNum = 0;
		int mTimestamp = 0;
		int mSsrc = 0;

		/**
		 * Draws positive starting values by retrying, so the sequence number ends up in 1..32767.
		 * Byte 0 holds the version bits, byte 1 the payload type and bytes 8 to 11 the SSRC in
		 * big-endian order. Bytes 2 to 7 are filled for each packet in send.
		 */
		void prepareRtp() {
			while (mTimestamp <= 0) {
				mTimestamp = Random.nextInt();
			}
			while (mSeqNum <= 0) {
				mSeqNum = (short) Random.nextInt();
			}
			while (mSsrc <= 0) {
				mSsrc = Random.nextInt();
			}
			mRtp = new byte[12 + 20];
			mRtp[0] = (byte) (1 << 7); // version
			mRtp[1] = (byte) (18 & 0xff); // pt g729
			mRtp[8] = (byte) ((mSsrc & 0xff000000) >> 24);
			mRtp[9] = (byte) ((mSsrc & 0x00ff0000) >> 16);
			mRtp[10] = (byte) ((mSsrc & 0x0000ff00) >> 8);
			mRtp[11] = (byte) ((mSsrc & 0x000000ff));
		}

		/**
		 * Writes the sequence number and timestamp big-endian into bytes 2 to 7, copies the first
		 * 20 bytes of recAll after the header and sends the packet. With a null recAll nothing is
		 * sent, but both counters still advance, so the next packet carries numbers that reflect
		 * the skipped one.
		 */
		public void send(byte[] recAll) throws IOException {
			
			mRtp[2] = (byte) ((mSeqNum & 0xff00) >> 8);
			mRtp[3] = (byte) (mSeqNum & 0x00ff);
			mRtp[4] = (byte) ((mTimestamp & 0xff000000) >> 24);
			mRtp[5] = (byte) ((mTimestamp & 0x00ff0000) >> 16);
			mRtp[6] = (byte) ((mTimestamp & 0x0000ff00) >> 8);
			mRtp[7] = (byte) (mTimestamp & 0x000000ff);

			if (recAll != null) {
				System.arraycopy(recAll, 0, mRtp, 12, 20);
				mUdpPacket.setData(mRtp);
				mUdpPacket.setLength(mRtp.length);
				mDevice.mSocket.send(mUdpPacket);
			}
			mTimestamp += 160;
			// After 32767 the sequence number wraps to -32768, and its 16-bit pattern still goes
			// into the header unchanged.
			mSeqNum++;


		}
	}
}
