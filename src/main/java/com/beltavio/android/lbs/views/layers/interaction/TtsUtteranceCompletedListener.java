package com.beltavio.android.lbs.views.layers.interaction;

import android.speech.tts.TextToSpeech;

/** Implementation detail of the TTS interface in InfoScreenLayout. */
class TtsUtteranceCompletedListener implements TextToSpeech.OnUtteranceCompletedListener {
	/** Handle to the corresponding TtsInitListener which is notified when an utterance is completed. */
	final InfoScreenLayout.TtsInitListener ttsInitListener;

	TtsUtteranceCompletedListener(InfoScreenLayout.TtsInitListener ttsInitListener) { this.ttsInitListener = ttsInitListener; }

	@Override
	public void onUtteranceCompleted(String utteranceId) {
		// Locks the same object that waiting threads use, so clearing the flag and notifyAll are
		// seen together.
		synchronized (ttsInitListener) {
			ttsInitListener.synthesizeInProgress = false;
			ttsInitListener.notifyAll();
		}
	}
}
