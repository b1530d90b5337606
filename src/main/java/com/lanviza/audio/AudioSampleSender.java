package com.lanviza.audio;

import android.util.Log;

import com.lanviza.AppConstants;
import com.lanviza.AudioSample;
import com.lanviza.core.SessionHost;
import com.lanviza.engine.Session;
import com.lanviza.library.http.RequestParams;
import com.lanviza.e.network.CollectorConfig;

import java.io.ByteArrayInputStream;
import java.io.IOException;

/**
 * Uploads recorded audio samples to the session's collector, numbering each upload with a counter
 * shared by every instance.
 */
public class AudioSampleSender {
	private SessionHost host;
	private static int sequence = 0;

	public AudioSampleSender(SessionHost host) { 
		this.host = host;
	}

	public void sendSample(AudioSample audioSample) {

		Log.i(AppConstants.TAG, "Sending audio sample");
		
		Session session = host.getSession();
		// Samples arriving before the session, uploader and collector all exist are dropped, and
		// the sequence number is not advanced for them.
		if (session == null || host.getRestClient() == null || session.getEndpoint() == null) {
			Log.i(AppConstants.TAG, "Session hasn't been initialized yet, discarding audio buffer");
			return;
		}

		try {

			RequestParams params = new RequestParams();

			params.put("sessionToken", session.getSessionToken());
			params.put("seq", String.valueOf(sequence));
			params.put("timestamp", String.valueOf(audioSample.getTimestamp()));

			params.putStream("samples", new ByteArrayInputStream(
					audioSample.toWavFile()));

			// Configuration
			params.put("channels", String.valueOf(audioSample.getChannels()));
			params.put("source", String.valueOf(audioSample.getSource()));
			params.put("bitsPerSample", String.valueOf(audioSample.getBitsPerSample()));
			params.put("sampleRate", String.valueOf(audioSample.getSampleRate()));
			params.put("recordedSampleRate", String.valueOf(audioSample.getSampleRate()));
			
			Log.d(AppConstants.TAG, "Audio parameters " + params);

			// The counter advances only after every parameter was built without an IOException, so
			// a failed sample does not use up a number.
			sequence += 1;
			
			// Send data
			CollectorConfig c = session.getEndpoint();
			
			if (c != null) {
				c.sendFile(params, null);
			}

		} catch (IOException e) {
			e.printStackTrace();
		}

	}

}
