/*
 * Turns tracked touch input into an encoded signal string. recordTouchEvent accumulates
 * per-gesture counters, travelled distance and metric sums in the public fields, while
 * simulateTouch replaces currentEvent with a synthetic release. Subclasses supply the protobuf
 * builders and the per-event evaluations. collectSignal, reached through the four public getters,
 * first builds a builder for the requested SignalType and then serializes it, optionally timing
 * each phase through a logger. A view signal sets pendingReset, so the next recorded touch clears
 * the accumulated state before counting again.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.internal.ads.zzbo;
import com.google.android.gms.internal.ads.zzdrg;
import com.google.android.gms.internal.ads.zzdw;

import java.util.LinkedList;

/**
 * Provides data signals built from tracked touch events
 */
public abstract class TouchTracker implements SignalProvider {
    
  /** Caches last 6 touch events */
  public LinkedList<MotionEvent> recentEvents = new LinkedList<MotionEvent>();
  
  /**
   * Shared by all instances. When it is null, collectSignal logs nothing even with timing on. The
   * constructor also passes it to SignalHolder when ENCODER_FLAG is off.
   */
  public static volatile LoggerProvider eventLogger;
  
  @Override
  public final String getSignal(Context context) {
    // Throws only when the caller is on the main thread and the UI_THREAD_CHECK setting is on;
    // otherwise the signal is built on the calling thread.
    if (ThreadUtil.isMainThread() && SettingsProvider.getInstance().get(SettingsKeys.UI_THREAD_CHECK)) {
      throw new IllegalStateException("The caller must not be called from the UI thread.");
    }
    return collectSignal(context, null, SignalType.DEFAULT, null, null, null);
  }

  @Override
  public final String getSignalForView(Context context, String callerId, View view) {
    // Delegates with a null activity, so this yields the same VIEW signal path as getClickSignal.
    return getClickSignal(context, callerId, view, null);
  }
  
  @Override
  public final String getClickSignal(Context context, String callerId, View view, Activity activity) {
    return collectSignal(context, callerId, SignalType.VIEW, view, activity, null);
  }

  /**
   * Follows the same thread rule as getSignal; non-empty requestData is parsed into the request
   * given to buildProtoSignal.
   */
  public final String getSignalFromBytes(Context context, byte[] requestData){
    if (ThreadUtil.isMainThread() && SettingsProvider.getInstance().get(SettingsKeys.UI_THREAD_CHECK)) {
      throw new IllegalStateException("The caller must not be called from the UI thread.");
    }
    return collectSignal(context, null, SignalType.DEFAULT, null, null, requestData);
  }

  private final String collectSignal( Context context,
                                      String adUnit,
                                      int type,
                                      View view,
                                      Activity activity,
                                      byte[] requestData) {
    
    // Create request object
    ProtoMessages.Request request = null;
    // Null or empty data leaves request null. A zzdrg parse failure is swallowed, so
    // buildProtoSignal then also receives null.
    if (requestData != null && requestData.length > 0) {
      try {
        request = ProtoMessages.Request.parse(requestData, SignalConfig.getConfig());
      } catch (zzdrg e) {
        // pass
      }
    }
    
    // Build signal
    SignalBuilder.Builder builder = null;
    long startTime = System.currentTimeMillis();
    
    // The timing setting is read once per call; every logger.log below needs both it and a
    // non-null logger.
    boolean useTimer =
        SettingsProvider.getInstance().get(SettingsKeys.TIMING_ENABLED);
    
    SignalLogger logger = null;
    String exceptionType = null;
    
    if (useTimer) {
      if (eventLogger != null) {
        logger = eventLogger.getLogger();
      }
      // The tag passed with every log call records which encoder setting was active.
      if (SettingsProvider.getInstance().get(SettingsKeys.ENCODER_FLAG)) {
        exceptionType = "be";
      } else {
        exceptionType = "te";
      }
    } 
    try {
      int successCode;
      // Worked: a VIEW call logs 1002 or 1003 for building, then 1006 or 1007 for serializing.
      // ACTIVITY uses 1008, 1009, 1010 and 1011, and DEFAULT uses 1000, 1001, 1004 and 1005. Any
      // other type is built through buildProtoSignal with success code 1000.
      if (type == SignalType.VIEW) {
        builder = buildViewSignal(context, view, activity);
        // Marks the tracked state as consumed, so the next recordTouchEvent resets the counters
        // and recycles stored events before counting.
        pendingReset = true;
        successCode = 1002;
      } else if (type == SignalType.ACTIVITY) {
        builder = this.buildActivitySignal(context, view, activity);
        successCode = 1008;
      } else {
        builder = buildProtoSignal(context, request);
        successCode = 1000;
      }
      if (useTimer && logger != null) {
        logger.log(successCode, -1,
            System.currentTimeMillis() - startTime, exceptionType);
      }
    } catch (Exception e) {
      if (useTimer && logger != null) {
        // A failing build method is logged, not rethrown, and leaves builder null, so the
        // serialize phase below returns "5".
        int exceptionCode = -1;
        if (type == SignalType.VIEW){
          exceptionCode = 1003;
        } else if (type == SignalType.ACTIVITY) {
          exceptionCode = 1009;
        } else if (type == SignalType.DEFAULT) {
            exceptionCode = 1001;
        }
      
        logger.log(exceptionCode, -1,
            System.currentTimeMillis() - startTime, exceptionType, e);
      }
    }
    
    // Serialize signal
    String signal;
    startTime = System.currentTimeMillis();
    try {
      // builder.build() can run twice here, once for the h() check and once for encoding. A null
      // builder or an h() of 0 gives "5", and any exception while building or encoding gives "7".
      if (builder == null || ((zzbo.zza) builder.build()).h() == 0) {
        signal = Integer.toString(5);
      } else {
        signal = SignalEncoder.encode((zzbo.zza) builder.build(), adUnit);
        if (useTimer && logger != null) {
          int successCode;
          if (type == SignalType.VIEW) {
            successCode = 1006;
          } else if (type == SignalType.ACTIVITY) {
              successCode = 1010;
          } else if (type == SignalType.DEFAULT) {
              successCode = 1004;
          } else {
              successCode = -1;
          }
          logger.log(successCode, -1,
              System.currentTimeMillis() - startTime, exceptionType);
        }
      }
    } catch (Exception e)  {
      signal = Integer.toString(7);
      if (useTimer && logger != null) {
        int exceptionCode;
        if (type == SignalType.VIEW) {
          exceptionCode = 1007;
        } else if (type == SignalType.ACTIVITY) {
          exceptionCode = 1011;
        } else if (type == SignalType.DEFAULT) {
          exceptionCode = 1005;
        } else {
          exceptionCode = -1;
        }
        logger.log(exceptionCode, -1,
            System.currentTimeMillis() - startTime, exceptionType, e);
      }
    }
    
    return signal;
  }
  
