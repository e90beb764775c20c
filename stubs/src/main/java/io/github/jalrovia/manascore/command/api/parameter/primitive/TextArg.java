// Stand-in for ManasCore's @TextArg: a text parameter; GREEDY_STRING takes the rest of the input.
package io.github.jalrovia.manascore.command.api.parameter.primitive;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
public @interface TextArg {
    Type value();

    String name();

    enum Type {
        GREEDY_STRING
    }
}
