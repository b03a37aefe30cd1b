/*
 * Tests TouchTracker's event counting and signal encoding through a subclass whose hooks return
 * fixed values: the view signal comes from a builder field, stack-trace evaluation returns 9, and
 * every touch yields metrics of 1 and 2. The tests record MotionEvents and read the tracker's
 * counters, its list of recent events and the string produced for a view.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.internal.ads.zzbo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TouchTrackerTest {
	static class Tracker extends TouchTracker {
		/**
		 * The tests replace or fill this field to change what getSignalForView returns.
		 */
		zzbo.zza.a builder = new zzbo.zza.a();

		Tracker() {
			super(RuntimeEnvironment.getApplication());
		}

		public zzbo.zza.a buildViewSignal(Context c, View v, Activity a) {
			return builder;
		}

		public zzbo.zza.a buildActivitySignal(Context c, View v, Activity a) {
			return null;
		}

		public zzbo.zza.a buildProtoSignal(Context c, ProtoMessages.Request r) {
			return null;
		}

		public long evaluateStackTrace(StackTraceElement[] stack) {
			return 9;
		}

		public TouchMetrics buildTouchSignal(MotionEvent event) {
			TouchMetrics m = new TouchMetrics();
			// Each recorded event adds 1 to the primary sum and 2 to the secondary sum, so two
			// events give 2 and 4.
			m.primaryA = m.primaryB = 1L;
			m.secondaryA = m.secondaryB = 2L;
			return m;
		}
	}

	static MotionEvent event(int action, long time, float x, float y) {
		return MotionEvent.obtain(0, time, action, x, y, 0);
	}

	@Test
	public void countsEventsAndKeepsLastSixUps() {
		Tracker t = new Tracker();
		t.recordTouchEvent(event(MotionEvent.ACTION_DOWN, 0, 0, 0));
		// Moving from (0,0) to (3,4) adds a distance of 5.
		t.recordTouchEvent(event(MotionEvent.ACTION_MOVE, 1, 3, 4));
		assertEquals(1, t.downCount);
		assertEquals(1, t.moveCount);
		assertEquals(5.0, t.totalDistance, 1e-9);
		assertEquals(2, t.primarySignalSum);
		assertEquals(4, t.secondarySignalSum);
		for (int i = 2; i < 10; i++) {
			t.recordTouchEvent(event(MotionEvent.ACTION_UP, i, 3, 4));
		}
		assertEquals(8, t.upCount);
		assertEquals(9, t.lastEvaluation);
		assertEquals(6, t.recentEvents.size());
		// Eight ups at times 2 to 9 leave only the last six, times 4 to 9.
		assertEquals(4, t.recentEvents.getFirst().getEventTime());
	}

	@Test
	public void simulatedTouchLeavesRecordedReleaseAlone() {
		Tracker t = new Tracker();
		t.recordTouchEvent(event(MotionEvent.ACTION_UP, 5, 0, 0));
		t.simulateTouch(1, 1, 99);
		assertEquals(5, t.recentEvents.getLast().getEventTime());
		// simulateTouch sets the current event without adding it to the recent events.
		assertEquals(99, t.currentEvent.getEventTime());
	}

	@Test
	public void viewSignalCodesAndResetAfterViewSignal() {
		Context context = RuntimeEnvironment.getApplication();
		Tracker t = new Tracker();
		t.recordTouchEvent(event(MotionEvent.ACTION_UP, 1, 0, 0));
		assertEquals("5", t.getSignalForView(context, "u", null));
		t.builder.fields.write(new byte[] {1, 2, 3}, 0, 3);
		// With bytes in the builder, the result is their Base64: {1,2,3} gives "AQID".
		assertEquals("AQID", t.getSignalForView(context, "u", null));
		t.recordTouchEvent(event(MotionEvent.ACTION_DOWN, 2, 0, 0));
		assertEquals(0, t.upCount);
		assertEquals(1, t.downCount);
		// The first down after a view signal resets the counts and recent events before it counts
		// itself.
		assertTrue(t.recentEvents.isEmpty());
		t.builder = new zzbo.zza.a() {
			@Override
			public zzbo.zza build() {
				throw new IllegalStateException();
			}
		};
		// When build() throws, the result falls back to "7".
		assertEquals("7", t.getSignalForView(context, "u", null));
	}

	@Test
	public void rejectTaskRejectsItsReference() {
		boolean[] rejected = {false};
		// A null reference is passed, and the callback still runs.
		new RejectReferenceTask(null, () -> rejected[0] = true).run();
		assertTrue(rejected[0]);
	}
}
