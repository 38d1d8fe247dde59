// Stand-in for Fabric API (net.fabricmc:fabric-api), which no registry here serves.
package net.fabricmc.fabric.api.command.v2;

import com.mojang.brigadier.CommandDispatcher;
import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_7157;

public interface CommandRegistrationCallback {
    Event<CommandRegistrationCallback> EVENT = EventFactory.createArrayBacked(CommandRegistrationCallback.class,
            listeners -> (dispatcher, access, environment) -> {
                for (CommandRegistrationCallback l : listeners) l.register(dispatcher, access, environment);
            });

    void register(CommandDispatcher<class_2168> dispatcher, class_7157 registryAccess,
                  class_2170.class_5364 environment);
}
