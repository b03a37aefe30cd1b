package unnamed;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Address;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;
import android.text.format.Formatter;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static helpers whose path and dialog state lives in static fields shared by every caller, so
 * only one alert, one choice and one progress dialog is tracked at a time.
 */
public class AppUtils extends UrlUtil {
	public static final String PERMISSION_NAME_EXTRA = "com.blogspot.renrelio.Utility.IMUtil.ANDROID_PERMISSION_NAME";
	public static final String RESULT_RECEIVER_EXTRA = "com.blogspot.renrelio.Utility.IMUtil.RESULT_RECEIVER";
	
	public static final int HTTP_OK = 200, HTTP_BAD_REQUEST = 400, HTTP_NOT_FOUND = 404;
	
	/**
	 * Stays empty until loadStoragePath runs, and getTotalStorageSize and getCacheDir read it.
	 */
	public static String storageDir = "";
	/**
	 * Set by setCacheFileName and used by getCacheDir as the cache folder name under storageDir.
	 */
	public static String fileName;
	public static String cacheDir;
	public static ProgressDialog progressDialog;
	public static AlertDialog alertDialog;
	public static AlertDialog choiceDialog;
	
	/**
	 * Looks up a resource ID by reflection on the <code>R</code> class of a package
	 * @param packageName Package holding the <code>R</code> class
	 * @param className Inner class of <code>R</code>, such as the resource type
	 * @param fieldName Resource name
	 * @return Resource ID or 0 when not found
	 */
	public static int getResourceId (String packageName, String className, String fieldName) {
		int resourceId = 0;
		try {
			// Inner classes of R are named like "pkg.R$string", so the part after '$' is compared
			// with className.
			Class[] classes = Class.forName(packageName + ".R").getClasses();
			Class resourceClass = null;
			for (int i = 0; i < classes.length; i++) {
				if (classes[i].getName().split("\\$")[1].equals(className)) {
					resourceClass = classes[i];
					break;
				}
			}
			if (resourceClass != null) {
				// Resource fields are static, so the object passed to getInt is ignored.
				resourceId = resourceClass.getField(fieldName).getInt(resourceClass);
			}
			return resourceId;
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		}
		return resourceId;
	}
	
	public static AlertDialog setAlertDialog (AlertDialog dialog) {
		return alertDialog = dialog;
	}
	
	public static AlertDialog setChoiceDialog (AlertDialog dialog) {
		return choiceDialog = dialog;
	}
	
