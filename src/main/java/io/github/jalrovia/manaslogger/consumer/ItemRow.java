package io.github.jalrovia.manaslogger.consumer;

import io.github.jalrovia.manaslogger.api.Action;

/** Row for dropped/picked/threw/consume events. */
public record ItemRow(long time, String userName, String worldName,
                      int x, int y, int z, String itemId, int amount, Action action) implements Row {}
