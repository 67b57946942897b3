/*
 * Runtime-retained marker for controller method parameters; its value is the request parameter
 * name that executeMethod looks up to fill that argument.
 */
package com.selranix.server;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * MAPPING传入的参数注解
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.PARAMETER})
public @interface Parameter {
    String value();
}
