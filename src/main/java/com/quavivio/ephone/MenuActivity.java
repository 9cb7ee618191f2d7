/*
 * Runs the main menu. Each menu entry goes through checkLogin, which tests the static
 * EPhoneApp.me: when it is null, a prompt chosen by getLoginStr offers to open LoginActivity, and
 * otherwise the target screen starts. The header shows the nickname and a sign-out button only
 * when logged in. The header is refreshed in both onCreate and onRestart, so it updates after
 * returning from LoginActivity. Sign-out clears the saved user and the shared static fields, then
 * finishes.
 */
package com.quavivio.ephone;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.baidu.mapapi.GeoPoint;
import com.quavivio.ephone.util.CommonUtil;

public class MenuActivity extends ExActivity implements View.OnClickListener
{
    private View menu_my_weibo;
    private View menu_my_friends;
    private View menu_add_friends;
    private View menu_message;
    private View menu_friend_weiibo, menu_new_weibo;
    private View menu_setting;
    private View menu_about;

    private View backBtn;
    private View homeBtn;

    private TextView nickNameTv;
    private View signoutBtn;

    /**
     * These are map corners in microdegrees (degrees times 1,000,000). They become GeoPoints and
     * are passed on as degrees when the nearby-users screen opens.
     */
    private int bottomLeftLat;
    private int bottomLeftLng;
    private int topRightLat;
    private int topRightLng;

