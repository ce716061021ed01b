/*
 * Settings screen for the widget. It fills the language and tap-action spinners, the exact-minute
 * box and the dots-or-text choice from WordClockPrefs, and on save writes them back under the keys
 * ClockWidget reads. After saving, it schedules an immediate settings broadcast so the widget
 * redraws with the new values, then closes. An options menu item opens an about dialog.
 */
package com.britera.wordclock;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.Spinner;

public class wordclock extends Activity {
	private static final String PREFS = "WordClockPrefs";
	static MenuItem m_info;
	static final int Menu_info = 2;
	/**
	 * Indexed by the language spinner position, which maps to the locale code stored under locale,
	 * so that position must be 0 or 1.
	 */
	static final String[] locales = new String[] {"en", "de"};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        
        SharedPreferences settings = getSharedPreferences(PREFS, Context.MODE_PRIVATE);

        // Apply the adapter for the spinner
    	ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(
    		this, android.R.layout.simple_spinner_item, getResources().getStringArray(R.array.languages)
    	);
    	spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        Spinner sp = (Spinner) findViewById(R.id.sett_lang);
        sp.setAdapter(spinnerArrayAdapter);
        // The selection is restored from the stored position under locale_id, not from the locale
        // code.
        sp.setSelection(settings.getInt("locale_id", 0));

        // Apply the adapter for the spinner
    	ArrayAdapter<String> spinnerArrayAdapter1 = new ArrayAdapter<String>(
    		this, android.R.layout.simple_spinner_item, getResources().getStringArray(R.array.on_click_action)
    	);
    	spinnerArrayAdapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        Spinner sp1 = (Spinner) findViewById(R.id.sett_click);
        sp1.setAdapter(spinnerArrayAdapter1);
        sp1.setSelection(settings.getInt("click", 0));
        
        ((CheckBox) findViewById(R.id.sett_minute)).setChecked(settings.getBoolean("exact_min", false));

        ((RadioButton) findViewById(R.id.as_text)).setChecked(settings.getInt("exact_min_type", ClockWidget.AS_DOTS) == ClockWidget.AS_TEXT);
        ((RadioButton) findViewById(R.id.as_dots)).setChecked(settings.getInt("exact_min_type", ClockWidget.AS_DOTS) == ClockWidget.AS_DOTS);
        
        // Register event listener
    	findViewById(R.id.sett_save).setOnClickListener(settApply);
	}

	private View.OnClickListener settApply = new View.OnClickListener() {
		public void onClick(View v) {
			Button pb = (Button) v;
			
			if (pb == findViewById(R.id.sett_save)) {
				// save settings
		        int lang = ((Spinner) findViewById(R.id.sett_lang)).getSelectedItemPosition();
		        int click = ((Spinner) findViewById(R.id.sett_click)).getSelectedItemPosition();
		        
		        SharedPreferences settings = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		        SharedPreferences.Editor editor = settings.edit();
		        
		        editor.putInt("click", click);
		        editor.putInt("locale_id", lang);
		        editor.putString("locale", locales[lang]);
		        editor.putBoolean("exact_min", ((CheckBox) findViewById(R.id.sett_minute)).isChecked());
		        // Text is saved only when as_text is checked; any other state, including neither
		        // button checked, saves AS_DOTS.
		        editor.putInt("exact_min_type", ((RadioButton) findViewById(R.id.as_text)).isChecked() ? ClockWidget.AS_TEXT : ClockWidget.AS_DOTS);
		        
		        // commit writes synchronously, so the values are stored before the settings
		        // broadcast makes the widget re-read them.
		        editor.commit();
		        
		        // end main activity
		        end_app();
			}
		}
	};

    private void end_app() {
    	// ClockWidget.onReceive redraws on this action just as it does on its minute update.
    	Intent update = new Intent("com.britera.wordclock.SETTINGS");

    	PendingIntent pendingIntentUpdate = PendingIntent.getBroadcast(this, 0,
    			update, 0);
    	
    	AlarmManager alarms = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
    	// A one-shot alarm at the current elapsed time fires at once and delivers the broadcast;
    	// it replaces any pending alarm for the same intent.
    	alarms.set(AlarmManager.ELAPSED_REALTIME, (SystemClock.elapsedRealtime()),
                pendingIntentUpdate);

        this.finish();
    }

	public boolean onCreateOptionsMenu(Menu menu) {
    	// onOptionsItemSelected switches on this item's id, Menu_info.
    	m_info = menu.add(Menu.NONE, Menu_info, Menu.NONE, getString(R.string.info));
    	m_info.setIcon(android.R.drawable.ic_menu_info_details);
        return super.onCreateOptionsMenu(menu);
    }
    
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        
        // Handle item selection
        switch (item.getItemId()) {
        case Menu_info:
	        AlertDialog.Builder alert_dlg = new AlertDialog.Builder(this)
	    	.setTitle("Word Clock 1.2: About")
	    	.setMessage("Copyright (C) 2010 by Example Studio - All Rights Reserved\n\n" +
	    			"This program is freeware.\n\n" + "\n" +
	    			"Contact: http://wordclock-maker.example/")
	    	.setNeutralButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
	    		// The handler is empty; the dialog closes itself when the button is pressed.
	    		public void onClick(DialogInterface dialog, int whichButton) {
	    		}
	    	});
	    	alert_dlg.show();
    	return true;
        }
        // Every item is reported as handled, whether or not it matched.
        return true;
    }
}
