/*
 * Shows public-transit route plans as an expandable list. Each group row gives the index,
 * first→last line titles and total distance of one plan. Its single child builds a step-by-step
 * list at draw time by chaining walk segments (`MKRoute`) and ride segments (`MKLine`) from the
 * plan start, matching coordinates exactly. The child ends with a map button, which puts the plan
 * in `EPhoneApp.mkTransitRoutePlan` and opens `BusRouteMapActivity`.
 */
package com.quavivio.ephone.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.mapapi.MKLine;
import com.baidu.mapapi.MKPoiInfo;
import com.baidu.mapapi.MKRoute;
import com.baidu.mapapi.MKTransitRoutePlan;
import com.quavivio.ephone.BusRouteMapActivity;
import com.quavivio.ephone.EPhoneApp;
import com.quavivio.ephone.R;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class BusRouteListAdapter extends BaseExpandableListAdapter {
	private Context context;
	
	private ArrayList<MKTransitRoutePlan> mkTransitRoutePlanList;
	
	public BusRouteListAdapter(Context context, ArrayList<MKTransitRoutePlan> mkTransitRoutePlanList) {
		this.context = context;
		this.mkTransitRoutePlanList = mkTransitRoutePlanList;
	}

	/**
	 * Each plan expands into exactly one child row, which holds the whole list of steps.
	 */
	@Override
	public int getChildrenCount(int groupPosition) {
		return 1;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return 0;
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return mkTransitRoutePlanList.get(groupPosition);
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View view,
			ViewGroup parent) {
		ChildViewHolder holder;
		if (view == null) {
			holder = new ChildViewHolder();
			view = LayoutInflater.from(context).inflate(R.layout.bus_route_child_item, null);
			holder.busRouteContentlay = (LinearLayout)view.findViewById(R.id.busRouteContentlay);
			
			view.setTag(holder);
		}else {
			holder = (ChildViewHolder) view.getTag();
		}
		
		// A recycled child view still holds the step rows of the plan it showed before, so they
		// are cleared first.
		holder.busRouteContentlay.removeAllViews();
		
		final MKTransitRoutePlan mkTransitRoutePlan = mkTransitRoutePlanList.get(groupPosition);
		
		// Copied into working lists so that matched segments can be removed without touching the
		// plan.
		int numRoute = mkTransitRoutePlan.getNumRoute();
		ArrayList<MKRoute> mkRouteList = new ArrayList<MKRoute>();
		for (int i=0; i<numRoute; i++) {
			mkRouteList.add(mkTransitRoutePlan.getRoute(i));
		}
		
		int numLines = mkTransitRoutePlan.getNumLines();
		ArrayList<MKLine> mkLineList = new ArrayList<MKLine>();
		for (int i=0; i<numLines; i++) {
			mkLineList.add(mkTransitRoutePlan.getLine(i));
		}
		
		// Coordinates are integer microdegrees (E6), and the chaining below compares them for
		// exact equality.
		int startLon = mkTransitRoutePlan.getStart().getLongitudeE6();
		int startLat = mkTransitRoutePlan.getStart().getLatitudeE6();
		
		// Each pass adds one step. A walk starting at the current point is preferred; otherwise a
		// line boarding there is used. The removed segment's end becomes the new current point.
		// The chain relies on each segment starting exactly where the previous one ended.
		while (mkRouteList.size() > 0 || mkLineList.size() > 0) {
			View childDetailView = LayoutInflater.from(context).inflate(R.layout.bus_route_child_item_detail, null);
			ImageView busRouteNavIv = (ImageView)childDetailView.findViewById(R.id.busRouteNavIv);
			TextView busRouteDetailTv = (TextView)childDetailView.findViewById(R.id.busRouteDetailTv);
			View busRouteChildLineView = (View)childDetailView.findViewById(R.id.busRouteChildLineView);
			
			MKRoute mkRoute = findNextMKRoute(mkRouteList, startLon, startLat);
			if (mkRoute != null) {
				mkRouteList.remove(mkRoute);
				busRouteNavIv.setImageResource(R.drawable.bus_route_walk);
				
				startLon = mkRoute.getEnd().getLongitudeE6();
				startLat = mkRoute.getEnd().getLatitudeE6();
				
				int distance = mkRoute.getDistance();
				// The walk text is the distance followed by the destination, which is appended
				// next.
				busRouteDetailTv.setText("步行"+distance+"米,到达");
				
				// This only peeks at the line boarding at the walk's end, to name the stop, and
				// does not remove it; the next pass consumes it. With no such line, the walk is
				// labelled as ending at the terminus.
				MKLine mkLine = findNextMKLine(mkLineList, startLon, startLat);
				String station = "";
				if (mkLine != null) {
					MKPoiInfo mkPoiInfo = mkLine.getGetOnStop();
					station = mkPoiInfo.name+"站";
				}else {
					station = "终点站";
				}
				SpannableString spanText = new SpannableString(station);
				spanText.setSpan(new ForegroundColorSpan(Color.BLACK), 0, station.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
				busRouteDetailTv.append(spanText);
				
				holder.busRouteContentlay.addView(childDetailView);
			}else {
				// The current point is always one that `findNextMKLine` compares against a line's
				// boarding stop.
				MKLine mkLine = findNextMKLine(mkLineList, startLon, startLat);
				if (mkLine != null) {
					mkLineList.remove(mkLine);
					busRouteNavIv.setImageResource(R.drawable.bus_route_ride);
					
					MKPoiInfo mkPoiInfo = mkLine.getGetOffStop();
					// After a ride, the current point moves to the alighting stop, where the next
					// walk or transfer must start.
					startLon = mkPoiInfo.pt.getLongitudeE6();
					startLat = mkPoiInfo.pt.getLatitudeE6();
					
					// Non-greedy removal of each parenthesised part of the title, e.g.
					// `5(North-Depot)` becomes `5`.
					String line = mkLine.getTitle().replaceAll("\\(.+?\\)", "");
					int numViaStops = mkLine.getNumViaStops();
					String des = "乘坐"+line+",经过"+numViaStops+"站,到达";
					SpannableString spanText = new SpannableString(des);
					// The span starts at 2 because the fixed prefix before the line title is two
					// characters. So for a line title of length 3, indices 2 to 5 are coloured and
					// bolded.
					spanText.setSpan(new ForegroundColorSpan(Color.BLACK), 2, line.length()+2, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
					spanText.setSpan(new StyleSpan(Typeface.BOLD), 2, line.length()+2, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
					busRouteDetailTv.append(spanText);
					
					String station = mkPoiInfo.name+"站";
					SpannableString spanText1 = new SpannableString(station);
					spanText1.setSpan(new ForegroundColorSpan(Color.BLACK), 0, station.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
					spanText1.setSpan(new StyleSpan(Typeface.BOLD), 0, station.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
					busRouteDetailTv.append(spanText1);
					
					holder.busRouteContentlay.addView(childDetailView);
				}
			}
		}
		
		// The map button is added after all step rows, so it is always the last child of the
		// content layout.
		View childMapView = LayoutInflater.from(context).inflate(R.layout.bus_route_child_item_map, null);
		RelativeLayout busRouteMapBtn = (RelativeLayout)childMapView.findViewById(R.id.busRouteMapBtn);
        busRouteMapBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The intent carries no extras, so the chosen plan reaches the map screen only
				// through this static field.
				EPhoneApp.mkTransitRoutePlan = mkTransitRoutePlan;
				context.startActivity(new Intent(context, BusRouteMapActivity.class));
			}
		});
        
        holder.busRouteContentlay.addView(childMapView);
		
		return view;
	}

	@Override
	public int getGroupCount() {
		return mkTransitRoutePlanList.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return 0;
	}

	@Override
	public Object getGroup(int groupPosition) {
		return mkTransitRoutePlanList.get(groupPosition);
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View view, ViewGroup parent) {
		GroupViewHolder holder;
		if (view == null) {
			holder = new GroupViewHolder();
			view = LayoutInflater.from(context).inflate(R.layout.bus_route_group_item, null);
			holder.busRouteIndexTv = (TextView)view.findViewById(R.id.busRouteIndexTv);
			holder.busRouteLineTv = (TextView)view.findViewById(R.id.busRouteLineTv);
			holder.busRouteDistanceTv = (TextView)view.findViewById(R.id.busRouteDistanceTv);
			holder.busRouteArrowIv = (ImageView)view.findViewById(R.id.busRouteArrowIv);
			holder.busRouteLineView = (View)view.findViewById(R.id.busRouteLineView);
			
			view.setTag(holder);
		}else {
			holder = (GroupViewHolder) view.getTag();
		}
		
		// Zero-padded one-based index, e.g. group 0 shows `01` and group 11 shows `12`.
		holder.busRouteIndexTv.setText(String.format("%02d", groupPosition+1));
		
		MKTransitRoutePlan mkTransitRoutePlan = mkTransitRoutePlanList.get(groupPosition);
		int numLines = mkTransitRoutePlan.getNumLines();
		String busRouteLine = "";
		// One line shows its cleaned title; two or more show the first and last titles joined by
		// an arrow. With zero lines the text is empty.
		if (numLines == 1) {
			busRouteLine += mkTransitRoutePlan.getLine(0).getTitle().replaceAll("\\(.+?\\)", "");
		}else if (numLines > 1) {
			busRouteLine += mkTransitRoutePlan.getLine(0).getTitle().replaceAll("\\(.+?\\)", "");
			busRouteLine += "→";
			busRouteLine += mkTransitRoutePlan.getLine(numLines-1).getTitle().replaceAll("\\(.+?\\)", "");
		}
		holder.busRouteLineTv.setText(busRouteLine);
		
		// The distance is divided by 1000 and formatted to one decimal, e.g. 12345 gives `12.3`.
		DecimalFormat df = new DecimalFormat("0.0");
		holder.busRouteDistanceTv.setText(df.format(mkTransitRoutePlan.getDistance()/1000.0)+"公里");
		
		// The last group hides its separator; other groups must set it visible again, because
		// views are recycled.
		if (groupPosition == (mkTransitRoutePlanList.size()-1)) {
			holder.busRouteLineView.setVisibility(View.GONE);
		}else {
			holder.busRouteLineView.setVisibility(View.VISIBLE);
		}
		
		return view;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return false;
	}
	
	/**
	 * Linear scan for the first walk segment whose start matches (lon, lat) exactly. It returns
	 * null for a null or empty list or when nothing matches.
	 */
	private MKRoute findNextMKRoute(ArrayList<MKRoute> mkRouteList, int lon, int lat) {
		MKRoute result = null;
		if (mkRouteList == null || mkRouteList.size() <= 0) {
			return result;
		}
		int len = mkRouteList.size();
		for (int i=0; i<len; i++) {
			MKRoute mkRoute = mkRouteList.get(i);
			int startLon = mkRoute.getStart().getLongitudeE6();
			int startLat = mkRoute.getStart().getLatitudeE6();
			if (startLon == lon && startLat == lat) {
				result = mkRoute;
				break;
			}
		}
		return result;
	}
	
	/**
	 * Same exact-match scan as `findNextMKRoute`, but it compares each line's boarding stop
	 * position.
	 */
	private MKLine findNextMKLine(ArrayList<MKLine> mkLineList, int lon, int lat) {
		MKLine result = null;
		if (mkLineList == null || mkLineList.size() <= 0) {
			return result;
		}
		int len = mkLineList.size();
		for (int i=0; i<len; i++) {
			MKLine mkLine = mkLineList.get(i);
			MKPoiInfo mkPoiInfo = mkLine.getGetOnStop();
			int startLon = mkPoiInfo.pt.getLongitudeE6();
			int startLat = mkPoiInfo.pt.getLatitudeE6();
			if (startLon == lon && startLat == lat) {
				result = mkLine;
				break;
			}
		}
		return result;
	}
	
	private View createChildDetailView(int imageResId, SpannableString spanStr) {
		View childDetailView = LayoutInflater.from(context).inflate(R.layout.bus_route_child_item_detail, null);
		ImageView busRouteNavIv = (ImageView)childDetailView.findViewById(R.id.busRouteNavIv);
		TextView busRouteDetailTv = (TextView)childDetailView.findViewById(R.id.busRouteDetailTv);
		busRouteNavIv.setImageResource(imageResId);
		busRouteDetailTv.setText(spanStr);
		return childDetailView;
	}
	
	static class GroupViewHolder {
		TextView busRouteIndexTv;
		TextView busRouteLineTv;
		TextView busRouteDistanceTv;
		ImageView busRouteArrowIv;
		View busRouteLineView;
	}
	
	static class ChildViewHolder {
		LinearLayout busRouteContentlay;
	}

}
