/*
 * Renders the current time as a spoken-style phrase in English or German on a home-screen widget
 * and keeps it current. onUpdate sets up each widget instance and schedules a broadcast that
 * repeats every minute. onReceive handles that broadcast, the settings broadcast and taps, either
 * redrawing all instances or opening a clock app. Both entry points first copy the saved
 * preferences into the static fields, which format_time and minute_indicator then read, so those
 * fields must be loaded before either is called. In exact-minute mode the minutes past a
 * five-minute step are shown either as words or as up to four filled dots.
 */
package com.britera.wordclock;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.widget.RemoteViews;
import android.widget.Toast;

import java.util.Calendar;

public class ClockWidget extends AppWidgetProvider {
	private static final String PREFS = "WordClockPrefs";
	static String time = "";
	/**
	 * Preference-backed state shared by every callback; onReceive and onUpdate reload these from
	 * WordClockPrefs on each call, keeping the current value when a key is absent.
	 */
	static String locale = "en";
	static boolean exact_min = false;
	static int exact_min_type = ClockWidget.AS_DOTS;
	/**
	 * Values stored under exact_min_type: AS_DOTS words the five-minute step and shows the rest as
	 * dots, while AS_TEXT words the exact minute.
	 */
	public static final int AS_DOTS = 1;
	public static final int AS_TEXT = 2;
 
