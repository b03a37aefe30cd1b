/*
 * Robolectric tests for the static helpers in AppUtils: dialog tracking, cache path building,
 * reading from a URL or a file, and resource lookup. AppUtils keeps its dialogs and directories in
 * static fields that outlive a single test, so every test starts by resetting them.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.InetSocketAddress;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AppUtilsTest {
	Application app = RuntimeEnvironment.getApplication();

	@Before
	public void forgetDialogsAndPaths() {
		AppUtils.alertDialog = null;
		AppUtils.choiceDialog = null;
		AppUtils.cacheDir = null;
		AppUtils.storageDir = "";
	}

	@Test
	public void oneTrackedDialogPerSlotUntilClosed() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		AppUtils.showConfirmDialog(activity, "a", "m", null);
		AlertDialog first = AppUtils.alertDialog;
		AppUtils.showConfirmDialog(activity, "b", "m", null);
		// While a confirm dialog is tracked, a second call shows nothing new, so the latest dialog
		// is still the first one.
		assertSame(first, ShadowAlertDialog.getLatestAlertDialog());
		first.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertFalse(first.isShowing());
		// Once the looper runs the button click, closing the dialog also clears the tracked field.
		assertNull(AppUtils.alertDialog);

		AppUtils.showSingleChoiceDialog(activity, "a", null, R.array.tag_kind, 0, null);
		AlertDialog choice = AppUtils.choiceDialog;
		AppUtils.showSingleChoiceDialog(activity, "b", null, R.array.tag_kind, 0, null);
		assertSame(choice, ShadowAlertDialog.getLatestAlertDialog());
		choice.cancel();
		ShadowLooper.idleMainLooper();
		// The choice slot works the same way, and cancelling it clears choiceDialog as well.
		assertNull(AppUtils.choiceDialog);
	}

	@Test
	public void yesNoDialogWithoutNoListenerKeepsYes() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		boolean[] yes = {false};
		AppUtils.showYesNoDialog(activity, "t", "m", (d, w) -> yes[0] = true, null);
		AlertDialog dialog = AppUtils.alertDialog;
		// With a null listener for no, the dialog still shows a "No" button.
		assertEquals("No", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(yes[0]);
	}

	@Test
	public void cachePathsUnderStorageDir() {
		AppUtils.storageDir = "/sd";
		// The cache directory returned here is the base for the two expectations below, so this
		// call has to come first.
		assertEquals("/sd/cache", AppUtils.setCacheFileName("cache"));
		String url = "http://host.example/a/img.png";
		// The name is built from the URL's hashCode plus its extension, under the given subfolder.
		assertEquals("/sd/cache/x/" + url.hashCode() + ".png", AppUtils.buildCachePath(url, "x/"));
		assertEquals("/sd/cache/img.png", AppUtils.getCachedFilePath(url));
	}

	@Test
	public void readUrlJoinsLinesAnd404Throws() throws Exception {
		// Port 0 lets the system pick a free port on the loopback address.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			// Both paths send the same 4-byte body. HttpURLConnection throws FileNotFoundException
			// when the input of a 404 response is read, so only the 200 body reaches the caller.
			exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/t.txt") ? 200 : 404, 4);
			exchange.getResponseBody().write("a\nb\n".getBytes());
			exchange.close();
		});
		server.start();
		String base = "http://127.0.0.1:" + server.getAddress().getPort();
		try {
			// Lines are joined without separators: "a\nb\n" gives "ab".
			assertEquals("ab", AppUtils.readUrlAsString(base + "/t.txt"));
			assertThrows(FileNotFoundException.class, () -> AppUtils.readUrlAsString(base + "/none"));
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void resourceIdsAndFileWrittenThenReadJoined() throws Exception {
		assertEquals(R.string.ok, AppUtils.getResourceId("com.blogspot.renrelio.imnodisturb", "string", "ok"));
		// An unknown name gives 0 rather than an exception.
		assertEquals(0, AppUtils.getResourceId("com.blogspot.renrelio.imnodisturb", "string", "no_such_name"));
		File file = new File(app.getFilesDir(), "f.txt");
		AppUtils.writeFile(file, "x\ny\n");
		// readFile drops line breaks in the same way, turning "x\ny\n" into "xy".
		assertEquals("xy", AppUtils.readFile(file));
	}
}
