// Stand-in for ManasCore's @Permission: the op level a command class needs (the node name is kept but not consulted).
package io.github.jalrovia.manascore.command.api;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Permission {
    String value();

    PermissionLevel permissionLevel();

    enum PermissionLevel {
        MODERATOR(2), ADMIN(3);

        private final int level;

        PermissionLevel(int level) {
            this.level = level;
        }

        public int getLevel() {
            return level;
        }
    }
}
