/*
 * Shows one business card's widgets in a reorderable grid and lets the user refresh, reorder, add,
 * edit, view, activate or delete the card. The card is taken from the application's card list at
 * the index passed in the launching intent. Every server request goes through BusinesscardCalls
 * with a tag, and every reply arrives in recieveReturnData, which branches on that tag and then
 * clears the progress indicator, the refresh spinner and the isUpdating guard. Reordering
 * snapshots the grid order into orgSort on entering edit mode and records afterSort on leaving it.
 * The card's widget list then takes one of the two orders, depending on whether the server
 * accepted the new one.
 */
package com.branenor.controllers.activities;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.branenor.domain.BusinessCard;
import com.branenor.domain.ConnectionStatus;
import com.branenor.domain.Widget;
import com.branenor.flextownapp.BranenorActivity;
import com.branenor.flextownapp.BranenorApplication;
import com.branenor.flextownapp.R;
import com.branenor.imported.BaseDynamicGridAdapter;
import com.branenor.imported.DynamicGridView;
import com.branenor.interfaces.OnAsyncDone;
import com.branenor.models.LocalOperations;
import com.branenor.models.external.BusinesscardCalls;
import com.github.amlcurran.showcaseview.OnShowcaseEventListener;
import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.ViewTarget;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as its own callback target for server replies, pull-to-refresh and showcase overlay events.
 */
public class EditCardWidgets extends BranenorActivity implements OnAsyncDone, SwipeRefreshLayout.OnRefreshListener, OnShowcaseEventListener {

	/**
	 * svDetails is built only on the first run, so it may stay null; svDetails stays null until
	 * the add-content button is first used after the first overlay.
	 */
	private ShowcaseView svDetails, svAddContent;

	private SwipeRefreshLayout sRefreshLayout;
	private LinearLayout llAddNewWidget;
	private DynamicGridView gvWidgets;
	private GridWidgetAdapter gvAdapter;

	private BusinessCard selectedBusinessCard;
	private int selectedViewpagerIndex;
	private Button btnDoneEdit;
	private BranenorApplication flexApp;
	/**
	 * Static, so the same two animations are shared by every instance; their 500 ms durations are
	 * set in onCreate.
	 */
	private static final Animation fadeIn = new AlphaAnimation(0.0f, 1.0f);
	private static final Animation fadeOut = new AlphaAnimation(1.0f, 0.0f);
	/**
	 * Each tag is distinct so recieveReturnData can tell which request a reply belongs to.
	 */
	private final int TAG_DELETE_CARD = 124, SORT_WIDGETS = 125, TAG_UPDATE_CARD = 780, TAG_GET_CARD_URL = 790, TAG_SET_AS_ACTIVE = 800;

	public static final String BUNDLE_CARD_POSITION = "com.branenor.card.position";
	/**
	 * Request codes passed to startActivityForResult and checked in onActivityResult.
	 */
	private final int R_PICK_ADDABLE_WIDGET = 1000, R_EDIT_WIDGET = 1002;

	/**
	 * Both arrays hold the full grid order as id strings, including the "-1" details tile.
	 */
	private String[] orgSort, afterSort;
	private MenuItem mItemActivate, mContainer;

