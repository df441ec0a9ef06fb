/*
 * Supplies GameActivity.nativeFpsLimit() as a DoubleSupplier; each getAsDouble call queries it
 * again and returns it widened to double.
 */
package org.elranix.port;

import com.android.tools.r8.annotations.LambdaMethod;

import java.util.function.DoubleSupplier;

@LambdaMethod(
    holder = "Lorg/elranix/port/GameActivity;",
    method = "nativeFpsLimit",
    proto = "()I")
public final class GameActivity$29 implements DoubleSupplier {
  @Override
  public final double getAsDouble() {
    return GameActivity.nativeFpsLimit();
  }
}
