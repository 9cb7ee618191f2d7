// Stand-in for the iFlytek speech SDK's SpeechError, written for this project.
package com.iflytek.speech;

public class SpeechError {
	private final String desc;

	public SpeechError(String desc) {
		this.desc = desc;
	}

	public String getErrorDesc() {
		return desc;
	}
}