	@Override
	public boolean onCreateOptionsMenu(android.view.Menu menu) {
		getMenuInflater().inflate(R.menu.menu_edit_card, menu);
		menu.findItem(R.id.menuitem_container).setVisible(true);
		menu.findItem(R.id.menuitem_save).setVisible(false);
		mItemActivate = menu.findItem(R.id.menuitem_activate);
		mContainer = menu.findItem(R.id.menuitem_container);
		// The container item is shown only while this card is not the active one; a null card
		// leaves it visible.
		if (selectedBusinessCard != null && selectedBusinessCard.isActiveCard()) {
			mContainer.setVisible(false);
		}
		else {
			mContainer.setVisible(true);
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Any item not matched here, including the home icon enabled in onCreate, closes the
		// screen.
		if (item.getItemId() == R.id.menuitem_view)
			viewCard();
		else if (item.getItemId() == R.id.menuitem_container) {
		}
		else if (item.getItemId() == R.id.menuitem_delete)
			showDeletePopup();
		else if (item.getItemId() == R.id.menuitem_activate)
			setAsActive();
		else
			finish();

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		// Dismisses any progress dialog started from this screen before it leaves the foreground.
		flexApp.stopProgressDialog();
		super.onPause();
	}

	protected void onResume() {
		// The title is re-read on each resume from the current card object, which a refresh may
		// have replaced.
		if (selectedBusinessCard != null)
			getActionBar().setTitle(selectedBusinessCard.getBcTitle());
		super.onResume();
	}

	/**
	 * Set while a card fetch is pending so a second pull cannot start another; every reply resets
	 * it in recieveReturnData.
	 */
	private boolean isUpdating = false;

	@Override
	public void onRefresh() {
		sRefreshLayout.setRefreshing(true);
		updateBusinessCard();
	}

	public void showDeletePopup() {
		// Only the positive button sends the delete request; its result is handled under
		// TAG_DELETE_CARD, and the negative button just closes the dialog.
		new AlertDialog.Builder(this).setTitle("").setMessage("Are you sure you want to delete this card?").setCancelable(false).setPositiveButton("Yes, delete", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				setProgressBarIndeterminateVisibility(Boolean.TRUE);
				new BusinesscardCalls(EditCardWidgets.this, EditCardWidgets.this).deleteBusinessCard(selectedBusinessCard, TAG_DELETE_CARD);
			}
		}).setNegativeButton("No", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		}).show();
	}

	/**
	 * When offline the spinner is stopped here, because no reply will come to clear it. When a
	 * fetch is already pending, the spinner is left running until that reply arrives.
	 */
	public void updateBusinessCard() {
		if (flexApp.isNetworkConnected()) {
			if (!isUpdating) {
				isUpdating = true;
				new BusinesscardCalls(this, this).getSpecificBusinessCard(selectedBusinessCard.getBcId(), TAG_UPDATE_CARD);
			}
		}
		else
			sRefreshLayout.setRefreshing(false);
	}

	/**
	 * Asks the server for the card's URL; a successful reply opens ActivateCard with it.
	 */
	public void viewCard() {
		if (flexApp.isNetworkConnected()) {
			new BusinesscardCalls(this, this).getCardUrl(selectedBusinessCard, TAG_GET_CARD_URL);
			setProgressBarIndeterminateVisibility(Boolean.TRUE);
		}
		else
			Toast.makeText(this, "No network connection", Toast.LENGTH_SHORT).show();
	}

	/**
	 * The active flags are swapped locally only after the server confirms, under
	 * TAG_SET_AS_ACTIVE.
	 */
	public void setAsActive() {
		if (flexApp.isNetworkConnected()) {
			new BusinesscardCalls(this, this).setCardAsActive(selectedBusinessCard, TAG_SET_AS_ACTIVE);
			setProgressBarIndeterminateVisibility(Boolean.TRUE);
		}
		else
			Toast.makeText(this, "No network connection", Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, as Android requires.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
		setContentView(R.layout.activity_editcard_widgets);
		LocalOperations.setAnimationClickedState(this, true);

		ActionBar actionBar = getActionBar();
		actionBar.show();
		// A blank placeholder title, replaced with the card title once the card is looked up
		// below.
		actionBar.setTitle("      ");
		actionBar.setDisplayShowHomeEnabled(true);
		actionBar.setIcon(R.drawable.left_white);
		actionBar.setHomeButtonEnabled(true);

		// The shown flag is stored before the overlay is built, so the tutorial appears only once.
		// The "First" tag makes onShowcaseViewHide chain into the add-content overlay.
		if (!LocalOperations.widgetOverlayShown(this)) {
			LocalOperations.setWidgetOverlayShown(this, true);
			ViewTarget target = new ViewTarget(R.id.editcard_details_target, this);
			svDetails = new ShowcaseView.Builder(this).setTarget(target).setContentTitle("\nChange general information such as address or job title.").setContentText("").hideOnTouchOutside().setStyle(R.style.CustomShowcaseTheme).setShowcaseEventListener(this).build();
			svDetails.hideButton();
			svDetails.setTag("First");
		}

		// The index points into flexApp.getBcs(); the intent must carry extras, or getExtras()
		// returns null here.
		selectedViewpagerIndex = getIntent().getExtras().getInt(BUNDLE_CARD_POSITION);

		flexApp = (BranenorApplication) getApplication();
		flexApp.getTracker().trackScreenView("/menu/main/editcard", "EditCardWidgets");
		sRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.editcard_w_swipelayout);
		sRefreshLayout.setOnRefreshListener(this);
		sRefreshLayout.setColorScheme(R.color.branenor_web_orange, R.color.branenor_web_green, R.color.branenor_blue, R.color.branenor_white);
		fadeOut.setDuration(500);
		fadeIn.setDuration(500);

		gvWidgets = (DynamicGridView) findViewById(R.id.gv_widgets);
		// The card is the same object held in the application's list, so sorting its widgets
		// changes the list that writeToPhone saves.
		selectedBusinessCard = flexApp.getBcs().get(selectedViewpagerIndex);
		actionBar.setTitle("" + selectedBusinessCard.getBcTitle());

		setAdapter(selectedBusinessCard);

		gvWidgets.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// Position 0 is the details tile and cannot be dragged. The order is snapshotted
				// only when edit mode starts, so further long presses during editing keep the
				// pre-edit order. Pull-to-refresh is disabled while dragging so a vertical drag is
				// not taken as a refresh.
				if (position != 0) {
					if (!gvWidgets.isEditMode())
						orgSort = gvAdapter.getItems().toArray(new String[gvAdapter.getCount()]);
					gvWidgets.startEditMode(position);
					sRefreshLayout.setEnabled(false);
					sRefreshLayout.setClickable(false);
					btnDoneEdit.startAnimation(fadeIn);
					// The visibility change is posted to the view's queue, so it runs after the
					// fade animation has been started.
					btnDoneEdit.post(new Runnable() {
						@Override
						public void run() {
							btnDoneEdit.setVisibility(View.VISIBLE);
						}
					});
					llAddNewWidget.startAnimation(fadeOut);
					llAddNewWidget.post(new Runnable() {
						@Override
						public void run() {
							llAddNewWidget.setVisibility(View.GONE);
						}
					});
				}
				return true;
			}
		});

		gvWidgets.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Taps are ignored while tiles are being dragged.
				if (!gvWidgets.isEditMode()) {

					// Grid items are id strings, so the tapped tile's Widget is found by id; for
					// position 0 this is the "-1" details tile.
					Widget sWid = ((GridWidgetAdapter) gvWidgets.getAdapter()).getWidgetById(gvWidgets.getAdapter().getItem(position).toString());

					// The details tile opens EditCardDetails with the same list index, hiding the
					// first overlay if it is still up.
					if (position == 0) {
						if (svDetails != null && svDetails.isShowing())
							svDetails.hide();
						Intent editDetailsIntent = new Intent(EditCardWidgets.this, EditCardDetails.class);
						editDetailsIntent.putExtra("position", selectedViewpagerIndex);
						startActivity(editDetailsIntent);
					}
					else if (flexApp.isNetworkConnected()) {
						// Company widgets are refused; other widgets open WidgetEdit for a result,
						// which triggers a refresh when it returns RESULT_OK.
						if (sWid.isCompanyWidget()) {
							Toast.makeText(EditCardWidgets.this, "You are not allowed to edit this widget", Toast.LENGTH_SHORT).show();
						}
						else {
							flexApp.getTracker().trackScreenView("/menu/main/editcard/editwidget", "Edit Widget");
							Intent editWidget = new Intent(EditCardWidgets.this, WidgetEdit.class);
							editWidget.putExtra("com.branenor.selected.widget", sWid);
							editWidget.putExtra("com.branenor.current.card", selectedBusinessCard);
							startActivityForResult(editWidget, R_EDIT_WIDGET);
						}
					}
					else
						Toast.makeText(EditCardWidgets.this, "No network connection", Toast.LENGTH_SHORT).show();
				}
			}
		});

		btnDoneEdit = (Button) findViewById(R.id.editcard_btn_edit_done);
		// Hidden until a long press enters edit mode.
		btnDoneEdit.setVisibility(View.GONE);
		btnDoneEdit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				btnDoneEdit.startAnimation(fadeOut);
				btnDoneEdit.post(new Runnable() {
					@Override
					public void run() {
						btnDoneEdit.setVisibility(View.GONE);
					}
				});
				llAddNewWidget.startAnimation(fadeIn);
				llAddNewWidget.post(new Runnable() {
					@Override
					public void run() {
						llAddNewWidget.setVisibility(View.VISIBLE);
					}
				});
				sRefreshLayout.setEnabled(true);
				sRefreshLayout.setClickable(true);
				gvWidgets.stopEditMode();

				// The details tile is left out of the ids sent to the server. For example, a grid
				// order of "-1","7","3" sends "7","3", while afterSort keeps all three.
				List<String> strings = new ArrayList<String>();
				for (Object object : gvAdapter.getItems()) {
					if (!object.toString().equals("-1")) // NOT FIRST "EDIT CARD"
															// ITEM
						strings.add(object != null ? object.toString() : null);
				}

				// afterSort is applied to the card only after the server accepts the order.
				afterSort = gvAdapter.getItems().toArray(new String[gvAdapter.getCount()]);

				if (flexApp.isNetworkConnected()) {
					setProgressBarIndeterminateVisibility(Boolean.TRUE);
					new BusinesscardCalls(EditCardWidgets.this, EditCardWidgets.this).sortWidgetsForCard(selectedBusinessCard, strings.toArray(new String[strings.size()]), SORT_WIDGETS);
				}
				else {
					Toast.makeText(EditCardWidgets.this, "No network connection", Toast.LENGTH_SHORT).show();
					// When offline, the card's widgets go back to the pre-edit order and the grid
					// is redrawn from them.
					Widget.sortByStringArray(selectedBusinessCard.getWidgets(), orgSort);
					gvAdapter.update(selectedBusinessCard);
				}

			}
		});

		llAddNewWidget = (LinearLayout) findViewById(R.id.editcard_w_ll_addnew);
		llAddNewWidget.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (flexApp.isNetworkConnected()) {
					// goToWidgetList also stops this dialog before starting the next activity.
					flexApp.createProgressDialog("Getting avaliable widgets", EditCardWidgets.this);
					goToWidgetList();
					flexApp.stopProgressDialog();
				}
				else
					Toast.makeText(EditCardWidgets.this, "No network connection", Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * Builds the grid's items as widget id strings, in the card's widget order, for a three-column
	 * adapter.
	 */
	public void setAdapter(BusinessCard card) {
		ArrayList<String> wStrings = new ArrayList<String>();
		for (int i = 0; i < card.getWidgets().size(); i++)
			wStrings.add("" + card.getWidgets().get(i).getWidgetId());
		gvAdapter = new GridWidgetAdapter(this, wStrings, card.getWidgets());
		gvWidgets.setAdapter(gvAdapter);
	}

	/**
	 * Hides the add-content overlay if it is up, then opens WidgetList with the card as a
	 * serializable extra.
	 */
	public void goToWidgetList() {

		if (svAddContent != null && svAddContent.isShowing()) {
			svAddContent.hide();
		}

		flexApp.getTracker().trackEvent("ClickEvent", "Used_Add_Content_To_Card");
		Intent intent = new Intent(this, WidgetList.class);
		Bundle bundle = new Bundle();
		bundle.putSerializable("card.to.add.widget.to", selectedBusinessCard);
		intent.putExtras(bundle);
		flexApp.stopProgressDialog();
		startActivityForResult(intent, R_PICK_ADDABLE_WIDGET);
	}

	/**
	 * Any return from the widget list refreshes the card, whatever its result code; a widget edit
	 * refreshes only on RESULT_OK.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == R_PICK_ADDABLE_WIDGET)
			updateBusinessCard();
		else if (requestCode == R_EDIT_WIDGET && resultCode == RESULT_OK)
			updateBusinessCard();
	}

	@Override
	public void recieveReturnData(int tag, ConnectionStatus resultCode, Object... objs) {
		super.recieveReturnData(tag, resultCode, objs);

		if (resultCode == ConnectionStatus.SUCCESS) {
			if (tag == TAG_DELETE_CARD) {
				flexApp.getTracker().trackEvent("ClickEvent", "Deleted_Business_Card");
				Toast.makeText(this, "You've deleted this card", Toast.LENGTH_SHORT).show();
				// The card is removed from memory at once; saving the list and closing the screen
				// wait 500 ms.
				flexApp.getBcs().remove(selectedBusinessCard);
				Handler delayHandler = new Handler();
				Runnable delayRunner = new Runnable() {
					@Override
					public void run() {
						LocalOperations.writeToPhone(getApplicationContext(), "bcs", flexApp.getBcs());
						finish();
					}
				};
				delayHandler.postDelayed(delayRunner, 500);
			}
			else if (tag == SORT_WIDGETS) {
				flexApp.getTracker().trackEvent("SortEvent", "Sorted_Widget_On_Card");
				// orgSort becomes a copy of the accepted order, so a later failed sort reverts to
				// this order and not the older one.
				Widget.sortByStringArray(selectedBusinessCard.getWidgets(), afterSort);
				orgSort = afterSort.clone();
				LocalOperations.writeToPhone(flexApp, "bcs", flexApp.getBcs());
				gvAdapter.update(selectedBusinessCard);
			}
			// A separate if chain on the same tag; TAG_GET_CARD_URL and the tags below it never
			// match the tags above.
			if (tag == TAG_GET_CARD_URL) {
				Intent intent = new Intent(this, ActivateCard.class);
				intent.putExtra("open.this.web.url", (String) objs[0]);
				startActivity(intent);
			}
			else if (tag == TAG_UPDATE_CARD) {
				flexApp.getTracker().trackEvent("RefreshEvent", "Refreshed_Card_In_Details");
				if (objs.length > 0) {
					// The fetched card replaces the old one at the same list index.
					// selectedBusinessCard is reassigned so later requests and redraws use the
					// fresh object.
					BusinessCard tempCard = (BusinessCard) objs[0];
					int index = flexApp.getBcs().indexOf(selectedBusinessCard);
					flexApp.getBcs().set(index, tempCard);
					selectedBusinessCard = flexApp.getBcs().get(index);
					gvAdapter.update(selectedBusinessCard);
					LocalOperations.saveBusinessCardsLocally(this, flexApp.getBcs());
				}
				else
					Toast.makeText(this, "Couldn't refresh business card", Toast.LENGTH_SHORT).show();
			}
			else if (tag == TAG_SET_AS_ACTIVE) {
				flexApp.getTracker().trackEvent("ClickEvent", "Set_Card_To_Prefered");
				Toast.makeText(this, "This is now your prefered card", Toast.LENGTH_LONG).show();
				// The new card is flagged active, the previous active card is unflagged, and the
				// application then points at this card; hiding the container item matches
				// onCreateOptionsMenu.
				selectedBusinessCard.setActiveCard(true);
				flexApp.getActivateCard().setActiveCard(false);
				flexApp.setActivateCard(selectedBusinessCard);
				LocalOperations.writeToPhone(flexApp, "bcs", flexApp.getBcs());
				mContainer.setVisible(false);
			}
		}
		else {
			if (tag == TAG_DELETE_CARD)
				Toast.makeText(this, resultCode.getStatusMsg(), Toast.LENGTH_SHORT).show();
			else if (tag == SORT_WIDGETS) {
				Toast.makeText(this, "Couldn't sort widgets on server, widgets will be moved to original position", Toast.LENGTH_SHORT).show();
				// The grid may show the dragged order, so the widgets and the grid both return to
				// orgSort.
				Widget.sortByStringArray(selectedBusinessCard.getWidgets(), orgSort);
				gvAdapter.update(selectedBusinessCard);
			}
			if (tag == TAG_GET_CARD_URL)
				Toast.makeText(this, "Couldn't load card url, please try again later", Toast.LENGTH_SHORT).show();
			else if (tag == TAG_UPDATE_CARD)
				Toast.makeText(this, "Couldn't refresh this card, please try again later", Toast.LENGTH_SHORT).show();
		}
		// Cleanup runs after every reply, whatever the tag or outcome.
		setProgressBarIndeterminateVisibility(Boolean.FALSE);
		isUpdating = false;
		flexApp.stopProgressDialog();
		sRefreshLayout.setRefreshing(false);

	}

	@Override
	public void onShowcaseViewHide(ShowcaseView showcaseView) {
		// Hiding any overlay not tagged "Second" opens the add-content overlay. Hiding the second
		// one ends the sequence.
		if (!showcaseView.getTag().equals("Second")) {
			showAddContentOverlay();
		}
	}

	@Override
	public void onShowcaseViewDidHide(ShowcaseView showcaseView) {
	}

	@Override
	public void onShowcaseViewShow(ShowcaseView showcaseView) {
	}

	/**
	 * No event listener is set here, so hiding this overlay triggers nothing further.
	 */
	public void showAddContentOverlay() {
		ViewTarget target = new ViewTarget(R.id.editcard_w_iv_add, this);
		svAddContent = new ShowcaseView.Builder(this).setTarget(target).setContentTitle("\n\n\n\nAdd content to your business card.").setContentText("").setStyle(R.style.CustomShowcaseTheme).hideOnTouchOutside().build();
		svAddContent.setTag("Second");
		svAddContent.hideButton();
	}

	/**
	 * The base adapter holds the ordered id strings; wids supplies the Widget objects those ids
	 * are resolved against.
	 */
	public class GridWidgetAdapter extends BaseDynamicGridAdapter {

		private ArrayList<Widget> wids;

		public GridWidgetAdapter(Context context, ArrayList<String> strList, ArrayList<Widget> widgetList) {
			super(context, strList, 3);
			this.wids = widgetList;
		}

		/**
		 * Rebuilds the id list from the card's current widget order and points wids at that card's
		 * list before redrawing.
		 */
		public void update(BusinessCard card) {
			ArrayList<String> wStrings = new ArrayList<String>();
			for (int i = 0; i < card.getWidgets().size(); i++) {
				wStrings.add("" + card.getWidgets().get(i).getWidgetId());
			}
			super.set(wStrings);
			wids = card.getWidgets();
			this.notifyDataSetChanged();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			WidgetViewHolder holder;

			// A new row view gets a holder stored in its tag; a recycled view reuses the holder
			// found there.
			if (convertView == null) {
				convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_grid, null);
				holder = new WidgetViewHolder(convertView);
				convertView.setTag(holder);
			}
			else
				holder = (WidgetViewHolder) convertView.getTag();
			holder.build(getWidgetById((String) getItem(position)));
			return convertView;
		}

		/**
		 * A linear scan comparing each widget id in string form, so "7" matches the widget with id
		 * 7; it returns null when no id matches.
		 */
		public Widget getWidgetById(String id) {
			for (Widget w : wids) {
				if (("" + w.getWidgetId()).equals(id))
					return w;
			}
			return null;
		}

		private class WidgetViewHolder {
			private ImageView image;
			private ProgressBar pgLoader;
			private ImageView imageError;
			private TextView txt;

			private WidgetViewHolder(View view) {
				image = (ImageView) view.findViewById(R.id.item_img);
				pgLoader = (ProgressBar) view.findViewById(R.id.item_progressBar);
				imageError = (ImageView) view.findViewById(R.id.item_error);
				txt = (TextView) view.findViewById(R.id.item_text);
			}

			void build(Widget w) {
				ColorMatrix matrix = new ColorMatrix();
				// Widgets that are not ok are drawn in grayscale (saturation 0) with the error
				// icon visible.
				if (!w.isOk()) {
					matrix.setSaturation(0);
					imageError.setVisibility(View.VISIBLE);
				}
				else {
					matrix.setSaturation(1);
					imageError.setVisibility(View.INVISIBLE);
				}
				ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
				image.setColorFilter(filter);

				if (w != null) {
					// The details tile uses a fixed drawable and shows its text label.
					if (w.getWidgetId() == Widget.WIDGET_DETAILS) {
						image.setImageDrawable(getResources().getDrawable(R.drawable.ic_details));
						imageError.setVisibility(View.INVISIBLE);
						txt.setVisibility(View.VISIBLE);
					}
					else {
						txt.setVisibility(View.GONE);
						// A picture already in memory is used directly. Otherwise Picasso loads
						// the image URL, and the spinner is hidden whether the load succeeds or
						// fails.
						if (w.getPicture() != null) {
							BitmapDrawable bitDraw = new BitmapDrawable(getResources(), w.getPicture());
							bitDraw.setGravity(Gravity.FILL);
							image.setImageDrawable(bitDraw);
						}
						else {
							pgLoader.setVisibility(View.VISIBLE);
							Picasso.with(GridWidgetAdapter.this.getContext()).load(w.getImageurl()).into(image, new Callback() {
								@Override
								public void onError() {
									pgLoader.setVisibility(View.INVISIBLE);
								}

								@Override
								public void onSuccess() {
									pgLoader.setVisibility(View.INVISIBLE);
								}
							});
						}
					}
				}
			}
		}

	}
}
