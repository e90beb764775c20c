package io.github.jalrovia.manaslogger.consumer;

import io.github.jalrovia.manaslogger.api.Action;

/** Row for Tensura + ManasCore integration events. */
public record IntegrationRow(long time, String userName, String worldName,
                             int x, int y, int z, String detail, Action action) implements Row {}
