/*
 * Hosts the app's main screens behind a left navigation drawer and fetches the business cards and
 * user data they show. onCreate builds a six-row drawer whose first row is a blank header, shows
 * Home or Contacts through commitFragment, and then calls getData, which loads cached cards and
 * user from the phone before asking the server. Server replies arrive in recieveReturnData, which
 * dispatches on the request tag to sort and save cards, store the user or compare the app version.
 * Cards and user are shared through the application object, and the Home and CardOverview
 * fragments are found again by their string tags so fresh data can be pushed to them.
 */
package com.branenor.controllers.activities;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.branenor.controllers.fragments.CardOverview;
import com.branenor.controllers.fragments.Contacts;
import com.branenor.controllers.fragments.Home;
import com.branenor.controllers.fragments.Settings;
import com.branenor.controllers.widget.FastShareWidget;
import com.branenor.div.Functions;
import com.branenor.domain.BusinessCard;
import com.branenor.domain.ConnectionStatus;
import com.branenor.domain.FlexUser;
import com.branenor.flextownapp.BranenorApplication;
import com.branenor.flextownapp.BranenorFragmentActivity;
import com.branenor.flextownapp.R;
import com.branenor.interfaces.OnAsyncDone;
import com.branenor.models.LocalOperations;
import com.branenor.models.external.BusinesscardCalls;
import com.branenor.models.external.UserCalls;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

public class Menu extends BranenorFragmentActivity implements OnAsyncDone{
	
	/**
	 * Fragment tags given to commitFragment and later passed to findFragmentByTag to reach the
	 * fragment currently shown.
	 */
	public static final String FRAG_HOMEVIEW = "frag.mainview";
	public static final String FRAG_CONTACTS = "frag.contacts";
	public static final String FRAG_OVERVIEW = "frag.overview";
	public static final String FRAG_SETTINGS = "frag.settings";
	public static final String FRAG_LOGOUT   = "frag.logout";
	/**
	 * Intent extra key; when present, onCreate opens Contacts first and passes the extra's string
	 * value on as the "opencontact" argument.
	 */
	public static final String OPEN_CONTACT_VIEW = "First view should be contact";

	
	private DrawerLayout mDrawerLayout;
	private ListView mDrawerList;
    private ActionBarDrawerToggle mDrawerToggle;
    private FragmentViewsAdapter adapter;
    
    //Transaction to implement change fragment request
    private FragmentTransaction transaction;
    
    /**
     * Request tags handed to the server calls and passed back to recieveReturnData, which uses
     * them to tell what a reply holds and which fragment to refresh.
     */
    public static final int TAG_GET_BUSINESSCARDS_TO_OVERVIEW = 200;
    public static final int TAG_CHECK_VERSION = 100;
    public static final int TAG_GET_BUSINESSCARDS_TO_HOMEVIEW = 250;
    public static final int TAG_GET_USERINFO=300;
    
    /**
     * Drawer row whose marker the adapter shows when drawing; it starts at 1, the Main row,
     * because row 0 is the blank header.
     */
    private int currentActiveMenuIndex = 1;
    
    private BranenorApplication flexApp;
    private ActionBar actionBar;
    /**
     * Marker view of the currently highlighted row, kept so the previous marker can be hidden when
     * another row is selected or drawn as active.
     */
    private View lastIndexClicked;
    
    /* Avaiable Lists */
    private int[] menuIcons = new int[]{
    	R.drawable.ic_house,
    	R.drawable.ic_businesscards,
    	R.drawable.ic_contacts,
    	R.drawable.ic_settings,
    	R.drawable.ic_logout
    };
    
    /** Called when the activity is first created. */
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
       
        // Window features must be requested before setContentView, otherwise the framework rejects
        // them, so these calls come first.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
        getActionBar().hide();
        setContentView(R.layout.activity_container);
        // The application object holds the shared cards, user, tracker and progress dialog, and
        // receives a reference back to this activity.
        flexApp = ((BranenorApplication)getApplicationContext());
        flexApp.setLeftSideMenu(this);
        actionBar = getActionBar();
        actionBar.hide();
        
        //Find drawer layout
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerList = (ListView) findViewById(R.id.left_drawer);
        
        //Decide orientation
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        
        //Generate arraylist of items to add to the list
        ArrayList<String> menuItems = new ArrayList<String>();
        // The blank first entry keeps list positions aligned with the click handler, where
        // position 1 is Main through 5 Logout; the adapter draws row 0 as a white header instead
        // of a labelled row.
        menuItems.add("");
        menuItems.add("Main");
        menuItems.add("Business cards");
        menuItems.add("Contacts");
        menuItems.add("Account");
        menuItems.add("Logout");
        adapter = new FragmentViewsAdapter(this, menuItems);
        
