/*
 * Lets the user pick window and transition animation scales, choose a stored APN and mark it as
 * the carrier default, and toggle a compass flag in another app's shared preferences. onCreate
 * builds the spinners and checkboxes, and onResume loads the current values into them. The
 * listeners then write each change back to the window manager service, the carriers provider, a
 * private SQLite table, or that app's preference file. mApnIdList and mApnNameList are parallel
 * arrays indexed by APN spinner position, so setupApnSelectionSpinner must fill them before
 * ApnSelectedListener.load or onClick reads them.
 */
package droidsans.android.DroidSansTweakToolsLite;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.provider.Telephony.Carriers;
import android.util.Log;
import android.view.IWindowManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Spinner;

public class DroidSansTweakToolsLite extends Activity implements View.OnClickListener {
	
	private static final String TAG = "DroidSansTWTL";
	private static final String DATABASE_NAME = "droidsanstwtl.db";
	private static final int DATABASE_VERSION = 2;
	private static final String APN_TABLE_NAME = "apn";
	
	private IWindowManager mWindowManager;
	private Spinner mWindowAnimationScaleSpinner;
	private Spinner mTransitionAnimationScaleSpinner;
	private Spinner mApnListSpinner;
	/**
	 * The constructor argument is the animation index passed to IWindowManager: 0 for window
	 * animations, 1 for transition animations.
	 */
	private AnimationScaleSelectedListener mWindowAnimationScale = new AnimationScaleSelectedListener(0);
	private AnimationScaleSelectedListener mTransitionAnimationScale = new AnimationScaleSelectedListener(1);
	/**
	 * Keeps a one-table database whose only job is to remember which carrier row the user last
	 * picked in the APN spinner.
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper {
		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}
		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE " + APN_TABLE_NAME + " (_id INTEGER PRIMARY KEY, apn INTEGER);");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Log the version upgrade.
			Log.w(TAG, "Upgrading database from version " + oldVersion + " to "
					+ newVersion + ", which will destroy all old data");

			// An upgrade discards the stored choice, so the next load finds no row and resets the
			// spinner to the placeholder.
			db.execSQL("DROP TABLE IF EXISTS " + APN_TABLE_NAME);
			onCreate(db);
		}		
	}
	
	/**
	 * getReadableDatabase and getWritableDatabase open the file lazily, so creating the helper
	 * here in a field initializer does not touch the database.
	 */
	private DatabaseHelper mDatabaseHelper = new DatabaseHelper(this);
	
