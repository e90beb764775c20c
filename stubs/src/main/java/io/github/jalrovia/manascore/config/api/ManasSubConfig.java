// Stand-in for ManasCore's ManasSubConfig: base of a config section, stored as a nested JSON object.
package io.github.jalrovia.manascore.config.api;

public abstract class ManasSubConfig {
}