        mDrawerList.setAdapter(adapter);
     
        actionBar.setDisplayShowHomeEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);
		actionBar.setIcon(R.drawable.ic_empty);
		actionBar.setTitle("");
		
		
		// The toggle ties the action bar home button to the drawer; its open and close callbacks
		// add no behaviour of their own.
		mDrawerToggle = new ActionBarDrawerToggle(
                this,                  /* host Activity */
                mDrawerLayout,         /* DrawerLayout object */
                R.drawable.ic_white_menu,  /* nav drawer icon to replace 'Up' caret */
                R.string.app_name,  /* "open drawer" description */
                R.string.app_name  /* "close drawer" description */
        ) {

			@Override
			public void onDrawerClosed(View drawerView) {
			}

			@Override
			public void onDrawerOpened(View drawerView) {
			}
		};
		 // Set the drawer toggle as the DrawerListener
        mDrawerLayout.setDrawerListener(mDrawerToggle);
        mDrawerList.setOnItemClickListener(new DrawerItemClickListener());
        // Launch choice: an OPEN_CONTACT_VIEW extra opens Contacts with that value as its
        // argument, otherwise Home opens; both clear the back stack first.
        if(getIntent().hasExtra(OPEN_CONTACT_VIEW)){
        	Bundle bun = new Bundle();
        	bun.putString("opencontact", getIntent().getStringExtra(OPEN_CONTACT_VIEW));
        	commitFragment(Contacts.class, true, bun, FRAG_CONTACTS);
        }else{
        	commitFragment(Home.class, true, null, FRAG_HOMEVIEW);
        }
        
        //If internet connection also check the app version, otherwise only load data
        if(flexApp.isNetworkConnected()){
        	// Cards are requested in both branches; only with a network is the server's app
        	// version also checked, with its reply arriving under TAG_CHECK_VERSION.
        	getData(TAG_GET_BUSINESSCARDS_TO_HOMEVIEW);
        	new UserCalls(this, this).checkAppVersion(TAG_CHECK_VERSION);
        }else{
        	//NO Connection available 
        	getData(TAG_GET_BUSINESSCARDS_TO_HOMEVIEW);
        }
    }
    
    
    
    public void openDrawer(){
    	mDrawerLayout.openDrawer(mDrawerList);
    }
    
    /**
     * Should take:
     * 	Fragment
     * 	Arguments, can be null
     * 	Fragmentname,	
     * 
     **/
    public void commitFragment(Class<? extends Fragment> frag, boolean clearStackFirst, Bundle data, String fragmentTag){
    	
    	// The drawer is closed first so the new screen is not left under it when the call comes
    	// from a drawer selection.
    	mDrawerLayout.closeDrawer(mDrawerList);
    	FragmentManager sFragMangager = getSupportFragmentManager();

    	if(clearStackFirst){
    		// Popping with a null name and POP_BACK_STACK_INCLUSIVE empties the whole back stack,
    		// so the new fragment becomes the only entry; in that case no transition animation is
    		// used.
    		sFragMangager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    	}
		transaction = sFragMangager.beginTransaction();
		if(clearStackFirst){
			transaction.setTransition(FragmentTransaction.TRANSIT_NONE);
		}else{
			transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		}
		//Try to instakiate new instance of fragment
		Fragment fragment = null;
		try {
			// newInstance needs a public no-argument constructor; if it throws, the exception is
			// only printed and fragment stays null.
			fragment = frag.newInstance();
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		
		transaction.replace(R.id.content_frame, fragment, fragmentTag);
		// Every fragment is added to the back stack, so after a cleared stack the entry count is
		// 1, which onBackPressed relies on.
		transaction.addToBackStack(null);
		if(data != null){
			fragment.setArguments(data);
		}
		
		transaction.commit();
		// Running pending transactions immediately lets findFragmentByTag in later calls see the
		// new fragment without waiting for the next frame.
		getSupportFragmentManager().executePendingTransactions();
    }
    
    
    
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Syncing after restore keeps the drawer icon in step with whether the drawer is open.
        mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mDrawerToggle.onConfigurationChanged(newConfig);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Pass the event to ActionBarDrawerToggle, if it returns
        // true, then it has handled the app icon touch event
        if (mDrawerToggle.onOptionsItemSelected(item)) {
          return true;
        }
        
        return super.onOptionsItemSelected(item);
    }
    
    @Override
    public void onBackPressed(){

    	// With more than one entry the top fragment is popped; at the root, where commitFragment
    	// leaves a count of 1, back opens the drawer instead of leaving the activity.
    	if(getSupportFragmentManager().getBackStackEntryCount() > 1){
    		getSupportFragmentManager().popBackStack();
    	}
    	else{
    		mDrawerLayout.openDrawer(mDrawerList);
    	}
    }

    
    /**
     * Slide menu item click listener
     * */
    private class DrawerItemClickListener implements ListView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        	
        	// Position 0 is the header row, so it neither moves the marker nor closes the drawer,
        	// and it matches no branch below.
        	if(position > 0){
        		if(lastIndexClicked != null){
        			lastIndexClicked.setVisibility(View.INVISIBLE);
        		}
        		lastIndexClicked =  view.findViewById(R.id.row_v_marker);
        		view.findViewById(R.id.row_v_marker).setVisibility(View.VISIBLE);
        		mDrawerLayout.closeDrawer(mDrawerList);
        		
        	}
       
        		// Positions match the labels built in onCreate; Main also calls getData so the
        		// freshly created Home receives cards.
        		if(position == 1){
        			commitFragment(Home.class, true, null, Menu.FRAG_HOMEVIEW);
        			getData(TAG_GET_BUSINESSCARDS_TO_HOMEVIEW);
        		}
        		else if(position == 2){
        			commitFragment(CardOverview.class, true, null, Menu.FRAG_OVERVIEW);
        		}
        		else if(position == 3){
        			commitFragment(Contacts.class, true, null, Menu.FRAG_CONTACTS);
        		}
        		else if(position == 4){
        			commitFragment(Settings.class, true, null, Menu.FRAG_SETTINGS);
        		}
        		else if(position == 5){
        			((BranenorApplication)getApplicationContext()).logout(Menu.this);
        			// After logout the home-screen widget is asked to refresh itself.
        			FastShareWidget.updateMySelf(getApplicationContext());
        		}
        	   
        }
    }
    
    /**
     * Loads cards in two steps. hasStoredData first fills the application object from the phone
     * cache, and for the overview tag those cards go straight to CardOverview, while Home is not
     * updated here. Without a cache and without a network, the retry dialog appears. With a
     * network, cards and user are requested again regardless of the cache, and each reply comes
     * back through recieveReturnData.
     */
    public void getData(int tag){
    	//If local data stored on phone, set data
    	if(hasStoredData()){
    		FragmentManager fragMan = getSupportFragmentManager();
    		//If Homeview fragment
	    	if(tag == TAG_GET_BUSINESSCARDS_TO_HOMEVIEW){
	    	}
	    	//Overview fragment
	    	else if(tag == TAG_GET_BUSINESSCARDS_TO_OVERVIEW){
	    		CardOverview cOverview = (CardOverview) fragMan.findFragmentByTag(FRAG_OVERVIEW);
	    		cOverview.setIncCards(flexApp.getBcs());
	    	}
    	}
	    //No Data in cache 
    	else if(!flexApp.isNetworkConnected()){
    		//tell user to turn on connection
    		noDataLoaded();
    	}
    	if(flexApp.isNetworkConnected()){
    		new BusinesscardCalls(this, this).getBcs(tag);
    		new UserCalls(this,this).getFlexUser(TAG_GET_USERINFO);
    	}
    }
    /**
     * Asks the server only for the user; the reply reaches addingUserInfo through
     * recieveReturnData.
     */
    public void refreshUser(){
    	new UserCalls(this,this).getFlexUser(TAG_GET_USERINFO);
    }
    
    /**
     * Method to check for saved data on the phone
     * 
     * */
    public boolean hasStoredData(){
    	// The cache counts as filled only when the saved card list is non-empty and a user is
    	// saved; then, as a side effect, the cards are sorted with ONLY_GROUP and both are put on
    	// the application object.
    	Object temp =  LocalOperations.getFromPhone(this, "bcs");
    	Object temp_user =  LocalOperations.getFromPhone(this, "user");
    	boolean isFilled = false;
    	if(temp != null && ((ArrayList<?>)temp).size() > 0 && temp_user != null){
    		Collections.sort((ArrayList<BusinessCard>) temp, BusinessCard.Comparators.ONLY_GROUP);
    		flexApp.setBcs((ArrayList<BusinessCard>) temp);
    		flexApp.setOnlineUser((FlexUser) temp_user);
    		isFilled = true;
    	}
    	return isFilled;
    }
    
    @Override	
    public void recieveReturnData(int tag, ConnectionStatus resultCode, Object... objs) {
    	// Superclass handling runs first; the reply is then dispatched on result code and tag.
    	super.recieveReturnData(tag, resultCode, objs);
    	//if success
    	if(resultCode ==  ConnectionStatus.SUCCESS){
    		//if tag was GetBC 
    		if(tag == TAG_GET_BUSINESSCARDS_TO_HOMEVIEW || tag == TAG_GET_BUSINESSCARDS_TO_OVERVIEW){
    			// A null or empty card array counts as no data and shows the retry dialog.
    			if(objs != null && objs.length != 0){	
    				addingBusinessCards(tag,objs);
    				if(flexApp.getOnlineUser() != null){
    					flexApp.getTracker().setUserId(flexApp.getOnlineUser().getUser_id());
    				}
    			}
    			else{
    				noDataLoaded();
    			}
    		}
    		//If we got Userinfo, save it
    		else if(tag == TAG_GET_USERINFO){
    			addingUserInfo(objs);
    		}
    		//if check version
    		else if(tag == TAG_CHECK_VERSION){
    			// The server version arrives as a string, is parsed as a double and compared with
    			// 1.0; for example, "1.1" is larger, so UpdateNeeded is started with request code
    			// 11, while "1.0" does nothing.
    			Double value = Double.valueOf((String) objs[0]);
    			double currentversion = 1.0;
    			if(currentversion < value){
    				startActivityForResult(new Intent(this, UpdateNeeded.class), 11);
    			}
    		}
    	//if fail
    	}
    	else if(resultCode == ConnectionStatus.FAILURE){
    		// A failed version check is ignored.
    		if(tag == TAG_CHECK_VERSION){
    			//Do nothing
    		}
    		//Get Businesscards failed
    		else if(tag ==  TAG_GET_BUSINESSCARDS_TO_HOMEVIEW || tag == TAG_GET_BUSINESSCARDS_TO_OVERVIEW){
    			//Get BusinessCards
    			if(hasStoredData()){
    				// On failure, cached data, if any, is shown in the fragment the request was
    				// for; otherwise the retry dialog appears. The progress dialog is stopped in
    				// both cases.
    				if(tag == TAG_GET_BUSINESSCARDS_TO_HOMEVIEW)
    					setMainAsView();
    				else if(tag == TAG_GET_BUSINESSCARDS_TO_OVERVIEW)
    					setOverviewAsView(flexApp.getBcs());
    			}else{
    				noDataLoaded();
    			}
    			flexApp.stopProgressDialog();
    			return;
    		}
    	}
    }
    
    public void noDataLoaded(){
		// This dialog cannot be cancelled: Retry repeats getData for Home, and Log out ends the
		// session through the application object.
		AlertDialog ad = new AlertDialog.Builder(this)
		.setTitle("")
		.setMessage("Couldn't load all data\n\nIf you haven't activated your card, please logout, click new user and then click activate new card.")
		.setCancelable(false)
		.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				getData(TAG_GET_BUSINESSCARDS_TO_HOMEVIEW);
			}
		})
		.setNegativeButton("Log out", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				flexApp.logout(Menu.this);
			}
		})
		.show();
	}
    
    /**
     * Method will take care of the content from flextowns server
     * Add it to array, sort it and save it
     * 
     * **/
    public void addingBusinessCards(int tag, Object... objs){
    	// The cast succeeds only when the caller passed a BusinessCard array as the varargs
    	// argument. The cards are then sorted with ONLY_GROUP, made current, shown in the
    	// requested fragment and saved to the phone so that hasStoredData finds them next time.
    	BusinessCard[] temp_bcs = (BusinessCard[]) objs;
    	ArrayList<BusinessCard> list = new ArrayList<BusinessCard>(Arrays.asList(temp_bcs));
		Collections.sort(list, BusinessCard.Comparators.ONLY_GROUP);
		flexApp.setBcs(list);
		if(tag == TAG_GET_BUSINESSCARDS_TO_HOMEVIEW)
			setMainAsView();
		else if(tag == TAG_GET_BUSINESSCARDS_TO_OVERVIEW)
			setOverviewAsView(flexApp.getBcs());
		LocalOperations.saveBusinessCardsLocally(this, list);
    }
    
    /**
     * Called when receiving response tagged GetFlexUser
     * Will add user to application, and
     * show the add picture screen if the user has no picture
     * */
    public void addingUserInfo(Object... objs){
    	// objs[0] must be a FlexUser. The add-picture screen opens only when the user has no
    	// picture and that onboarding has not been shown before; afterwards the user is saved to
    	// the phone, made current, and Home is refreshed.
    	FlexUser temp_user = (FlexUser) objs[0];
    	flexApp.getTracker().setUserId(temp_user.getUser_id());
    	if(temp_user.getPicture() == null &&  !LocalOperations.addPictureOnboardShown(this)){
			Intent testIntent = new Intent(this, AddProfilePicture.class);
			startActivity(testIntent);
    	}
		LocalOperations.writeToPhone(this, "user", temp_user);
		flexApp.setOnlineUser(temp_user);
		
		setMainAsView();
    }
    
    /**
     * Will update the fragment if visible
     * **/
    public void setMainAsView(){
    	// Home is updated only when it is attached under FRAG_HOMEVIEW and both cards and user are
    	// known, so a cards reply that arrives before the user reply changes nothing until the
    	// user arrives.
    	Home home = (Home) getSupportFragmentManager().findFragmentByTag(FRAG_HOMEVIEW);
    	if(home != null && flexApp.getBcs() != null && flexApp.getOnlineUser() != null)
    		home.setData(flexApp.getBcs(), flexApp.getOnlineUser(), true);
    }
    /**
     * Will update the fragment if visible
     * Add the businesscards that is fetched from BraneNorApi it Overview
     * @param list
     */
    private void setOverviewAsView(ArrayList<BusinessCard> list){
    	// Does nothing when no fragment is registered under FRAG_OVERVIEW.
    	CardOverview cOverView = (CardOverview) getSupportFragmentManager().findFragmentByTag(FRAG_OVERVIEW);
    	if(cOverView != null)
    		cOverView.setIncCards(list);
    }
    public int getCurrentActiveMenuIndex() {
		return currentActiveMenuIndex;
	}
	/**
	 * Changing the highlighted row redraws the list so that getView moves the marker.
	 */
	public void setCurrentActiveMenuIndex(int currentActiveMenuIndex) {
		this.currentActiveMenuIndex = currentActiveMenuIndex;
		adapter.notifyDataSetChanged();
	}
	/**
     * THE ADAPTER WHICH BINDS DATA TO LIST.
     * **/
    private class FragmentViewsAdapter extends ArrayAdapter<String> {
	
	private Context context;
	private ArrayList<String> values;
	
	/**
	 * Uses view_drawer_row as the base layout; values keeps the label list so getView can read
	 * labels by position.
	 */
	public FragmentViewsAdapter(Context context, ArrayList<String> objects) {
		super(context, R.layout.view_drawer_row, objects);
		this.context = context;
		this.values = objects;
	}
	
	@Override
	public int getCount() {
		return super.getCount();
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
	    View rowView;
	    // Row 0 is built in code as an empty white block 110 dp tall; every other row is inflated
	    // from view_drawer_row.
	    if(position == 0){
	    	LinearLayout layout = new LinearLayout(context);
	    	rowView = layout;
	    	layout.setOrientation(LinearLayout.VERTICAL);
	    	LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Functions.intToDp(110, getContext()));
	    	layout.setLayoutParams(lp );
	    	layout.setBackgroundColor(getResources().getColor(R.color.branenor_white));
	    }
	    else{
	    	LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			rowView = inflater.inflate(R.layout.view_drawer_row, parent, false);
			
			RelativeLayout container = (RelativeLayout) rowView.findViewById(R.id.draw_row_rl_container);
			container.setPadding(0, 0, 0, Functions.intToDp(10, getContext()));
			ImageView icon = (ImageView) rowView.findViewById(R.id.row_iv_icon);
			// Icons are offset by one because row 0 has none: position 1 uses menuIcons[0], the
			// house, and position 5 uses menuIcons[4].
			icon.setImageDrawable(getResources().getDrawable(menuIcons[position-1]));
			TextView textView = (TextView) rowView.findViewById(R.id.row_tv_title);
			textView.setText(values.get(position));
			
			// Drawing the active row moves the marker to it and hides the marker shown before.
			if(position == currentActiveMenuIndex){
				
				if(lastIndexClicked != null){
        			lastIndexClicked.setVisibility(View.INVISIBLE);
        		}
        		lastIndexClicked =  rowView.findViewById(R.id.row_v_marker);
        		rowView.findViewById(R.id.row_v_marker).setVisibility(View.VISIBLE);
			}
	    }
		return rowView;
	}

	@Override
	public long getItemId(int position) {
		// Row ids are the positions themselves, which stay stable because the list is fixed.
		return position;
	}
	
	@Override
	public boolean hasStableIds() {
	    return true;
	}
}
}
