/*
 * Lists the stored business cards so the user can pick which one the widget shares. Tapping a row
 * broadcasts that card to FastShareIntentReceiver, which stores it as the widget's selection and
 * redraws the widget; this screen then closes. Back leads to the home screen.
 */
package com.branenor.controllers.widget;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.branenor.div.Functions;
import com.branenor.domain.BusinessCard;
import com.branenor.flextownapp.R;
import com.branenor.models.LocalOperations;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class WidgetCardSelection extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.widget_card_selection);

		final ListView lvCards = (ListView) findViewById(R.id.widget_select_card_list);
		// Reads the same "bcs" list that FastShareWidget uses; with no list or an empty one, no
		// adapter is set and the screen stays blank.
		Serializable temp = LocalOperations.getFromPhone(this, "bcs");
	
		if (temp != null && ((ArrayList<BusinessCard>) temp).size() > 0) {
			ArrayList<BusinessCard> cards = (ArrayList<BusinessCard>) temp;
			if (cards.size() > 0) {
				final CardAdapter cAdapter = new CardAdapter(this, cards);
				lvCards.setAdapter(cAdapter);

				lvCards.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					
					@Override
					public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
						// The action and the extra key are the same constant, and the receiver
						// reads both.
						Intent intent = new Intent(getApplicationContext(), FastShareIntentReceiver.class);
						intent.setAction(WidgetUtils.WIDGET_UPDATE_CARD_SHARE);
						intent.putExtra(WidgetUtils.WIDGET_UPDATE_CARD_SHARE, cAdapter.getItem(pos));

						try {
						    // Sends the broadcast right away. finish runs only if send succeeds;
						    // on CanceledException the screen stays open.
						    PendingIntent.getBroadcast(getApplicationContext(), new Random().nextInt(50000), intent, PendingIntent.FLAG_UPDATE_CURRENT).send();
						    WidgetCardSelection.this.finish();
						} catch (PendingIntent.CanceledException e) {
						    e.printStackTrace();					 
						}								
					}
				});
			} else {
				android.widget.Toast.makeText(this,
						"Please login into your branenor app",
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Opens the home screen in a new task.
	 */
	public void goToMain() {
		Intent startMain = new Intent(Intent.ACTION_MAIN);
		startMain.addCategory(Intent.CATEGORY_HOME);
		startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(startMain);
	}

	@Override
	public void onBackPressed() {
		// Goes home before closing, so back leaves the picker instead of returning to an earlier
		// screen.
		goToMain();
		WidgetCardSelection.this.finish();
		super.onBackPressed();
	}

	/**
	 * Keeps its own reference to the list for the count, items and row titles.
	 */
	public class CardAdapter extends ArrayAdapter<BusinessCard> {
		private final Context context;
		private List<BusinessCard> cards;

		public CardAdapter(Context context, List<BusinessCard> objects) {
			super(context, R.layout.row_child, objects);
			this.cards = objects;
			this.context = context;
		}

		@Override
		public int getCount() {
			return this.cards != null ? this.cards.size() : 0;
		}

		@Override
		public BusinessCard getItem(int position) {
			return this.cards != null ? this.cards.get(position) : null;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// A new row is inflated on every call; convertView is not reused.
			View rowView = inflater.inflate(R.layout.row_child, parent, false);

			TextView title = (TextView) rowView.findViewById(R.id.row_child_title);
			title.setPadding(Functions.intToDp(15, context),0, 0, 0);
			title.setTextSize(17);
			title.setText(this.cards.get(position).getBcTitle());

			return rowView;
		}
	}
}
