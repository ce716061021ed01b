/*
 * Drives the ClockWidget provider and the wordclock settings screen inside Robolectric, then reads
 * back what each placed widget shows. Tests move the local clock with at(), which swaps the
 * default time zone. They then place widgets, fire the alarms the provider scheduled, or call
 * format_time and minute_indicator directly. Settings reach the widget in two ways: through the
 * "WordClockPrefs" file, which is read whenever a widget is drawn, and through ClockWidget's
 * static fields, which the direct-call tests set themselves. Alarms and broadcasts only run once
 * the main looper is idled, so each helper that triggers one idles it before the caller asserts.
 */
package com.britera.wordclock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ClockWidgetTest.HomeScreen.class)
public class ClockWidgetTest {
	/** The home screen's part: an update by provider reaches each placed widget of it. */
	@Implements(AppWidgetManager.class)
	public static class HomeScreen extends ShadowAppWidgetManager {
		/**
		 * Routes a provider-wide update to every widget id of that provider, so a redraw by
		 * ComponentName shows up in getViewFor for each placed widget.
		 */
		@Implementation
		protected void updateAppWidget(ComponentName provider, RemoteViews views) {
			updateAppWidget(getAppWidgetIds(provider), views);
		}
	}

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * This is the same preferences file the settings screen writes, so tests can change settings
	 * without opening that screen.
	 */
	private final SharedPreferences prefs = app.getSharedPreferences("WordClockPrefs", Context.MODE_PRIVATE);
	private final ShadowAppWidgetManager home = shadowOf(AppWidgetManager.getInstance(app));
	private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
	/**
	 * Captured when the test instance is built, before at() changes the default zone, so
	 * restoreZone can put it back.
	 */
	private final TimeZone zone = TimeZone.getDefault();

	@Before
	public void freshProcess() {
		// Tests write these static fields directly; resetting them before each test keeps one
		// test's values from leaking into the next.
		ClockWidget.locale = "en";
		ClockWidget.exact_min = false;
		ClockWidget.exact_min_type = ClockWidget.AS_DOTS;
	}

	@After
	public void restoreZone() {
		TimeZone.setDefault(zone);
	}

	/** Moves the local clock to h:m and five seconds; words and dots repeat every twelve hours. */
	private static void at(int h, int m) {
		// The five extra seconds past the minute leave a margin, so a short delay before the clock
		// is read still falls within the same minute.
		long day = 86400000L;
		// Example: with the UTC clock at 01:00:00 and a target of 3:43, the target is 13385000 ms
		// into the day and the offset is 9785000 ms, so local time reads 3:43:05. For a target
		// earlier than now, floorMod gives a positive remainder. The final modulo keeps the offset
		// below twelve hours, which is why only the twelve-hour reading matches.
		long off = Math.floorMod((h * 60L + m) * 60000L + 5000 - System.currentTimeMillis() % day, day) % (day / 2);
		TimeZone.setDefault(new SimpleTimeZone((int) off, "test"));
	}

	private String words(int widget) {
		// Reads the time text from the view that the shadow manager built for that widget id.
		return ((TextView) home.getViewFor(widget).findViewById(R.id.time)).getText().toString();
	}

	/** The four dots as text: x a full minute, o an empty one. */
	private static String dots(View v) {
		String d = "";
		for (int id : new int[] {R.id.minute_1, R.id.minute_2, R.id.minute_3, R.id.minute_4}) {
			// Each dot is identified by the drawable resource it was created from. Any other
			// drawable yields "?", so an unexpected image shows up in the failing string.
			int res = shadowOf(((ImageView) v.findViewById(id)).getDrawable()).getCreatedFromResId();
			d += res == R.drawable.full_minute ? "x" : res == R.drawable.minute ? "o" : "?";
		}
		return d;
	}

