/*
 * Shows a collapsible list with one row per entry of the default_weibo_bind_types array, each
 * loaded by WeiboDatabaseImpl for EPhoneApp.uid or filled in as an unbound placeholder. The host
 * activity must implement OnWeiboShareSelectedListener. onAttach stores it, and the list is passed
 * to it after every load and every share toggle. Tapping a bound row flips its isShare flag, saves
 * it and adjusts shareNum. Tapping an unbound row starts an authorize activity with request code
 * 20, and a successful result reloads the whole list. The header button fades the list in or out
 * and shows the share count while the list is hidden.
 */
package com.quavivio.ephone.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quavivio.ephone.EPhoneApp;
import com.quavivio.ephone.R;
import com.quavivio.ephone.adapter.WeiboBindListAdapter;
import com.quavivio.ephone.bean.AccessToken;
import com.quavivio.ephone.db.WeiboDatabaseImpl;
import com.quavivio.ephone.util.UiCommon;
import com.quavivio.ephone.weibo.SinaAuthorizeActivity;
import com.quavivio.ephone.weibo.TencentAuthorizeActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class WeiboBindFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener {
    private static final String TAG = WeiboBindFragment.class.getSimpleName();

    private RelativeLayout weiboBindBtn;
    private TextView weiboBindTv;
    private ListView weiboBindListView;

    private WeiboDatabaseImpl weiboDatabaseImpl;
    private ArrayList<AccessToken> weiboBindList;
    private WeiboBindListAdapter weiboBindListAdapter;

    private LayoutAnimationController controller;
    private Animation inAnimation;
    private Animation outAnimation;
    private AlphaAnimationListener alphaAnimationListener;

    /**
     * Counts rows with both isBind and isShare true. initialize recomputes it, onItemClick adjusts
     * it by one, and onClick shows it in weiboBindTv when the list collapses.
     */
    private int shareNum;

    /**
     * Set in onAttach and first used in onCreate, which the fragment lifecycle runs afterwards.
     */
    private OnWeiboShareSelectedListener mListener;

    // 声明一个接口
    public interface OnWeiboShareSelectedListener {
        // 传递微博绑定和选择信息的接口方法
        public void onWeiboShareSelected(ArrayList<AccessToken> weiboBindList);
    }

    public void onAttach(Activity activity) {
        Log.i(TAG, "onAttach()：" + getClass().getSimpleName());
        super.onAttach(activity);
        try {
            // 在父类Activity中，实例化接口变量
            mListener = (OnWeiboShareSelectedListener) activity;
        } catch (ClassCastException e) {
            // 父类Activity没有实现这些接口时，丢出异常
            throw new ClassCastException(activity.toString()
                    + " must implement OnWeiboShareSelectedListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, "onCreate()：" + getClass().getSimpleName());
        super.onCreate(savedInstanceState);

        weiboDatabaseImpl = new WeiboDatabaseImpl(getActivity());

        // The set pairs a 50 ms fade-in with a 100 ms slide down from one row height above. The
        // controller's 0.5 delay is a fraction of the set's 100 ms length, so each row starts
        // about 50 ms after the previous one; the third row starts at about 100 ms.
        AnimationSet set = new AnimationSet(true);

        //ListView列表项动画效果
        Animation animation = new AlphaAnimation(0.0f, 1.0f);
        animation.setDuration(50);
        set.addAnimation(animation);

        animation = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
                0.0f, Animation.RELATIVE_TO_SELF, -1.0f,
                Animation.RELATIVE_TO_SELF, 0.0f);
        animation.setDuration(100);
        set.addAnimation(animation);
        //ListView的item全部动画效果控制器
        controller = new LayoutAnimationController(set, 0.5f);

        // Only the fade-out needs a listener, because the view stays visible after an animation
        // ends and the listener is what sets it to GONE. The fade-in needs none, because onClick
        // makes the list visible before starting it.
        alphaAnimationListener = new AlphaAnimationListener();
        inAnimation = new AlphaAnimation(0, 1);
        inAnimation.setDuration(300);
        outAnimation = new AlphaAnimation(1, 0);
        outAnimation.setDuration(300);
        outAnimation.setAnimationListener(alphaAnimationListener);

        // The same list instance is passed on every call, so the host keeps seeing later changes
        // to its rows.
        initialize();
        
        mListener.onWeiboShareSelected(weiboBindList);
    }

    private void initialize() {
        // The list is cleared and reused rather than replaced, because the adapter made in
        // onCreateView holds this exact instance.
        if (weiboBindList == null) {
            weiboBindList = new ArrayList<AccessToken>();
        } else {
            weiboBindList.clear();
        }
        
        // Reset before counting so a reload does not add to the old total.
        shareNum = 0;
        List<String> types = Arrays.asList(getResources().getStringArray(
                R.array.default_weibo_bind_types));
        for (String t : types) {
            AccessToken at = weiboDatabaseImpl
                    .getAccessToken(EPhoneApp.uid, t);
            
            // With no stored token, an unbound, unshared placeholder still gives the type a row,
            // and tapping it starts authorization.
            if (at == null) {
                at = new AccessToken();
                at.userID = EPhoneApp.uid;
                at.type = t;
                at.isBind = false;
                at.isShare = false;
            } else {
                // Bind state comes from UiCommon's check, not from the stored flag, and sharing
                // survives only while still bound. A token stored with isShare true that fails the
                // check ends with isShare false and is not counted.
                at.isBind = UiCommon.INSTANCE.checkWeiboBind(at);
                at.isShare = at.isBind && at.isShare;
                if (at.isShare) {
                    shareNum++;
                }
            }
            
            weiboBindList.add(at);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i(TAG, "onCreateView()：" + getClass().getSimpleName());
        View view = inflater.inflate(R.layout.weibo_bind_fragment, container, false);
        weiboBindBtn = (RelativeLayout) view.findViewById(R.id.weiboBindBtn);
        weiboBindBtn.setOnClickListener(this);
        weiboBindTv = (TextView) view.findViewById(R.id.weiboBindTv);

        weiboBindListView = (ListView) view.findViewById(R.id.weiboBindListView);
        // 去掉拖动ListView时天蓝色背景
        weiboBindListView.setFadingEdgeLength(0);
        // 把ListView的Cache的颜色设置为透明色
        weiboBindListView.setCacheColorHint(0);
        // 让ListView的Selector透明
        weiboBindListView.setSelector(new ColorDrawable(0));
        // 去掉分割线
        weiboBindListView.setDividerHeight(0);
        weiboBindListView.setOnItemClickListener(this);
        // Setting the controller here makes the rows play the staggered entry when they are first
        // laid out.
        weiboBindListView.setLayoutAnimation(controller);
        // The adapter wraps weiboBindList itself, so every change to it is followed by
        // notifyDataSetChanged.
        weiboBindListAdapter = new WeiboBindListAdapter(getActivity(), weiboBindList);
        weiboBindListView.setAdapter(weiboBindListAdapter);
        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i(TAG, "onActivityResult()：" + getClass().getSimpleName());
        // Code 20 matches the request in onItemClick. Only RESULT_OK together with a true success
        // extra reloads from the database, which re-derives bind state and shareNum before the
        // adapter and host are refreshed.
        if (resultCode == Activity.RESULT_OK && requestCode == 20) {
            if (data.getBooleanExtra("com.quavivio.ephone.WEIBO_BIND_SUCCESS", false)) {
                initialize();
                weiboBindListAdapter.notifyDataSetChanged();
                mListener.onWeiboShareSelected(weiboBindList);
            }
        }
    }

    class AlphaAnimationListener implements Animation.AnimationListener {

        @Override
        public void onAnimationEnd(Animation animation) {
            // Collapses the list once the fade-out finishes.
            if (weiboBindListView.getVisibility() == View.VISIBLE) {
                weiboBindListView.setVisibility(View.GONE);
            }
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }

        @Override
        public void onAnimationStart(Animation animation) {

        }
    }

    public void onClick(View view) {
        int viewid = view.getId();
        if (viewid == R.id.weiboBindBtn) {
            // When the list is visible, the fade-out starts and the listener hides the list at its
            // end. The count is written only when positive; with zero, the label keeps the empty
            // text set on expand.
            if (weiboBindListView.getVisibility() == View.VISIBLE) {
                weiboBindListView.startAnimation(outAnimation);
                if (shareNum > 0) {
                    weiboBindTv.setText(String.valueOf(shareNum));
                }
            } else if (weiboBindListView.getVisibility() == View.GONE) {
                // The list must be visible before the fade-in can show. Setting the controller
                // again re-arms the staggered row animation for this expand.
                weiboBindListView.setVisibility(View.VISIBLE);
                weiboBindListView.startAnimation(inAnimation);
                weiboBindListView.setLayoutAnimation(controller);
                weiboBindTv.setText("");
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (weiboBindList != null && weiboBindList.size() > 0) {
            AccessToken at = weiboBindList.get(position);
            // Bound row: sharing toggles, and the count moves with it. For example, with shareNum
            // 1, tapping a bound unshared row makes it shared and shareNum 2. The change is saved,
            // shown, then passed to the host.
            if (at.isBind) {
                at.isShare = !at.isShare;
                if (at.isShare) {
                    shareNum++;
                } else {
                    shareNum--;
                }
                weiboDatabaseImpl.updateAccessToken(at);
                weiboBindListAdapter.notifyDataSetChanged();
                mListener.onWeiboShareSelected(weiboBindList);
            } else {
                // Unbound row: the authorize activity is picked by type "S" or "Q", and the result
                // returns to onActivityResult under code 20.
                Intent intent = new Intent();
                if (at.type.equals("S")) {
                    intent.setClass(getActivity(), SinaAuthorizeActivity.class);
                } else if (at.type.equals("Q")) {
                    intent.setClass(getActivity(), TencentAuthorizeActivity.class);
                }
                startActivityForResult(intent, 20);
            }
        }
    }
}