    /**
     * These keys only choose the prompt text in getLoginStr. They need to be distinct, not
     * consecutive.
     */
    private static final int LOGIN_MY_TWITTER = 1;
    private static final int LOGIN_MY_FRIENDS = 2;
    private static final int LOGIN_NEARBY_USER = 3;
    private static final int LOGIN_MESSAGE = 4;
    private static final int LOGIN_SETTING = 5;
    private static final int LOGIN_FRIEND_TWITTER = 9;
    private static final int LOGIN_PUBLIC_TWITTER = 10;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_menu);
        initlayout();
        // Logged in means me is set and the nickname is non-empty. If me is set but the nickname
        // is empty, the header shows the login prompt and the sign-out button is hidden.
        if (EPhoneApp.me != null && EPhoneApp.nickname != null && !"".equals(EPhoneApp.nickname))
        {
        	nickNameTv.setText(EPhoneApp.nickname);
        	signoutBtn.setVisibility(View.VISIBLE);
        }else{
            nickNameTv.setText("您尚未登录，点击登录");
            signoutBtn.setVisibility(View.GONE);
            
        }
    }

    @Override
	protected void onRestart() {
		// onCreate does not run again when coming back from a started activity. This repeat of the
		// header check lets a login or sign-out done elsewhere show up.
		if (EPhoneApp.me != null && EPhoneApp.nickname != null && !"".equals(EPhoneApp.nickname))
        {
        	nickNameTv.setText(EPhoneApp.nickname);
        	signoutBtn.setVisibility(View.VISIBLE);
        }else{
        	signoutBtn.setVisibility(View.GONE);
            nickNameTv.setText("您尚未登录，点击登录");
            
        }
		super.onRestart();
	}

	private void initlayout()
    {
        menu_my_weibo = findViewById(R.id.menu_my_weibo);
        menu_my_friends = findViewById(R.id.menu_my_friends);
        menu_add_friends = findViewById(R.id.menu_add_friends);
        menu_message = findViewById(R.id.menu_message);
        menu_friend_weiibo = findViewById(R.id.menu_friend_weiibo);
        menu_new_weibo = findViewById(R.id.menu_new_weibo);
        menu_setting = findViewById(R.id.menu_setting);
        menu_about = findViewById(R.id.menu_about);
        backBtn = findViewById(R.id.back_button);
        homeBtn = findViewById(R.id.homeBtn);
        
        signoutBtn = findViewById(R.id.signoutBtn);
        nickNameTv = (TextView)findViewById(R.id.nickNameTv);
        
        menu_my_weibo.setOnClickListener(this);
        menu_my_friends.setOnClickListener(this);
        menu_add_friends.setOnClickListener(this);
        menu_message.setOnClickListener(this);
        menu_friend_weiibo.setOnClickListener(this);
        menu_new_weibo.setOnClickListener(this);
        menu_setting.setOnClickListener(this);
        menu_about.setOnClickListener(this);
        signoutBtn.setOnClickListener(this);
        nickNameTv.setOnClickListener(this);
        backBtn.setOnClickListener(this);
        homeBtn.setOnClickListener(this);
    }

    /**
     * Maps a LOGIN_ key to the text of the dialog checkLogin shows. An unknown key returns "" and
     * gives an empty message.
     */
    private String getLoginStr(int type)
    {
        String str = "";
        switch (type)
        {
        case LOGIN_MY_TWITTER:
            str = "查看我的微博需要登录，是否现在登录？";
            break;
        case LOGIN_MY_FRIENDS:
            str = "查看我的好友需要登录，是否现在登录？";
            break;
        case LOGIN_NEARBY_USER:
            str = "添加好友需要登录，是否现在登录？";
            break;
        case LOGIN_MESSAGE:
            str = "查看消息需要登录，是否现在登录？";
            break;
        case LOGIN_SETTING:
            str = "设置信息需要登录，是否现在登录？";
            break;
        case LOGIN_FRIEND_TWITTER:
            str = "查看好友微博需要登录，是否现在登录？";
            break;
        case LOGIN_PUBLIC_TWITTER:
            str = "查看最新微博需要登录，是否现在登录？";
            break;
        }

        return str;
    }

    @Override
    public void onClick(View v)
    {
        // Back and home both just finish this screen.
        int id = v.getId();
        switch (id)
        {

            case R.id.back_button:
                finish();
                break;
            case R.id.homeBtn:
                finish();
                break;
        case R.id.menu_my_weibo:
            if (checkLogin(LOGIN_MY_TWITTER))
            {
                Intent i = new Intent(MenuActivity.this, MyTwitterActivity.class);
                startActivity(i);
            }
            break;
        case R.id.menu_my_friends:
            if (checkLogin(LOGIN_MY_FRIENDS))
            {
                Intent intent = new Intent(MenuActivity.this, MyFriendsActivity.class);
                startActivityForResult(intent, 1003);
            }
            break;
        case R.id.menu_add_friends:
            if (checkLogin(LOGIN_NEARBY_USER))
            {
                // GeoPoint takes latitude, then longitude, in microdegrees. Dividing by 1.E6 gives
                // degrees, e.g. 39915000 becomes 39.915, sent as four doubles under the
                // NEARBY_TWITTER keys.
                GeoPoint p1 = new GeoPoint(topRightLat, topRightLng);
                GeoPoint p2 = new GeoPoint(bottomLeftLat, bottomLeftLng);
                Bundle bundle = new Bundle();
                bundle.putDouble("com.quavivio.ephone.NEARBY_TWITTER_TOPRIGHTLNG", (double) p1.getLongitudeE6() / 1.E6);
                bundle.putDouble("com.quavivio.ephone.NEARBY_TWITTER_TOPRIGHTLAT", (double) p1.getLatitudeE6() / 1.E6);
                bundle.putDouble("com.quavivio.ephone.NEARBY_TWITTER_BTMLEFTLNG", (double) p2.getLongitudeE6() / 1.E6);
                bundle.putDouble("com.quavivio.ephone.NEARBY_TWITTER_BTMLEFTLAT", (double) p2.getLatitudeE6() / 1.E6);
                Intent intent = new Intent();
                intent.setClass(MenuActivity.this, NearbyUserActivity.class);
                intent.putExtras(bundle);
                startActivity(intent);
            }
            break;
        case R.id.menu_message:
            if (checkLogin(LOGIN_MESSAGE))
            {
                Intent i = new Intent(MenuActivity.this, MessageActivity.class);
                startActivity(i);
            }
            break;
        case R.id.menu_setting:
        	if (checkLogin(LOGIN_SETTING))
            {
        		startActivityForResult(new Intent(MenuActivity.this,SettingActivity.class), 1006);
                
            }
            break;
        case R.id.menu_friend_weiibo:
            if (checkLogin(LOGIN_FRIEND_TWITTER))
            {
                Bundle bundle = new Bundle();
                // Both weibo list entries open TwitterListActivity, told apart only by the
                // TWITTER_TYPE value, 2 here and 3 below.
                bundle.putInt("com.quavivio.ephone.TWITTER_TYPE", 2);
                Intent friendsWeiboIntent = new Intent();
                friendsWeiboIntent.setClass(MenuActivity.this, TwitterListActivity.class);
                friendsWeiboIntent.putExtras(bundle);
                startActivity(friendsWeiboIntent);
            }
            break;
        case R.id.menu_new_weibo:
            if (checkLogin(LOGIN_PUBLIC_TWITTER))
            {
                Bundle bundle = new Bundle();
                bundle.putInt("com.quavivio.ephone.TWITTER_TYPE", 3);
                Intent recentWeiboIntent = new Intent();
                recentWeiboIntent.setClass(MenuActivity.this, TwitterListActivity.class);
                recentWeiboIntent.putExtras(bundle);
                startActivity(recentWeiboIntent);
            }
            break;
        case R.id.nickNameTv:
        	// Tapping the nickname opens login only when no one is logged in. For a logged-in user
        	// the tap does nothing.
        	if (EPhoneApp.me == null) {
        		startActivityForResult(new Intent(MenuActivity.this,LoginActivity.class), 1002);				
			}        	
        	break;
        case R.id.signoutBtn:
        	// Sign-out removes the persisted user, clears the static user fields and the image
        	// memory cache, then returns RESULT_OK to the caller.
        	CommonUtil.deleteLastLoginedUser(MenuActivity.this);
        	EPhoneApp.uid=null;
        	EPhoneApp.me=null;
        	EPhoneApp.nickname=null;
        	EPhoneApp.imageCache1.clearMemCache();
        	
        	setResult(RESULT_OK);
        	finish();
        	break;
        }
    }

    private int type;

    /**
     * Returns true at once for a logged-in user. Otherwise it shows the prompt and returns false,
     * so the caller starts nothing now, and after logging in the user must tap the entry again.
     * The login button opens LoginActivity with request code 1002; cancel only closes the prompt.
     */
    private boolean checkLogin(int type)
    {
        boolean bol = false;
        if (EPhoneApp.me == null)
        {
            this.type = type;
            AlertDialog dialog = new AlertDialog.Builder(this)
                    .setTitle("提示")
                    .setMessage(getLoginStr(type))
                    .setPositiveButton("登录", new DialogInterface.OnClickListener()
                        {

                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                            	startActivityForResult(new Intent(MenuActivity.this,LoginActivity.class), 1002);
                            }
                        }).setNegativeButton("取消", new DialogInterface.OnClickListener()
                    {

                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            dialog.dismiss();
                        }
                    }).create();
            dialog.show();
        }
        else
        {
            bol = true;
        }

        return bol;
    }

}