  /**
   * Builds view signal protobuf
   * @param context Context
   * @param view View to collect signal for
   * @param activity Activity to collect signal for
   */
  public abstract zzbo.zza.a buildViewSignal(
      Context context, View view, Activity activity);

  public abstract zzbo.zza.a buildActivitySignal(
      Context context, View view, Activity activity);

  /**
   * Builds user activity protobuf
   * @param context Context
   * @param request Ad request object
   */
  public abstract zzbo.zza.a buildProtoSignal(Context context, ProtoMessages.Request request);

  /**
   * Expects events in their natural order: DOWN starts a gesture, and MOVE and UP add the
   * straight-line distance from the previous raw point.
   */
  @Override
  public final void recordTouchEvent(MotionEvent event) {
    
    // Check if there was any view signal being recorded
    if (this.pendingReset) {
      this.resetState();
      this.pendingReset = false;
    }
    
    switch (event.getAction()) {
    case MotionEvent.ACTION_DOWN:
      // Worked: DOWN at raw (100,100), then MOVE to (103,104) adds 5, then UP at (103,104) adds 0,
      // so totalDistance ends at 5.
      this.totalDistance = 0;
      this.lastRawX = event.getRawX();
      this.lastRawY = event.getRawY();
      break;
    case MotionEvent.ACTION_MOVE:
    case MotionEvent.ACTION_UP:
      double rawX = event.getRawX();
      double rawY = event.getRawY();
      double dx2 = rawX - this.lastRawX;
      double dy2 = rawY - this.lastRawY;
      this.totalDistance += Math.sqrt(dx2 * dx2 + dy2 * dy2);
      this.lastRawX = rawX;
      this.lastRawY = rawY;
      break;     
    }
    
    switch (event.getAction()) {
    case MotionEvent.ACTION_DOWN:
      this.downX = event.getX();
      this.downY = event.getY();
      this.downRawX = event.getRawX();
      this.downRawY = event.getRawY();
      this.downCount++;
      break;
    case MotionEvent.ACTION_MOVE:
      // Counts batched historical samples too, so a MOVE carrying 3 history points adds 4.
      this.moveCount+= event.getHistorySize() + 1;
      try {
        TouchMetrics metrics = buildTouchSignal(event);
        boolean isOk = metrics != null 
            && metrics.primaryA != null && metrics.primaryB != null;
        if (isOk) {
          // Each sum grows only when both of its values are present. The secondary sum also needs
          // displayMetrics, which stays null if the constructor's setup threw.
          this.primarySignalSum += metrics.primaryA + metrics.primaryB;
        }
        isOk = this.displayMetrics != null && metrics != null 
            && metrics.secondaryA != null && metrics.secondaryB != null;
        if (isOk) {
          this.secondarySignalSum += metrics.secondaryA + metrics.secondaryB;
        }
      } catch (zzdw  e) {
        // pass
      }
      break;
    case MotionEvent.ACTION_UP:
      // MotionEvent.obtain copies the event so it outlives the dispatch. The list keeps at most 6
      // copies and recycles the oldest on overflow.
      this.currentEvent = MotionEvent.obtain(event);
      this.recentEvents.add(this.currentEvent);
      if (this.recentEvents.size() > 6) {
        this.recentEvents.remove().recycle();
      }
      this.upCount++;
      try {
        // Passes the stack of this very call to the subclass; a zzdw failure keeps the previous
        // lastEvaluation.
        this.lastEvaluation = evaluateStackTrace((new Throwable()).getStackTrace());
      } catch (zzdw e) {
        // pass
      }
      break;
    case MotionEvent.ACTION_CANCEL:
      this.cancelCount++;
      break;
    }
    
    // Set after any recorded event; simulateTouch clears it again.
    this.hasCurrentEvent = true;
  }
  
