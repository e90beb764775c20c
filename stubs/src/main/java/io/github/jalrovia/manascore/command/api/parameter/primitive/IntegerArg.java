// Stand-in for ManasCore's @IntegerArg: the parameter is an integer word, not below min.
package io.github.jalrovia.manascore.command.api.parameter.primitive;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
public @interface IntegerArg {
    String value();

    int min() default Integer.MIN_VALUE;
}
