/*
 * Chains permission prompts behind an RxJava Observable: with() makes a builder, permissions()
 * sets the list, and subscribing to request() starts a walk at index 0. Each permission not yet
 * held launches RuntimePermissionActivity with a ResultReceiver. The receiver's callback runs on
 * the main looper and continues the walk from the next index, so prompts appear one after another.
 * The same emitter is passed through every step, and each path ends with one Result followed by
 * onComplete.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;

import androidx.core.content.ContextCompat;

import com.blogspot.renrelio.Utility.RuntimePermissionActivity;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableEmitter;

/**
 * Asks for runtime permissions through RuntimePermissionActivity, one permission at a time.
 */
public class PermissionHelper {
	public static PermissionRequestBuilder with(Context context) {
		return new PermissionRequestBuilder(context);
	}

	public static class Result {
		public final boolean granted;

		public Result(boolean granted) {
			this.granted = granted;
		}

		public boolean isGranted() {
			return granted;
		}
	}

	public static class PermissionRequestBuilder {
		public final Context context;
		/**
		 * Defaults to empty, so request() without permissions() emits granted at once.
		 */
		public String[] permissions = new String[0];

		public PermissionRequestBuilder(Context context) {
			this.context = context;
		}

		public PermissionRequestBuilder permissions(String... permissions) {
			this.permissions = permissions;
			return this;
		}

		/**
		 * Emits one result: granted only when every permission is. Permissions already granted are
		 * not asked again, and the first refusal ends the request.
		 */
		public Observable<Result> request() {
			return Observable.create(emitter -> requestFrom(0, emitter));
		}

		private void requestFrom(int index, ObservableEmitter<Result> emitter) {
			// Skips permissions already held. With {A, B, C} and only B granted, index stops at 0;
			// once A is granted, the next call skips B and stops at 2.
			while (index < permissions.length && ContextCompat.checkSelfPermission(context, permissions[index]) == PackageManager.PERMISSION_GRANTED) {
				index++;
			}
			if (index == permissions.length) {
				emitter.onNext(new Result(true));
				emitter.onComplete();
				return;
			}
			// Final so the anonymous receiver can resume after this permission.
			final int next = index + 1;
			Intent intent = new Intent(context, RuntimePermissionActivity.class);
			intent.putExtra(AppUtils.PERMISSION_NAME_EXTRA, permissions[index]);
			intent.putExtra(AppUtils.RESULT_RECEIVER_EXTRA, new ResultReceiver(new Handler(Looper.getMainLooper())) {
				@Override
				protected void onReceiveResult(int resultCode, Bundle resultData) {
					// RuntimePermissionActivity sends RESULT_OK for a granted permission.
					if (resultCode == Activity.RESULT_OK) {
						requestFrom(next, emitter);
					} else {
						emitter.onNext(new Result(false));
						emitter.onComplete();
					}
				}
			});
			// Needed because context may not be an Activity, and starting an activity from a
			// non-Activity context requires a new task.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		}
	}
}
