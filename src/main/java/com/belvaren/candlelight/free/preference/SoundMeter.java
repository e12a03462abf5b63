/*
 * start does nothing while already recording. A failed setup releases the recorder, so the meter
 * stays stopped and reads 0, and stop releases it so that a later start can record again.
 */
package com.belvaren.candlelight.free.preference;

import android.media.MediaRecorder;

/**
 * Reads the microphone's loudness for blow detection. The recording itself goes to /dev/null.
 */
public class SoundMeter {

	/** Peak amplitude per unit read: full scale (32767) reads about 13, above the threshold of 12. */
	private static final double AMPLITUDE_SCALE = 2500.0;

	private MediaRecorder mRecorder = null;

	public void start() {
		if (mRecorder != null)
			return;
		mRecorder = new MediaRecorder();
		try {
			// MediaRecorder needs the source, then the format, then the encoder and file before
			// prepare; any other order throws and ends in the catch below.
			mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
			mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			mRecorder.setOutputFile("/dev/null");
			mRecorder.prepare();
			mRecorder.start();
		} catch (Exception e) {
			// No microphone, or no permission to record: the meter stays stopped and reads 0.
			e.printStackTrace();
			mRecorder.release();
			mRecorder = null;
		}
	}

	public void stop() {
		if (mRecorder != null) {
			mRecorder.stop();
			mRecorder.release();
			mRecorder = null;
		}
	}

	/** The peak since the last call, scaled; 0 while stopped. */
	public double getAmplitude() {
		if (mRecorder != null)
			return mRecorder.getMaxAmplitude() / AMPLITUDE_SCALE;
		return 0;
	}
}
