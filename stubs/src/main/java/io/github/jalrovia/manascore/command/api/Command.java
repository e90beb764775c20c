// Stand-in for ManasCore's @Command: a command class mounted under each literal of value, with its subCommands below it.
package io.github.jalrovia.manascore.command.api;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Command {
    String[] value();

    Class<?>[] subCommands() default {};
}
