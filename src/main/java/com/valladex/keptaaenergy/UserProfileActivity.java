package com.valladex.keptaaenergy;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Shows the profile passed in the extras. A camera picture is saved in a private directory, and
 * that directory's path is kept in the per-user preferences file.
 */
public class UserProfileActivity extends AppCompatActivity implements View.OnClickListener {


    /**
     * Matched in onActivityResult to recognise the camera result.
     */
    static final int REQUEST_IMAGE_CAPTURE = 1;
    String userLocation, userName, userEmail, userProfilePicture;
    private CircleImageView circleImageViewProfile;
    CircleImageView mCircleImageView;

    private void SetUserProfileData() {

        // Same key as UserLoginActivity uses for the preferences file name. When there are no
        // extras, the name "Not Available" gives the key "notavailable".
        String lUserKey = userName.replaceAll("\\s","").toLowerCase();

        String imageName = "profile_"+lUserKey+".jpg";

        TextView tvProfileName = (TextView) findViewById(R.id.textViewName);
        TextView tvUserName = (TextView) findViewById(R.id.textViewUserName);
        TextView tvUserLocation = (TextView) findViewById(R.id.textViewUserLocation);
        TextView tvUserEmail = (TextView) findViewById(R.id.textViewEmail);

        tvProfileName.setText(userName);
        tvUserName.setText(userName);
        tvUserLocation.setText(userLocation);
        tvUserEmail.setText(userEmail);

        // use the locally saved picture if there is one, otherwise load it from the url
        if (getImagePath(lUserKey).equals(getResources().getString(R.string.not_available))) {

            setProfilePictureFromUrl();

        } else {
            // The stored path is a directory; the file name is rebuilt here and must match the
            // name written in onActivityResult ("profile_" + key + ".jpg").
            loadImageFromStorage(getImagePath(lUserKey), imageName, R.id.imageViewUser);
        }


        tvUserLocation.setOnClickListener(this);
        //TODO: Navigation for city must require the user names as parameter


    }

