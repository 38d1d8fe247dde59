// Stand-in for Fabric API (net.fabricmc:fabric-api), which no registry here serves.
package net.fabricmc.fabric.api.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.class_3218;

/**
 * Fabric API also has start-tick and server-tick events.
 */
public final class ServerTickEvents {
    public static final Event<EndWorldTick> END_WORLD_TICK = EventFactory.createArrayBacked(EndWorldTick.class,
            listeners -> world -> {
                for (EndWorldTick l : listeners) l.onEndTick(world);
            });

    public interface EndWorldTick {
        void onEndTick(class_3218 world);
    }
}
