// Stand-in for ManasCore's @LiteralArg: the parameter is a fixed word (the word itself is passed).
package io.github.jalrovia.manascore.command.api.parameter.primitive;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
public @interface LiteralArg {
    String value();
}
