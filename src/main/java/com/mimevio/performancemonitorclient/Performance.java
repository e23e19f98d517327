package com.mimevio.performancemonitorclient;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Performance annotations 
 * Including this annotations method will be recorded for performance
 * 
 *
 */
@Target({ ElementType.METHOD })
@Retention(RetentionPolicy.RUNTIME)
public @interface Performance {
	// Optional label for the annotated method; nothing in this class reads it, so an empty default
	// is allowed.
	String value() default "";
}
