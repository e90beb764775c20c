/*
 * Central startup hook that attaches each listener class to its Architectury event by calling that
 * class's static register method. The block listeners check at event time whether the logging
 * buffer exists and skip the event when it is null. So calling this before the buffer is set up
 * does not make them fail or enqueue rows.
 */
package io.github.jalrovia.manaslogger.event;

import io.github.jalrovia.manaslogger.event.block.BlockBreakListener;
import io.github.jalrovia.manaslogger.event.block.BlockClickListener;
import io.github.jalrovia.manaslogger.event.block.BlockPlaceListener;
import io.github.jalrovia.manaslogger.event.block.BucketListener;
import io.github.jalrovia.manaslogger.event.block.ExplosionListener;
import io.github.jalrovia.manaslogger.event.block.TntPrimeListener;
import io.github.jalrovia.manaslogger.event.container.ContainerListener;
import io.github.jalrovia.manaslogger.event.entity.EffectListener;
import io.github.jalrovia.manaslogger.event.entity.EntityAddListener;
import io.github.jalrovia.manaslogger.event.entity.KillListener;
import io.github.jalrovia.manaslogger.event.item.ItemListener;
import io.github.jalrovia.manaslogger.event.player.ChatListener;
import io.github.jalrovia.manaslogger.event.player.CommandListener;
import io.github.jalrovia.manaslogger.event.player.SessionListener;

/**
 * Registriert alle Event-Listener der Module.
 */
public class EventBus {
	/**
	 * Nothing here guards against a repeat call, and each call hands every handler to its event
	 * once more, so this should run only once.
	 */
	public static void register() {
		BlockPlaceListener.register();
		BlockBreakListener.register();
		BlockClickListener.register();
		TntPrimeListener.register();
		ExplosionListener.register();
		BucketListener.register();
		ContainerListener.register();
		ItemListener.register();
		ChatListener.register();
		CommandListener.register();
		SessionListener.register();
		KillListener.register();
		EntityAddListener.register();
		EffectListener.register();
	}
}
