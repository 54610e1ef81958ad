package net.ot24.sip.media;

/**
 * The record/playback side of a call. AudioThread only keeps a Listener and calls nothing on it, so
 * neither type has members.
 */
public class AudioDevice {
	public interface Listener {
	}
}
