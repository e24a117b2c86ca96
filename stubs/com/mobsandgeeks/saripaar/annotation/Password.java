// Stand-in for com.mobsandgeeks.saripaar.annotation.Password (Saripaar 2.x form validation): a password field's rule.
package com.mobsandgeeks.saripaar.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Password {
    /** Fewest characters the text may have. */
    int min() default 6;
}