	/**
	 * Builds the phrase from a minute part, an hour word and an optional o'clock word joined by
	 * spaces. Only "de" and "en" are handled; any other locale leaves every part empty and returns
	 * an empty string. The dots-or-text choice is read from the static exact_min_type, not from a
	 * parameter.
	 */
	public String format_time(boolean exact_minute, String locale) {
        String hour_str = "";
        String min_str = "";
        String postfix = "";
        String phrase = "";
        
        Calendar c = Calendar.getInstance(); 
        int min = c.get(Calendar.MINUTE);
        // Integer division already truncates, so this is the five-minute step at or below the
        // minute; for example, 23 gives 20. Exact mode with dots keeps this value, and the dots
        // show the remaining 3.
        int min_5 = (int)(Math.floor(min / 5) * 5);
        // Hour runs 0 to 11, so index 0 picks the word for twelve and the thirteenth array entry
        // is never reached.
        int hour = (c.get(Calendar.HOUR_OF_DAY) % 12);
        
	    if (!exact_minute) {
	    	// Adding 2 before truncating rounds to the nearest five: 22 gives 20, 23 gives 25, and
	    	// 58 gives 60, which rolls over to minute 0 of the next hour.
	    	min_5 = (int)(Math.floor((min + 2) / 5) * 5);
	    	if (min_5 >= 60) {
	    		min_5 = 0;
	    		hour = (hour + 1) % 12;
	    	}
	    }
	    
        if (locale.equals("de")) {
            String[] hour_names = new String[]{"zw\u00f6lf", "eins", "zwei", "drei", "vier", "f\u00fcnf", "sechs", "sieben", "acht", "neun", "zehn", "elf", "zw\u00f6lf"};
            String[] min_names = new String[]{"", "f\u00fcnf nach", "zehn nach", "viertel nach", "zehn vor halb", "f\u00fcnf vor halb", "halb", "f\u00fcnf nach halb", "zehn nach halb", "dreiviertel", "zehn vor", "f\u00fcnf vor"};
            String[] min_names_x = new String[]{"", "eins nach", "zwei nach", "drei nach", "vier nach", "f\u00fcnf nach", "sechs nach", "sieben nach", "acht nach", "neun nach", "zehn nach", "elf nach", "zw\u00f6lf nach", "dreizehn nach", "vierzehn nach", "f\u00fcnfzehn nach", "sechzehn nach", "siebzehn nach", "achtzehn nach", "neunzehn nach", "zehn vor halb", "neun vor halb", "acht vor halb", "sieben vor halb", "sechs vor halb", "f\u00fcnf vor halb", "vier vor halb", "drei vor halb", "zwei vor halb", "eins vor halb", "halb", "eins nach halb", "zwei nach halb", "drei nach halb", "vier nach halb", "f\u00fcnf nach halb", "sechs nach halb", "sieben nach halb", "acht nach halb", "neun nach halb", "zehn nach halb", "elf nach halb", "zw\u00f6lf nach halb", "dreizehn nach halb", "vierzehn nach halb", "dreiviertel", "vierzehn vor", "dreizehn vor", "zw\u00f6lf vor", "elf vor", "zehn vor", "neun vor", "acht vor", "sieben vor", "sechs vor", "f\u00fcnf vor", "vier vor", "drei vor", "zwei vor", "eins vor"};
	        
			// Five-minute words are used unless exact mode asks for text; min_names has one entry
			// per step, so min_5 / 5 runs 0 to 11.
			if (!exact_minute || (exact_minute && exact_min_type == AS_DOTS)) {
				// German names the coming hour from twenty past on. At 2:20, hour 2 and min_5 20
				// pick hour_names[3] and min_names[4], giving zehn vor halb drei.
				if (min_5 >= 0 && min_5 < 20) hour_str  = hour_names[hour];
				if (min_5 >= 20) hour_str = hour_names[((hour + 1) % 12)];
				
				min_str = min_names[min_5 / 5];
				
				// On the full hour, one is written as ein, giving ein Uhr rather than eins Uhr.
				if (min_5 == 0 && hour == 1) hour_str = "ein";
				if (min_5 == 0) postfix = "Uhr";
			} else {
				if (min >= 0 && min < 20) hour_str  = hour_names[hour];
				if (min >= 20) hour_str = hour_names[((hour + 1) % 12)];
				
				// min_names_x holds one phrase per minute from 0 to 59. It counts from the hour up
				// to 19, from halb between 20 and 44, and back from the next hour from 45 on.
				min_str = min_names_x[min];
				
				if (min == 0 && hour == 1) hour_str = "ein";
				if (min == 0) postfix = "Uhr";
			}
        }
        if (locale.equals("en")) {
            String[] hour_names = new String[]{"twelve", "one", "two", "three", "four", "five", "six", "seven", "eight", "nine", "ten", "eleven", "twelve"};
            String[] min_names = new String[]{"", "five past", "ten past", "quarter past", "twenty past", "twenty-five past", "half past", "twenty-five to", "twenty to", "quarter to", "ten to", "five to"};
            String[] min_names_x = new String[]{"", "one past", "two past", "three past", "four past", "five past", "six past", "seven past", "eight past", "nine past", "ten past", "eleven past", "twelve past", "thirteen past", "fourteen past", "fifteen past", "sixteen past", "seventeen past", "eighteen past", "nineteen past", "twenty past", "twenty-one past", "twenty-two past", "twenty-three past", "twenty-four past", "twenty-five past", "twenty-six past", "twenty-seven past", "twenty-eight past", "twenty-nine past", "half past", "twenty-nine to", "twenty-eight to", "twenty-seven to", "twenty-six to", "twenty-five to", "twenty-four to", "twenty-three to", "twenty-two to", "twenty-one to", "twenty to", "nineteen to", "eighteen to", "seventeen to", "sixteen to", "fifteen to", "fourteen to", "thirteen to", "twelve to", "eleven to", "ten to", "nine to", "eight to", "seven to", "six to", "five to", "four to", "three to", "two to", "one to"};
			
			if (!exact_minute || (exact_minute && exact_min_type == AS_DOTS)) {
				// English switches to the coming hour only after half past. At 14:40, hour 2 and
				// min_5 40 pick hour_names[3] and min_names[8], giving twenty to three.
				if (min_5 >= 0 && min_5 <= 30) hour_str  = hour_names[hour];
				if (min_5 > 30) hour_str = hour_names[((hour + 1) % 12)];
				min_str = min_names[min_5 / 5];
				
				if (min_5 == 0) postfix = "o'clock";
			} else {
				if (min >= 0 && min <= 30) hour_str  = hour_names[hour];
				if (min > 30) hour_str = hour_names[((hour + 1) % 12)];
				// One phrase per minute from 0 to 59; from 31 on they count down to the next hour,
				// matching the hour switch above.
				min_str = min_names_x[min];
				if (min == 0) postfix = "o'clock";
			}
        }
        
        // At 3:00 in English this joins an empty minute part, three and o'clock into a string with
        // two leading spaces. The trim below removes them, and also the trailing space when there
        // is no postfix.
        phrase += " " + min_str + " " + hour_str + " " + postfix;
        phrase = phrase.trim();
        return phrase;
	}

