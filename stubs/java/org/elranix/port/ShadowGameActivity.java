package org.elranix.port;

import org.robolectric.annotation.Implements;

/** Stands in for the native game engine behind GameActivity's native methods (not yet filled). */
@Implements(GameActivity.class)
public class ShadowGameActivity {}
