/*
 * Hosts two fragments in one container, a message list and the user's comment list, and switches
 * between them by hiding and showing rather than replacing. A "PATH" extra of "Path/Comment" opens
 * the comment tab, both at creation and when a new intent arrives. Opening the screen resets
 * EPhoneApp.newCommentCount to 0.
 */
package com.quavivio.ephone;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.quavivio.ephone.util.UiCommon;

/**
 * 短信，评论...
 * 
 */
public class MessageActivity extends ExFragmentActivity implements
		View.OnClickListener {
	private MessageListContent mMessageListFragment;
	private MyCommentListContent mMyCommentListFragment;

	private TextView itemMsg;
	private TextView itemCmt;
	private ImageView cmtSign;
	private ImageView msgSign;
	private Button backBtn;
	
	private static final String MESSAGE = "message";
	private static final String COMMENT = "comment";
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		UiCommon.INSTANCE.restoreInstanceState(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_message);
		initLayout();
		// The new comment count is cleared as soon as the screen opens, whichever tab is shown
		// first.
		EPhoneApp.newCommentCount = 0;
		mMessageListFragment = new MessageListContent();
		mMyCommentListFragment = new MyCommentListContent();
		// Fragments with these tags exist only when the manager has restored them after
		// recreation. In that case the fresh instances made above are replaced by the restored
		// ones, so duplicates are never added.
		if (getSupportFragmentManager().findFragmentByTag(MESSAGE) == null) {

			FragmentTransaction ft = getSupportFragmentManager()
					.beginTransaction();
			ft.add(R.id.fragment_container, mMessageListFragment, MESSAGE);
			ft.add(R.id.fragment_container, mMyCommentListFragment, COMMENT);
			// Any other value, or no extra, shows the message tab first.
			String path = getIntent().getStringExtra("PATH");
			if("Path/Comment".equals(path)){
				cmtSign.setVisibility(View.VISIBLE);
				msgSign.setVisibility(View.GONE);
				ft.show(mMyCommentListFragment);
				ft.hide(mMessageListFragment);
			}else{
				ft.hide(mMyCommentListFragment);
				ft.show(mMessageListFragment);
			}
			ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
			ft.commit();
		} else {
			mMessageListFragment = (MessageListContent) getSupportFragmentManager()
					.findFragmentByTag(MESSAGE);
			mMyCommentListFragment = (MyCommentListContent) getSupportFragmentManager()
					.findFragmentByTag(COMMENT);
		}
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		String path = intent.getStringExtra("PATH");
		// For a comment path, the count is cleared and the comment fragment is reloaded, with
		// setFirstLoad called before serviceReady. Other paths leave the current tab unchanged.
		if("Path/Comment".equals(path)){
			EPhoneApp.newCommentCount = 0;
			mMyCommentListFragment.setFirstLoad();
			mMyCommentListFragment.serviceReady();
		}
		super.onNewIntent(intent);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// UiCommon's own state is saved here and restored in onCreate before the layout is built.
		UiCommon.INSTANCE.saveInstanceState(outState);
	}

	private void initLayout() {
		itemMsg = (TextView) findViewById(R.id.item_message);
		itemMsg.setOnClickListener(this);
		itemCmt = (TextView) findViewById(R.id.item_comment);
		itemCmt.setOnClickListener(this);
		backBtn = (Button) findViewById(R.id.back_button);
		backBtn.setOnClickListener(this);
		cmtSign = (ImageView) findViewById(R.id.cmtSign);
		msgSign = (ImageView) findViewById(R.id.msgSign);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		FragmentTransaction ft;
		switch (v.getId()) {

		case R.id.back_button:
			finish();
			break;

		case R.id.item_message:
			// The indicator images mark the active tab; exactly one is left visible after each
			// switch.
			msgSign.setVisibility(View.VISIBLE);
			cmtSign.setVisibility(View.GONE);
			ft = getSupportFragmentManager().beginTransaction();
			// Hide and show keep both fragments attached, so each keeps its state while the user
			// switches tabs.
			ft.hide(mMyCommentListFragment);
			ft.show(mMessageListFragment);
			ft.commit();
			break;

		case R.id.item_comment:
			cmtSign.setVisibility(View.VISIBLE);
			msgSign.setVisibility(View.GONE);
			ft = getSupportFragmentManager().beginTransaction();
			ft.show(mMyCommentListFragment);
			ft.hide(mMessageListFragment);
			ft.commit();
			break;

		default:
			break;
		}

	}

}
