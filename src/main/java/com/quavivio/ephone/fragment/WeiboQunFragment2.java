/*
 * Works like the plain group drop-down, but the resting title is set by the caller, through the
 * constructor or setTitle. The title is saved in onSaveInstanceState and restored in onCreateView
 * when the framework recreates the fragment through the no-argument constructor. A selected
 * group's bare name replaces the title, deselecting restores it, and cancelSelect lets the host
 * clear the selection from outside. The host activity must implement this class's own
 * OnWeiboQunClickListener. Views, popup and service binding follow the same lifecycle order:
 * button in onCreateView, popup and binding in onActivityCreated, teardown in onDestroyView and
 * onDestroy.
 */
package com.quavivio.ephone.fragment;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.quavivio.ephone.R;
import com.quavivio.ephone.adapter.WeiboQunListAdapter;
import com.quavivio.ephone.bean.WeiboQun;
import com.quavivio.ephone.bean.WeiboQunList;
import com.quavivio.ephone.service.Result;
import com.quavivio.ephone.service.ServiceAdapter;

import java.util.ArrayList;

public class WeiboQunFragment2 extends Fragment implements ServiceAdapter.ServiceAdapterCallback, View.OnClickListener,
        AdapterView.OnItemClickListener {

    private static final String TAG = WeiboQunFragment2.class.getSimpleName();
    
    private TextView weiboQunTitleTv;
    private ImageView weiboQunArrowIv;
    private LinearLayout weiboQunBtn;

    private TextView weiboQunHeadTv;
    private ListView weiboQunListView;
    private PopupWindow weiboQunPop;
    
    /**
     * Text shown when no group is selected. It is kept across recreation under the "title" key.
     */
    private String title;
    private ArrayList<WeiboQun> weiboQunList;
    private WeiboQunListAdapter weiboQunListAdapter;
    
    private OnWeiboQunClickListener mListener;
    
    private ServiceAdapter mServiceAdapter;
    
    /**
     * Writes straight to weiboQunTitleTv, so it can only be called after onCreateView.
     */
    public void setTitle(String title) {
        this.title = title;
        weiboQunTitleTv.setText(title);
    }

    public String getTitle() {
        return title;
    }

    /**
     * Supplies the title up front. A framework re-creation uses the no-argument constructor
     * instead, so the title then comes from the saved state.
     */
    public WeiboQunFragment2(String title) {
        this.title = title;
    }
    
    /**
     * Needed so the framework can re-create the fragment. title stays null until onCreateView
     * reads the saved bundle.
     */
    public WeiboQunFragment2() {
        super();
    }

    // 声明一个接口
    public interface OnWeiboQunClickListener {
        // 传递微群点击的接口方法
        public void onWeiboQunClick(WeiboQun weiboQun);
    }

    public void onAttach(Activity activity) {
        Log.i(TAG, "onAttach()：" + getClass().getSimpleName());
        super.onAttach(activity);
        try {
            // 在父类Activity中，实例化接口变量
            mListener = (OnWeiboQunClickListener) activity;
        } catch (ClassCastException e) {
            // 父类Activity没有实现这些接口时，丢出异常
            throw new ClassCastException(activity.toString()
                    + " must implement OnWeiboQunClickListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        Log.i(TAG, "onCreateView()：" + getClass().getSimpleName());
        View view = inflater.inflate(R.layout.weibo_qun_fragment2, container, false);
        weiboQunBtn = (LinearLayout) view.findViewById(R.id.weiboQunBtn);
        weiboQunTitleTv = (TextView) view.findViewById(R.id.weiboQunTitleTv);
        weiboQunArrowIv = (ImageView) view.findViewById(R.id.weiboQunArrowIv);
        weiboQunBtn.setOnClickListener(this);
        // A title from the constructor or setTitle takes priority. For example, after a
        // re-creation title is null, and a bundle holding "title" fills it in.
        if (title == null && savedInstanceState != null) {
            title = savedInstanceState.getString("title");
        }
        weiboQunTitleTv.setText(title);
        weiboQunArrowIv.setImageResource(R.drawable.weibo_qun_arrow_down);
        return view;
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Log.i(TAG, "onCreateView()：" + getClass().getSimpleName());
        super.onActivityCreated(savedInstanceState);
        // 获取LayoutInflater实例
        LayoutInflater layoutInflater = (LayoutInflater) getActivity().getBaseContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View weiboQunPopView = layoutInflater.inflate(R.layout.weibo_qun_pop, null);
        weiboQunHeadTv = (TextView) weiboQunPopView.findViewById(R.id.weiboQunHeadTv);
        weiboQunListView = (ListView) weiboQunPopView.findViewById(R.id.weiboQunListView);

        // The popup header is fixed text and does not follow title.
        weiboQunHeadTv.setText("@我的微群");
        
        // 去掉拖动ListView时天蓝色的背景色
        weiboQunListView.setFadingEdgeLength(0);
        // 把ListView的Cache的颜色设置为透明色
        weiboQunListView.setCacheColorHint(0);
        // 让ListView的Selector透明
        weiboQunListView.setSelector(new ColorDrawable(0));
        // 去掉分割线
        weiboQunListView.setDividerHeight(0);
        
        // Starts empty and is owned by the adapter. callback appends to it in place.
        weiboQunList = new ArrayList<WeiboQun>();
        weiboQunListAdapter = new WeiboQunListAdapter(getActivity(), weiboQunList);
        weiboQunListView.setAdapter(weiboQunListAdapter);
        weiboQunListView.setOnItemClickListener(this);

        // 创建PopupWindow对象
        weiboQunPop = new PopupWindow(weiboQunPopView, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // 设置空背景
        weiboQunPop.setBackgroundDrawable(new BitmapDrawable(getResources()));
        // 打开外部触摸事件
        weiboQunPop.setOutsideTouchable(true);
        // 设置能够获取到焦点
        weiboQunPop.setFocusable(true);
        // 设置消失监听，在消失时改变箭头方向
        weiboQunPop.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                weiboQunArrowIv.setImageResource(R.drawable.weibo_qun_arrow_down);
            }
        });

        // Bound only after the list and adapter exist, since serviceReady and callback use them.
        mServiceAdapter = new ServiceAdapter(getActivity(), this);
        //Bind Service
        mServiceAdapter.doBindService();
    }

    @Override
    public void onDestroyView() {
        // Closes an open popup before the views it drops down from go away.
        if (weiboQunPop != null && weiboQunPop.isShowing()) {
            weiboQunPop.dismiss();
        }
        super.onDestroyView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreateView when the fragment is recreated.
        outState.putString("title", title);
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "onDestroy()：" + getClass().getSimpleName());
        // Null when onActivityCreated never ran.
        if (mServiceAdapter != null) {
            mServiceAdapter.doUnbindService();
        }
        super.onDestroy();
    }

    @Override
    public void serviceReady() {
        // Runs once the service is bound. The groups come back through callback with requestType
        // 1049.
        mServiceAdapter.getWeiboQunList();
    }

    @Override
    public void callback(int messageId, Result result) {
        // arg2 of -1 shows a network error toast. A 1049 reply with an object appends its groups
        // and refreshes, a 1049 reply with none shows a failure toast, and other types are
        // ignored.
        if (result != null) {
            if (result.arg2 == -1) {
                Toast.makeText(getActivity(), "网路异常，请重试！", Toast.LENGTH_SHORT).show();
            } else {
                if (result.requestType == 1049) {
                    if (result.obj != null) {
                        WeiboQunList wql = (WeiboQunList) result.obj;
                        ArrayList<WeiboQun> weiboQuns = wql.weiboQunList;
                        
                        weiboQunList.addAll(weiboQuns);
                        weiboQunListAdapter.notifyDataSetChanged();
                        
                    } else {
                        Toast.makeText(getActivity(), "获取微群失败", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
    }

    /**
     * Restores the resting title even when the list is empty, then clears every row's selection
     * and closes the popup. It uses views from onCreateView and onActivityCreated, and unlike
     * onItemClick it does not notify mListener.
     */
    public void cancelSelect() {
        weiboQunTitleTv.setText(title);
        
        if (weiboQunList == null || weiboQunList.size() <= 0) {
            return;
        }
        int len = weiboQunList.size();
        for (int i = 0; i < len; i++) {
            WeiboQun weiboQun = weiboQunList.get(i);
            weiboQun.isSelected = false;
        }
        weiboQunListAdapter.notifyDataSetChanged();
        weiboQunPop.dismiss();
    }
    
    @Override
    public void onClick(View view) {
        int viewId = view.getId();
        if (viewId == R.id.weiboQunBtn) {
            // Toggles the popup. The dismiss listener also resets the arrow when an outside tap
            // closes it.
            if (weiboQunPop.isShowing()) {
                weiboQunArrowIv.setImageResource(R.drawable.weibo_qun_arrow_down);
                weiboQunPop.dismiss();
            } else {
                weiboQunArrowIv.setImageResource(R.drawable.weibo_qun_arrow_up);
                weiboQunPop.showAsDropDown(view);
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (weiboQunList == null || weiboQunList.size() <= 0) {
            return;
        }
        int len = weiboQunList.size();
        // Single selection: the tapped row flips, and every other row is cleared. With row 0
        // selected, tapping row 2 selects only row 2; tapping row 2 again selects none.
        for (int i = 0; i < len; i++) {
            WeiboQun weiboQun = weiboQunList.get(i);
            if (position == i) {
                weiboQun.isSelected = !weiboQun.isSelected;
            } else {
                weiboQun.isSelected = false;
            }
        }
        weiboQunListAdapter.notifyDataSetChanged();
        weiboQunPop.dismiss();
        WeiboQun weiboQun = weiboQunList.get(position);
        if (weiboQun.isSelected) {
            // Shows the bare group name. Deselecting falls back to title, which may be null if it
            // was never set or restored.
            weiboQunTitleTv.setText(weiboQun.name);
        } else {
            weiboQunTitleTv.setText(title);
        }
        // The tapped group is passed even when deselected, so the host must check isSelected.
        if (mListener != null) {
            mListener.onWeiboQunClick(weiboQun);
        }
    }

}
