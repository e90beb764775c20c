package io.github.jalrovia.manaslogger.consumer;

import io.github.jalrovia.manaslogger.api.Action;

/** Row for container events - position + container type + item + amount. */
public record ContainerRow(long time, String userName, String worldName,
                           int x, int y, int z, String containerType, String itemId, int amount,
                           Action action) implements Row {}
