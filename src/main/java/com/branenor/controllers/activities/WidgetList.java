/*
 * Lists the widgets that can be added to a business card, grouped under expandable headers, and
 * adds the one the user taps. Each onResume and each swipe-to-refresh asks BusinesscardCalls for
 * the card's widgets. recieveReturnData then fills aWidgets, builds a WidgetAdapter over it and
 * expands every group. Tapping a child sends an add request; its successful reply opens WidgetEdit
 * for the new widget with the same card and closes this list. Both requests share
 * recieveReturnData and are told apart by their tags.
 */
package com.branenor.controllers.activities;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.branenor.customviews.LoadingImageView;
import com.branenor.div.Functions;
import com.branenor.domain.BusinessCard;
import com.branenor.domain.ConnectionStatus;
import com.branenor.domain.Widget;
import com.branenor.flextownapp.BranenorActivity;
import com.branenor.flextownapp.BranenorApplication;
import com.branenor.flextownapp.R;
import com.branenor.interfaces.OnAsyncDone;
import com.branenor.models.external.BusinesscardCalls;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Collections;

public class WidgetList extends BranenorActivity implements OnAsyncDone, SwipeRefreshLayout.OnRefreshListener {

	private static final String TAG = WidgetList.class.getName();

	/**
	 * Tags attached to the two asynchronous requests; recieveReturnData branches on them.
	 */
	private static final int TAG_GET_AVALIABLE_WIDGETS = 43405;
	private static final int TAG_INSTALL_WIDGET = 123;

	private BranenorApplication flexApp;
	/**
	 * Extra key the caller must set to the card being edited. onCreate reads it, and every request
	 * uses that card.
	 */
	public static final String BUNDLE_SELECTED_CARD = "card.to.add.widget.to";
	private BusinessCard selectedBusinessCard;
	
	/**
	 * Backing list shared with the adapter. The adapter sorts this same list in place, so
	 * positions computed from its group counts index straight into it.
	 */
	private ArrayList<Widget> aWidgets = new ArrayList<Widget>();
	private WidgetAdapter wAdapter;
	private ExpandableListView elvWidgets;
	private TextView tvNoWidgetsAvaliable;
	private SwipeRefreshLayout sRefreshLayout;
	private ProgressBar pgbLoadWids;

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
		setContentView(R.layout.activity_widgetlist);

		flexApp = (BranenorApplication) getApplication();
		
		flexApp.getTracker().trackScreenView("/menu/main/editcard/addablewidgets", "Addable Widgets");

		sRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.a_widgetlist_swipelayout);
		sRefreshLayout.setOnRefreshListener(this);
		sRefreshLayout.setColorScheme(R.color.branenor_web_orange, R.color.branenor_web_green, R.color.branenor_blue, R.color.branenor_white);
		
		elvWidgets = (ExpandableListView) findViewById(R.id.widgetlist_lv_widgets);
		elvWidgets.setOnChildClickListener(childSelectionListener);
		
		// setIndicatorBoundsRelative exists only from JELLY_BEAN_MR2, so older versions fall back
		// to the absolute variant. Both place the group indicator 5 dp from the start edge.
		if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
			elvWidgets.setIndicatorBounds(Functions.intToDp(5, this), 0);
		} else {
			elvWidgets.setIndicatorBoundsRelative(Functions.intToDp(5, this), 0);
		}
		
		tvNoWidgetsAvaliable = (TextView) findViewById(R.id.widgetlist_tv_not_loaded);
		
		pgbLoadWids = (ProgressBar) findViewById(R.id.widgetlist_pgb_load_avali_wids);
		
		Bundle extras = getIntent().getExtras();
		selectedBusinessCard = (BusinessCard) extras.getSerializable(BUNDLE_SELECTED_CARD);

		ActionBar ab = getActionBar();
		ab.setTitle("      ");
		ab.setDisplayShowHomeEnabled(true);
		ab.setIcon(R.drawable.left_white);
		ab.setHomeButtonEnabled(true);
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();

		// Reloading on every resume means the list is fetched both on first show and on return
		// from another screen.
		onRefresh();
	}
	
	@Override
	public void onRefresh() {
		// Without a network, the swipe spinner is stopped at once because no reply will come to
		// stop it. With a network, the list is hidden and the progress bar shown until
		// recieveReturnData runs.
		if(flexApp.isNetworkConnected()) {
			BusinesscardCalls cc = new BusinesscardCalls(this, this);
			cc.getWidgetsForCard(selectedBusinessCard, TAG_GET_AVALIABLE_WIDGETS);
			elvWidgets.setVisibility(View.GONE);
			pgbLoadWids.setVisibility(View.VISIBLE);
			tvNoWidgetsAvaliable.setVisibility(View.GONE);
		} else {
			sRefreshLayout.setRefreshing(false);
			Toast.makeText(this, "No network connetion", Toast.LENGTH_SHORT).show();
		}
	}
	
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		// Any menu item, including the home icon, closes this screen.
		finish();
		return super.onMenuItemSelected(featureId, item);
	}

	/**
	 * Child select listener. Adds the selected widget to the current card
	 */
	private ExpandableListView.OnChildClickListener childSelectionListener =
			new ExpandableListView.OnChildClickListener() {

		@Override
		public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {

			// The tapped position is mapped through the adapter's group counts to a widget, and
			// then the add request runs. Returning false leaves the click unconsumed by this
			// listener.
			if(flexApp.isNetworkConnected()) { 
				WidgetList.this.setProgressBarIndeterminateVisibility(true);
				Widget wid = wAdapter.getChild(groupPosition, childPosition);
				BusinesscardCalls cc = new BusinesscardCalls(WidgetList.this, WidgetList.this);
				cc.addWidgetToCard(selectedBusinessCard, wid, TAG_INSTALL_WIDGET);
			} else {
				Toast.makeText(WidgetList.this, "No network connection", Toast.LENGTH_SHORT).show();
			}
			return false;
		}
	};

	@Override
	public void recieveReturnData(int tag, ConnectionStatus resultCode, Object... objs) {
		super.recieveReturnData(tag, resultCode, objs);

		if(resultCode == ConnectionStatus.SUCCESS) {
			if(tag == TAG_GET_AVALIABLE_WIDGETS) {
				
				// A successful reply with no objects shows the empty message instead of the list;
				// otherwise every element of objs is cast to Widget.
				if(objs.length > 0) {
					aWidgets.clear();
					for(int i=0;i<objs.length;i++) {
						Widget wid = (Widget) objs[i];
						aWidgets.add(wid);
					}

					// A fresh adapter is built on each load and all groups are expanded, so every
					// available widget is visible without tapping headers.
					wAdapter = new WidgetAdapter(this, aWidgets);
					elvWidgets.setAdapter(wAdapter);
					for(int i=0;i<wAdapter.getGroupCount();i++) {
						elvWidgets.expandGroup(i);
					}
					elvWidgets.setVisibility(View.VISIBLE);

				} else {
					tvNoWidgetsAvaliable.setVisibility(View.VISIBLE);
					elvWidgets.setVisibility(View.GONE);
				}

			} else if(tag == TAG_INSTALL_WIDGET) {

				// The first returned object is the installed widget. It and the card go to
				// WidgetEdit, and finish removes this list so that Back skips it.
				if(objs.length > 0) {
					Widget addedWidget = (Widget) objs[0];

					Intent editWidget = new Intent(this, WidgetEdit.class);
					editWidget.putExtra(WidgetEdit.BUNDLE_ADDED_WIDGET, addedWidget);
					editWidget.putExtra(WidgetEdit.BUNDLE_CURRENT_CARD, selectedBusinessCard);
					
					flexApp.getTracker().trackScreenView("/menu/main/editcard/addablewidgets/addwidget", "Added_Widget_" + addedWidget.getName());

					startActivity(editWidget);
					finish();
				} else {
					Toast.makeText(this, "Couldn't add the widget to the card", Toast.LENGTH_SHORT).show();
				}

			}
		} else {
			// A failed list load shows the empty message; a failure for any other tag is reported
			// as a failed add.
			if(tag == TAG_GET_AVALIABLE_WIDGETS) {
				tvNoWidgetsAvaliable.setVisibility(View.VISIBLE);
				elvWidgets.setVisibility(View.GONE);
			} else {
				Toast.makeText(this, "Couldn't add the widget to the card", Toast.LENGTH_SHORT).show();
			}
		}
		// Whatever the outcome, the progress bar, the swipe spinner and the title-bar spinner are
		// all stopped here.
		pgbLoadWids.setVisibility(View.GONE);
		
		sRefreshLayout.setRefreshing(false);
		setProgressBarIndeterminateVisibility(false);
	}

	/**
	 * Adapter over a flat, sorted widget list. Its groups map holds, for each group index, the
	 * child count as text and the group name; children are located by summing the counts of the
	 * earlier groups.
	 */
	private class WidgetAdapter extends BaseExpandableListAdapter {

		/** Keeps widgets that come in so the list can be updated */
		private ArrayList<Widget> wids;
		private Context con;
		/* Used to properly get a child. Assumes the children are sorted by group and in ascending order */
		private SparseArray<String[]> groups;

		public WidgetAdapter(Context con, ArrayList<Widget> wids) {

			this.con = con;
			this.wids = wids;
			setWidgets(wids);
		}
		
		/**
		 * Sorts the list in place, then walks it once. Each step rewrites the current group's
		 * entry with the growing count, and the index moves on when the next widget's group
		 * differs. Example: groups A, A, B give 0 = {"2","A"} and 1 = {"1","B"}. This relies on
		 * equal groups being adjacent after the sort; an empty list yields no groups.
		 */
		public void setWidgets(ArrayList<Widget> widgets) {
			
			Collections.sort(widgets, Widget.Comparators.STANDARD);
			
			if(groups == null) {
				groups = new SparseArray<String[]>();
			} else {
				groups.clear();
			}
			
			int gIndex = 0;
			
			int gSize = 0;
			for(int i=0;i < widgets.size();i++) {
				
				gSize++;
				groups.put(gIndex, new String[]{""+gSize, widgets.get(i).getGroup()});

				if(i+1 < widgets.size() && !widgets.get(i).getGroup().equals(widgets.get(i+1).getGroup())) {
					gSize = 0;
					gIndex++;
				}
			}
			
			notifyDataSetChanged();
		}

		/**
		 * Converts a group and child position into an index into wids. Example with counts 2 and
		 * 1: group 1, child 0 skips the 2 widgets of group 0 and returns wids.get(2).
		 */
		@Override
		public Widget getChild(int groupPosition, int childPosition) {
			
			int widIndex = 0;
			for(int i=0;i<this.getGroupCount() && i < groupPosition;i++) {
				widIndex += getChildrenCount(i);
			}
			widIndex +=childPosition;
			
			return wids.get(widIndex);
		}

		/**
		 * Child ids repeat across groups, which agrees with hasStableIds returning false.
		 */
		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		/**
		 * A new row is inflated on every call and convertView is not reused. A cached bitmap is
		 * shown directly; otherwise Picasso loads the image URL, and either callback stops the
		 * loading indicator.
		 */
		@Override
		public View getChildView(int groupPosition, int childPosition, boolean isLastChild, final View convertView, ViewGroup parent) {

			LayoutInflater vi = (LayoutInflater)con.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = vi.inflate(R.layout.row_avaliable_widgets, parent, false);
			
			TextView title = (TextView) view.findViewById(R.id.row_title);
			TextView desc = (TextView) view.findViewById(R.id.row_desc);
			final LoadingImageView imageView = (LoadingImageView) view.findViewById(R.id.iv_icon);

			Widget temp = getChild(groupPosition, childPosition);
			
			title.setText(temp.getName());
			desc.setText(temp.getShortDescription());

			if(temp.getPicture() != null) {
				setPicture(imageView, temp.getPicture());
				imageView.stopLoading();
			} else {
				imageView.startLoading();
				
				Picasso.with(con).load(temp.getImageurl()).into(imageView.getPicture(), new Callback() {
					
					@Override
					public void onSuccess() {
						imageView.stopLoading();
					}
					
					@Override
					public void onError() {
						imageView.stopLoading();
					}
				});
			}
			
			android.view.ViewGroup.LayoutParams lps = view.getLayoutParams();
			// Row height is fixed at 70 dp after inflation.
			lps.height = Functions.intToDp(70, getBaseContext());
			view.setLayoutParams(lps);
			
			return view;
		}

		/**
		 * Sets the widget's bitmap on the image view
		 * @param imageView View that shows the image
		 * @param bitImage Bitmap to set as the source for the image view
		 */
		public void setPicture(LoadingImageView imageView, Bitmap bitImage) {

			imageView.getPicture().setImageBitmap(bitImage);
		}

		/**
		 * Parses the count stored by setWidgets, which is the group's number of children.
		 */
		@Override
		public int getChildrenCount(int groupPosition) {
			
			//Returns from array the number of the group
			//This number should be the number of children it has
			return Integer.valueOf(groups.get(groupPosition)[0]);
		}

		@Override
		public String getGroup(int groupPosition) {
			
			return groups.get(groupPosition)[1];
		}

		@Override
		public int getGroupCount() {

			return groups.size();
		}

		@Override
		public long getGroupId(int groupPosition) {

			return groupPosition;
		}

		/**
		 * The arrow image follows the expanded state, and the header row is inflated fresh on each
		 * call.
		 */
		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

			String headerTitle = getGroup(groupPosition);

			// inflating the layout that is used for group view
			LayoutInflater vi = (LayoutInflater)con.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = vi.inflate(R.layout.row_group, null);
			ImageView ivArrow = (ImageView) view.findViewById(R.id.row_group_arrow_icon);
			
			if(isExpanded) {
				ivArrow.setImageDrawable(getResources().getDrawable(R.drawable.ic_arrow_down));
			} else {
				ivArrow.setImageDrawable(getResources().getDrawable(R.drawable.ic_arrow_up));
			}

			TextView tvGroupName = (TextView) view.findViewById(R.id.row_tv_groupname);
			tvGroupName.setText(headerTitle);

			return view;

		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}
	}
}
