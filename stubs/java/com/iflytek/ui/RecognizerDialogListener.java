// Stand-in for the iFlytek speech SDK's RecognizerDialogListener, written for this project.
package com.iflytek.ui;

import com.iflytek.speech.RecognizerResult;
import com.iflytek.speech.SpeechError;
import java.util.ArrayList;

public interface RecognizerDialogListener {
	void onResults(ArrayList<RecognizerResult> results, boolean isLast);

	/** error is null on success. */
	void onEnd(SpeechError error);
}
