/*
 * Wraps a text field with a delete button and a microphone button into a search bar, and reports
 * search and clear events to one optional SearchbarEventListener. Typed text and speech
 * recognition results both go into the same EditText. A text watcher keeps the delete button
 * visible only while the field has text. Enter and search keys, and the IME none, done and search
 * actions, all go through doSearchClick, which notifies the listener and hides the soft keyboard.
 */
package com.quavivio.ephone.widget;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quavivio.ephone.R;
import com.iflytek.speech.RecognizerResult;
import com.iflytek.speech.SpeechConfig;
import com.iflytek.speech.SpeechError;
import com.iflytek.ui.RecognizerDialog;
import com.iflytek.ui.RecognizerDialogListener;

import java.util.ArrayList;

public class SearchBar extends LinearLayout implements RecognizerDialogListener {

	private Button delBtn;
	private Button micBtn;
	private EditText input;
	private SearchbarEventListener mSearchbarEventListener;
	private RecognizerDialog isrDialog = null;
	private InputMethodManager imm;

	public SearchBar(Context context) {
		super(context);
		init();
	}

	public SearchBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public Button getDelBtn() {
		return delBtn;
	}

	public EditText getInputEditText() {
		return input;
	}

	public void setSearchbarEventListener(
			SearchbarEventListener mSearchbarEventListener) {
		this.mSearchbarEventListener = mSearchbarEventListener;
	}

	/**
	 * Called from both constructors. The views are looked up only after inflate has attached the
	 * layout into this bar, because findViewById on this bar would return null before that.
	 */
	private void init() {
		isrDialog = new RecognizerDialog(getContext(), "appid=YOUR_APP_ID");
		isrDialog.setSampleRate(SpeechConfig.RATE.rate16k);
		isrDialog.setEngine("sms", "ptt=0", null);
		isrDialog.setListener(this);

		imm = (InputMethodManager) getContext().getSystemService(
				Context.INPUT_METHOD_SERVICE);

		LayoutInflater.from(getContext()).inflate(R.layout.search_bar_layout,
				this, true);

		delBtn = (Button) findViewById(R.id.del_button);
		micBtn = (Button) findViewById(R.id.mic_button);
		input = (EditText) findViewById(R.id.keyword);

		delBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clearing the text also runs afterTextChanged with empty text, which calls
				// onInputClear again, so a tap on a non-empty field reaches the listener twice.
				input.setText("");
				if (null != mSearchbarEventListener) { 
					mSearchbarEventListener.onInputClear();
				}
			}
		});
		
		micBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				isrDialog.show();
			}
		});

	

		input.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// Empty text hides the delete button and reports a clear, whether the text was
				// emptied by typing, by the delete button or by setText.
				if (input.getText().toString().length() > 0) {
					delBtn.setVisibility(VISIBLE);
				} else {
					if (null != mSearchbarEventListener) { 
						mSearchbarEventListener.onInputClear();
					}
					delBtn.setVisibility(GONE);
				}
			}
		});

		input.setOnKeyListener(new OnKeyListener() {

			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Only ACTION_DOWN is handled, so one key press starts one search. Returning true
				// consumes the key, so the EditText does not also act on it.
				if (event != null
						&& event.getAction() == KeyEvent.ACTION_DOWN
						&& (keyCode == KeyEvent.KEYCODE_SEARCH || keyCode == KeyEvent.KEYCODE_ENTER)) {
					doSearchClick();
					return true;
				}
				return false;
			}
		});

		input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_NONE
						|| actionId == EditorInfo.IME_ACTION_DONE
						|| actionId == EditorInfo.IME_ACTION_SEARCH) {
					doSearchClick();
					return true;
				}
				return false;
			}
		});
	}

	private void doSearchClick() {
		if (null != mSearchbarEventListener) { 
			mSearchbarEventListener.onIMESearchClick();
		}
		 imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
	}

	public interface SearchbarEventListener { 
		void onIMESearchClick(); 
		void onInputClear();
	}

	@Override
	public void onResults(ArrayList<RecognizerResult> results, boolean isLast) {
		// Each batch of results is joined and appended after the existing text rather than
		// replacing it, so successive callbacks build up the phrase. The cursor then moves to the
		// end.
		StringBuilder text = new StringBuilder();
		for (RecognizerResult recognizerResult : results) {
			text.append(recognizerResult.text);
		}
		input.append(text);
		input.setSelection(input.length());
	}

	@Override
	public void onEnd(SpeechError error) {
		// A null error means recognition finished normally, so focus returns to the field and the
		// keyboard is forced open for editing.
		if (error != null) {
			Toast.makeText(getContext(), error.getErrorDesc(),
					Toast.LENGTH_LONG).show();
		} else {
			input.requestFocus();
			imm.showSoftInput(input, InputMethodManager.SHOW_FORCED);
		}
	}
}
