package com.lanviza;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * One recorded piece of PCM audio with its format.
 */
public class AudioSample {

	private final long timestamp;
	private final byte[] pcm;
	private final int channels;
	private final int source;
	private final int bitsPerSample;
	private final int sampleRate;

	/**
	 * @param timestamp     time of the recording, in milliseconds.
	 * @param pcm           raw little-endian PCM samples.
	 * @param channels      number of channels.
	 * @param source        audio source the samples came from.
	 * @param bitsPerSample bits of one sample of one channel.
	 * @param sampleRate    samples per second.
	 */
	public AudioSample(long timestamp, byte[] pcm, int channels, int source, int bitsPerSample, int sampleRate) {
		this.timestamp = timestamp;
		this.pcm = pcm;
		this.channels = channels;
		this.source = source;
		this.bitsPerSample = bitsPerSample;
		this.sampleRate = sampleRate;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public int getChannels() {
		return channels;
	}

	public int getSource() {
		return source;
	}

	public int getBitsPerSample() {
		return bitsPerSample;
	}

	public int getSampleRate() {
		return sampleRate;
	}

	/**
	 * Returns the samples as a WAV file: a 44-byte RIFF header followed by the PCM data.
	 */
	public byte[] toWavFile() throws IOException {
		// A null pcm gives a header-only file of 44 bytes whose data length is 0.
		int dataLength = pcm != null ? pcm.length : 0;
		// blockAlign is the number of bytes in one frame across all channels. For example, 2
		// channels at 16 bits give 4 bytes, and at 44100 Hz byteRate is 176400.
		int blockAlign = channels * bitsPerSample / 8;
		int byteRate = sampleRate * blockAlign;

		ByteArrayOutputStream out = new ByteArrayOutputStream(44 + dataLength);
		out.write(new byte[]{'R', 'I', 'F', 'F'});
		// The RIFF size counts everything after this field: "WAVE" (4), the fmt chunk header and
		// body (8 + 16) and the data header (8) make 36, plus the data. For example, 1000 data
		// bytes give 1036.
		writeInt(out, 36 + dataLength);
		out.write(new byte[]{'W', 'A', 'V', 'E'});
		out.write(new byte[]{'f', 'm', 't', ' '});
		// For plain PCM the fmt body is 16 bytes long.
		writeInt(out, 16);
		writeShort(out, 1); // PCM
		writeShort(out, channels);
		writeInt(out, sampleRate);
		writeInt(out, byteRate);
		writeShort(out, blockAlign);
		writeShort(out, bitsPerSample);
		out.write(new byte[]{'d', 'a', 't', 'a'});
		writeInt(out, dataLength);
		if (dataLength > 0) {
			out.write(pcm);
		}
		return out.toByteArray();
	}

	/**
	 * RIFF stores numbers little-endian, so the low byte is written first.
	 */
	private static void writeInt(ByteArrayOutputStream out, int value) {
		out.write(value & 0xff);
		out.write((value >> 8) & 0xff);
		out.write((value >> 16) & 0xff);
		out.write((value >> 24) & 0xff);
	}

	private static void writeShort(ByteArrayOutputStream out, int value) {
		out.write(value & 0xff);
		out.write((value >> 8) & 0xff);
	}
}