    /**
     * Launches the named activity with ACTION_MAIN in a new task, because a receiver's context has
     * no activity task of its own. Returns false only when no such activity exists, so callers can
     * try the next candidate.
     */
    public boolean start_alarm(Context context, String pkg, String cls) {
    	boolean success = false;
    	
		try {
			Intent a = new Intent(Intent.ACTION_MAIN);
			a.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			ComponentName cn = new ComponentName(pkg, cls);
			a.setComponent(cn);
			context.startActivity(a);
			success = true;
		} catch (ActivityNotFoundException anfe) {
			success = false;
		}
		
		return success;
    }
    
    @Override
    public void onReceive(Context context, Intent intent) {
      super.onReceive(context, intent);
      
      // Re-read on every broadcast so that changes saved by the settings screen take effect at the
      // next redraw.
      SharedPreferences settings = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);

      locale = settings.getString("locale", locale);
      exact_min = settings.getBoolean("exact_min", exact_min);
      exact_min_type = settings.getInt("exact_min_type", exact_min_type);
      
      // The settings action gets no handling of its own here; it is redrawn together with UPDATE
      // below.
      if (intent.getAction().equals("com.britera.wordclock.SETTINGS")) {
    	  // Do nothing here!
      }
      
      if (intent.getAction().equals("com.britera.wordclock.CLICK")) {
	          // Start matching alarm clock application
    	  int click_action = settings.getInt("click", 0);
	          
	    // Choice 0 tries known clock apps in order. Because && short-circuits, trying stops at the
	    // first launch that succeeds, and the toast appears only when all seven fail. Other
	    // choices do nothing here.
	    if (click_action == 0) {
	    	if (
	    		   !start_alarm(context, "com.android.alarmclock", "com.android.alarmclock.AlarmClock")
	    		&& !start_alarm(context, "com.android.deskclock", "com.android.deskclock.AlarmClock")
	    		&& !start_alarm(context, "com.google.android.deskclock", "com.android.deskclock.AlarmClock")
	    		&& !start_alarm(context, "com.htc.android.worldclock", "com.htc.android.worldclock.WorldClockTabControl")
	    		&& !start_alarm(context, "com.motorola.blur.alarmclock", "com.motorola.blur.alarmclock.AlarmClock")
	    		&& !start_alarm(context, "com.sec.android.app.alarm", "com.sec.android.app.alarm.AlarmList")
	    		&& !start_alarm(context, "com.sec.android.app.clockpackage", "com.sec.android.app.clockpackage.ClockPackage")
	    	) {
	        	Toast.makeText(context, "Alarm not found", Toast.LENGTH_LONG).show();
	    	}
	    }
      }
      
