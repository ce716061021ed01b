/*
 * Prints results rather than asserting anything. The activity class comes from the package's
 * launch intent and is loaded by name, so whichever activity the manifest marks as launcher is the
 * one built and read. One widget is then placed through the shadow widget manager, and its time
 * text is read from the view built for it.
 */
package com.britera.wordclock;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start, not a test: does the home screen's part. It opens the activity that the manifest
 * names as MAIN/LAUNCHER, places one ClockWidget and prints what each shows.
 * Run with: mvn -B -q test -Dtest=Launcher
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// If the manifest marks no launcher activity, this intent is null and the next line fails.
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// Passing the launch intent makes getIntent() in the activity return what a real launch
		// would deliver.
		Activity settings = Robolectric.buildActivity(
				Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
		System.out.println("Settings: language " + ((Spinner) settings.findViewById(R.id.sett_lang)).getSelectedItem()
				+ ", on click " + ((Spinner) settings.findViewById(R.id.sett_click)).getSelectedItem()
				+ ", exact minutes " + ((CheckBox) settings.findViewById(R.id.sett_minute)).isChecked());

		// Placing the widget creates its id and runs the provider's update, so the view read below
		// already holds the drawn text.
		int id = shadowOf(AppWidgetManager.getInstance(app)).createWidget(ClockWidget.class, R.layout.clock_appwidget);
		View widget = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(id);
		System.out.println("Widget: " + ((TextView) widget.findViewById(R.id.time)).getText());
	}
}
