/*
 * Shows the user's business cards in an expandable list grouped by group name, opens the card
 * editor when a card is tapped, and adds new cards from the options menu. Card data arrives
 * through setIncCards, which refills the one list the adapter reads, rebuilds the group table and
 * expands the first group that holds the active card. An add request runs through
 * BusinesscardCalls and comes back in recieveReturnData, which stores the new card, redraws the
 * list and opens the editor. The list views are created in onCreateView, so until then setIncCards
 * only keeps the given list.
 */
package com.branenor.controllers.fragments;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.SparseArray;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.branenor.controllers.activities.EditCardWidgets;
import com.branenor.div.Functions;
import com.branenor.domain.BusinessCard;
import com.branenor.domain.ConnectionStatus;
import com.branenor.flextownapp.BranenorApplication;
import com.branenor.flextownapp.BranenorFragmentActivity;
import com.branenor.flextownapp.R;
import com.branenor.interfaces.OnAsyncDone;
import com.branenor.models.LocalOperations;
import com.branenor.models.external.BusinesscardCalls;
import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.PointTarget;

import java.util.ArrayList;
import java.util.Collections;

public class CardOverview extends Fragment implements OnAsyncDone, SwipeRefreshLayout.OnRefreshListener
{
	private ExpandableListView elV;	
	private CardOverviewAdapter cardVAdapt;
	/**
	 * The adapter is built on this same list object, so setIncCards refills it in place rather
	 * than replacing it, and the adapter then sees the new cards.
	 */
	private ArrayList<BusinessCard> incomingCard;
	private ProgressBar pgbLoader;
	private SwipeRefreshLayout sRefreshLayout;
	private BranenorApplication flexApp;

	public static final String BUNDLE_CARDS = "cards.to.present";
	
	/**
	 * Passed with the add request and checked in recieveReturnData to pick out the add-card
	 * response from other results.
	 */
	private static final int TAG_ADD_CARD = 213;

