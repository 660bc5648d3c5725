/*
 * Shows a full-screen splash, applies the saved language and makes sure the runtime permissions
 * the app declares are granted before handing off to the main and login screens. onCreate records
 * the start time. On Android 6.0 and later it goes through checkPermissions, which asks the system
 * once and checks again when the answer reaches onRequestPermissionsResult. When nothing is
 * missing, startNextActivity waits out the rest of the minimum display time. If permissions are
 * still refused after that one prompt, a dialog offers only an exit.
 */
package org.renbevan;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class SplashActivity extends Activity
{
	private static final int PERMISSIONS_REQUEST = 1234;
	
	/**
	 * Minimum time in milliseconds the splash stays up, counted from startTimeMillis.
	 */
	private int timeoutMillis = 1000;
	
	private long startTimeMillis = 0;

	/**
	 * Set before the first system prompt so the user is asked only once per instance; any later
	 * check that still finds missing permissions shows the exit dialog instead.
	 */
	private boolean alreadyPromptPermission = false;
	
	public int getTimeoutMillis()
	{
		return timeoutMillis;
	}
	
	public Class getNextActivityClass()
	{
		return MainScreenActivity.class;
	}


	/**
	 * Reads the permissions declared for this package through PackageManager. A failed lookup, or
	 * a package with none declared, yields an empty array; otherwise a copy of the array is
	 * returned.
	 */
	public String[] getRequiredPermissions ()
	{
		String[] reqList = null;
		try
		{
	        PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_PERMISSIONS);
	        reqList = packageInfo.requestedPermissions;
		} catch (PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
		}
		
		if (reqList == null)
		{
			return new String[0];
		} else
		{
			return reqList.clone();
		}
	}
	
	Typeface tf;
	
	@Override
	protected void onCreate (Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_splash);
        
    	tf = Typeface.createFromAsset(getAssets(), "fonts/futura_c.otf");
		TextView tt = (TextView)findViewById(R.id.textReqFields);
		tt.setTypeface(tf);
		tt.setTextSize(35); 
		
		SharedPreferences prefs = getApplicationContext().getSharedPreferences("QIDPrefs", Context.MODE_PRIVATE);
		Resources res = getApplicationContext().getResources();
		LanguageOper.changeLang(prefs.getString("language", res.getConfiguration().locale.getCountry()), getApplicationContext());
		
		startTimeMillis = System.currentTimeMillis();
		
        // Runtime permissions exist from API 23; older versions grant them at install, so the
        // check is skipped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        	checkPermissions();
        else
        	startNextActivity();
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) 
	{
		// The grant results are not read: checkPermissions asks the system again, and since
		// alreadyPromptPermission is now set, anything still missing leads to the exit dialog.
		switch (requestCode) 
		{
			case PERMISSIONS_REQUEST: 
			{
				checkPermissions();
			}
		}
	}
	
	private void startNextActivity ()
	{
		runOnUiThread(new Runnable() 
		{
			@Override
			public void run() 
			{
			}
		});
		
		// Example: if 300 ms passed since onCreate, the hand-off waits 700 ms; if 1500 ms passed,
		// the negative wait is clamped to 0 and it runs at once.
		long timeConsummed = System.currentTimeMillis() - startTimeMillis;
		long timeSleep = getTimeoutMillis() - timeConsummed;
		
		if (timeSleep < 0)
			timeSleep = 0;
		
		new Handler().postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				// MainScreenActivity is started first and StartActivity on top of it, so the login
				// screen appears with the main screen below it; finish removes the splash from the
				// back stack.
				startActivity(new Intent(SplashActivity.this, getNextActivityClass()));
				startActivity(new Intent(SplashActivity.this, StartActivity.class));
				finish();
			}
		}, timeSleep);
	}
	
	private void checkPermissions ()
	{
		String[] stillNeeded = requiredPermissionsStillNeeded();
		if (stillNeeded.length == 0)
		{
			startNextActivity();
		} else
		{
			if (!alreadyPromptPermission)
			{
				alreadyPromptPermission = true;
				requestPermissions(stillNeeded, PERMISSIONS_REQUEST);
			} else
			{
				final Dialog dialog = new Dialog(this);
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialog.setContentView(R.layout.generic_info_dialog);
				Button buttonNo = (Button)dialog.findViewById(R.id.buttonNo);
				TextView ttNO = (TextView)dialog.findViewById(R.id.textEncDecMsg);
				ttNO.setTypeface(tf);
				ttNO.setTextSize(25); 
				ttNO.setTextColor(Color.BLACK);
				buttonNo.setTypeface(tf);
				buttonNo.setTextSize(25);
				buttonNo.setPadding(0, 15, 0, 15); 
				
				ttNO.setText(R.string.no_permission_msg);
				buttonNo.setText(R.string.exit);
				buttonNo.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick (View view)
					{
						dialog.cancel();
						finish();
					}
				});
				dialog.show();
			}
		}
	}

	private String[] requiredPermissionsStillNeeded() 
	{
		// The set collapses duplicate entries, and walking it with an iterator allows removal
		// during the loop.
		Set<String> permissions = new HashSet<String>();
		String[] p = getRequiredPermissions();
		for (String permission : p)
			permissions.add(permission);
		
		Iterator<String> i = permissions.iterator();
		while (i.hasNext()) 
		{
          String permission = i.next();
          if (checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) 
        	  i.remove();
          else 
          {
        	  // Notification permission is dropped even when not granted, and above API 29 so are
        	  // both external-storage permissions, so none of these can hold up the hand-off.
        	  if (permission.contains("POST_NOTIFICATIONS"))
        		  i.remove();

              if (Build.VERSION.SDK_INT > 29) 
              {
            	  if (permission.contains("READ_EXTERNAL_STORAGE"))
                      i.remove();

	    	      if (permission.contains("WRITE_EXTERNAL_STORAGE"))
            		  i.remove();
              }
          }
		}
		return permissions.toArray(new String[permissions.size()]);
	}
}
