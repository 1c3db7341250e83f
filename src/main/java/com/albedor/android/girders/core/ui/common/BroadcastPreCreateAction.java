package com.albedor.android.girders.core.ui.common;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a public method without arguments that {@link BroadcastReceivers} invokes at once, before
 * the receiver of the same action can be called.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface BroadcastPreCreateAction {
	String action();
}
