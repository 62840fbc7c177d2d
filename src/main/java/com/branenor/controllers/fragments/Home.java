/*
 * The main screen: pages through the user's business cards, one ViewBusinessCard page per card in
 * the application's card list, followed by the extra add-card page (position -1). Menu hands it
 * the cards through setData; until then, and when it opens offline from stored cards, it shows the
 * cards the application already holds. It registers itself with BranenorApplication.setMainActivity
 * so the add-card page can call addNewCard, which adds a card through BusinesscardCalls as
 * CardOverview does and then pages to it. The share control opens PopupShare with the shown card,
 * and the menu control opens the drawer.
 */
package com.branenor.controllers.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.branenor.controllers.activities.Menu;
import com.branenor.domain.BusinessCard;
import com.branenor.domain.ConnectionStatus;
import com.branenor.domain.FlexUser;
import com.branenor.flextownapp.BranenorApplication;
import com.branenor.flextownapp.BranenorFragmentActivity;
import com.branenor.flextownapp.R;
import com.branenor.interfaces.OnAsyncDone;
import com.branenor.models.LocalOperations;
import com.branenor.models.external.BusinesscardCalls;
import com.branenor.popups.PopupShare;

import java.util.ArrayList;

public class Home extends Fragment implements OnAsyncDone {

	private static final int TAG_ADD_CARD = 214;

	private BranenorApplication flexApp;
	private ViewPager vpCards;
	private CardPagerAdapter cardAdapter;
	/**
	 * The list the pages index into. It is the application's card list, which ViewBusinessCard
	 * reads its card from by the same position.
	 */
	private ArrayList<BusinessCard> cards;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		flexApp = (BranenorApplication) getActivity().getApplicationContext();
		flexApp.setMainActivity(this);
		flexApp.getTracker().trackScreenView("/menu/main", "Main");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View homeView = inflater.inflate(R.layout.fragment_home, container, false);

		// Until setData runs, the cards already held by the application are shown, e.g. the
		// stored ones when Menu opens offline.
		if (cards == null)
			cards = flexApp.getBcs();

		vpCards = (ViewPager) homeView.findViewById(R.id.home_vp_cards);
		cardAdapter = new CardPagerAdapter(getChildFragmentManager());
		vpCards.setAdapter(cardAdapter);

		homeView.findViewById(R.id.home_iv_menu).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((Menu) getActivity()).openDrawer();
			}
		});

		homeView.findViewById(R.id.home_btn_share).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only a card page has a card to share; on the add-card page nothing happens.
				int position = vpCards.getCurrentItem();
				if (position < cards.size()) {
					Intent intent = new Intent(getActivity(), PopupShare.class);
					intent.putExtra(PopupShare.BUNDLE_CARD_TO_SHARE, cards.get(position));
					startActivity(intent);
				}
			}
		});

		return homeView;
	}

	@Override
	public void onResume() {
		// Home has its own menu control, so the action bar other screens show is hidden again.
		getActivity().getActionBar().hide();
		flexApp.getLeftSideMenu().setCurrentActiveMenuIndex(1);
		// The card list may have changed while another screen was in front (a card edited or
		// deleted), so the pages are rebuilt from it.
		if (cardAdapter != null)
			cardAdapter.notifyDataSetChanged();
		super.onResume();
	}

	/**
	 * Fills the pages with the given cards. With refresh set, pages already built are rebuilt so
	 * they show the new data. The pages read the user from the application object.
	 */
	public void setData(ArrayList<BusinessCard> cards, FlexUser user, boolean refresh) {
		this.cards = cards;
		if (refresh && cardAdapter != null)
			cardAdapter.notifyDataSetChanged();
	}

	/**
	 * Called from the add-card page. Without a connection only a toast is shown.
	 */
	public void addNewCard() {
		if (flexApp.isNetworkConnected()) {
			getActivity().setProgressBarIndeterminateVisibility(Boolean.TRUE);
			new BusinesscardCalls(getActivity(), this).addBusinessCard(TAG_ADD_CARD);
		} else {
			Toast.makeText(getActivity(), "No network connection", Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void recieveReturnData(int tag, ConnectionStatus resultCode, Object... objs) {
		((BranenorFragmentActivity) getActivity()).recieveReturnData(tag, resultCode, objs);

		if (resultCode == ConnectionStatus.SUCCESS) {
			if (tag == TAG_ADD_CARD && objs.length > 0) {
				// The new card goes to the end of the application's list, is stored, and its page
				// is shown.
				BusinessCard newlyAddedCard = (BusinessCard) objs[0];
				flexApp.getBcs().add(newlyAddedCard);
				LocalOperations.writeToPhone(getActivity(), "bcs", flexApp.getBcs());
				setData(flexApp.getBcs(), flexApp.getOnlineUser(), true);
				vpCards.setCurrentItem(flexApp.getBcs().indexOf(newlyAddedCard));
			}
		} else if (tag == TAG_ADD_CARD)
			Toast.makeText(getActivity(), "Couldn't add new business card", Toast.LENGTH_SHORT).show();

		getActivity().setProgressBarIndeterminateVisibility(Boolean.FALSE);
	}

	/**
	 * One page per card, then the add-card page.
	 */
	private class CardPagerAdapter extends FragmentStatePagerAdapter {

		public CardPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			return cards.size() + 1;
		}

		@Override
		public Fragment getItem(int position) {
			if (position < cards.size())
				return ViewBusinessCard.newInstance(position);
			return ViewBusinessCard.newInstance(-1);
		}

		@Override
		public int getItemPosition(Object object) {
			// Every page is rebuilt on notifyDataSetChanged, because a page's card may have
			// changed.
			return PagerAdapter.POSITION_NONE;
		}
	}
}
