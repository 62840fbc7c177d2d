/*
 * Lets the user pick and upload a profile picture from a dialog-styled screen. The add button
 * opens PopupProfilePictureSource for a result, and its choice starts either a camera capture into
 * an external-cache file or a gallery chooser. onActivityResult decodes the chosen image through
 * ImageOptions, writes it as PNG to a cache file and hands the path to
 * UserCalls.uploadProfilePicture. The outcome returns through recieveReturnData under
 * TAG_UPLOAD_PICTURE. On success it refreshes the side menu user, shows the new picture, deletes
 * the temporary files and closes after a second. selectedImage, TempFile and
 * shouldDeleteAfterUpload carry state from the pick to that later callback.
 */
package com.branenor.controllers.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.branenor.div.ImageOptions;
import com.branenor.domain.ConnectionStatus;
import com.branenor.flextownapp.BranenorActivity;
import com.branenor.flextownapp.BranenorApplication;
import com.branenor.flextownapp.R;
import com.branenor.imported.CircularImageView;
import com.branenor.interfaces.OnAsyncDone;
import com.branenor.models.LocalOperations;
import com.branenor.models.external.UserCalls;
import com.branenor.popups.PopupProfilePictureSource;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class AddProfilePicture extends BranenorActivity implements OnAsyncDone{

	
	private TextView tvHeader, tvBody;
	private Button btnDismiss, btnOpenAddPicture;
	private CircularImageView ivPicture;
	private ProgressBar pbgLoadingUpload;
	/**
	 * Holds the camera output file set in startSelfie, or the gallery Uri set in onActivityResult.
	 * It is read again after the upload to show the picture and, for camera shots, to delete it.
	 */
	private Uri selectedImage;
	
	/**
	 * True only for camera pictures, so gallery originals are never deleted after upload.
	 */
	private Boolean shouldDeleteAfterUpload = false;
	
	private BranenorApplication flexApp;
	
	/**
	 * Cache file that holds the PNG bytes sent to the server; it is deleted after a successful
	 * upload.
	 */
	private File TempFile;

	/**
	 * Request codes that onActivityResult uses to tell the camera, gallery and source-popup
	 * results apart.
	 */
	static final int REQUEST_IMAGE_CAPTURE = 1;
	static final int PICK_IMAGE = 2;
	static final int PICK_SOURCE = 3;
	/**
	 * Tag passed with the upload so recieveReturnData can match its result.
	 */
	private static final int TAG_UPLOAD_PICTURE = 839;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// Must come before setContentView, like any window feature request.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		setFinishOnTouchOutside(false);

		setContentView(R.layout.activity_add_profile_picture);

		tvHeader = (TextView) findViewById(R.id.a_add_ppic_header);
		tvBody = (TextView) findViewById(R.id.a_add_ppic_body);

		btnDismiss = (Button) findViewById(R.id.a_add_ppic_btn_skip);
		btnDismiss.setOnClickListener(lstnDismiss);

		btnOpenAddPicture = (Button) findViewById(R.id.a_add_ppic_btn_add);
		btnOpenAddPicture.setOnClickListener(lstnAddPicture);
		
		ivPicture = (CircularImageView) findViewById(R.id.a_add_ppic_iv_profilepic);
		
		pbgLoadingUpload = (ProgressBar) findViewById(R.id.a_add_ppic_pgb_uploading);
		
		flexApp = (BranenorApplication) getApplicationContext();
		
		// A user who already has a picture gets the "change" mode. Both listeners later detect
		// this mode by comparing the add button's text with "Change".
		if(flexApp.getOnlineUser() != null && flexApp.getOnlineUser().getPicture() != null){
			// On a load failure, the placeholder image is set again explicitly.
			Picasso.with(this).load(flexApp.getOnlineUser().getPicture().toString()).placeholder(R.drawable.ic_no_profile_picture).into(ivPicture, new Callback() {
				
				@Override
				public void onSuccess() {
				}
				
				@Override
				public void onError() {
					ivPicture.setImageResource(R.drawable.ic_no_profile_picture);
				}
			});
			
			
			btnDismiss.setText("Close");
			btnOpenAddPicture.setText("Change");
			
			tvHeader.setText("Profile Picture");
		}
		// Recorded every time the screen opens, whether or not a picture is uploaded.
		LocalOperations.setAddPictureOnboardShown(this, true);
		
		super.onCreate(savedInstanceState);

	}

	public View.OnClickListener lstnDismiss = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// The skip event is logged only in first-time mode, not when closing the change mode.
			if (!btnOpenAddPicture.getText().equals("Change")) {
				flexApp.getTracker().trackEvent("ClickEvent","Skipped_Add_Profile_Pic");
			}

			finish();
		}
	};
	public View.OnClickListener lstnAddPicture = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (btnOpenAddPicture.getText().equals("Change")) {
				flexApp.getTracker().trackEvent("ClickEvent","Selected_Change_Profile_Pic");
			} else {
				flexApp.getTracker().trackEvent("ClickEvent","Selected_Add_Profile_Pic");
			}

			Intent popUpSource = new Intent(AddProfilePicture.this,PopupProfilePictureSource.class);
			// The chosen source comes back in onActivityResult under PICK_SOURCE.
			startActivityForResult(popUpSource, PICK_SOURCE);
		}
	};

	public void startSelfie() {
		flexApp.getTracker().trackEvent("ClickEvent","Profile_Pic_From_Camera");

		Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// If no app can handle the capture intent, the tap does nothing.
		if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
			// The camera writes the picture to this file, which onActivityResult decodes.
			selectedImage = Uri.fromFile(new File(getExternalCacheDir(), "camera_picture.jpg"));
			// With EXTRA_OUTPUT set, the picture is written to this file, so selectedImage is kept
			// here rather than read from the returned intent.
			takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, selectedImage);
			startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
		}
	}

	public void startGallery() {
		flexApp.getTracker().trackEvent("ClickEvent","Profile_Pic_From_Gallery");

		Intent intent = new Intent();
		intent.setType("image/*");
		intent.setAction(Intent.ACTION_GET_CONTENT);
		startActivityForResult(Intent.createChooser(intent, "Select Picture"),PICK_IMAGE);
	}

	
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
		super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
		// Camera and gallery results are handled the same way; a camera picture is read from the
		// file startSelfie named. Network is checked before any decoding, so offline picks are
		// dropped with a toast.
		if ((requestCode == PICK_IMAGE || requestCode == REQUEST_IMAGE_CAPTURE)
				&& resultCode == Activity.RESULT_OK) {
			
			if(flexApp.isNetworkConnected()){
			
				if(requestCode == PICK_IMAGE){
					// Only gallery picks take the Uri from the returned intent; camera picks keep
					// the one from startSelfie.
					selectedImage = imageReturnedIntent.getData();
				}
	
				// The same name is reused on every pick, and FileOutputStream truncates any
				// earlier contents.
				TempFile = new File(getCacheDir(), "temp_file_name");
				try {
					TempFile.createNewFile();
					Bitmap bitmap = ImageOptions.decodeUri(getBaseContext(), selectedImage, 200);
						
						
					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					bitmap.compress(Bitmap.CompressFormat.PNG, 0 /* ignored for PNG */, bos);
					byte[] bitmapdata = bos.toByteArray();
	
					FileOutputStream fos = new FileOutputStream(TempFile);
					fos.write(bitmapdata);
					fos.close();
	
					if(requestCode == REQUEST_IMAGE_CAPTURE){
						// Marks the camera file for deletion once the upload succeeds.
						shouldDeleteAfterUpload = true;
					}
					
					pbgLoadingUpload.setVisibility(View.VISIBLE);
					
					UserCalls call = new UserCalls(AddProfilePicture.this, AddProfilePicture.this);
					// Returns at once; the spinner stays visible until recieveReturnData hides it.
					call.uploadProfilePicture(TempFile.getAbsolutePath(), TAG_UPLOAD_PICTURE);
					
				} 
				catch (IOException e) {
					e.printStackTrace();
					Toast.makeText(this, "Couldn't upload the picture", Toast.LENGTH_SHORT).show();
				}
			}
			else{
				Toast.makeText(this, "No network connection", Toast.LENGTH_SHORT).show();
			}
		}
		else if (requestCode == PICK_SOURCE && resultCode == RESULT_OK) {
			// The source popup returns its choice in the "com.branenor.SELECTED" extra. Values
			// other than CAMERA or GALLERY are ignored.
			String actionSelected = imageReturnedIntent.getExtras().getString("com.branenor.SELECTED");
			
			// Values other than these two fall through, and nothing happens.
			if(actionSelected.equalsIgnoreCase("com.branenor.CAMERA")){
				startSelfie();
			}
			
			else if(actionSelected.equalsIgnoreCase("com.branenor.GALLERY")){
				startGallery();
			}
		}
	}

	@Override
	public void recieveReturnData(int tag, ConnectionStatus resultCode,
			Object... objs) {
		
		if(resultCode == ConnectionStatus.SUCCESS){
			if(tag == TAG_UPLOAD_PICTURE){
				
				try {
					// The picture shown is decoded again from selectedImage, not from TempFile,
					// and resized to 160 by 160.
					flexApp.getLeftSideMenu().refreshUser();
					Bitmap bit = ImageOptions.decodeUri(this, selectedImage, 140);
					
					ivPicture.setImageBitmap(ImageOptions.getResizedBitmap(bit, 160, 160));
					
				} catch (FileNotFoundException e) {
				}
				
				Toast.makeText(this, "Saved", Toast.LENGTH_SHORT).show();
				
				TempFile.delete();
				
				if(shouldDeleteAfterUpload){
					shouldDeleteAfterUpload = false;
					ImageOptions.deleteImage(this, selectedImage);
				}
				
				// Closes one second after success, so the toast and the updated picture are
				// visible first.
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						finish();
					}
				}, 1000);
				
			}
		}
		else{
			
			if(tag == TAG_UPLOAD_PICTURE){
				// Clears the flag on failure, so the camera file is kept and the next gallery pick
				// isn't deleted.
				shouldDeleteAfterUpload = false;
				Toast.makeText(this, "Couldn't upload the picture", Toast.LENGTH_SHORT).show();
			}
		}
		// Hides the spinner for every result, whatever its tag or status.
		pbgLoadingUpload.setVisibility(View.INVISIBLE);
	}
}