	private void fire(String action) {
		for (ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms()) {
			// Only alarms whose saved intent carries the wanted action are sent. A checked
			// exception from send() becomes an AssertionError, so the test fails on it.
			if (action.equals(shadowOf(a.operation).getSavedIntent().getAction())) {
				try {
					a.operation.send();
				} catch (Exception e) {
					throw new AssertionError(e);
				}
			}
		}
		// Sending only posts the broadcast; idling the main looper delivers it to the receiver
		// before the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void placeShowsWordsDotsAndMinuteAlarm() {
		// At 3:43 the rounded wording is for 3:45, and without exact minutes no dot is filled.
		at(3, 43);
		int en = home.createWidget(ClockWidget.class, R.layout.clock_appwidget);
		assertEquals("quarter to four", words(en));
		assertEquals("oooo", dots(home.getViewFor(en)));
		// The second widget is drawn after the locale preference changes, so it shows German while
		// the first keeps its English text.
		prefs.edit().putString("locale", "de").commit();
		assertEquals("dreiviertel vier", words(home.createWidget(ClockWidget.class, R.layout.clock_appwidget)));

		// The two placed widgets share a single repeating minute alarm.
		assertEquals(1, alarms.getScheduledAlarms().size());
		ShadowAlarmManager.ScheduledAlarm tick = alarms.peekNextScheduledAlarm();
		assertEquals(60000, tick.interval);
		assertEquals("com.britera.wordclock.UPDATE", shadowOf(tick.operation).getSavedIntent().getAction());
	}

