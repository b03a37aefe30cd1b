/*
 * Tests PermissionHelper's request flow. Permissions that are already granted give one granted
 * result and start no activity. Each missing permission instead opens RuntimePermissionActivity in
 * turn; that activity fires the platform permission request, and its answer decides whether the
 * flow goes on. Results are collected from the subscription into a list, which ends up holding one
 * Boolean. The last test drives IMMain to show that refusing a permission unticks repeat_call.
 */
package unnamed;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.PROCESS_OUTGOING_CALLS;
import static android.Manifest.permission.READ_CONTACTS;
import static android.Manifest.permission.SEND_SMS;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.preference.CheckBoxPreference;

import com.blogspot.renrelio.Utility.RuntimePermissionActivity;
import com.blogspot.renrelio.imnodisturb.IMApp;
import com.blogspot.renrelio.imnodisturb.IMMain;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PermissionHelperTest {
	@Before
	public void forgetPreferences() {
		// IMApp.prefs is static, so it is reset before each test's fresh application runs.
		IMApp.prefs = null;
	}

	static ShadowApplication app() {
		return shadowOf(RuntimeEnvironment.getApplication());
	}

	static List<Boolean> request(String... permissions) {
		List<Boolean> results = new ArrayList<>();
		// Results arrive as callbacks, so an empty list means the request has not been answered
		// yet.
		PermissionHelper.with(RuntimeEnvironment.getApplication()).permissions(permissions).request().subscribe(r -> results.add(r.isGranted()));
		return results;
	}

	/** Opens the next started RuntimePermissionActivity and answers its request. */
	public static RuntimePermissionActivity answer(String permission, int grantResult) {
		Intent intent = app().getNextStartedActivity();
		assertEquals(RuntimePermissionActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(permission, intent.getStringExtra(AppUtils.PERMISSION_NAME_EXTRA));
		RuntimePermissionActivity activity = Robolectric.buildActivity(RuntimePermissionActivity.class, intent).setup().get();
		// Setting up the activity launches the platform's permission request, which is checked
		// here before the result is fed back with the activity's request code.
		assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, app().getNextStartedActivity().getAction());
		activity.onRequestPermissionsResult(RuntimePermissionActivity.REQUEST_CODE, new String[]{permission}, new int[]{grantResult});
		ShadowLooper.idleMainLooper();
		return activity;
	}

	@Test
	public void allGrantedIsGrantedAtOnce() {
		app().grantPermissions(CAMERA, SEND_SMS);
		// Two granted permissions still give a single true.
		assertEquals(Arrays.asList(true), request(CAMERA, SEND_SMS));
		assertNull(app().getNextStartedActivity());
	}

	@Test
	public void asksEachMissingPermissionInTurn() {
		// READ_CONTACTS is already granted, so only CAMERA and then SEND_SMS are asked, and no
		// result appears until the last one is answered.
		app().grantPermissions(READ_CONTACTS);
		List<Boolean> results = request(CAMERA, READ_CONTACTS, SEND_SMS);
		answer(CAMERA, PERMISSION_GRANTED);
		assertTrue(results.isEmpty());
		answer(SEND_SMS, PERMISSION_GRANTED);
		assertEquals(Arrays.asList(true), results);
		assertNull(app().getNextStartedActivity());
	}

	@Test
	public void firstRefusalEndsTheRequest() {
		List<Boolean> results = request(CAMERA, SEND_SMS);
		// A denial finishes the activity and reports false without asking for SEND_SMS.
		assertTrue(answer(CAMERA, PERMISSION_DENIED).isFinishing());
		assertEquals(Arrays.asList(false), results);
		assertNull(app().getNextStartedActivity());
	}

	@Test
	public void cancelledRequestIsARefusal() {
		List<Boolean> results = request(CAMERA);
		RuntimePermissionActivity activity = Robolectric.buildActivity(RuntimePermissionActivity.class, app().getNextStartedActivity()).setup().get();
		// Empty arrays, as when the request is dismissed, are treated as a refusal.
		activity.onRequestPermissionsResult(RuntimePermissionActivity.REQUEST_CODE, new String[0], new int[0]);
		ShadowLooper.idleMainLooper();
		assertEquals(Arrays.asList(false), results);
	}

	@Test
	public void refusedRepeatCallIsUntickedAgain() {
		IMMain main = Robolectric.buildActivity(IMMain.class).setup().get();
		ShadowLooper.idleMainLooper();
		// Activities started while IMMain was set up are cleared, so answer sees the request made
		// by the click.
		app().clearNextStartedActivities();
		CheckBoxPreference box = (CheckBoxPreference) main.findPreference("repeat_call");
		box.setChecked(true);
		main.onPreferenceTreeClick(main.getPreferenceScreen(), box);
		// Ticking repeat_call asks for PROCESS_OUTGOING_CALLS, and the denial unticks the box.
		answer(PROCESS_OUTGOING_CALLS, PERMISSION_DENIED);
		assertFalse(box.isChecked());
	}
}
