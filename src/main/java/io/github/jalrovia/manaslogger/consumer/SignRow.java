package io.github.jalrovia.manaslogger.consumer;

import io.github.jalrovia.manaslogger.api.Action;

/** Row for sign-edit events. */
public record SignRow(long time, String userName, String worldName,
                      int x, int y, int z, int color,
                      String line1, String line2, String line3, String line4,
                      boolean waxed, int side, Action action) implements Row {}
