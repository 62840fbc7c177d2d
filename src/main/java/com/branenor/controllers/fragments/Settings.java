/*
 * Lets the signed-in user edit their first and last name and replace their profile picture,
 * talking to the server through UserCalls and PictureHandler callbacks. A picture change runs as a
 * chain: tapping the image opens PopupProfilePictureSource, its result starts the camera or
 * gallery, and the chosen image is shrunk, written to a cache file and uploaded. The user is then
 * fetched again and the picture downloaded under a second tag. Saving names goes from the options
 * menu to saveNewData. Every async reply lands in recieveReturnData or receiveReturnResult, which
 * tell requests apart only by tag, while onlineuser, selectedImage, TempFile and
 * shouldDeleteAfterUpload carry state between the steps.
 */
package com.branenor.controllers.fragments;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.branenor.div.Functions;
import com.branenor.div.ImageOptions;
import com.branenor.domain.ConnectionStatus;
import com.branenor.domain.FlexUser;
import com.branenor.flextownapp.BranenorApplication;
import com.branenor.flextownapp.R;
import com.branenor.interfaces.OnAsyncDone;
import com.branenor.interfaces.OnPictureDownloadDone;
import com.branenor.models.LocalOperations;
import com.branenor.models.PictureHandler;
import com.branenor.models.external.UserCalls;
import com.branenor.popups.PopupProfilePictureSource;
import com.iangclifton.android.floatlabel.FloatLabel;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class Settings extends Fragment implements OnAsyncDone, OnPictureDownloadDone
{

	private static final int SELECT_PHOTO = 100;
	/**
	 * Request codes for startActivityForResult; onActivityResult dispatches on them, so each must
	 * differ from the others it shares that switch with.
	 */
	static final int REQUEST_IMAGE_CAPTURE = 1;
	static final int PICK_IMAGE = 2;
	static final int PICK_SOURCE = 3;
	private EditText etUsername;
	private EditText etFirstname;
	private EditText etLastname;
	private ImageView profilePic;
	private Uri selectedImage;
	/**
	 * Tags handed to UserCalls and returned in recieveReturnData; UPDATE_USER, GET_USER and
	 * TAG_UPLOAD_PICTURE share one switch there and must stay distinct.
	 */
	private static final int UPDATE_USER = 1234;
	private static final int GET_USER = 123;
	/**
	 * Tags for PictureHandler downloads. A failed first download refetches the user, while a
	 * failed second try only shows the placeholder, which keeps the retry to a single round.
	 */
	private static final String GET_PROFILE_PIC = "12345";
	private static final String GET_PROFILE_PIC_SECONDTRY = "12346";
	// Eigen app kopie
	private BranenorApplication flexApp;
	/**
	 * Kept in a field so the OK button's listener can dismiss the very dialog it belongs to.
	 */
	private AlertDialog alert;
	/**
	 * Snapshot of the user taken in setDataInAllViews and replaced after GET_USER; saveNewData
	 * sends this object, and a successful UPDATE_USER writes it to the phone.
	 */
	private FlexUser onlineuser;
	private final static int TAG_UPLOAD_PICTURE = 839;
	/**
	 * Cache file holding the PNG to upload; each upload rewrites it, and it is deleted once an
	 * upload succeeds.
	 */
	private File TempFile;
	private ListView lvOptions;
	public final static String FRAG_SMS_GATEWAY = "frag.sms.gateway";
	
	//a picture taken with the camera is deleted after the upload
	private Boolean shouldDeleteAfterUpload = false;

	// ************************************************************
	// * METHODS FOR THE OPTIONS MENU *
	// ************************************************************

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		inflater.inflate(R.menu.menu_account, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	/**
	 * Always returns true, so every item is reported as handled; only the save item does work,
	 * hiding the keyboard before the request goes out.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Handle item selection
		switch (item.getItemId())
		{
			case R.id.menuitem_save:
				hideKeyboard();
				saveNewData();
				break;
			default:
		}
		return true;
	}

	private void hideKeyboard()
	{
		// getCurrentFocus returns null when no view has focus, and then there is no window token
		// to hide the keyboard from.
		View view = getActivity().getCurrentFocus();
		if (view != null)
		{
			InputMethodManager inputManager = (InputMethodManager) getActivity()
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			inputManager.hideSoftInputFromWindow(view.getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	// ************************************************************
	// * ANDROID METHODS *
	// ************************************************************

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Without this, onCreateOptionsMenu is never called and the save item does not appear.
		setHasOptionsMenu(true);
		getActivity()
				.getWindow()
				.setSoftInputMode(
						WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

		// The cast holds only because the application class is BranenorApplication; the tracker,
		// online user, network check and side menu all come from it.
		flexApp = (BranenorApplication) getActivity().getApplicationContext();

		flexApp.getTracker().trackScreenView("/menu/account", "Account");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		ScrollView view_layout = (ScrollView) inflater.inflate(
				R.layout.fragment_edit_profile, container, false);

		// FloatLabel wraps its own EditText, so each field is looked up inside its FloatLabel by
		// the library's id. Email stays disabled because saveNewData sends only the two names.
		etUsername = (EditText) ((FloatLabel) view_layout
				.findViewById(R.id.et_email))
				.findViewById(com.iangclifton.android.floatlabel.R.id.edit_text);
		etUsername.setEnabled(false);
		etFirstname = (EditText) ((FloatLabel) view_layout
				.findViewById(R.id.et_firstname))
				.findViewById(com.iangclifton.android.floatlabel.R.id.edit_text);
		etLastname = (EditText) ((FloatLabel) view_layout
				.findViewById(R.id.et_lastname))
				.findViewById(com.iangclifton.android.floatlabel.R.id.edit_text);
		
		lvOptions = (ListView)view_layout.findViewById(R.id.f_settings_lv_options);
		lvOptions.setAdapter(new OptionsAdapter(getActivity()));
		// Position 0 is the only row of OptionsAdapter, "SMS Gateway"; tapping it opens
		// SettingsSMSGateway through the side menu under FRAG_SMS_GATEWAY.
		lvOptions.setOnItemClickListener(new OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				if(position == 0)
				{
					flexApp.getLeftSideMenu().commitFragment(SettingsSMSGateway.class, false, null, FRAG_SMS_GATEWAY);
				}
			}
		});
		lvOptions.setVisibility(View.GONE);
		
		profilePic = (ImageView) view_layout.findViewById(R.id.iv_profilepic);
		profilePic.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Checked before the source popup so no image is picked that cannot be uploaded;
				// onActivityResult checks again, since the connection can drop while the camera or
				// gallery is open.
				if (flexApp.isNetworkConnected())
				{
					flexApp.getTracker()
							.trackEvent("ClickEvent",
									"Change_Picture_In_Account");
					
					Intent popUpSource = new Intent(getActivity(), PopupProfilePictureSource.class);
					startActivityForResult(popUpSource, PICK_SOURCE);
				} else
				{
					Toast.makeText(
							getActivity(),
							"Can't change picture without a network connection.",
							Toast.LENGTH_SHORT).show();
				}

			}
		});

		ActionBar ab = getActivity().getActionBar();
		ab.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		ab.show();
		ab.setTitle("            ");
		ab.setDisplayShowHomeEnabled(true);
		ab.setHomeButtonEnabled(true);

		return view_layout;
	}

	public void startSelfie()
	{
		Intent takePictureIntent = new Intent(
				MediaStore.ACTION_IMAGE_CAPTURE);
		// resolveActivity returns null when no app can take a picture; then nothing starts and no
		// REQUEST_IMAGE_CAPTURE result arrives.
		if (takePictureIntent.resolveActivity(getActivity()
				.getPackageManager()) != null)
		{
			// The camera writes the picture to this file, which onActivityResult decodes.
			selectedImage = Uri.fromFile(new File(getActivity().getExternalCacheDir(), "camera_picture.jpg"));
			takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, selectedImage);
			startActivityForResult(takePictureIntent,
					REQUEST_IMAGE_CAPTURE);
		}
	}

	public void startGallery()
	{
		Intent intent = new Intent();
		// Show only images, no videos or anything else
		intent.setType("image/*");
		intent.setAction(Intent.ACTION_GET_CONTENT);
		// Always show the chooser (if there are multiple options available)
		startActivityForResult(
				Intent.createChooser(intent, "Select Picture"),
				PICK_IMAGE);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode,
			Intent imageReturnedIntent)
	{
		super.onActivityResult(requestCode, resultCode, imageReturnedIntent);

		// Camera and gallery results share one path: the picked Uri (for the camera, the file
		// startSelfie named) is decoded through
		// ImageOptions.decodeUri with 200, compressed to PNG, written to TempFile and uploaded
		// under TAG_UPLOAD_PICTURE. PNG is lossless, so the quality argument 0 has no effect.
		switch (requestCode)
		{
			case REQUEST_IMAGE_CAPTURE:
			case PICK_IMAGE:
				if (resultCode == Activity.RESULT_OK)
				{
					if (flexApp.isNetworkConnected())
					{
						// Kept so that, after a successful upload, a camera picture can be removed
						// through ImageOptions.deleteImage.
						if (requestCode == PICK_IMAGE)
						{
							selectedImage = imageReturnedIntent.getData();
						}
						// create a file to write bitmap data
						TempFile = new File(getActivity()
								.getCacheDir(), "temp_file_name");
						try
						{
							TempFile.createNewFile();
							Bitmap bitmap = ImageOptions.decodeUri(
									getActivity()
											.getBaseContext(),
									selectedImage, 200);
							// Convert bitmap to byte array
							ByteArrayOutputStream bos = new ByteArrayOutputStream();
							bitmap.compress(CompressFormat.PNG, 0, bos);
							byte[] bitmapdata = bos.toByteArray();

							// write the bytes in file
							FileOutputStream fos = new FileOutputStream(
									TempFile);
							fos.write(bitmapdata);
							fos.close();
							
							// Only camera pictures are flagged for deletion; a gallery pick stays
							// on the device.
							if(requestCode == REQUEST_IMAGE_CAPTURE)
							{
								shouldDeleteAfterUpload = true;
							}
							
							// Switched off again in recieveReturnData for every tag and result.
							getActivity()
									.setProgressBarIndeterminateVisibility(
											Boolean.TRUE);
							new UserCalls(getActivity(), this)
									.uploadProfilePicture(
											TempFile.getAbsolutePath(),
											TAG_UPLOAD_PICTURE);

						} catch (IOException e)
						{
							// On IOException the upload never starts and the progress indicator is
							// never switched on; the user is told.
							e.printStackTrace();
							Toast.makeText(getActivity(), "Couldn't upload the picture",
									Toast.LENGTH_SHORT).show();
						}

					} else
					{
						Toast.makeText(getActivity(), "No network connection",
								Toast.LENGTH_SHORT).show();
					}

				}
				break;
			case PICK_SOURCE:
				if (resultCode == Activity.RESULT_OK)
				{
					// The popup reports its choice in the extra "com.branenor.SELECTED"; any value
					// other than camera or gallery does nothing.
					String actionSelected = imageReturnedIntent.getExtras().getString("com.branenor.SELECTED");
					if (actionSelected.equalsIgnoreCase("com.branenor.CAMERA"))
					{
						startSelfie();
					} else if (actionSelected.equalsIgnoreCase("com.branenor.GALLERY"))
					{
						startGallery();
					}
				}
				break;
		}
	}

	@Override
	public void onResume()
	{
		// Marks entry 4 of the side menu as active each time this fragment comes back to the
		// front.
		flexApp.getLeftSideMenu().setCurrentActiveMenuIndex(4);
		super.onResume();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		// Runs here rather than in onCreate because it needs getView() and the EditText fields set
		// up in onCreateView.
		setDataInAllViews();
		super.onActivityCreated(savedInstanceState);
	}

	// ************************************************************
	// * METHODS *
	// ************************************************************

	public void setDataInAllViews()
	{
		// Nothing is filled in when no user is signed in. The spinner is shown first and hidden on
		// every branch except the network download, where receiveReturnResult hides it.
		onlineuser = flexApp.getOnlineUser();
		if (onlineuser != null)
		{
			etUsername.setText(onlineuser.getEmail());
			etFirstname.setText(onlineuser.getFirstname());
			etLastname.setText(onlineuser.getLastname());

			profilePic = (ImageView) getView().findViewById(
					R.id.iv_profilepic);
			getView().findViewById(R.id.progressBar_profilepicloader)
					.setVisibility(View.VISIBLE);

			// A picture counts as present only when its string form is non-empty; without one, or
			// when offline, the placeholder is shown.
			if (onlineuser.getPicture() != null
					&& onlineuser.getPicture().toString().length() > 0)
			{
				if (flexApp.isNetworkConnected())
				{
					new PictureHandler().getBitmapFromUrl(this, onlineuser
							.getPicture().toString(), GET_PROFILE_PIC, false);
				} else
				{
					profilePic.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_no_profile_picture));
					getView().findViewById(R.id.progressBar_profilepicloader)
							.setVisibility(View.GONE);
				}
			} else
			{
				profilePic.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_no_profile_picture));
				getView().findViewById(R.id.progressBar_profilepicloader)
						.setVisibility(View.GONE);
			}
		}
	}

	// Pop-up message to warn the user there is no netwerk connection
	public void popUp()
	{
		// Initialise alert
		alert = new AlertDialog.Builder(getActivity())
				.setMessage("No network connection,\n"
						+ "we might not be able to save.")
				.setCancelable(false)
				.setPositiveButton("OK", new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int id)
					{
						alert.dismiss();
					}
				}).create();
		alert.show();
	}

	// ************************************************************
	// * SAVE THE NEW DATA TO ONLINE USER *
	// ************************************************************

	public void saveNewData()
	{
		// Only first and last name are sent, as a two-element array in that order, together with
		// onlineuser; the progress indicator goes on once the call has been issued.
		if (flexApp.isNetworkConnected())
		{
			flexApp.getTracker().trackEvent("ClickEvent",
					"Saved_Account_Details(f/l-name)");
			String[] dataStrings = new String[2];
			dataStrings[0] = etFirstname.getText().toString();
			dataStrings[1] = etLastname.getText().toString();

			new UserCalls(getActivity(), this).updateFlexUser(onlineuser,
					dataStrings, UPDATE_USER);

			getActivity().setProgressBarIndeterminateVisibility(Boolean.TRUE);
		} else
		{
			Toast
					.makeText(getActivity(), "No network connection",
							Toast.LENGTH_LONG).show();
		}

	}

	@Override
	public void recieveReturnData(int tag, ConnectionStatus resultCode,
			Object... objs)
	{
		// Success: UPDATE_USER stores onlineuser locally under "user"; TAG_UPLOAD_PICTURE deletes
		// the temp file, maybe the camera image, then asks for GET_USER; GET_USER stores the new
		// user locally and in the app and downloads its picture. Failure shows a message only for
		// UPDATE_USER and TAG_UPLOAD_PICTURE.
		if (resultCode == ConnectionStatus.SUCCESS)
		{
			switch (tag)
			{
				case UPDATE_USER:
					Toast.makeText(getActivity(), "Profile details saved",
							Toast.LENGTH_LONG).show();
					LocalOperations.writeToPhone(getActivity(), "user",
							onlineuser);
					break;

				case GET_USER:
					// For GET_USER, objs[0] must be the fetched FlexUser.
					FlexUser temp_user = (FlexUser) objs[0];
					onlineuser = temp_user;
					LocalOperations.writeToPhone(getActivity(), "user",
							temp_user);
					flexApp.setOnlineUser(temp_user);

					new PictureHandler().getBitmapFromUrl(this, onlineuser
							.getPicture().toString(),
							GET_PROFILE_PIC_SECONDTRY, false);
					// Cleared here because any camera image behind it was already deleted when the
					// upload finished.
					selectedImage = null;
					break;
				case TAG_UPLOAD_PICTURE:
					Toast.makeText(getActivity(), "Saved", Toast.LENGTH_SHORT)
							.show();
					TempFile.delete();
					// Reset so that a later gallery upload does not delete its source image.
					if(shouldDeleteAfterUpload)
					{
						shouldDeleteAfterUpload = false;
						ImageOptions.deleteImage(getActivity(), selectedImage);
					}
					new UserCalls(getActivity(), this).getFlexUser(GET_USER);
					break;
			}
		} else
		{
			switch (tag)
			{
				case UPDATE_USER:
					Toast.makeText(getActivity(),
							"Profile details not saved, please try again later",
							Toast.LENGTH_LONG).show();
					break;
				case TAG_UPLOAD_PICTURE:
					shouldDeleteAfterUpload = false;
					Toast.makeText(getActivity(),
							"Couldn't upload the picture", Toast.LENGTH_SHORT)
							.show();
			}

		}
		// Runs for every reply, success or not, so the indicator never stays on after a request
		// returns.
		getActivity().setProgressBarIndeterminateVisibility(Boolean.FALSE);
	}

	@Override
	public void receiveReturnResult(Bitmap bit, String tag)
	{
		// Trace: a null bitmap under GET_PROFILE_PIC requests GET_USER, whose success downloads
		// again under GET_PROFILE_PIC_SECONDTRY; a null there shows the placeholder. getView may
		// be null once the view is gone, hence the checks before touching the spinner.
		if (tag.equals(GET_PROFILE_PIC))
		{
			if (bit != null)
			{
				profilePic.setImageBitmap(bit);
				View v = getView();
				ProgressBar pgbL = null;
				if (v != null)
				{
					pgbL = (ProgressBar) v
							.findViewById(R.id.progressBar_profilepicloader);
				}
				if (pgbL != null)
				{
					pgbL.setVisibility(View.GONE);
				}
			} else
			{
				new UserCalls(getActivity(), this).getFlexUser(GET_USER);
			}
		} else if (tag.equals(GET_PROFILE_PIC_SECONDTRY))
		{
			if (bit != null)
			{
				profilePic.setImageBitmap(bit);
			} else
			{
				profilePic.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_no_profile_picture));
			}
			View v = getView();
			ProgressBar pgbLoader = null;
			if (v != null)
			{
				pgbLoader = (ProgressBar) v
						.findViewById(R.id.progressBar_profilepicloader);
			}
			if (pgbLoader != null)
			{
				pgbLoader.setVisibility(View.GONE);
			}
		}

	}
	
	/**
	 * Rows for the settings list, one per entry of options; an item's id is its position.
	 */
	public class OptionsAdapter extends BaseAdapter
	{
		private Context con;
		private final String[] options = {"SMS Gateway"};
		public OptionsAdapter(Context con)
		{
			this.con = con;
		}
		@Override
		public int getCount()
		{
			return options.length;
		}
		@Override
		public String getItem(int position)
		{
			return options[position];
		}
		@Override
		public long getItemId(int position)
		{
			return position;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// Inflates only when there is no view to reuse; the marker and padding are set every
			// time because a reused row may carry other values.
			if (convertView == null)
			{
				final LayoutInflater inflater = (LayoutInflater) con
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.row_child,
						null);
			}
			convertView.findViewById(R.id.row_child_activemarker).setVisibility(View.GONE);
			TextView title = (TextView)convertView.findViewById(R.id.row_child_title);
			// 14 is passed through Functions.intToDp before being used as the left padding.
			title.setPadding(Functions.intToDp(14, con), 0, 0, 0);
			title.setText("" + getItem(position));
			return convertView;
		}
	}
}
