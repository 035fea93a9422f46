/*
 * Robolectric tests drive the DroidSansTweakToolsLite activity through its views. They check its
 * APN spinner and check box against a SQLite-backed TelephonyProvider, its two animation scale
 * spinners against a registered IWindowManager, and its compass check box against the maps
 * package's "extra-features" preferences. setUp fills the provider and registers the window
 * service before any activity starts. Helpers idle the main looper so spinner selections are
 * reported, and read rows and preferences back for the assertions.
 */
package droidsans.android.DroidSansTweakToolsLite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Looper;
import android.provider.Telephony.Carriers;
import android.view.IWindowManager;
import android.widget.CheckBox;
import android.widget.Spinner;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import standin.MapsApp;
import standin.TelephonyProvider;
import standin.WindowManagerService;

@RunWith(RobolectricTestRunner.class)
public class DroidSansTweakToolsLiteTest {

	private TelephonyProvider mProvider;
	private IWindowManager mWindowManager;
	private long mBeta;
	private long mGamma;

	@Before
	public void setUp() {
		// Registered before start() so the activity's first query of Carriers.CONTENT_URI already
		// finds these rows.
		mProvider = Robolectric.setupContentProvider(TelephonyProvider.class, "telephony");
		// Rows go in as Gamma, Beta, T-Mobile US, Alpha; screenListsScalesAndApnsByName expects
		// Alpha to Gamma, so the spinner's order cannot come from insertion order.
		mGamma = addApn("Gamma", "mms");
		mBeta = addApn("Beta", "default");
		addApn("T-Mobile US", null);
		addApn("Alpha", null);
		// Registered before start() because the scale spinners are filled from this service on
		// resume, and every test reads or sets scales through the returned proxy.
		mWindowManager = WindowManagerService.register();
	}

	private long addApn(String name, String type) {
		ContentValues values = new ContentValues();
		values.put("name", name);
		values.put("apn", name.toLowerCase());
		values.put("type", type);
		// insert returns the carriers URI with the new row id appended, which parseId takes back
		// off.
		return ContentUris.parseId(mProvider.insert(Carriers.CONTENT_URI, values));
	}

	private static ActivityController<DroidSansTweakToolsLite> start() {
		return Robolectric.buildActivity(DroidSansTweakToolsLite.class).setup();
	}

