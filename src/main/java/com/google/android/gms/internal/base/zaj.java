/*
 * An ImageView subclass whose static a methods and whose onDraw and onMeasure overrides each throw
 * NoSuchMethodError when called. Its protected constructor passes a null Context to ImageView.
 */
package com.google.android.gms.internal.base;

import android.graphics.Canvas;
import android.net.Uri;
import android.widget.ImageView;

public final class zaj extends ImageView {
  public static int a() {
    throw new NoSuchMethodError();
  }

  public static void a(int value) {
    throw new NoSuchMethodError();
  }

  public static void a(Uri uri) {
    throw new NoSuchMethodError();
  }

  @Override
  public final void onDraw(Canvas canvas) {
    throw new NoSuchMethodError();
  }

  @Override
  public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    throw new NoSuchMethodError();
  }

  protected zaj() {
    super(null);
  }
}