	private ExpandableListView.OnChildClickListener selectionListener = new ExpandableListView.OnChildClickListener() 
	{
		public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) 
		{
			// The returned card's position in incomingCard is what the editor receives. indexOf
			// goes by equals, so among equal cards the first one's index is sent.
			BusinessCard selectedCard = cardVAdapt.getChild(groupPosition,childPosition);
			Intent i = new Intent(getActivity(),EditCardWidgets.class);
			i.putExtra("com.branenor.card.position",incomingCard.indexOf(selectedCard));
			i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(i);
			
			return false;
		}
	};

	public void setIncCards(ArrayList<BusinessCard> incomingCard)
	{
		// Once a list is held, its contents are swapped instead of the reference. This keeps the
		// adapter's reference valid.
		if(this.incomingCard != null )
		{
			this.incomingCard.clear();
			this.incomingCard.addAll(incomingCard);
			Collections.sort(this.incomingCard, BusinessCard.Comparators.ONLY_GROUP);
			if(cardVAdapt != null)
			{
				// Groups are computed from the argument, but getChild reads incomingCard. Both
				// hold the same cards sorted by the same comparator, so they agree.
				cardVAdapt.setCards(incomingCard);
				boolean activeFound = false;
				// Every group is collapsed, and only the first group that has an active card is
				// expanded again. For groups A, B, C with active cards in B and C, only B ends up
				// open.
				for (int i = 0; i < cardVAdapt.getGroupCount(); i++) 
				{
					elV.collapseGroup(i);
					if(!activeFound)
					{
						for (int j = 0; j < cardVAdapt.getChildrenCount(i); j++) 
						{
							if(cardVAdapt.getChild(i,j).isActiveCard())
							{
								elV.expandGroup(i);
								activeFound = true;
								break;
							}
						}
					}
				}
			}
		}
		else
		{
			this.incomingCard = incomingCard;
		}

		// Reached on both paths, so the loader and the swipe spinner stop even when only the
		// reference was stored; before onCreateView there is no swipe layout yet.
		loading(false);
		if(sRefreshLayout != null)
			sRefreshLayout.setRefreshing(false);
	}

	public void loading(boolean state)
	{
		// Null until onCreateView has run, so calls made before the view exists do nothing.
		if(pgbLoader != null)
		{
			if(state)
				pgbLoader.setVisibility(View.VISIBLE);
			else
				pgbLoader.setVisibility(View.GONE);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		flexApp = (BranenorApplication)this.getActivity().getApplicationContext();
		flexApp.getTracker().trackScreenView("/menu/cardoverview","Cardoverview");
		// The flag is written before the overlay is built, so the hint shows at most once even if
		// building fails or the user leaves.
		if(!LocalOperations.overviewOverlayShown(getActivity()))
		{
			LocalOperations.setOverviewOverlayShown(getActivity(),true);
			Display display = getActivity().getWindowManager().getDefaultDisplay();
			Point size = new Point();
			
			display.getSize(size);
			int width = size.x;
			
			// Points at the top-right edge of the display, x equal to the full width and y 10
			// pixels down.
			PointTarget pt = new PointTarget(new Point(width,10));
			ShowcaseView sv = new ShowcaseView.Builder(getActivity())
			.setTarget(pt)
			.setContentTitle("Add additional business cards.")
			.setContentText("")
			.hideOnTouchOutside()
			.setStyle(R.style.CustomShowcaseTheme)
			.build();
			sv.hideButton();
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) 
	{
		inflater.inflate(R.menu.menu_cardoverview,menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		switch (item.getItemId()) 
		{
		case R.id.cardoverview_menuitem_add:
		{
			addNewBusinessCard();
			break;
		}
		default:
			break;
		}

		return false;
	}

	public void addNewBusinessCard()
	{
		// Without a connection no request is made and only a toast is shown. With one, the
		// activity spinner stays on until recieveReturnData turns it off.
		if (flexApp.isNetworkConnected()) 
		{
			getActivity().setProgressBarIndeterminateVisibility(Boolean.TRUE);
			new BusinesscardCalls(getActivity(), this).addBusinessCard(
					TAG_ADD_CARD);
		}
		else
		{
			Toast.makeText(getActivity(),"No network connection",Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onResume() 
	{
		// Keeps the loader hidden when cards are already loaded. The refresh below still runs on
		// every resume.
		if(incomingCard != null && incomingCard.size() > 0)
		{
			loading(false);
		}
		
		onRefresh();
		
		ActionBar actionBar = this.getActivity().getActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		actionBar.show();
		flexApp.getLeftSideMenu().setCurrentActiveMenuIndex(2);
		super.onResume();
	}

	@Override
	public void onRefresh()
	{
		// Called both by the swipe gesture and by onResume. Nothing is read back here.
		flexApp.getLeftSideMenu().getData(com.branenor.controllers.activities.Menu.TAG_GET_BUSINESSCARDS_TO_OVERVIEW);
	}

	@SuppressLint("NewApi")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		RelativeLayout cardOverView = (RelativeLayout)inflater.inflate(R.layout.fragment_card_overview, container, false);

		elV = (ExpandableListView)cardOverView.findViewById(R.id.cardoverview_elv_cards);

		// setIndicatorBoundsRelative exists only from API 18, so older devices use the absolute
		// variant. Either way the indicator starts at Functions.intToDp(5, ...).
		if (Build.VERSION.SDK_INT < 18) 
		{
			elV.setIndicatorBounds(Functions.intToDp(5, getActivity()), 0);
		}
		else
			elV.setIndicatorBoundsRelative(Functions.intToDp(5, getActivity()), 0);

		pgbLoader = (ProgressBar)cardOverView.findViewById(R.id.cardoverview_pgb_loader);

		// An empty list is created if setIncCards has not run yet, so the adapter always has a
		// list object to share.
		if(incomingCard == null)
			incomingCard = new ArrayList<BusinessCard>();

		cardVAdapt = new CardOverviewAdapter(getActivity(), incomingCard);
		elV.setOnChildClickListener(selectionListener);
		elV.setAdapter(cardVAdapt);

		sRefreshLayout = (SwipeRefreshLayout)cardOverView.findViewById(R.id.cardoverview_swipelayout);
		sRefreshLayout.setOnRefreshListener(this);
		sRefreshLayout.setColorScheme(R.color.branenor_web_orange, R.color.branenor_web_green,
				R.color.branenor_blue, R.color.branenor_white);

		return cardOverView;
	}

	public class CardOverviewAdapter extends BaseExpandableListAdapter
	{
		private Context con;
		private ArrayList<BusinessCard> cards;
		private SparseArray<String[]> groups;

		public CardOverviewAdapter(Context con, ArrayList<BusinessCard> cards)
		{
			this.con = con;
			this.cards = cards;
			setCards(cards);
		}

		// Each group entry holds {child count, group name}; cards are sorted by group first
		public void setCards(ArrayList<BusinessCard> cards)
		{
			// The caller's list is sorted in place. The group split below needs equal group names
			// to sit next to each other.
			Collections.sort(cards, BusinessCard.Comparators.ONLY_GROUP);
			if(groups == null)
				groups = new SparseArray<String[]>();
			else
				groups.clear();

			// For sorted names A, A, B, the entry for group 0 is written as {1, A} and then
			// overwritten with {2, A}. At the change of name the counters move on, and group 1
			// gets {1, B}. An empty list leaves the table empty, so getGroupCount returns 0.
			int gIndex = 0;
			int gSize = 0;

			for (int i = 0; i < cards.size(); i++) 
			{
				gSize++;
				groups.put(gIndex, new String[]{""+gSize,cards.get(i).getGroupName()});
				// The last card never resets the counters, so its group keeps the final count.
				if((i+1) < cards.size() && !cards.get(i).getGroupName().equals(cards.get(i+1).getGroupName()))
				{
					gSize = 0;
					gIndex++;
				}
			}
			notifyDataSetChanged();
		}

		@Override
		public BusinessCard getChild(int groupPosition, int childPosition) 
		{
			// Maps a group and child pair to a flat index by adding up the sizes of the earlier
			// groups. With groups of 2 and 1, getChild(1, 0) gives 2 + 0 = 2, the third card.
			int index = 0;
			int gCount = getGroupCount();
			for (int i = 0; i < gCount && i < groupPosition; i++) 
			{
				int childCount = getChildrenCount(i);


				index += childCount;
			}

			index += childPosition;
			return cards.get(index);
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) 
		{
			// Ids repeat across groups, which matches hasStableIds returning false.
			return childPosition;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) 
		{
			BusinessCard childText = getChild(groupPosition, childPosition);

			// Recycled rows keep their old marker state, so both branches below set its visibility
			// explicitly.
			if(convertView == null)
			{
				LayoutInflater inflater = (LayoutInflater)con
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.row_child, null);
			}
			
			if(childText.isActiveCard())
			{
				convertView.findViewById(R.id.row_child_activemarker).setVisibility(View.VISIBLE);
			}
			else
			{
				convertView.findViewById(R.id.row_child_activemarker).setVisibility(View.GONE);
			}

			TextView title = (TextView)convertView.findViewById(R.id.row_child_title);
			title.setText(""+ childText.getBcTitle());

			return convertView;
		}

		@Override
		public int getChildrenCount(int groupPosition) 
		{		
			// The count is stored as text in slot 0 of the entry and parsed back on each call.
			return Integer.valueOf(groups.get(groupPosition)[0]);
		}

		@Override
		public String getGroup(int groupPosition) 
		{
			return groups.get(groupPosition)[1];
		}

		@Override
		public int getGroupCount() 
		{
			return groups.size();
		}

		@Override
		public long getGroupId(int groupPosition) 
		{
			return groupPosition;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) 
		{
			String headerTitle = getGroup(groupPosition);
			LayoutInflater inflater = (LayoutInflater)con
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// A fresh row is inflated on every call and convertView is ignored, so recycling is
			// skipped for headers.
			convertView = inflater.inflate(R.layout.row_group, null);

			ImageView ivArrow = (ImageView)convertView.findViewById(R.id.row_group_arrow_icon);
			if(isExpanded)
				ivArrow.setImageDrawable(getResources().getDrawable(R.drawable.ic_arrow_down));
			else
				ivArrow.setImageDrawable(getResources().getDrawable(R.drawable.ic_arrow_up));


			TextView tv_groupname = (TextView)convertView.findViewById(R.id.row_tv_groupname);
			tv_groupname.setText(headerTitle);

			return convertView;
		}

		@Override
		public boolean hasStableIds() 
		{
			return false;
		}
		
		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) 
		{
			return true;
		}
	}

	@Override
	public void recieveReturnData(int tag, ConnectionStatus resultCode,
			Object... objs) 
	{
		((BranenorFragmentActivity)getActivity()).recieveReturnData(tag, resultCode, objs);

		if(resultCode == ConnectionStatus.SUCCESS)
		{
			if(tag == TAG_ADD_CARD)
			{
				if(objs.length > 0)
				{
					 BusinessCard newlyAddedCard = (BusinessCard)objs[0];
					// The new card is added to the application's list, which is written to storage
					// and then shown through setIncCards. This happens before the editor opens, so
					// the list already contains the card.
					flexApp.getBcs().add(newlyAddedCard);
					LocalOperations.writeToPhone(getActivity(),"bcs", flexApp.getBcs());
					setIncCards(flexApp.getBcs());
					Intent i = new Intent(getActivity(),EditCardWidgets.class);
					i.putExtra("com.branenor.card.position", flexApp.getBcs().indexOf(newlyAddedCard));
					startActivity(i);
				}
			}
		}
		else if(tag == TAG_ADD_CARD)
			Toast.makeText(getActivity(),"Couldn't add new business card",Toast.LENGTH_SHORT).show();

		// Runs for every result, so the spinner started in addNewBusinessCard is turned off after
		// both success and failure.
		getActivity().setProgressBarIndeterminateVisibility(Boolean.FALSE);

	}
}
