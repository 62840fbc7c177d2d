/*
 * Shows one business card inside a swipeable pager page, or an "add card" button when the page
 * position is -1. onCreate picks the card and the online user from the shared application object
 * by position. onCreateView then builds the card face in code and places each child at absolute
 * X/Y offsets worked out from the screen size. The parts are a banner, a star for the active card,
 * an edit button, the profile picture with a spinner, name/title/company lines and a grid of
 * widget icons. Tapping the card opens EditCardWidgets for the same position, and tapping the add
 * button asks the main activity for a new card.
 */
package com.branenor.controllers.fragments;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.branenor.controllers.activities.AddProfilePicture;
import com.branenor.controllers.activities.EditCardWidgets;
import com.branenor.div.Functions;
import com.branenor.domain.BusinessCard;
import com.branenor.domain.FlexUser;
import com.branenor.domain.Widget;
import com.branenor.flextownapp.BranenorApplication;
import com.branenor.flextownapp.R;
import com.branenor.imported.CircularImageView;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

public class ViewBusinessCard extends Fragment {
	/**
	 * Argument key shared by newInstance, which writes it, and onCreate, which reads it back.
	 */
	private static final String BUNDLE_POSITION = "viewpager.position";
	/**
	 * -1 marks the trailing "add card" page; 0 is the fallback when no arguments were set.
	 */
	private int positionInVPager = 0;

	private BusinessCard currentCard;
	private FlexUser currentUser;
	private BranenorApplication flexApp;
	private RelativeLayout cardView;
	private View vBanner, rlContainer;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		flexApp = (BranenorApplication) getActivity().getApplicationContext();
		// Position is restored from the arguments Bundle, so it survives the fragment being
		// recreated through the required empty constructor.
		positionInVPager = (getArguments() != null) ? getArguments().getInt(
				BUNDLE_POSITION) : 0;