	private Button mTransitionRestoreDefault;
	private CheckBox mApnCheckOnOff;
	private ApnSelectedListener mApnSelected = new ApnSelectedListener();
	private CheckBox mShowMapsCompassCB;
	private Cursor mCursor;
	private int[] mApnIdList;
	private String[] mApnNameList;
	private int mDefaultApnId;
	private boolean mShowMapsCompass;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main);
		// Must run before onResume, because both animation listeners call this binder proxy.
		mWindowManager = IWindowManager.Stub.asInterface(
                ServiceManager.getService("window"));
		mWindowAnimationScaleSpinner = setupAnimationSpinner(R.id.window_animation_scale, mWindowAnimationScale, "Window");
		mTransitionAnimationScaleSpinner = setupAnimationSpinner(R.id.transition_animation_scale, mTransitionAnimationScale, "Transition");
		mTransitionRestoreDefault = (Button)findViewById(R.id.btntransitionrestoredefault);
		mTransitionRestoreDefault.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View aView) {
				// Position 0 maps to scale 1 and the last position ("Off") maps to scale 0, so
				// this restores 1x window and no transition animation once the listeners react.
				mWindowAnimationScaleSpinner.setSelection(0);
				mTransitionAnimationScaleSpinner.setSelection(mTransitionAnimationScaleSpinner.getCount()-1);
			}
			
		}
		);
		// Must run before onClick or ApnSelectedListener.load can index mApnIdList by spinner
		// position.
		mApnListSpinner = setupApnSelectionSpinner(R.id.apnlist_selection, mApnSelected, "Default Apn");
		mApnCheckOnOff = (CheckBox)findViewById(R.id.apn_on_off_check);
		mApnCheckOnOff.setOnClickListener(this);
		
		mShowMapsCompassCB = (CheckBox)findViewById(R.id.maps_compass_on_off_check);
		mShowMapsCompassCB.setOnClickListener(mShowMapsCompassClicked);
	}
	
	@Override
	public void onResume() {
	    super.onResume();
	    mWindowAnimationScale.load();
	    mTransitionAnimationScale.load();
	    mApnSelected.load();
	    updateMapsCompassOptions();
	}
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }
	
	/**
	 * The eight labels must stay in the same order as the position-to-scale switch in
	 * AnimationScaleSelectedListener.onItemSelected and the ranges in its load method.
	 */
	Spinner setupAnimationSpinner(int resid, AnimationScaleSelectedListener listener, String name) {
	    Spinner spinner = (Spinner)findViewById(resid);
	    spinner.setOnItemSelectedListener(listener);
	    ArrayAdapter adapter = new ArrayAdapter(this,
	            android.R.layout.simple_spinner_item,
	            new String[] {"1x", "2x", "3x", "4x", "5x", "7x", "10x", "Off"});
	    adapter.setDropDownViewResource(
	            android.R.layout.simple_spinner_dropdown_item);
	    spinner.setAdapter(adapter);
	    spinner.setPrompt(name + " Animation");
	    // The listener keeps the spinner so that load() can move the selection to match the system
	    // value.
	    listener.spinner = spinner;
	    return spinner;
	}
	
	Spinner setupApnSelectionSpinner(int resid, ApnSelectedListener listener, String name){
		Spinner spinner = (Spinner)findViewById(resid);
		spinner.setOnItemSelectedListener(listener);
		
		int tCount;
		// NAME_INDEX (1) and ID_INDEX (0) happen to match this three-column projection, so the
		// shared constants read the right columns here.
		mCursor = getContentResolver().query(Carriers.CONTENT_URI, new String[]{Carriers._ID, Carriers. NAME, Carriers.APN},
            	null, null, "name ASC");
		mCursor.moveToFirst();
		tCount = 0;
		// The first pass only counts rows, so the arrays can be sized before they are filled. For
		// example, three carrier rows give arrays of length 4. An empty result leaves only the
		// placeholder.
		while (!mCursor.isAfterLast()) {
			tCount++;
			mCursor.moveToNext();
		}
		
		// Slot 0 is the "<Select One>" placeholder entry.
		mApnNameList = new String[tCount + 1];
		mApnIdList = new int[tCount + 1];
		tCount = 0;
		mApnNameList[tCount] = "<Select One>";
		mApnIdList[tCount] = -1;
		tCount++;
		// The cursor is rewound for the second pass, which fills slots 1 onward in name order.
		mCursor.moveToFirst();
		while (!mCursor.isAfterLast()) {
			mApnNameList[tCount] = mCursor.getString(NAME_INDEX);
			mApnIdList[tCount] = mCursor.getInt(ID_INDEX);
			tCount++;
			mCursor.moveToNext();
		}
		mCursor.close();
		mCursor = null;
		ArrayAdapter adapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, mApnNameList);
	    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    spinner.setPromptId(R.string.select_default_apn);
	    spinner.setAdapter(adapter);
	    listener.spinner = spinner;
		return spinner;
	}
	
	/**
	 * The numbered comments are column positions, and TYPE_INDEX relies on the type column staying
	 * last at 14.
	 */
	private static final String[] sProjection = new String[] {
        Carriers._ID,           // 0
        Carriers.NAME,          // 1
        Carriers.APN,           // 2
        Carriers.PROXY,         // 3
        Carriers.PORT,          // 4
        Carriers.USER,          // 5
        Carriers.SERVER,        // 6
        Carriers.PASSWORD,      // 7
        Carriers.MMSC,          // 8
        Carriers.MCC,           // 9
        Carriers.MNC,           // 10
        Carriers.NUMERIC,       // 11
        Carriers.MMSPROXY,      // 12
        Carriers.MMSPORT,       // 13
        Carriers.TYPE           // 14
	};
	private static final int ID_INDEX = 0;
	private static final int NAME_INDEX = 1;
	private static final int TYPE_INDEX = 14;
	
	// Returns -10 when no default APN has been stored yet.
	private int getCurrentDefaultApn(){
		
		SQLiteDatabase dbr = mDatabaseHelper.getReadableDatabase();
		// Rows are sorted by descending _id, so if more than one row exists, the newest one's apn
		// column (index 1) is returned.
		Cursor cursor = dbr.query(APN_TABLE_NAME, new String[]{"_id", "apn"}, null, null, null, null, "_id DESC");
		cursor.moveToFirst();
		if (cursor.getCount() == 0) {
			
			cursor.close();
			dbr.close();
			return -10;
		} else {
			int ret;
			ret = cursor.getInt(1);
			cursor.close();
			dbr.close();
			return ret;	
		}
		
	}
	
	private void setCurrentDefaultApn(int aDefaultApnId){
		// Refreshes mDefaultApnId with the value stored before this call. Only the -10 sentinel
		// decides whether to insert or update.
		mDefaultApnId = getCurrentDefaultApn();
		
		if(mDefaultApnId == -10){
			
			SQLiteDatabase dbw = mDatabaseHelper.getWritableDatabase();
			ContentValues tvalues = new ContentValues();
			tvalues.put("apn", aDefaultApnId);
			// The first store creates the single row. Later calls update every row with no where
			// clause, so the table stays at one row.
			dbw.insert(APN_TABLE_NAME, "_id", tvalues);
			dbw.close();
			
		} else{
			SQLiteDatabase dbw = mDatabaseHelper.getWritableDatabase();
			ContentValues tvalues = new ContentValues();
			tvalues.put("apn", aDefaultApnId);
			dbw.update(APN_TABLE_NAME, tvalues, null, null);
			dbw.close();
			
		}
		
		
		
	}
	
	private boolean isApnSetAsDefault(int id) {
		// Placeholder ids (-1) and the unset sentinel are never looked up.
		if (id < 0)
			return false;
        
        Uri tUri = ContentUris.withAppendedId(Carriers.CONTENT_URI, id);
		Cursor tCursor = getContentResolver().query(tUri, sProjection, null, null, null); 
		tCursor.moveToFirst();
		boolean ret;
		if (tCursor.getCount() == 0)
			ret = false;
		else{
			// A null type is treated as default, as is the literal "default". Any other type, such
			// as "-" or "mms", counts as not default.
			if (tCursor.getString(TYPE_INDEX) == null) {
				ret = true;
			} else if (tCursor.getString(TYPE_INDEX).equals("default")) {
				ret = true;
			} else
				ret = false;
		}
		tCursor.close();
		
		return ret;
	}
	
	/**
	 * Negative ids are ignored. Otherwise the carrier row's type column is overwritten with
	 * "default", or with "-" to clear it.
	 */
	private void setApnAsDefault(int id, boolean def) {
        if (id >= 0) {
        	Uri tUri = ContentUris.withAppendedId(Carriers.CONTENT_URI, id);
    		Cursor tCursor = getContentResolver().query(tUri, sProjection, null, null, null); 
    		tCursor.moveToFirst();
    		tCursor.close();
    		ContentValues values = new ContentValues();
    		
            if (def) {
                values.put("type", "default");
            } else {
                values.put("type", "-");
            }
            getContentResolver().update(tUri, values, null, null);
        }
    }

	private View.OnClickListener mShowMapsCompassClicked = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			
			// After the value is written, it is read back, so the checkbox shows what the
			// preference file actually holds.
			mShowMapsCompass = ((CheckBox)v).isChecked();
			writeMapsCompassOptions();
			updateMapsCompassOptions();
		}
		
	};
	
	private void writeMapsCompassOptions() {
        // Write in the googlemaps package context
        try {
	    	// Opens the other package's context so that getSharedPreferences reaches its
	    	// "extra-features" file. If that package is missing, the exception is only logged.
	    	Context c = createPackageContext("com.google.android.apps.maps", 0);
	    	SharedPreferences prefs = c.getSharedPreferences("extra-features",
	    	        MODE_WORLD_WRITEABLE);
	    	prefs.edit().putBoolean("compass", mShowMapsCompass).commit();
        } catch (PackageManager.NameNotFoundException e) {
            Log.w(TAG, "Failed setting maps compass");
            e.printStackTrace();
        }
    }
	
	private void updateMapsCompassOptions() {
        // Read from the googlemaps package context
        try {
            Context c = createPackageContext("com.google.android.apps.maps", 0);
            SharedPreferences prefs = c.getSharedPreferences("extra-features",
                    MODE_WORLD_READABLE);
            // If the package is missing, this line is skipped and mShowMapsCompass keeps its
            // previous value, which the checkbox then shows.
            mShowMapsCompass = prefs.getBoolean("compass", false);
        } catch (PackageManager.NameNotFoundException e) {
            Log.w(TAG, "Failed reading maps compass");
            e.printStackTrace();
        }

        mShowMapsCompassCB.setChecked(mShowMapsCompass);
    }
	
	private void showDialog(String title, String message) {
        new AlertDialog.Builder(this).setTitle(title).setMessage(message)
                .setNeutralButton("OK", new DialogInterface.OnClickListener() {
                    // The button needs no action because the dialog dismisses itself when the
                    // button is pressed.
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).show();
    }
	
	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.apn_on_off_check:
			// The selected spinner position indexes mApnIdList directly. Position 0 yields -1,
			// which setApnAsDefault ignores.
			setApnAsDefault(mApnIdList[mApnListSpinner.getSelectedItemPosition()], mApnCheckOnOff.isChecked());
			break;
		}
		
	}
	
	class ApnSelectedListener implements AdapterView.OnItemSelectedListener {
		float scale;
        Spinner spinner;
        /**
         * Moves the spinner to the stored APN. Both -1 (placeholder saved) and -10 (nothing saved)
         * fall back to slot 0 with the checkbox disabled. If the stored id is no longer among the
         * carrier rows, the loop finds no match and the spinner and checkbox keep their current
         * state.
         */
        void load() {
        	mDefaultApnId = getCurrentDefaultApn();
        	if(mDefaultApnId == -1 ||mDefaultApnId == -10){
        		spinner.setSelection(0);
        		mApnCheckOnOff.setClickable(false);
        		mApnCheckOnOff.setChecked(false);
        		return;
        	}
        	// The loop starts at 1 to skip the placeholder slot.
        	for(int i = 1; i < mApnIdList.length; i++){
        		if(mApnIdList[i] == mDefaultApnId){
        			spinner.setSelection(i);
        			mApnCheckOnOff.setClickable(true);
        			mApnCheckOnOff.setChecked(isApnSetAsDefault(mDefaultApnId));
        			break;
        		}
        	}
        }

        public void onItemSelected(AdapterView av, View v, int position, long id) {
		
        	// Names longer than ten characters that start with the nine-character prefix are
        	// rejected, and the spinner is reset to the placeholder. A name of exactly ten
        	// characters passes because the test is length > 10.
        	if(mApnNameList[position].length() > 10 && mApnNameList[position].substring(0, 9).equals("T-Mobile ")){
        		showDialog("Error", "This feature is used for non-US APN only");
        		spinner.setSelection(0);
        	} else
        	{
        	// Every accepted pick is persisted immediately, including the placeholder's -1, which
        	// load later treats the same as no choice.
        	setCurrentDefaultApn(mApnIdList[position]);
        	// The checkbox is enabled only for a real carrier row, and its state reflects that
        	// row's current type.
        	if(position == 0){
        		mApnCheckOnOff.setClickable(false);
        		mApnCheckOnOff.setChecked(false);
			}else{
        		mApnCheckOnOff.setClickable(true);
        		mApnCheckOnOff.setChecked(isApnSetAsDefault(mApnIdList[position]));
			}
        	}
        }
        
        public void onNothingSelected(AdapterView av) {
        }

    }

    class AnimationScaleSelectedListener implements AdapterView.OnItemSelectedListener {
        float scale;
        Spinner spinner;
        final int which;
        
        AnimationScaleSelectedListener(int _which) {
            which = _which;
        }
        /**
         * Maps the live scale to a spinner slot. For example, 2.5 falls into [2, 3) and gives slot
         * 1 ("2x"), 8.0 gives slot 5 ("7x"), and 0, 0.1 or anything 11 and above gives slot 7
         * ("Off"). If the call fails, the spinner is left unchanged.
         */
        void load() {
            try {
                // The result is cached in scale, which onItemSelected overwrites before writing.
                scale = mWindowManager.getAnimationScale(which);
                if (scale > 0.1f && scale < 2.0f) {
                    spinner.setSelection(0);
                } else if (scale >= 2.0f && scale < 3.0f) {
                	spinner.setSelection(1);
                } else if (scale >= 3.0f && scale < 4.0f) {
                	spinner.setSelection(2);
                } else if (scale >= 4.0f && scale < 5.0f) {
                	spinner.setSelection(3);
                } else if (scale >= 5.0f && scale < 7.0f) {
                	spinner.setSelection(4);
                } else if (scale >= 7.0f && scale < 9.9f) {
                	spinner.setSelection(5);
                } else if (scale >= 9.9f && scale < 11.0f) {
                	spinner.setSelection(6);
                } else {
                	spinner.setSelection(7);
                }
            } catch (RemoteException e) {
            }
        }

        public void onItemSelected(AdapterView av, View v, int position, long id) {
                // Positions follow the label array. Slot 7 ("Off") writes 0, which load maps back
                // to slot 7 because 0 is not above 0.1.
                switch (position) {
                    case 0:
                    	scale = 1;
                        break;
                    case 1:
                    	scale = 2;
                        break;
                    case 2:
                    	scale = 3;
                        break;
                    case 3:
                    	scale = 4;
                        break;
                    case 4:
                    	scale = 5;
                        break;
                    case 5:
                    	scale = 7;
                        break;
                    case 6:
                    	scale = 10;
                        break;
                    case 7:
                    	scale = 0;
                        break;
                        
                }
                try {
                    // A failed remote call is swallowed, so the spinner can show a value the
                    // system did not accept.
                    mWindowManager.setAnimationScale(which, scale);
                } catch (RemoteException e) {
                }
        }
        public void onNothingSelected(AdapterView av) {
        }
    }
    
    
    
}
