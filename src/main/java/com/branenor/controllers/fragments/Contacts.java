/*
 * Shows the user's contacts in an expandable list, grouped either by the first letter of each
 * contact's label or by creation day, with a search box that filters live and swipe-to-refresh.
 * Data arrives either from the network through ContactCalls, which answers in recieveReturnData,
 * or from the copy stored on the phone under "contacts". Both paths end in setContacts, which
 * sorts the list, skips rebuilding when nothing changed and otherwise builds a fresh adapter. The
 * cons field and sortByDate are shared state, so a sort order picked from the menu is reused when
 * new data arrives. After a successful fetch the list is written back to the phone.
 */
package com.branenor.controllers.fragments;

import android.app.ActionBar;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseExpandableListAdapter;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.branenor.div.Functions;
import com.branenor.domain.ConnectionStatus;
import com.branenor.domain.Contact;
import com.branenor.flextownapp.BranenorApplication;
import com.branenor.flextownapp.R;
import com.branenor.interfaces.OnAsyncDone;
import com.branenor.models.LocalOperations;
import com.branenor.models.external.ContactCalls;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;

/**
 * Implements OnAsyncDone so ContactCalls can deliver its result here, and OnRefreshListener so a
 * swipe triggers a new fetch.
 */
public class Contacts extends Fragment implements OnAsyncDone, SwipeRefreshLayout.OnRefreshListener {
	/**
	 * Argument key whose value is compared to contact emails; a loaded contact with that email has
	 * its detail screen opened straight away.
	 */
	public static final String OPEN_CONTACT_INFO = "opencontact";
	public static final String FRAG_CONTACT_INFO = "frag.specific.contact";
	/**
	 * Request tag passed to getAllContacts; recieveReturnData does not check it.
	 */
	public static final int TAG_GET_CONTACTS = 210;

	private BranenorApplication flexApp;

	/**
	 * Sorted list currently shown. It stays null until the first setContacts call, and is
	 * replaced, not merged, when different data arrives.
	 */
	private ArrayList<Contact> cons;

	// Components
	private ExpandableListView lvContacts;
	private ContactsAdapter adapterContacts;