  /**
   * Recycles currentEvent on its own only when the list is empty, because a recorded release is
   * also held in the list and must not be recycled twice. totalDistance and the down coordinates
   * are left untouched.
   */
  private final void resetState() {
    this.lastEvaluation = 0;
    this.downCount = 0;
    this.moveCount = 0;
    this.upCount = 0;
    this.cancelCount = 0;
    this.primarySignalSum = 0;
    this.secondarySignalSum = 0;
    if (this.recentEvents.size() > 0) {
      for (MotionEvent ev : recentEvents) {
        ev.recycle();
      }
      this.recentEvents.clear();
    } else {
      if (this.currentEvent != null) {
        this.currentEvent.recycle();
      }
    }
    this.currentEvent = null;
  }

  /**
   * Constructs a {@link TouchTracker} instance
   * @param context Context
   */
  public TouchTracker(Context context) {
      // Any failure here, from settings or encoder setup, is swallowed and can leave
      // displayMetrics null. That disables synthetic events in simulateTouch and the secondary sum
      // in recordTouchEvent.
      try {
        if (SettingsProvider.getInstance().get(SettingsKeys.ENCODER_FLAG)) {
            SignalEncoder.initialize();
          } else {
           SignalHolder.setLogger(eventLogger);
          }
        this.displayMetrics = context.getResources().getDisplayMetrics();
      } catch (Throwable t) {
        // pass
      }
  }
  
  /** Does nothing by default */
  @Override
  public void onBindView(View view) {}

  @Override
  public final void simulateTouch(int x, int y, int type) {
    
    // Clean up previous event
    if (this.currentEvent != null) {
      // With RECYCLE_EVENTS on, the whole accumulated state is cleared, not just the previous
      // event.
      if (SettingsProvider.getInstance().get(SettingsKeys.RECYCLE_EVENTS)) {
        this.resetState();
      } else if (!this.recentEvents.contains(this.currentEvent)) {
        // A recorded release stays owned by recentEvents, which recycles it on reset.
        this.currentEvent.recycle();
      }
    }
    
    // Rescale coordinates according to screen density
    float nx, ny;
    if (this.displayMetrics != null) {
      // Worked: x=10 at density 2.0 gives nx=20 pixels.
      nx = x * this.displayMetrics.density;
      ny = y * this.displayMetrics.density;
      // Builds an ACTION_UP event, with the type argument in the eventTime slot.
      this.currentEvent = MotionEvent.obtain(0, type, MotionEvent.ACTION_UP, nx, ny, 0, 0, 0, 0, 0, 0 ,0);
      
    } else {
      // Without display metrics, no synthetic event is created.
      this.currentEvent = null;
    }
    
    this.hasCurrentEvent = false;
  }
  
  /**
   * Checks call stack to see if that comes from an activity 
   * @param stack Call stack
   * @return Evaluation value for events
   */
  public abstract long evaluateStackTrace(StackTraceElement[] stack) throws zzdw;

  /**
   * Evaluates touch signal type and length
   * @param event Last touch event
   * @return {@link TouchMetrics} object 
   */
  public abstract TouchMetrics buildTouchSignal(final MotionEvent event) throws zzdw;

  public DisplayMetrics displayMetrics;

    /** Current {@link MotionEvent} */
  public MotionEvent currentEvent;
  
  public double totalDistance;
  public double lastRawX;
  public double lastRawY;
  public float downX;
  public float downY;
  
  public float downRawX;
  public float downRawY;
  /**
   * resetState zeroes these counters, while totalDistance restarts only on ACTION_DOWN.
   */
  public long downCount = 0,
               moveCount = 0,
               upCount = 0,
               cancelCount = 0,
               lastEvaluation = 0,
               primarySignalSum = 0,
               secondarySignalSum = 0;
  
  /**
   * pendingReset is set by a VIEW signal and consumed by the next recordTouchEvent.
   */
  public boolean pendingReset = false,
                  hasCurrentEvent = false;
  
  
}
