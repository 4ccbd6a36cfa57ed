package com.config.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a method as switched on or off by configuration. {@code enabled = false} marks code that
 * is kept in the source but is not part of the configured feature set.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ConfigFlag {

    /**
     * Whether the marked method is enabled.
     */
    boolean enabled();
}