	private ProgressBar pgbLoader;
	private ImageView ivClear;
	private EditText inputSearch;
	/**
	 * Chosen sort mode, kept across refreshes so setContacts sorts incoming data the same way.
	 */
	private boolean sortByDate = false;
	private TextView noConsLabel;
	private SwipeRefreshLayout sRefreshLayout;
	/**
	 * Never null after onCreate, so setContacts can call length() on it; an empty value turns
	 * auto-opening off.
	 */
	private String openContact = "";

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Returns true for every item, so items not matched here are reported as handled too.
		switch (item.getItemId()) {
			case R.id.contacts_menu_a_z:
				setAzSort();
				break;
			case R.id.contacts_menu_time:
				setTimeSort();
				break;
		}
		return true;
	}

	/**
	 * Re-sorts cons in place by date and regroups it into one section per creation day. It does
	 * nothing before the first load, while cons is null; adapterContacts is always created
	 * together with cons.
	 */
	public void setTimeSort() {
		if (cons != null) {
			sortByDate = true;
			Collections.sort(cons, Contact.Comparators.BY_DATE);
			adapterContacts.setContacts(cons);
			// Sections are rebuilt from the full list, so text still in the search box is not
			// applied until it changes again.
			adapterContacts.configureContactSections(cons, true);
			adapterContacts.notifyDataSetChanged();
			// Called after notifyDataSetChanged so every newly built group is shown expanded.
			adapterContacts.openAll();

		}
	}

	public void setAzSort() {

		if (cons != null) {
			sortByDate = false;
			Collections.sort(cons, Contact.Comparators.STANDARD);
			adapterContacts.setContacts(cons);
			adapterContacts.configureContactSections(cons, false);
			adapterContacts.notifyDataSetChanged();
			adapterContacts.openAll();

		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.menu_contacts, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this, onCreateOptionsMenu is not called and the sort menu never appears.
		setHasOptionsMenu(true);
		flexApp = (BranenorApplication) getActivity().getApplicationContext();
		// A missing bundle or missing key both leave openContact empty.
		if (getArguments() != null) {
			if (getArguments().containsKey(OPEN_CONTACT_INFO)) {
				openContact = getArguments().getString(OPEN_CONTACT_INFO);
			} else {
				openContact = "";
			}
		} else {
			openContact = "";
		}

		flexApp.getTracker().trackScreenView("/menu/contacts", "Contacts");
	}

	@Override
	public void onRefresh() {
		// Online: fetch again; the refresh spinner keeps running until recieveReturnData stops it.
		if (flexApp.isNetworkConnected()) {
			new ContactCalls(getActivity(), this).getAllContacts(TAG_GET_CONTACTS);
		} else {
			// Offline: stop the spinner at once. The stored list is only loaded when an empty list
			// is shown; a null cons skips this.
			sRefreshLayout.setRefreshing(false);

			if (cons != null && cons.size() == 0) {
				Serializable localContacts = LocalOperations.getFromPhone(getActivity(), "contacts");
				if (localContacts != null) {
					if (((ArrayList<Contact>) localContacts).size() > 0) {
						setContacts(((ArrayList<Contact>) localContacts));
					}
				}

			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		RelativeLayout rootView = (RelativeLayout) inflater.inflate(R.layout.fragment_contact_overview, container, false);

		pgbLoader = (ProgressBar) rootView.findViewById(R.id.contact_overview_pgb_loader);
		noConsLabel = (TextView) rootView.findViewById(R.id.contact_overview_tf_nocontacts);
		sRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.contact_overview_swipelayout);

		sRefreshLayout.setOnRefreshListener(this);
		sRefreshLayout.setColorScheme(R.color.branenor_web_orange, R.color.branenor_web_green, R.color.branenor_blue,
				R.color.branenor_white);

		ivClear = (ImageView) rootView.findViewById(R.id.contact_overview_btn_clear);
		// Clearing the text also fires the watcher below, which filters again and hides this
		// button; the direct filter call covers the case where the adapter is set but the text was
		// already empty.
		ivClear.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				if (inputSearch != null) {
					inputSearch.setText("");
				}

				if (adapterContacts != null) {
					adapterContacts.filter("");
				}
			}
		});

		lvContacts = (ExpandableListView) rootView.findViewById(R.id.contact_overview_listview);

		// Tapping a contact hides the keyboard first, then opens its details.
		lvContacts.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
				Contact tempCon = adapterContacts.getChild(groupPosition, childPosition);
				if (tempCon != null) {
					InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(inputSearch.getWindowToken(), 0);

					pushContactInfo(tempCon);

				}
				return true;
			}
		});

		lvContacts.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

			@Override
			public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {

				// Consuming every group click keeps sections from being collapsed by tapping their
				// headers.
				return true;
			}
		});

		inputSearch = (EditText) rootView.findViewById(R.id.contact_overview_et_inputSearch);

		if (inputSearch != null) {
			inputSearch.setText("");
		}

		// Filters on every keystroke. The clear button is visible and clickable only while there
		// is text.
		inputSearch.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				String text = inputSearch.getText().toString().toLowerCase(Locale.getDefault());

				if (adapterContacts != null) {
					adapterContacts.filter(text);
				}

				if (text.length() > 0) {
					ivClear.setVisibility(View.VISIBLE);
					ivClear.setClickable(true);
				} else {
					ivClear.setVisibility(View.INVISIBLE);
					ivClear.setClickable(false);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		if (flexApp.isNetworkConnected()) {
			// Data already held, for example when the view is rebuilt: reuse cons and skip the
			// network call.
			if ((cons != null) && (cons.size() != 0)) {
				pgbLoader.setVisibility(View.INVISIBLE);

				if (adapterContacts == null) {
					adapterContacts = new ContactsAdapter(lvContacts);
				}

				adapterContacts.setContacts(cons);
				adapterContacts.configureContactSections(cons, sortByDate);
				lvContacts.setAdapter(adapterContacts);
				adapterContacts.openAll();

				adapterContacts.notifyDataSetChanged();
			} else {

				// Stored data is shown first if any exists, and the spinner only when there is
				// none; the fetch runs in both cases.
				if (setLocalData()) {
					pgbLoader.setVisibility(View.INVISIBLE);
				} else {
					pgbLoader.setVisibility(View.VISIBLE);
				}

				new ContactCalls(getActivity(), this).getAllContacts(TAG_GET_CONTACTS);
			}
		} else {
			// Offline with nothing stored: show the message. Offline never fetches.
			if (!setLocalData()) {
				noConsLabel.setText("No connection");
				noConsLabel.setVisibility(View.VISIBLE);
			}
			pgbLoader.setVisibility(View.INVISIBLE);
		}

		return rootView;
	}

	/**
	 * Passes the stored list to setContacts only when it is non-empty, and returns true only then,
	 * so callers know whether a spinner or message is still needed.
	 */
	public boolean setLocalData() {
		Serializable localContacts = LocalOperations.getFromPhone(getActivity(), "contacts");
		boolean finishedWithLocal = false;
		if (localContacts != null) {
			if (((ArrayList<Contact>) localContacts).size() > 0) {
				setContacts(((ArrayList<Contact>) localContacts));
				finishedWithLocal = true;
			}
		}

		return finishedWithLocal;
	}

	private void pushContactInfo(Contact con) {
		Bundle bun = new Bundle();
		bun.putSerializable("contact.selected.in.contacts", con);
		// Hands the contact to Contactinfo through the left side menu, tagged FRAG_CONTACT_INFO.
		flexApp.getLeftSideMenu().commitFragment(Contactinfo.class, false, bun, FRAG_CONTACT_INFO);
	}

	@Override
	public void onResume() {
		ActionBar actionBar = getActivity().getActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		actionBar.show();

		// Highlights menu entry 3 and resets the stored count of new contacts to 0 while the list
		// is on screen.
		flexApp.getLeftSideMenu().setCurrentActiveMenuIndex(3);

		LocalOperations.setNewContactsCount(getActivity(), 0);
		super.onResume();
	}

	/**
	 * Sorts incCons in place by the current mode, then compares it with cons. On the first call
	 * cons is null, the comparison gives false, and a full rebuild happens. When the two match and
	 * the device is offline, the existing adapter is simply pointed at cons again and reattached.
	 */
	private void setContacts(ArrayList<Contact> incCons) {

		if (sortByDate) {
			Collections.sort(incCons, Contact.Comparators.BY_DATE);
		} else {
			Collections.sort(incCons, Contact.Comparators.STANDARD);
		}

		if (!compareContactsWithContacts(cons, incCons)) {

			cons = incCons;

			// A fresh adapter carries no filter, so text left in the search box is not reapplied.
			adapterContacts = new ContactsAdapter(lvContacts);
			adapterContacts.setContacts(incCons);
			adapterContacts.configureContactSections(incCons, sortByDate);
			lvContacts.setAdapter(adapterContacts);
			adapterContacts.openAll();

			// openContact is never cleared, so the matching contact opens again on every rebuild
			// caused by changed data.
			if (openContact.length() > 0) {
				for (Contact con : incCons) {
					if (con.getEmail().equals(openContact)) {
						pushContactInfo(con);
						break;
					}
				}
			}

			if (cons.size() == 0) {
				noConsLabel.setVisibility(View.VISIBLE);
				noConsLabel.setText("Share your business cards\nto start collecting contacts");
			} else {
				noConsLabel.setVisibility(View.GONE);
			}
		} else {
			if (adapterContacts != null) {
				if (!flexApp.isNetworkConnected()) {
					Log.e("Called2", "Called2");
					adapterContacts.setContacts(cons);
					lvContacts.setAdapter(adapterContacts);
				}
			}
		}
	}

	/**
	 * Success casts the varargs array itself to Contact[], so the caller must pass the contacts as
	 * that array type. When nothing changed, the stored copy is the unchanged cons. Any other
	 * status shows the empty-state text when no contacts are held; the spinners stop in every case.
	 */
	@Override
	public void recieveReturnData(int tag, ConnectionStatus resultCode, Object... objs) {

		if (resultCode == ConnectionStatus.SUCCESS) {
			Contact[] tempCons = (Contact[]) objs;
			ArrayList<Contact> temp = new ArrayList<Contact>(Arrays.asList(tempCons));

			setContacts(temp);

			LocalOperations.writeToPhone(getActivity(), "contacts", cons);
		} else if (cons == null || cons.size() == 0) {
			noConsLabel.setVisibility(View.VISIBLE);
			noConsLabel.setText("Share your business cards\nto start collecting contacts");
		}

		pgbLoader.setVisibility(View.INVISIBLE);

		if (sRefreshLayout != null) {
			sRefreshLayout.setRefreshing(false);
		}

	}

	/**
	 * True only when both lists are non-null, the same size, and every contact in orgCons has a
	 * contact in newCons with equal toString(); order is ignored. Example: [A,B] vs [B,A] gives
	 * true, [A,B] vs [A,C] fails on B and returns false. A null on either side returns false,
	 * which forces a rebuild.
	 */
	public boolean compareContactsWithContacts(ArrayList<Contact> orgCons, ArrayList<Contact> newCons) {
		boolean assumeSame = false;

		if ((orgCons != null) && (newCons != null)) {
			if (orgCons.size() == newCons.size()) {
				assumeSame = true;
				boolean foundCon = false;
				for (Contact con : orgCons) {
					for (Contact sCon : newCons) {
						if (con.toString().equals(sCon.toString())) {
							foundCon = true;
							break;
						}
					}

					if (foundCon == false) {
						return false;
					}

					foundCon = false;
				}

			}
		}

		return assumeSame;

	}

	/**
	 * Groups are the keys in keysAtIndex order, which is their first appearance in the input list;
	 * children are the contacts stored under each key.
	 */
	public class ContactsAdapter extends BaseExpandableListAdapter {

		/**
		 * Full unfiltered list searched by filter; it is stored by reference, so it is the same
		 * object as cons.
		 */
		private ArrayList<Contact> originalData = new ArrayList<Contact>();
		private HashMap<String, ArrayList<Contact>> contacts = new HashMap<String, ArrayList<Contact>>();
		private ArrayList<String> keysAtIndex = new ArrayList<String>();
		private boolean byDate = false;

		/**
		 * Buffer reused by each filter call to collect matches before the sections are rebuilt.
		 */
		private ArrayList<Contact> sortedList = new ArrayList<Contact>();
		private ExpandableListView elv;

		// CONSTRUCTOR
		public ContactsAdapter(ExpandableListView elv) {
			this.elv = elv;
		}

		public void setContacts(ArrayList<Contact> orgData) {
			this.originalData = orgData;
		}

		public ArrayList<Contact> getContacts() {
			return originalData;
		}

		/**
		 * Clears both structures and rebuilds them. In date mode the key is the formatted
		 * createdAt up to its first space; otherwise it is the first character of the uppercased
		 * label, so "anna" goes under "A", and a contact without a label under "". Because the
		 * input is already sorted, contacts with the same key come out in sorted order within
		 * their group.
		 */
		public void configureContactSections(ArrayList<Contact> incContacts, boolean byDate) {
			contacts.clear();
			keysAtIndex.clear();
			this.byDate = byDate;

			for (Contact c : incContacts) {
				String label = getLabel(c);
				String key = "";

				if (byDate) {
					key = Functions.dateToString(c.getCreatedAt(), Functions.apiFormat);
					// a contact without a date goes under ""
					key = key.length() > 0 ? key.substring(0, key.indexOf(" ")) : key;
				} else if (label.length() > 0) {
					key += label.toUpperCase(Locale.getDefault()).charAt(0);
				}

				if (contacts.containsKey(key)) {
					contacts.get(key).add(c);
				} else {
					keysAtIndex.add(key);
					ArrayList<Contact> tempList = new ArrayList<Contact>();
					tempList.add(c);
					contacts.put(key, tempList);
				}
			}
		}

		/**
		 * Needs the adapter to be set on elv first, since it expands groups by index.
		 */
		public void openAll() {
			if (elv != null) {
				for (int i = 0; i < getGroupCount(); i++) {
					elv.expandGroup(i);
				}
			}
		}

		/**
		 * Uses name, then email, then phone, picking the first one that is non-empty; it returns
		 * "" when all three are empty.
		 */
		public String getLabel(Contact c) {
			String label = "";

			if (c.getName().length() > 0) {
				label = c.getName();
			} else if (c.getEmail().length() > 0) {
				label = c.getEmail();
			} else if (c.getPhone().length() > 0) {
				label = c.getPhone();
			}

			return label;
		}

		@Override
		public Contact getChild(int groupPosition, int childPosition) {
			// Throws if either position is outside the current sections.
			return contacts.get(keysAtIndex.get(groupPosition)).get(childPosition);
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		@Override
		public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

			final Contact childText = getChild(groupPosition, childPosition);
			LayoutInflater infalInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// A new row is inflated on every call; convertView is not reused.
			convertView = infalInflater.inflate(R.layout.row_child_contact, parent, false);

			TextView title = (TextView) convertView.findViewById(R.id.row_child_company_label);
			title.setText("" + getLabel(childText));

			TextView company = (TextView) convertView.findViewById(R.id.row_child_company_name);

			if (childText.getCompany().length() > 0) {
				company.setText(childText.getCompany());
				company.setVisibility(View.VISIBLE);
			} else {
				company.setVisibility(View.INVISIBLE);
				// Rows without a company hide that line and give the title a 20dp left inset
				// instead.
				title.setPadding(Functions.intToDp(20, getActivity()), 0, 0, 0);
			}

			return convertView;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			return contacts.get(keysAtIndex.get(groupPosition)).size();
		}

		@Override
		public String getGroup(int groupPosition) {
			return keysAtIndex.get(groupPosition);
		}

		@Override
		public int getGroupCount() {
			return keysAtIndex.size();
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

			String headerTitle = getGroup(groupPosition);
			LayoutInflater infalInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = infalInflater.inflate(R.layout.row_group, parent, false);
			ImageView iv = (ImageView) convertView.findViewById(R.id.row_group_arrow_icon);
			iv.setVisibility(View.GONE);
			TextView header = (TextView) convertView.findViewById(R.id.row_tv_groupname);

			int padding = Functions.intToDp(5, getActivity());

			header.setPadding(Functions.intToDp(15, getActivity()), padding, padding, padding);
			header.setText(headerTitle);

			return convertView;
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}

		// Filters the contacts by the search text and rebuilds the sections
		public void filter(String charText) {
			charText = charText.toLowerCase(Locale.getDefault());
			sortedList.clear();
			if (charText.length() == 0) {
				sortedList.addAll(originalData);
			} else {
				for (Contact c : originalData) {
					if (this.byDate) {
						if (c.getName().toLowerCase(Locale.getDefault()).contains(charText)) {
							sortedList.add(c);
						} else if (c.getEmail().toLowerCase(Locale.getDefault()).contains(charText)) {
							sortedList.add(c);
						} else if (c.getPhone().toLowerCase(Locale.getDefault()).contains(charText)) {
							sortedList.add(c);
						} else if (c.getCompany().toLowerCase(Locale.getDefault()).contains(charText)) {
							sortedList.add(c);
						} else if (Functions.dateToString(c.getCreatedAt(), Functions.apiFormat).contains(charText)) {
							sortedList.add(c);
						}
					} else {
						if (c.getName().toLowerCase(Locale.getDefault()).contains(charText)) {
							sortedList.add(c);
						} else if (c.getEmail().toLowerCase(Locale.getDefault()).contains(charText)) {
							sortedList.add(c);
						} else if (c.getPhone().toLowerCase(Locale.getDefault()).contains(charText)) {
							sortedList.add(c);
						} else if (c.getCompany().toLowerCase(Locale.getDefault()).contains(charText)) {
							sortedList.add(c);
						}
					}
				}
			}
			configureContactSections(sortedList, this.byDate);
			this.notifyDataSetChanged();
			this.openAll();
		}

	}
}