	/**
	 * Checks whether a mobile or Wi-Fi connection is established
	 * @param context Application's context
	 * @return <code>true</code> if connected, or <code>false</code> otherwise
	 */
	public static boolean isNetworkAvailable (Context context) {
		try {
			// Any failure, such as a null context, makes the method answer false.
			ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo mobileInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			if (mobileInfo != null && mobileInfo.getState() == NetworkInfo.State.CONNECTED) {
				return true;
			}
			// Wi-Fi is queried only when mobile is not connected, and other network types are
			// never considered.
			NetworkInfo wifiInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			return wifiInfo != null && wifiInfo.getState() == NetworkInfo.State.CONNECTED;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	
	public static boolean checkNetwork(Context context) {
		if (!AppUtils.isNetworkAvailable(context)) {
			// Going offline also shows a short toast as a side effect.
			AppUtils.makeShortToast(context, context.getString(R.string.missing_internet));
			return false;
		} else {
			return true;
		}
	}
	
	
	public static void loadStoragePath(SharedPreferences preferences) {
		// Select external path
		String extPath = preferences.getString("extpath","");
		// On first run the external storage path is saved under "extpath", and later runs reuse
		// the saved value.
		if ("".equals(extPath)) {
			extPath = Environment.getExternalStorageDirectory().getAbsolutePath();
			SharedPreferences.Editor editor = preferences.edit();
			editor.putString("extpath", extPath);
			editor.commit();
		}
		
		storageDir = extPath;
		// Clearing cacheDir makes the next getCacheDir rebuild it under the new storageDir.
		cacheDir = null;
	}
	
	
	public static String getStoragePath() {
		return storageDir;		
	}
	
	
	/** Get storage size in bytes */
	public static long getTotalStorageSize() {
		StatFs statFs = new StatFs(getStoragePath());
		long blockSize = statFs.getBlockSize();
		long blockCount = statFs.getBlockCount();
		// Both values are long, so the product does not overflow int: 4096-byte blocks times
		// 1,000,000 blocks gives 4,096,000,000 bytes.
		return blockSize * blockCount;
	}
	
	
	
	/**
	 * Return application's cache directory path, computing it on first use
	 * @return Application's cache directory path
	 */
	public static String getCacheDir() {
		// Built lazily, so fileName must be set first; File rejects a null child name.
		if (cacheDir == null) {
			cacheDir = new File(getStoragePath(),fileName).getAbsolutePath();
		}
		
		return cacheDir;
	}
	
	
	/** Return cached file's full path */
	public static String buildCachePath(String fileURL, String extraPath) {
		StringBuilder strb = new StringBuilder();
		strb.append(getCacheDir());
		strb.append("/");
		// extraPath is appended with no separator, so it needs a trailing "/" to act as a folder.
		if (extraPath != null) {
			strb.append(extraPath);
		}
		
		// The name is the URL's hashCode, which can be negative, giving names like "-123.png";
		// URLs with equal hashes share one file.
		strb.append(fileURL.hashCode());
		strb.append(".");
		strb.append(UrlUtil.getExtension(fileURL));
		
		return strb.toString();		
	}
	
	
	/**
	 * A shortcut for creating a {@link Toast} message with {@link Toast#LENGTH_SHORT} duration
	 * @param context Application's context
	 * @param message Message to show
	 * @return {@link Toast} instance
	 */
	public static Toast makeShortToast (Context context, String message) {
		// A null context returns null and shows nothing.
		if (context == null) {
			return null;
		}
		
		Toast toast = null;
		
		try {
			toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
    		toast.show();
		}
		catch (Exception e) { }
		
		return toast;
	}
	
	/**
	 * A shortcut for creating a {@link Toast} message
	 * @param context Application's context
	 * @param message Message to show
	 * @param longDuration if <code>true</code> {@link Toast#LENGTH_LONG}
	 * is used as {@link Toast} duration, if <code>false</code>
	 * uses {@link Toast#LENGTH_SHORT}
	 * @return {@link Toast}
	 */
	public static Toast makeToast (Context context, String message, boolean longDuration) {
		if (context == null) {
			return null;
		}
		
		Toast toast = null;
		int duration = (longDuration ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
		
		try {
			toast = Toast.makeText(context, message, duration);
    		toast.show();
		}
		catch (Exception e) { }
		
		return toast;
	}
	
	

	/**
	 * Return the path where a file would be cached offline
	 * @param url file's URL
	 * @return file path inside the cache directory
	 */
	public static String getCachedFilePath (String url) {
		// Keyed by the URL's file name, unlike buildCachePath, which keys by hash.
		return getCacheDir() + "/" + getFileName(url);
	}
	
	
	/**
	 * Return the part of a path after its last slash
	 * @param path File path or URL
	 * @return File name
	 */
	public static String getFileName (String path) {
		// Without a slash, lastIndexOf gives -1, so the whole path is returned; "a/b/c.txt" gives
		// "c.txt", and a trailing slash gives "".
		return path.substring(path.lastIndexOf('/') + 1);
	}
	
	
	/**
	 * Check whether a file already exists
	 * @param filePath Full path of file as string
	 * @return <code>true</code> if the file exists, or <code>false</code> otherwise
	 */
	public static boolean fileExists (String filePath) {
		// An empty path returns false without touching the file system.
		if ("".equals(filePath)) {
			return false;
		}
		
		return new File(filePath).exists();
	}
	
	/**
	 * Reads a file from Application's raw files as string
	 * @param context Application's context
	 * @param resourceId Resource ID
	 * @return File contents as string
	 */
	public static String readRawResource (Context context, int resourceId) {
		InputStream in = context.getResources().openRawResource(resourceId);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int i;
		try {
			// The raw resource is read one byte at a time into memory, and toString decodes it
			// with the platform default charset.
			while ( (i = in.read()) != -1 ) {
				out.write(i);
			}
			in.close();
		} catch (IOException e) {
			// An IOException yields null rather than partial text.
			return null;
		}
		return out.toString();
	}

	/**
	 * Establish a connection for an internet file
	 * @param fileUrl URL of the file
	 * @return {@link InputStream} pointing to the internet file and null on error
	 */
	public static InputStream openUrlStream(String fileUrl) {
		BufferedInputStream in = null;
		try
		{
			URL url = new URL(fileUrl);
			
			HttpURLConnection urlConnection = (HttpURLConnection) url
			.openConnection();
			// Connect and read each time out after 30 seconds.
			urlConnection.setConnectTimeout(30000);
			urlConnection.setReadTimeout(30000);
			
			in = new BufferedInputStream(urlConnection.getInputStream());
			
		}
		catch (IOException ex){
			// Any IOException, including an error status that makes getInputStream throw, yields
			// null.
			ex.printStackTrace();
		}
		return in;
	}
	
	/**
	 * A shortcut to make an HTTP connection and open a stream on the file pointed by
	 * an URL
	 * @param fileUrl file's URL
	 * @return {@link InputStream} pointing to the internet file and null on error
	 * @throws FileNotFoundException If the server answers 404
	 */
	public static InputStream openHttpStream(String fileUrl) throws FileNotFoundException {
		BufferedInputStream in = null;
		boolean isNotFound = false;
		try
		{
			URL url = new URL(fileUrl);
			
			HttpURLConnection urlConnection = (HttpURLConnection) url
			.openConnection();
			urlConnection.setConnectTimeout(30000);
			urlConnection.setReadTimeout(30000);
			
			// The status is checked before getInputStream, which throws on 404; the flag carries
			// the 404 past the empty catch so it can be rethrown.
			if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND) {
				isNotFound = true;
			}
			
			in = new BufferedInputStream(urlConnection.getInputStream());
			
		}
		catch (IOException ex){
			
		}
		
		if (isNotFound) {
			throw new FileNotFoundException();
		}
		
		// Failures other than 404 yield null.
		return in;
	}
	
	
	/**
	 * Reads a text file and returns its lines joined as a simple <code>String</code>
	 * @param file File to read
	 * @return File contents
	 * @throws FileNotFoundException
	 */
	public static String readFile (File file) throws FileNotFoundException {
		String contents = new String();
		FileInputStream fis = new FileInputStream(file);
        InputStreamReader isr = new InputStreamReader(fis);
        BufferedReader bufreader = new BufferedReader(isr);
        String line = "";
        StringBuffer letters = new StringBuffer();
        try (bufreader) {
			// readLine drops line terminators, so "a\nb" is returned as "ab".
			while((line = bufreader.readLine()) != null) {
				letters.append(line);
				}
		} catch (IOException e) {
			// On a read error the text gathered so far is returned.
			e.printStackTrace();
		} 
        contents = letters.toString();
        return contents;
	}
	
	
	/**
	 * Writes a string to a file, replacing its contents
	 * @param file Target file
	 * @param contents Text to write
	 * @throws IOException
	 */
	public static void writeFile (File file, String contents) throws IOException {
		// FileWriter truncates an existing file and uses the platform default charset.
		FileWriter fileWriter = new FileWriter(file);
		BufferedWriter bufWriter = new BufferedWriter(fileWriter);
		bufWriter.write(contents);
		bufWriter.flush();
		bufWriter.close();
		fileWriter.close();
	}
	
	
	/**
	 * Retrieves a file from a URL over an HTTP connection and returns
	 * its lines joined as a simple <code>String</code>.
	 * @param url file's URL
	 * @return file contents as a <code>String</code>, empty if the stream could not be opened
	 * @throws FileNotFoundException If the server answers 404
	 */
	public static String readUrlAsString (String url) throws FileNotFoundException {
		String contents = new String();
		// A 404 propagates from here as FileNotFoundException, while other failures leave the
		// stream null and return "".
		InputStream contentStream = openHttpStream(url);
		
		if (contentStream != null) {
			InputStreamReader isr = new InputStreamReader(contentStream);
	        BufferedReader bufreader = new BufferedReader(isr);
	        String line = "";
	        StringBuffer letters = new StringBuffer();
			try (bufreader) {
				// Lines are joined with no separator.
				while((line = bufreader.readLine()) != null) {
					letters.append(line);
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
	        contents = letters.toString();
		}
		
		return contents;
	}
	
	
	/**
	 * Stores the cache directory name and returns application's cache
	 * directory, lets user decide what cache directory to use. 
	 * @param externalFilePath
	 * @return Application's cache directory full path
	 */
	public static String setCacheFileName (String externalFilePath) {
		fileName = externalFilePath;
		// The new name only takes effect when cacheDir is still unset; after that it is ignored
		// until loadStoragePath clears cacheDir.
		if (cacheDir == null) {
			cacheDir = new File(getStoragePath(),fileName).getAbsolutePath();
		}
		return cacheDir;
	}
	
		
	/**
	 * Shows a message dialog box 
	 * @param context Application's context
	 * @param title Dialog's title 
	 * @param message Dialog's message
	 */
	public static void showMessageDialog (Context context, String title, String message) {
		
		if (context == null) {
			return;
		}
		
		// This local builder shadows the static field, so these dialogs are untracked and several
		// can stack.
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
		alertDialog.setTitle(title);
		alertDialog.setMessage(message);
		alertDialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		
		alertDialog.create().show();
		
	}
	
	
	/**
	 * Shows a message with one single choice strategy
	 * @param context Application's context
	 * @param title Dialog's title
	 * @param message Dialog's message
	 * @param items Single choice array of options
	 * @param selectedIndex Selected choice's index in options array
	 * @param listener Click listener for choices
	 */
	public static void showSingleChoiceDialog (Context context, String title, String message, int items, int selectedIndex, DialogInterface.OnClickListener listener) {
		
		if (context == null) {
			return;
		}
		
		// A null cancel listener is passed, so cancelling only clears the tracked dialog.
		AppUtils.showSingleChoiceDialogWithCancel(context, title, message, items, selectedIndex, listener, null);
			
	}
	
	
	/**
	 * Same as {@link AppUtils#showSingleChoiceDialog(Context, String, String, int, int, DialogInterface.OnClickListener)} adds
	 * cancel listener in order to get notified if the dialog is cancelled
	 * @param context Application's context
	 * @param title Dialog's title
	 * @param message Dialog's message
	 * @param items Single choice array of options
	 * @param selectedIndex Selected choice's index in options array
	 * @param clickListener Click listener for choices
	 * @param cancelListener Cancel listener for choices
	 */
	public static void showSingleChoiceDialogWithCancel (Context context, String title, String message, int items, int selectedIndex, final DialogInterface.OnClickListener clickListener, final DialogInterface.OnCancelListener cancelListener) {
		
		if (context == null) {
			return;
		}
		
		// While a choice dialog is tracked, further calls are ignored and their title, items and
		// listeners are dropped.
		if (choiceDialog == null) {
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
			alertDialog.setTitle(title);
			alertDialog.setMessage(message);
			alertDialog.setSingleChoiceItems(items, selectedIndex,
				new DialogInterface.OnClickListener() {
				    
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// The slot is cleared before the listener runs, so the listener can open a
						// new choice dialog.
						AppUtils.setChoiceDialog(null);
						if (clickListener != null) {
							clickListener.onClick(dialog, which);
						}
					}
					
				});
			
			alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancelling also frees the slot for the next call.
					AppUtils.setChoiceDialog(null);
					if (cancelListener != null) {
						cancelListener.onCancel(dialog);
					}
				}
			});
			
			choiceDialog = alertDialog.create();
			choiceDialog.show();
			
		}
			
	}
	
	
	/**
	 * Untracked dialog, so repeated calls can stack.
	 */
	public static void showActionDialog (Context context, String title, String message, DialogInterface.OnClickListener listener) {
		if (context == null) {
			return;
		}
		
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
		alertDialog.setTitle(title);
		alertDialog.setMessage(message);
		alertDialog.setPositiveButton(R.string.ok,listener);
		AlertDialog dlg = alertDialog.create();
		dlg.show();
	}
	
	
	/**
	 * Shows a yes/no dialog. Without a yes listener the yes button calls the no listener;
	 * without a no listener the "no" button just dismisses the dialog.
	 */
	public static void showYesNoDialog (Context context, String title, String message, final DialogInterface.OnClickListener yesListener, final DialogInterface.OnClickListener noListener) {
		if (context == null) {
			return;
		}
		
		// Shares the alertDialog slot with showConfirmDialog, so nothing is shown while either is
		// open.
		if (alertDialog == null) {
			final DialogInterface.OnClickListener dismissListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					AppUtils.setAlertDialog(null);
					dialog.dismiss();
				}
			};
			AlertDialog.Builder dlg = new AlertDialog.Builder(context);
			dlg.setTitle(title);
			dlg.setMessage(message);
			// Without a yes listener, the yes button calls noListener.
			dlg.setPositiveButton(R.string.yes, yesListener != null ? new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					AppUtils.setAlertDialog(null);
					yesListener.onClick(dialog, which);
				}
			} : new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					AppUtils.setAlertDialog(null);
					noListener.onClick(dialog, which);
				}
			});
			int noText = R.string.no;
			if (noListener != null) {
				dlg.setNegativeButton(noText, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						AppUtils.setAlertDialog(null);
						noListener.onClick(dialog, which);
					}
				});
			} else {
				dlg.setNegativeButton(noText, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						AppUtils.setAlertDialog(null);
						dismissListener.onClick(dialog, which);
					}
				});
			}
			// Back or outside cancel also clears the slot, so every exit path frees it.
			dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					AppUtils.setAlertDialog(null);
				}
			});
			
			alertDialog = dlg.create();
			alertDialog.show();
		}
	}

	
	/** Shows a cancelable progress dialog  */
	public static void showProgress (Context context, String message, DialogInterface.OnCancelListener cancelListener) {
		if (context == null) {
			return;
		}
		
		// Replaces the tracked reference without dismissing an earlier dialog, so only the newest
		// one can be dismissed through dismissProgress.
		progressDialog = new ProgressDialog(context);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setMessage(message);
		progressDialog.setCancelable(true);		
		progressDialog.setOnCancelListener(cancelListener);

		progressDialog.show();		
	}
	
	
	/** Shows a non-cancelable progress dialog  */
	public static void showNonCancelableProgress (Context context, String message) {
		if (context == null) {
			return;
		}
		
		progressDialog = new ProgressDialog(context);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setMessage(message);
		progressDialog.setCancelable(false);
		progressDialog.show();		
	}
	
	
	/**
	 * Returns whether a progress dialog was tracked when called.
	 */
	public static boolean updateProgressMessage (String message) {
		if (progressDialog != null) {
			progressDialog.setMessage(message);
			return true;
		} else {
			return false;
		}
	}
	
	
	/** Dismisses progress dialog */
	public static void dismissProgress () {
		if (progressDialog != null) {
			try {
				// Dismiss failures are ignored, and the field is cleared either way.
				progressDialog.dismiss();
			}
			catch (Exception e) { }
			progressDialog = null;
		}
	}
	

	/** Rises up a {@link android.app.AlertDialog} dialog  */	
	public static void showConfirmDialog (Context context, String title, String message, final DialogInterface.OnClickListener okListener) {
		
		if (context == null) {
			return;
		}
		
		// Ignored while a yes/no or confirm dialog is open; okListener must not be null when yes
		// is tapped.
		if (alertDialog == null) {
			AlertDialog.Builder dlg = new AlertDialog.Builder(context);
			dlg.setTitle(title);
			dlg.setMessage(message);
			dlg.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					AppUtils.setAlertDialog(null);
					okListener.onClick(dialog, which);
				}
			});
			dlg.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					AppUtils.setAlertDialog(null);
				}
			});
			dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface arg0) {
					AppUtils.setAlertDialog(null);
				}
			});
			
			alertDialog = dlg.create();
			alertDialog.show();
		}
	}
	
	
	/** Dismisses alert's dialog, usually should be called in host activity's onPause method */
	public static void dismissAlertDialog () {
		if (alertDialog != null) {
			// cancel, unlike dismiss, fires the OnCancelListener, which also clears the slot.
			alertDialog.cancel();
			alertDialog = null;
		}
	}
	
	
	/**
	 * Opens the intent for viewing a local image file.
	 * @param context Application's context
	 * @param fileURL Local path of the image
	 */
	public static void openImage (Context context, String fileURL) {
		if (context == null) {
			return;
		}
		
    	Intent t = new Intent();
    	t.setAction(Intent.ACTION_VIEW);
    	
    	try {
			// NEW_TASK lets a non-activity context start the viewer; an encoding failure opens
			// nothing.
			t.setDataAndType(Uri.parse(UrlUtil.encodeUrl("file://" + fileURL)), "image/*");
			t.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    	context.startActivity(t);
		} catch (UnsupportedEncodingException e) {
			
		}  	
	}
	
	
	/**
	 * Get formatted file size
	 * @param context
	 * @param size
	 * @return
	 */
	public static String formatFileSize (Context context, long size) {
		return Formatter.formatFileSize(context, size);
	}
	
	
	/**
	 * Converts latitude and longitude coordinates to addresses with the Google geocoding API
	 * @param latitude
	 * @param longitude
	 * @return Matched addresses, empty when the status is not OK
	 * @throws IOException
	 * @throws JSONException
	 */
	public static List<Address> reverseGeocode (double latitude, double longitude) throws IOException, JSONException {
		// Locale.ENGLISH keeps '.' as the decimal separator, so %f writes 12.345678 and not
		// 12,345678.
		String url = String.format(Locale.ENGLISH, "http://maps.googleapis.com/maps/api/geocode/json?latlng=%1$f,%2$f&sensor=true&language=%3$s", 
						latitude, longitude, Locale.getDefault().getLanguage()
					 );
		
		HttpURLConnection urlConnection = (HttpURLConnection) new URL(url).openConnection();
        StringBuilder sb = new StringBuilder();
        InputStreamReader is = new InputStreamReader(new BufferedInputStream(urlConnection.getInputStream()), "UTF-8");
        int ch;

        try {
            while ((ch = is.read()) != -1) {
                sb.append((char) ch);
            }
        } finally {
            is.close();
            urlConnection.disconnect();
        }

        JSONObject jsonObject = new JSONObject(sb.toString());
        
        List<Address> addresses = new ArrayList<Address>();

        // A missing status throws JSONException, and any status other than OK returns an empty
        // list.
        String status = jsonObject.getString("status");
        if ("OK".equalsIgnoreCase(status)) {
            JSONArray results = jsonObject.getJSONArray("results");
            
            for (int i = 0; i < results.length(); i++) {
                JSONObject result = results.getJSONObject(i);
            	String formattedAddress = result.getString("formatted_address");
                Address addr = new Address(Locale.getDefault());
                // Each address holds only the formatted line, at index 0.
                addr.setAddressLine(0, formattedAddress);
                addresses.add(addr);
            }
        }

        return addresses;
	}
	
	
}
