package net.ot24.audio;

import java.util.Arrays;

/**
 * Jitter buffer of 20-byte frames, ordered by the 16-bit RTP sequence number. The caller holds the
 * lock (synchronized on the buffer) and calls tick() once after every get().
 */
public class Jitbuf {
	static final int FRAME = 20;
	// Frames held ahead of the play-out point (320 ms); a packet farther away starts a new stream.
	static final int SLOTS = 16;
	// Frames buffered before play-out starts or resumes (60 ms).
	static final int PREFILL = 3;

	final byte[][] mFrames = new byte[SLOTS][FRAME];
	final boolean[] mHave = new boolean[SLOTS];
	int mCount;
	int mNext;
	boolean mAnchored;
	boolean mPlaying;

	/**
	 * A new, empty buffer; NetworkDevice asks for one on each start().
	 */
	public static Jitbuf getInstance() {
		return new Jitbuf();
	}

	public void put(byte[] frame, int timestamp, int seq) {
		int d = (short) (seq - mNext);
		if (!mAnchored || d < -SLOTS || d >= SLOTS) {
			// The first packet, or one of a new stream: start over at it.
			Arrays.fill(mHave, false);
			mCount = 0;
			mPlaying = false;
			mAnchored = true;
			mNext = seq;
		} else if (d < 0) {
			// Already played or skipped.
			return;
		}
		int i = seq & (SLOTS - 1);
		if (!mHave[i]) {
			System.arraycopy(frame, 0, mFrames[i], 0, FRAME);
			mHave[i] = true;
			if (++mCount >= PREFILL) {
				mPlaying = true;
			}
		}
	}

	/**
	 * Copies the frame at the play-out point and returns 20, or returns 0 when it is missing or
	 * play-out has not started.
	 */
	public int get(byte[] out) {
		int i = mNext & (SLOTS - 1);
		if (!mPlaying || !mHave[i]) {
			return 0;
		}
		System.arraycopy(mFrames[i], 0, out, 0, FRAME);
		return FRAME;
	}

	/**
	 * Moves the play-out point one frame on. When the buffer runs empty it waits there for PREFILL
	 * frames again.
	 */
	public void tick() {
		if (!mPlaying) {
			return;
		}
		int i = mNext & (SLOTS - 1);
		if (mHave[i]) {
			mHave[i] = false;
			mCount--;
		}
		mNext++;
		if (mCount == 0) {
			mPlaying = false;
		}
	}
}