	@Test
	public void removingLastWidgetStopsMinuteAlarm() {
		home.createWidget(ClockWidget.class, R.layout.clock_appwidget);
		// The disabled broadcast is addressed straight to the provider, as a home screen sends it
		// when the last instance goes; idling delivers it.
		app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED).setComponent(new ComponentName(app, ClockWidget.class)));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, alarms.getScheduledAlarms().size());
	}

	@Test
	public void minuteTickRedrawsEveryWidget() {
		at(3, 43);
		int[] ids = home.createWidgets(ClockWidget.class, R.layout.clock_appwidget, 2);
		// Preferences change only after placement, so the new text must come from the tick's
		// redraw. At 3:43 with exact minutes as dots, the words round down to 3:40, "zehn nach
		// halb vier", and 43 minus 40 fills three dots.
		prefs.edit().putString("locale", "de").putBoolean("exact_min", true).putInt("exact_min_type", ClockWidget.AS_DOTS).commit();
		fire("com.britera.wordclock.UPDATE");
		for (int id : ids) {
			assertEquals("zehn nach halb vier", words(id));
			assertEquals("xxxo", dots(home.getViewFor(id)));
		}
	}

	@Test
	public void saveOnSettingsRedrawsWidget() {
		at(3, 43);
		int id = home.createWidget(ClockWidget.class, R.layout.clock_appwidget);
		// Position 1 of the language spinner is German. Saving schedules the SETTINGS alarm, which
		// fire() then sends.
		wordclock settings = Robolectric.buildActivity(wordclock.class).setup().get();
		((Spinner) settings.findViewById(R.id.sett_lang)).setSelection(1);
		settings.findViewById(R.id.sett_save).performClick();
		fire("com.britera.wordclock.SETTINGS");
		assertEquals("dreiviertel vier", words(id));
	}

	private void tap() {
		// With activity checking on, starting an intent that no installed activity resolves throws
		// instead of silently succeeding.
		shadowOf(app).checkActivities(true);
		home.getViewFor(home.createWidget(ClockWidget.class, R.layout.clock_appwidget)).findViewById(R.id.widget).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void install(String pkg, String cls) {
		ComponentName c = new ComponentName(pkg, cls);
		// Registers the component with a MAIN filter so the package manager can resolve it.
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(c);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(c, new IntentFilter(Intent.ACTION_MAIN));
	}

	@Test
	public void tapOpensFirstInstalledAlarmClock() {
		install("com.google.android.deskclock", "com.android.deskclock.AlarmClock");
		install("com.sec.android.app.alarm", "com.sec.android.app.alarm.AlarmList");
		tap();
		// Both components are installed, but only the first one listed here is started, exactly
		// once, with no toast.
		assertEquals(new ComponentName("com.google.android.deskclock", "com.android.deskclock.AlarmClock"),
				shadowOf(app).getNextStartedActivity().getComponent());
		assertNull(shadowOf(app).getNextStartedActivity());
		assertNull(ShadowToast.getLatestToast());
	}

	@Test
	public void tapWithoutAlarmClockToasts() {
		tap();
		// With no alarm clock installed, the tap ends in this toast instead of a started activity.
		assertEquals("Alarm not found", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void tapDoesNothingForOtherClickSetting() {
		// Click setting 1 makes the tap do nothing: no activity starts and no toast appears.
		prefs.edit().putInt("click", 1).commit();
		tap();
		assertNull(shadowOf(app).getNextStartedActivity());
		assertNull(ShadowToast.getLatestToast());
	}

	private String time(int h, int m, String locale) {
		at(h, m);
		// Reads the static exact_min, so tests set it before calling.
		return new ClockWidget().format_time(ClockWidget.exact_min, locale);
	}

	@Test
	public void roundsToNearestFiveAndWrapsHour() {
		// Minutes round to the nearest five: 42 gives 40 and 43 gives 45. 58 gives the next full
		// hour, where 12 wraps to 1.
		assertEquals("twenty to four", time(3, 42, "en"));
		assertEquals("quarter to four", time(3, 43, "en"));
		assertEquals("four o'clock", time(3, 58, "en"));
		assertEquals("ein Uhr", time(12, 58, "de"));
		assertEquals("ein Uhr", time(1, 0, "de"));
	}

	@Test
	public void switchesToComingHour() {
		// German names the coming hour from minute 20 on ("zehn vor halb drei" at 2:20); English
		// does so only from minute 35.
		assertEquals("viertel nach zwei", time(2, 15, "de"));
		assertEquals("zehn vor halb drei", time(2, 20, "de"));
		assertEquals("half past three", time(3, 30, "en"));
		assertEquals("twenty-five to four", time(3, 35, "en"));
	}

	@Test
	public void exactMinutesAsWordsOrDots() {
		ClockWidget.exact_min = true;
		ClockWidget.exact_min_type = ClockWidget.AS_TEXT;
		// As text, the exact minute is spelled out: 43 becomes seventeen to four, or thirteen past
		// "halb vier" in German. As dots, the words round down to 40 and three dots carry the
		// rest.
		assertEquals("seventeen to four", time(3, 43, "en"));
		assertEquals("dreizehn nach halb vier", time(3, 43, "de"));
		ClockWidget.exact_min_type = ClockWidget.AS_DOTS;
		assertEquals("twenty to four", time(3, 43, "en"));
		assertEquals("xxxo", indicator());
	}

	@Test
	public void unknownLocaleGivesEmpty() {
		// A locale with no wording gives an empty string rather than an error.
		assertEquals("", time(3, 43, "fr"));
	}

	private String indicator() {
		// Building views from the widget layout and applying them to a real parent lets dots()
		// read the drawables that minute_indicator set.
		RemoteViews views = new RemoteViews(app.getPackageName(), R.layout.clock_appwidget);
		new ClockWidget().minute_indicator(views);
		return dots(views.apply(app, new FrameLayout(app)));
	}

	@Test
	public void dotsCountMinutesPastFive() {
		ClockWidget.exact_min = true;
		// Dots count minutes past the last multiple of five: 3:40 fills none and 3:44 fills four.
		// When exact minutes are shown as text, or turned off, all dots stay empty.
		at(3, 40);
		assertEquals("oooo", indicator());
		at(3, 44);
		assertEquals("xxxx", indicator());
		ClockWidget.exact_min_type = ClockWidget.AS_TEXT;
		assertEquals("oooo", indicator());
		ClockWidget.exact_min = false;
		ClockWidget.exact_min_type = ClockWidget.AS_DOTS;
		assertEquals("oooo", indicator());
	}
}