    /**
     * Does nothing when no app can handle the image capture intent.
     */
    private void dispatchTakePictureIntent() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
        }
    }

    private String getImagePath(String userKey) {
        SharedPreferences prefs = getSharedPreferences(
                userKey + getResources().getString(R
                        .string.shared_pref_user_data),

                Context.MODE_PRIVATE);

        return prefs.getString(getResources().getString(R.string.pref_user_profile_photo_path),
                getResources().getString(R.string.not_available));
    }

    //method to check for network availability
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    private void loadImageFromStorage(String path, String imageName, int resourceId) {

        try {
            // A missing file leaves the picture already shown in place.
            File imageFile = new File(path, imageName);
            FileInputStream stream = new FileInputStream(imageFile);
            Bitmap bitmap = BitmapFactory.decodeStream(stream);
            stream.close();
            CircleImageView img = (CircleImageView) findViewById(resourceId);
            img.setImageBitmap(bitmap);
        } catch (IOException ioException) {
            // no saved picture, keep the current image
        }
    }


    private void openSelectLocationActivity() {
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle("Change Location?");
        alertDialog.setMessage("Notification settings for your current location will be lost. This " +
                "will take effect only when a new location is saved.");


        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "CHANGE", new DialogInterface
                .OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                Intent locationIntent = new Intent(UserProfileActivity.this, SelectLocationActivity
                        .class);

                locationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP);

                // Closes this and the activities below it in the task that share its affinity
                // before the location screen opens.
                finishAffinity();

                startActivity(locationIntent);
                finish();


            }
        });

        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "CANCEL", new DialogInterface
                .OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                //do nothing
                dialog.dismiss();
            }

        });
        // show alert dialog
        alertDialog.show();

    }

    private String saveToInternalStorage(Bitmap bitmapImage, String dirName,
                                         String name) {
        ContextWrapper cw = new ContextWrapper(getApplicationContext());
        // private app directory with the given name
        File directory = cw.getDir(dirName, Context.MODE_PRIVATE);
        // image file inside that directory
        File mypath = new File(directory, name);

        FileOutputStream fos = null;
        try {

            fos = new FileOutputStream(mypath);


// Use the compress method on the BitMap object to write image to the OutputStream
            bitmapImage.compress(Bitmap.CompressFormat.PNG, 100, fos);
        } catch (Exception e) {
            // image could not be saved, the directory path is returned anyway
        } finally {
            try {
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException e) {
                // ignore close failure
            }

        }
        // Returns the directory, not the file, and does so even if writing failed. A later load
        // then gets FileNotFoundException and keeps the current picture.
        return directory.getAbsolutePath();
    }

    private void setImagePathInSharedPref(String lUserKey,String path) {

        // Save user's image path in Shared Preference

        //get the Shared Preference object holding this user's data
        SharedPreferences sf =
                getSharedPreferences(lUserKey + getResources().getString
                                (R.string
                                        .shared_pref_user_data)

                        , Context.MODE_PRIVATE);
        // save key values in Shared Preference
        SharedPreferences.Editor editor = sf.edit();

        //saving profile photo path into the shared preference
        editor.putString(getResources().getString(R.string.pref_user_profile_photo_path),
                path);
        //commit shared preference changes by calling apply method.
        editor.apply();

    }

    private void setProfilePictureFromUrl() {
        // loading user profile picture from url and setting that into the profile image view,
        // with the default user icon as placeholder and error image.
        Picasso.with(this).load(userProfilePicture).placeholder(R.mipmap.ic_user).error(R.mipmap.ic_user).into
                (circleImageViewProfile);

    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_IMAGE_CAPTURE && resultCode == RESULT_OK) {
            Bundle extras = data.getExtras();
            // Without an output location in the capture intent, the result carries only a small
            // bitmap under "data".
            Bitmap imageBitmap = (Bitmap) extras.get("data");
            mCircleImageView = (CircleImageView) findViewById(R.id.imageViewUser);
            mCircleImageView.setImageBitmap(imageBitmap);

            // Must match the key built in SetUserProfileData, or the saved path and file are not
            // found on the next visit.
            String key = userName.replaceAll("\\s","").toLowerCase();
            String imageDirPath = saveToInternalStorage(imageBitmap,
                    "valladexImageDir",
                    "profile_" + key + ".jpg");

            setImagePathInSharedPref(key,imageDirPath);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.textViewUserLocation:
                // Changing location is only offered while a network connection is available.
                if (isNetworkAvailable()) {
                    openSelectLocationActivity();
                } else {
                    Toast.makeText(this, "No Internet Connection!", Toast.LENGTH_SHORT).show();

                }

                break;

            // The camera icon reaches this case through setOnClickListener(this) in onCreate.
            case R.id.imageViewCamera:
                dispatchTakePictureIntent();
                break;

            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_profile);

        //get action bar reference
        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {

            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle("User Profile");

        }

        //Note user profile activity doesn't have city here, it has location which could be any
        //city from province or what it will decide later

        circleImageViewProfile = (CircleImageView) findViewById(R.id.imageViewUser);

        //get bundle data from intent
        Bundle bundle = getIntent().getExtras();

        if (bundle != null) {
            userLocation = bundle.getString(getResources().getString(R.string.pref_user_city_key));
            userName = bundle.getString(getResources().getString(R.string.pref_user_name_key));
            userProfilePicture = bundle.getString(getResources().getString(R.string.pref_user_image_key));
            userEmail = bundle.getString(getResources().getString(R.string.pref_user_email_key));
        }

        else {
            userLocation = "Not Available";
            userName = "Not Available";
            userProfilePicture = "Not Available";
            userEmail = "Not Available";
        }

        SetUserProfileData();

        // adding on click event to Camera icon to take a new profile picture
        ImageView imageViewCamera = (ImageView) findViewById(R.id.imageViewCamera);

        imageViewCamera.setOnClickListener(this);
    }


    //method to handle back navigation when back navigation button is clicked in the action bar.
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean returnValue;
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            returnValue = true;
        } else {
            returnValue = super.onOptionsItemSelected(item);
        }

        return returnValue;
    }

}