      // Redraws every instance of this provider at once through its ComponentName. The click
      // intent is attached again because the new RemoteViews replaces the widget's previous views.
      if (intent.getAction().equals("com.britera.wordclock.UPDATE") || intent.getAction().equals("com.britera.wordclock.SETTINGS")) {
    	// Get the layout for the App Widget and attach an on-click listener
        // to the button

        Intent clickintent = new Intent("com.britera.wordclock.CLICK");
    	PendingIntent pendingIntentClick = PendingIntent.getBroadcast(context, 0,
    			clickintent, 0);

    	RemoteViews updateViews = new RemoteViews(context.getPackageName(),
    	              R.layout.clock_appwidget);
    	
    	updateViews.setTextViewText(R.id.time, format_time(exact_min, locale));
        updateViews.setOnClickPendingIntent(R.id.widget, pendingIntentClick);
        minute_indicator(updateViews);
    	
    	ComponentName thisWidget = new ComponentName(context, ClockWidget.class);
    	AppWidgetManager manager = AppWidgetManager.getInstance(context);
    	manager.updateAppWidget(thisWidget, updateViews);
      }
    }
    
    /**
     * Shows minute % 5 as filled dots; for example, minute 23 fills dots 1 to 3. The count is
     * forced to 0 unless exact mode with dots is on, so otherwise all four dots stay empty.
     */
    public void minute_indicator(RemoteViews updateViews) {
	    Calendar c = Calendar.getInstance(); 
	    int min = c.get(Calendar.MINUTE);
	    int min_m = min % 5;
	    
		min_m = (!exact_min || (exact_min && exact_min_type == AS_TEXT)) ? 0 : min_m;
	    
	    // The switch below only ever sets dots to full, so each dot needs an explicit empty state
	    // for when it is not reached.
	    updateViews.setImageViewResource(R.id.minute_1, R.drawable.minute);
	    updateViews.setImageViewResource(R.id.minute_2, R.drawable.minute);
	    updateViews.setImageViewResource(R.id.minute_3, R.drawable.minute);
	    updateViews.setImageViewResource(R.id.minute_4, R.drawable.minute);
	    
	    // Cases fall through so that all dots up to the current minute are filled
	    switch (min_m) {
	    case 4: updateViews.setImageViewResource(R.id.minute_4, R.drawable.full_minute);
	    case 3: updateViews.setImageViewResource(R.id.minute_3, R.drawable.full_minute);
	    case 2: updateViews.setImageViewResource(R.id.minute_2, R.drawable.full_minute);
	    case 1: updateViews.setImageViewResource(R.id.minute_1, R.drawable.full_minute);
	    	break;
	    }
    }

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
      
	  // The string resource supplies the default locale, and the saved preference overrides it
	  // when present.
	  locale = context.getString(R.string.locale);
      SharedPreferences settings = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);

      locale = settings.getString("locale", locale);
      exact_min = settings.getBoolean("exact_min", exact_min);
      exact_min_type = settings.getInt("exact_min_type", exact_min_type);
	  
	  final int N = appWidgetIds.length;
      for (int i=0; i<N; i++) {
            int appWidgetId = appWidgetIds[i];
    
            // Get the layout for the App Widget and attach an on-click listener
            // to the button

            Intent clickintent = new Intent("com.britera.wordclock.CLICK");
            clickintent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        	// PendingIntents match on action and request code, not extras. With flags 0, every
        	// instance therefore gets the first click intent, and the later ids' extras are not
        	// stored.
        	PendingIntent pendingIntentClick = PendingIntent.getBroadcast(context, 0,
        			clickintent, 0);

        	Calendar c = Calendar.getInstance();
        	// The first fire time is the start of the next wall-clock minute plus 50 ms. At
        	// 10:15:42.300 it subtracts 42300 ms to reach 10:15:00.000 in elapsed time, then adds
        	// 60050 to land at 10:16:00.050; after that it repeats every 60000 ms.
        	long firsttime = (SystemClock.elapsedRealtime()) - 
              (c.get(Calendar.MILLISECOND) +
              c.get(Calendar.SECOND) * 1000) + 60050;
        	
        	Intent update = new Intent("com.britera.wordclock.UPDATE");
            update.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        	// The same action and request code on each pass yield the same PendingIntent.
        	// Scheduling it again replaces the earlier alarm, so the loop leaves one repeating
        	// alarm for all instances.
        	PendingIntent pendingIntentUpdate = PendingIntent.getBroadcast(context, 0,
        			update, 0);
        	
        	AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        	// ELAPSED_REALTIME does not wake a sleeping device; a minute that falls due while
        	// asleep is delivered once the device wakes.
        	alarms.setRepeating(AlarmManager.ELAPSED_REALTIME, firsttime,
                    60000, pendingIntentUpdate);
        	
            // To update a label
           RemoteViews views = new RemoteViews(context.getPackageName(),
                  R.layout.clock_appwidget);
           
           views.setOnClickPendingIntent(R.id.widget, pendingIntentClick);
            
           time = format_time(exact_min, locale);
           views.setTextViewText(R.id.time, time);
           
           minute_indicator(views);
         
    
            // update the widget
            appWidgetManager.updateAppWidget(appWidgetId, views);
      }
	}

	@Override
	public void onDisabled(Context context) {
		// The last widget is gone, so the one minute alarm that onUpdate set is cancelled; it
		// matches by intent, which ignores the extras.
		PendingIntent pendingIntentUpdate = PendingIntent.getBroadcast(context, 0,
				new Intent("com.britera.wordclock.UPDATE"), 0);
		AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		alarms.cancel(pendingIntentUpdate);
	}
}
