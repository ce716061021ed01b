/*
 * Opens the wordclock settings activity and checks three things: its controls mirror the
 * "WordClockPrefs" values, a save writes them back, and the save signals the widget. Saved choices
 * are read back from the preferences file directly. The widget signal is checked as a single
 * scheduled alarm carrying the SETTINGS action, not by drawing a widget. The info menu is checked
 * through the latest alert dialog.
 */
package com.britera.wordclock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	/**
	 * Tests write this file before open() to stand for earlier saves, and read it after a save
	 * click.
	 */
	private final SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("WordClockPrefs", Context.MODE_PRIVATE);

	private wordclock open() {
		// setup() runs create, start and resume, so the controls already hold the values loaded
		// from preferences.
		return Robolectric.buildActivity(wordclock.class).setup().get();
	}

	/** The screen shows the language, click position, exact-minute box and "as text" choice. */
	private static void assertShows(wordclock a, String lang, int click, boolean exact, boolean asText) {
		assertEquals(lang, ((Spinner) a.findViewById(R.id.sett_lang)).getSelectedItem());
		assertEquals(click, ((Spinner) a.findViewById(R.id.sett_click)).getSelectedItemPosition());
		assertEquals(exact, ((CheckBox) a.findViewById(R.id.sett_minute)).isChecked());
		assertEquals(asText, ((RadioButton) a.findViewById(R.id.as_text)).isChecked());
		// The two radio buttons are checked as opposites, so exactly one of text or dots must be
		// selected.
		assertEquals(!asText, ((RadioButton) a.findViewById(R.id.as_dots)).isChecked());
	}

	@Test
	public void firstStartShowsDefaults() {
		wordclock a = open();
		// Position 1 is German, which is why other tests select 1 to switch language; the click
		// spinner has two positions.
		assertEquals("German", ((Spinner) a.findViewById(R.id.sett_lang)).getItemAtPosition(1));
		assertEquals(2, ((Spinner) a.findViewById(R.id.sett_click)).getCount());
		assertShows(a, "English", 0, false, false);
	}

	@Test
	public void opensWithSavedChoices() {
		// The language is restored from its index, locale_id, not from the locale code.
		prefs.edit().putInt("locale_id", 1).putInt("click", 1).putBoolean("exact_min", true)
				.putInt("exact_min_type", ClockWidget.AS_TEXT).commit();
		assertShows(open(), "German", 1, true, true);
	}

	@Test
	public void saveWritesChoicesAndSignalsWidget() {
		wordclock a = open();
		((Spinner) a.findViewById(R.id.sett_lang)).setSelection(1);
		((Spinner) a.findViewById(R.id.sett_click)).setSelection(1);
		((CheckBox) a.findViewById(R.id.sett_minute)).setChecked(true);
		((RadioButton) a.findViewById(R.id.as_text)).setChecked(true);
		a.findViewById(R.id.sett_save).performClick();

		// Save stores both the locale code and its spinner index; the widget reads the code and
		// the screen reads the index.
		assertEquals("de", prefs.getString("locale", null));
		assertEquals(1, prefs.getInt("locale_id", -1));
		assertEquals(1, prefs.getInt("click", -1));
		assertTrue(prefs.getBoolean("exact_min", false));
		assertEquals(ClockWidget.AS_TEXT, prefs.getInt("exact_min_type", -1));
		ShadowAlarmManager alarms = shadowOf((AlarmManager) a.getSystemService(Context.ALARM_SERVICE));
		// The widget is signalled through one scheduled alarm with the SETTINGS action, and the
		// activity then closes.
		assertEquals(1, alarms.getScheduledAlarms().size());
		assertEquals("com.britera.wordclock.SETTINGS",
				shadowOf(alarms.getNextScheduledAlarm().operation).getSavedIntent().getAction());
		assertTrue(a.isFinishing());
	}

	@Test
	public void saveWithoutTextStoresDots() {
		// A stored AS_TEXT must be overwritten, which shows that save writes the dots choice
		// rather than keeping the old value.
		prefs.edit().putInt("exact_min_type", ClockWidget.AS_TEXT).commit();
		wordclock a = open();
		((RadioButton) a.findViewById(R.id.as_dots)).setChecked(true);
		a.findViewById(R.id.sett_save).performClick();
		assertEquals(ClockWidget.AS_DOTS, prefs.getInt("exact_min_type", -1));
	}

	@Test
	public void infoMenuShowsAbout() {
		wordclock a = open();
		// Selecting the menu item by id opens the about dialog, whose single neutral button reads
		// OK.
		shadowOf(a).clickMenuItem(wordclock.Menu_info);
		AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dlg.isShowing());
		assertEquals("Word Clock 1.2: About", shadowOf(dlg).getTitle().toString());
		assertTrue(shadowOf(dlg).getMessage().toString().startsWith("Copyright (C) 2010"));
		assertEquals("OK", dlg.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
	}
}