		// The bounds check leaves currentCard and currentUser null for -1 or a stale index. The
		// view code treats null as empty text and zero widgets.
		if (flexApp.getBcs().size() > 0 && positionInVPager > -1
				&& positionInVPager < flexApp.getBcs().size()) {
			currentCard = flexApp.getBcs().get(positionInVPager);
			currentUser = flexApp.getOnlineUser();
		}
	}

	public ViewBusinessCard() {
	}

	/**
	 * Factory the pager should use so the position travels in the arguments rather than a
	 * constructor parameter.
	 */
	public static ViewBusinessCard newInstance(int positionInVPager) {
		ViewBusinessCard returningInstance = new ViewBusinessCard();

		Bundle args = new Bundle();
		args.putInt(BUNDLE_POSITION, positionInVPager);
		returningInstance.setArguments(args);

		return returningInstance;
	}

	@SuppressLint("NewApi")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rlContainer = inflater.inflate(R.layout.view_bcard, container, false);

		// The card is the screen width minus a 40dp margin on each side. Its height is the screen
		// height minus three 60dp bands and 20 more pixels. Every later offset is a fraction of
		// these two values.
		int cardWidth = Functions.getScreenWidth(getActivity()
				.getApplication()) - Functions.intToDp(40, getActivity()) * 2, cardHeight = Functions
				.getScreenHeight(getActivity().getApplication())
				- Functions.intToDp(60, getActivity()) * 3 - 20;
		cardView = (RelativeLayout) rlContainer
				.findViewById(R.id.v_bcard_container);
		// Tagging with the position lets handlers find which card a view belongs to.
		cardView.setTag(positionInVPager);
		cardView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), EditCardWidgets.class);
				intent.putExtra("com.branenor.card.position", positionInVPager);
				// SINGLE_TOP reuses an EditCardWidgets already on top of the stack instead of
				// stacking a second copy.
				intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

				startActivity(intent);
			}
		});

		ImageView addCardView = (ImageView) rlContainer
				.findViewById(R.id.v_bcard_add_card);
		addCardView.setTag(positionInVPager);
		addCardView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				flexApp.getMainActivity().addNewCard();
			}
		});

		if (positionInVPager == -1) {
			addCardView.setVisibility(View.VISIBLE);
			cardView.setVisibility(View.GONE);
		} else {
			addCardView.setVisibility(View.GONE);
			cardView.setVisibility(View.VISIBLE);

			// Tag 101 finds a banner left in the layout, so a second one is only created when none
			// exists.
			vBanner = cardView.findViewWithTag(101);
			if (vBanner == null) {
				vBanner = new View(getActivity());
				vBanner.setTag(101);
				// The banner spans the full width and the top 30% of the card. The picture and
				// spinner below are placed against that edge.
				vBanner.setLayoutParams(new RelativeLayout.LayoutParams(
						cardWidth, (int) (cardHeight * 0.3)));
				vBanner.setBackgroundColor(getResources().getColor(
						R.color.branenor_blue));
				vBanner.setX(0);
				vBanner.setY(0);

				cardView.addView(vBanner);
			}

			int ivSize = Functions.intToDp(20, getActivity());
			if (currentCard != null && currentCard.isActiveCard()) {
				ImageView ivPrefered = new ImageView(getActivity());
				ivPrefered.setLayoutParams(new RelativeLayout.LayoutParams(
						ivSize, ivSize));
				ivPrefered.setImageResource(R.drawable.ic_starred);
				// Half of 25dp puts the star about 12.5dp in from the card's top-left corner.
				ivPrefered.setY((Functions.intToDp(25, getActivity()) / 2));
				ivPrefered.setX((Functions.intToDp(25, getActivity()) / 2));

				cardView.addView(ivPrefered);
			}

			ImageView ivEdit = new ImageView(getActivity());
			ivEdit.setLayoutParams(new RelativeLayout.LayoutParams(Functions
					.intToDp(32, getActivity()), Functions.intToDp(32,
					getActivity())));
			ivEdit.setImageResource(R.drawable.ic_edit_pen);
			// ivEdit is added to the outer container, not the card, so its X adds back the 40dp
			// side margin. That puts it near the card's right edge in container coordinates.
			ivEdit.setX(Functions.intToDp(40, getActivity()) + cardWidth
					- Functions.intToDp(30, getActivity()) - 25);
			ivEdit.setY(Functions.intToDp(70, getActivity())
					- Functions.intToDp(17, getActivity()));
			ivEdit.setScaleType(ImageView.ScaleType.FIT_CENTER);
			ivEdit.setTag(190);

			int _padding = Functions.intToDp(8, getActivity());
			ivEdit.setPadding(_padding, _padding, _padding, _padding);

			Drawable drawable = createRoundShape(Functions.intToDp(32,
					getActivity()), Color.parseColor("#005795"));

			// View.setBackground only exists from API 16; older devices need the deprecated
			// setBackgroundDrawable.
			if (Build.VERSION.SDK_INT >= 16) {
				ivEdit.setBackground(drawable);
			} else {
				ivEdit.setBackgroundDrawable(drawable);
			}

			((ViewGroup) rlContainer).addView(ivEdit);

			final ProgressBar pgbL = new ProgressBar(getActivity());
			RelativeLayout.LayoutParams pgbLayouts = new RelativeLayout.LayoutParams(
					Functions.intToDp(25, getActivity()),
					Functions.intToDp(25, getActivity()));
			pgbLayouts.addRule(RelativeLayout.CENTER_HORIZONTAL);
			pgbL.setIndeterminate(true);
			// The spinner is centred horizontally and sits 10dp above the banner's lower edge,
			// over the middle of the profile picture.
			pgbL.setY((float) (cardHeight * 0.30 - Functions.intToDp(10,
					getActivity())));
			pgbL.setLayoutParams(pgbLayouts);
			pgbL.setVisibility(View.INVISIBLE);

			final CircularImageView ivPPic = new CircularImageView(
					getActivity());
			RelativeLayout.LayoutParams profilePictureParams = new RelativeLayout.LayoutParams(
					(int) (cardWidth / 2.1), (int) (cardWidth / 2.1));
			profilePictureParams
					.addRule(RelativeLayout.CENTER_HORIZONTAL);
			ivPPic.setBorderWidth(Functions.intToDp(3, getActivity()));
			ivPPic.setLayoutParams(profilePictureParams);
			ivPPic.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent testIntent = new Intent(getActivity(),
							AddProfilePicture.class);
					startActivity(testIntent);
				}
			});

			if (currentUser != null && currentUser.getPicture() != null) {
				// The spinner is shown only while a remote picture loads. Both Picasso callbacks
				// hide it again, and onError also restores the default image.
				pgbL.setVisibility(View.VISIBLE);

				Picasso.with(getActivity())
						.load(currentUser.getPicture().toString())
						.placeholder(R.drawable.ic_no_profile_picture)
						.into(ivPPic, new Callback() {

							@Override
							public void onSuccess() {
								pgbL.setVisibility(View.INVISIBLE);
							}

							@Override
							public void onError() {
								ivPPic.setImageResource(R.drawable.ic_no_profile_picture);
								pgbL.setVisibility(View.INVISIBLE);
							}
						});
			} else {
				ivPPic.setImageResource(R.drawable.ic_no_profile_picture);
			}
			// The top sits width/2.7 above the banner edge while the picture is width/2.1 tall, so
			// the circle straddles the banner's bottom border.
			ivPPic.setY((float) (cardHeight * 0.30 - (cardWidth / 2.7)));
			cardView.addView(ivPPic);
			cardView.addView(pgbL);

			int _spacing = Functions.intToDp(5, getActivity());

			TextView tvName = new TextView(getActivity());
			tvName.setLayoutParams(new RelativeLayout.LayoutParams(cardWidth,
					Functions.intToDp(45, getActivity())));
			// Name, title and company rows start at 35%, 42% and 48% of the card height. Each is
			// one ellipsized line the full card width.
			tvName.setY((float) (cardHeight * 0.35));
			tvName.setGravity(Gravity.CENTER);
			tvName.setSingleLine();
			tvName.setEllipsize(TextUtils.TruncateAt.END);
			tvName.setTypeface(Typeface.create("sans-serif-light",
					Typeface.NORMAL));
			tvName.setText(currentUser == null ? "" : currentUser
					.getFirstname() + " " + currentUser.getLastname());
			tvName.setPadding(_spacing, 0, _spacing, 0);
			tvName.setTextSize(22);
			cardView.addView(tvName);

			TextView tvTitle = new TextView(getActivity());
			tvTitle.setLayoutParams(new RelativeLayout.LayoutParams(cardWidth,
					Functions.intToDp(45, getActivity())));
			tvTitle.setSingleLine();
			tvTitle.setEllipsize(TextUtils.TruncateAt.END);
			tvTitle.setY((float) (cardHeight * 0.42));
			tvTitle.setTypeface(Typeface.create("sans-serif-light",
					Typeface.NORMAL));
			tvTitle.setGravity(Gravity.CENTER);
			tvTitle.setText(currentCard == null ? "" : currentCard
					.getTitleAtFirm());
			tvTitle.setTextSize(18);
			tvTitle.setPadding(_spacing, 0, _spacing, 0);
			tvTitle.setTextColor(getResources().getColor(
					R.color.branenor_darker_gray));
			cardView.addView(tvTitle);

			TextView tvFirm = new TextView(getActivity());
			tvFirm.setLayoutParams(new RelativeLayout.LayoutParams(cardWidth,
					Functions.intToDp(45, getActivity())));
			tvFirm.setY((float) (cardHeight * 0.48));
			tvFirm.setSingleLine();
			tvFirm.setEllipsize(TextUtils.TruncateAt.END);
			tvFirm.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
			tvFirm.setGravity(Gravity.CENTER);
			tvFirm.setText(currentCard == null ? "" : currentCard.getCompany());
			tvFirm.setTextSize(18);
			tvFirm.setPadding(_spacing, 0, _spacing, 0);
			tvFirm.setTextColor(Color.parseColor("#000000"));
			cardView.addView(tvFirm);

			// With no card, wCount is 0, loops stays 0 and the widget loop draws nothing. So
			// currentCard is never dereferenced there when it is null.
			int wCount = currentCard == null ? 0 : currentCard.getWidgets()
					.size();

			float ogYPos = (float) (cardHeight * 0.6);
			int loops = 0, goDown = -1, xStart = 0;
			double descWidth = 0;

			// loops is how many icons to draw and xStart is the column step. goDown is the index
			// after which the loop starts a second row; -1 keeps everything on one row. For
			// wCount=4, xStart=width/3 and goDown=1, giving two rows of two at 1/3 and 2/3. For
			// wCount of 6 or more, loops caps at 6: two rows of three at 1/4, 2/4 and 3/4.
			if (wCount == 1) {
				loops = 1;
				descWidth = cardWidth / 3.5;
				xStart = cardWidth / 2;
			} else if (wCount == 2 || wCount == 4) { // Four widgets go on two rows
				loops = 2;
				descWidth = cardWidth / 4.2;
				xStart = cardWidth / 3;

				if (wCount > 2) {
					loops = 4;
					goDown = 1;
				}
			} else if (wCount == 3 || wCount >= 6 || wCount == 5) {
				loops = 3;
				descWidth = cardWidth / 4.7;
				xStart = cardWidth / 4;

				if (wCount > 5) {
					loops = 6;
				} else if (wCount == 5)
					loops = 5;

				goDown = 2;
			}

			int divide = 1;
			double rXPos = 0;
			float rYPos = ogYPos;

			Drawable btnCircularDrawable = createRoundShape((float) descWidth,
					Color.parseColor("#9B9B9B"));
			// Each icon's left edge is xStart times its column number (divide), minus half the
			// icon width, so the icon is centred on that column line.
			for (int i = 0; i < loops; i++) {

				rXPos = (xStart * divide) - (descWidth / 2);

				divide++;
				// For wCount=5 the second row has two icons on thirds, at rXPos plus 30 and minus
				// 30 pixels, which pulls them toward the centre.
				if (wCount == 5 && i == 3)
					rXPos = rXPos + 30;
				else if (wCount == 5 && i == 4)
					rXPos = rXPos - 30;

				CircularImageView ivWidgets = new CircularImageView(
						getActivity());
				ivWidgets.setLayoutParams(new RelativeLayout.LayoutParams(
						(int) descWidth, (int) descWidth));
				ivWidgets.setBorderWidth(0);
				ivWidgets.setX((int) rXPos);
				ivWidgets.setY(rYPos);

				Widget cWidget = currentCard.getWidgets().get(i);

				// Slot 0 always shows the fixed front-details icon, not the widget's own image
				// URL.
				if (i == 0) {
					ivWidgets.setImageResource(R.drawable.ic_front_details);
					cardView.addView(ivWidgets);
				} else if (i == 5 && wCount > 6) {
					TextView tvMoreWids = new TextView(getActivity());
					tvMoreWids.setLayoutParams(new RelativeLayout.LayoutParams(
							(int) descWidth, (int) descWidth));
					tvMoreWids.setX((int) rXPos);
					tvMoreWids.setY(rYPos);
					tvMoreWids.setTypeface(Typeface.create("sans-serif-light",
							Typeface.NORMAL));
					tvMoreWids.setText("+" + (wCount - 5));
					tvMoreWids.setGravity(Gravity.CENTER);
					tvMoreWids.setTextColor(Color.WHITE);
					tvMoreWids.setTextSize(20);

					if (Build.VERSION.SDK_INT >= 16) {
						tvMoreWids.setBackground(btnCircularDrawable);
					} else {
						tvMoreWids.setBackgroundDrawable(btnCircularDrawable);
					}

					cardView.addView(tvMoreWids);
				} else {
					// The grey circle doubles as the placeholder until Picasso has loaded the
					// widget image.
					Picasso.with(getActivity()).load(cWidget.getImageurl())
							.placeholder(btnCircularDrawable).into(ivWidgets);
					cardView.addView(ivWidgets);
				}

				// At the row break, Y grows by 27% (0.6h becomes about 0.76h) and divide resets so
				// columns start again from 1.
				if (i == goDown) {
					ogYPos = ogYPos * 1.27F;
					rYPos = ogYPos;
					divide = 1;
				}

				// Only the five-widget layout switches to thirds for its two-icon second row; the
				// others keep the same column step.
				if (wCount == 5 && i == 2) {
					xStart = (cardWidth / 3);
				}

			}
		}

		return rlContainer;
	}

	/**
	 * All three gradient stops are the same colour, so the fill is solid. A corner radius of half
	 * the size turns the square into a circle.
	 */
	public Drawable createRoundShape(float size, int color) {
		GradientDrawable shape = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
				new int[] { color, color, color });
		shape.setSize((int) size, (int) size);
		shape.setGradientType(GradientDrawable.LINEAR_GRADIENT);
		shape.setCornerRadius(size / 2);

		return shape;
	}
}
