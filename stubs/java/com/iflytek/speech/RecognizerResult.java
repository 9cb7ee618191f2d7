// Stand-in for the iFlytek speech SDK's RecognizerResult, written for this project.
package com.iflytek.speech;

public class RecognizerResult {
	public String text;
}