	private static void idle() {
		// setSelection only queues the listener callback, so the main looper must run for one
		// simulated second before the activity sees the choice.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	/** Chooses an entry the way the spinner's popup does, then lets the spinner report it. */
	private static void choose(Spinner spinner, int position) {
		spinner.setSelection(position);
		idle();
	}

	private static List<Object> entries(Spinner spinner) {
		List<Object> entries = new ArrayList<>();
		for (int i = 0; i < spinner.getCount(); i++) {
			entries.add(spinner.getItemAtPosition(i));
		}
		return entries;
	}

	private static Spinner spinner(DroidSansTweakToolsLite activity, int id) {
		return (Spinner) activity.findViewById(id);
	}

	private static CheckBox checkBox(DroidSansTweakToolsLite activity, int id) {
		return (CheckBox) activity.findViewById(id);
	}

	/**
	 * Queries through the application's resolver, which reaches the same provider, and returns the
	 * single type column of the row with this id.
	 */
	private String typeOf(long id) {
		try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
				ContentUris.withAppendedId(Carriers.CONTENT_URI, id), new String[] {"type"}, null, null, null)) {
			c.moveToFirst();
			return c.getString(0);
		}
	}

	/** A restart requeries the activity's managed cursors, so none may be one it has closed. */
	private static void assertNoClosedManagedCursor(DroidSansTweakToolsLite activity) {
		// A managed cursor closed by the activity would fail when the restart requeries it.
		for (Cursor cursor : shadowOf(activity).getManagedCursors()) {
			assertFalse(cursor.isClosed());
		}
	}

	private static SharedPreferences mapsPreferences() throws Exception {
		return RuntimeEnvironment.getApplication().createPackageContext(MapsApp.PACKAGE, 0)
				.getSharedPreferences("extra-features", Context.MODE_PRIVATE);
	}

	// APN jobs

	@Test
	public void screenListsScalesAndApnsByName() {
		DroidSansTweakToolsLite activity = start().get();
		// Eight entries, so position 4 is "5x" and position 7 is "Off", as choosingAScaleWritesIt
		// relies on.
		List<Object> scales = Arrays.asList("1x", "2x", "3x", "4x", "5x", "7x", "10x", "Off");
		assertEquals(scales, entries(spinner(activity, R.id.window_animation_scale)));
		assertEquals(scales, entries(spinner(activity, R.id.transition_animation_scale)));
		// Position 0 is a placeholder, shifting each APN up by one: 1 Alpha, 2 Beta, 3 Gamma, 4
		// T-Mobile US.
		assertEquals(Arrays.asList("<Select One>", "Alpha", "Beta", "Gamma", "T-Mobile US"),
				entries(spinner(activity, R.id.apnlist_selection)));
	}

	@Test
	public void choosingAnApnShowsWhetherItIsDefault() {
		DroidSansTweakToolsLite activity = start().get();
		Spinner apns = spinner(activity, R.id.apnlist_selection);
		CheckBox apnCheck = checkBox(activity, R.id.apn_on_off_check);
		// A null type counts as default here, the same as "default" at position 2.
		choose(apns, 1); // Alpha, type null
		assertTrue(apnCheck.isChecked());
		assertTrue(apnCheck.isClickable());
		choose(apns, 2); // Beta, "default"
		assertTrue(apnCheck.isChecked());
		choose(apns, 3); // Gamma, "mms"
		assertFalse(apnCheck.isChecked());
		// The placeholder both clears the box and stops it taking clicks.
		choose(apns, 0);
		assertFalse(apnCheck.isChecked());
		assertFalse(apnCheck.isClickable());
	}

	@Test
	public void usApnIsRefused() {
		DroidSansTweakToolsLite activity = start().get();
		Spinner apns = spinner(activity, R.id.apnlist_selection);
		// Choosing T-Mobile US must raise the error dialog and put the spinner back on the
		// placeholder.
		choose(apns, 4);
		ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("Error", dialog.getTitle().toString());
		assertEquals("This feature is used for non-US APN only", dialog.getMessage().toString());
		assertEquals(0, apns.getSelectedItemPosition());
	}

	@Test
	public void chosenApnStaysAcrossRestartAndNewStart() {
		ActivityController<DroidSansTweakToolsLite> controller = start();
		choose(spinner(controller.get(), R.id.apnlist_selection), 2);
		assertNoClosedManagedCursor(controller.get());
		// The full pause-to-resume cycle drives the managed cursors' requery, so the check before
		// it matters.
		controller.pause().stop().restart().start().resume();
		idle();
		assertEquals(2, spinner(controller.get(), R.id.apnlist_selection).getSelectedItemPosition());
		// A fresh activity still shows Beta with its box ticked, so the choice is kept beyond the
		// first instance.
		DroidSansTweakToolsLite again = start().get();
		assertEquals(2, spinner(again, R.id.apnlist_selection).getSelectedItemPosition());
		assertTrue(checkBox(again, R.id.apn_on_off_check).isChecked());
	}

	@Test
	public void tickingTheApnCheckWritesItsType() {
		DroidSansTweakToolsLite activity = start().get();
		choose(spinner(activity, R.id.apnlist_selection), 3);
		CheckBox apnCheck = checkBox(activity, R.id.apn_on_off_check);
		apnCheck.performClick();
		// Gamma starts as "mms" and unticked; one click writes "default", a second writes "-",
		// while Beta's row stays "default", so only the chosen row is updated.
		assertEquals("default", typeOf(mGamma));
		apnCheck.performClick();
		assertEquals("-", typeOf(mGamma));
		assertEquals("default", typeOf(mBeta));
		assertNoClosedManagedCursor(activity);
	}

	// Animation scales

	@Test
	public void resumeShowsTheWindowManagersScales() throws Exception {
		// Index 0 feeds the window spinner and index 1 the transition spinner, as the assertions
		// below show.
		mWindowManager.setAnimationScale(0, 3f);
		mWindowManager.setAnimationScale(1, 0f);
		ActivityController<DroidSansTweakToolsLite> controller = start();
		Spinner window = spinner(controller.get(), R.id.window_animation_scale);
		assertEquals("3x", window.getSelectedItem());
		assertEquals("Off", spinner(controller.get(), R.id.transition_animation_scale).getSelectedItem());
		// Values off the list are expected to show as a listed entry: 2.5 as "2x", 0.1 as "Off",
		// 10.5 as "10x".
		float[] scales = {2.5f, 0.1f, 10.5f};
		String[] shown = {"2x", "Off", "10x"};
		for (int i = 0; i < scales.length; i++) {
			mWindowManager.setAnimationScale(0, scales[i]);
			// Only the pause and resume cycle rereads the scale; nothing else refreshes the
			// spinner.
			controller.pause().resume();
			idle();
			assertEquals(shown[i], window.getSelectedItem());
		}
	}

	@Test
	public void choosingAScaleWritesIt() throws Exception {
		DroidSansTweakToolsLite activity = start().get();
		// Position 4 ("5x") must store 5f, and position 7 ("Off") on the transition spinner must
		// store 0f.
		choose(spinner(activity, R.id.window_animation_scale), 4);
		choose(spinner(activity, R.id.transition_animation_scale), 7);
		assertEquals(5f, mWindowManager.getAnimationScale(0), 0f);
		assertEquals(0f, mWindowManager.getAnimationScale(1), 0f);
	}

	@Test
	public void restoreDefaultSetsWindowOneAndTransitionOff() throws Exception {
		// Both values differ from the expected defaults, so the button's writes are visible.
		mWindowManager.setAnimationScale(0, 5f);
		mWindowManager.setAnimationScale(1, 2f);
		DroidSansTweakToolsLite activity = start().get();
		activity.findViewById(R.id.btntransitionrestoredefault).performClick();
		idle();
		assertEquals(1f, mWindowManager.getAnimationScale(0), 0f);
		assertEquals(0f, mWindowManager.getAnimationScale(1), 0f);
	}

	// Maps compass option

	@Test
	public void tickingTheCompassWritesIntoTheMapsPreferences() throws Exception {
		// The package must be installed before start() so the activity can reach its preferences.
		MapsApp.install();
		CheckBox compass = checkBox(start().get(), R.id.maps_compass_on_off_check);
		compass.performClick();
		assertTrue(mapsPreferences().getBoolean("compass", false));
		assertTrue(compass.isChecked());
		compass.performClick();
		assertFalse(mapsPreferences().getBoolean("compass", true));
		assertFalse(compass.isChecked());
	}

	@Test
	public void storedCompassShowsOnResume() throws Exception {
		MapsApp.install();
		ActivityController<DroidSansTweakToolsLite> controller = start();
		CheckBox compass = checkBox(controller.get(), R.id.maps_compass_on_off_check);
		assertFalse(compass.isChecked());
		// commit writes synchronously, so the following resume must read true.
		mapsPreferences().edit().putBoolean("compass", true).commit();
		controller.pause().resume();
		assertTrue(compass.isChecked());
	}

	@Test
	public void withoutMapsTheCompassBoxStartsClearAndClickThrowsNothing() {
		// MapsApp.install is not called, so the package is absent; the click must complete without
		// an exception.
		CheckBox compass = checkBox(start().get(), R.id.maps_compass_on_off_check);
		assertFalse(compass.isChecked());
		compass.performClick();
	}
}
