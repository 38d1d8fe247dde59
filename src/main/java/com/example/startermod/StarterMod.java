/*
 * Connects the villager brains to the server. On start-up it loads the settings and registers
 * handlers, so that each world tick drives every brain and each right-click, hit, death and
 * /villager command reaches the brain kept by SmartVillagerManager. Brains are read from a file in
 * the world's save folder once the server has started, and written back while it stops. After
 * saving, every per-server singleton is cleared, so a later start in the same process begins
 * empty.
 */
package com.example.startermod;

import com.example.startermod.command.VillagerCommand;
import com.example.startermod.config.SapienceConfig;
import com.example.startermod.villager.brain.SmartVillagerManager;
import com.example.startermod.villager.brain.VillagerBrain;
import com.example.startermod.villager.communication.DramaDirector;
import com.example.startermod.villager.communication.SpeechBubbles;
import com.example.startermod.villager.communication.VillagerSpeech;
import com.example.startermod.villager.coordination.TaskClaimRegistry;
import com.example.startermod.villager.diagnostics.Diagnostics;
import com.example.startermod.villager.religion.ReligionSystem;
import com.example.startermod.villager.village.Chronicle;
import com.example.startermod.villager.village.VillageManager;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1297;
import net.minecraft.class_1646;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_2170;
import net.minecraft.class_2487;
import net.minecraft.class_2507;
import net.minecraft.class_3218;
import net.minecraft.class_5218;
import net.minecraft.server.MinecraftServer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * Sapience: the mod's entry point, named as "main" in fabric.mod.json. It loads the settings and
 * hands the game's events to the villagers' brains.
 */
public class StarterMod implements ModInitializer {

    public static final String MOD_ID = "sapience";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);
    /** The brains saved in the world's save folder when the server stops. */
    public static final String SAVE_FILE = "sapience_villagers.dat";

    @Override
    public void onInitialize() {
        // load() also stores the settings as the shared instance that SapienceConfig.get()
        // returns; here the result is only logged.
        SapienceConfig config = SapienceConfig.load();
        LOGGER.info("Sapience initialised: enabled={}, speech={}, combat={}, building={}, simulationDistance={}",
                config.enabled, config.enableSpeech, config.enableCombat, config.enableBuilding,
                config.simulationDistance);

        // Loading waits for SERVER_STARTED, and saving runs on SERVER_STOPPING, so both can
        // resolve the world folder through the running server.
        ServerLifecycleEvents.SERVER_STARTED.register(StarterMod::loadBrains);
        ServerLifecycleEvents.SERVER_STOPPING.register(StarterMod::saveAndReset);
        ServerTickEvents.END_WORLD_TICK.register(StarterMod::tickVillagers);
        UseEntityCallback.EVENT.register((player, world, hand, entity, hit) -> onUseEntity(player, hand, entity));
        // The handler always returns true, so the brain learns of the hit but never cancels it;
        // getOrCreate makes a brain if the entity had none yet.
        ServerLivingEntityEvents.ALLOW_DAMAGE.register((entity, source, amount) -> {
            if (entity instanceof class_1646 v) SmartVillagerManager.getInstance().getOrCreate(v).onDamaged(source, amount);
            return true;
        });
        ServerLivingEntityEvents.AFTER_DEATH.register((entity, source) -> {
            if (entity instanceof class_1646 v) onVillagerDeath(v);
        });
        // A bare literal "villager" with no arguments; the int from VillagerCommand.run becomes
        // the command's result.
        CommandRegistrationCallback.EVENT.register((dispatcher, access, environment) ->
                dispatcher.register(class_2170.method_9247("villager").executes(VillagerCommand::run)));
    }

    /** Every loaded villager's brain ticks once per world tick; a tick that throws backs the brain off. */
    static void tickVillagers(class_3218 world) {
        // The matching entities are gathered into a list before any brain ticks, so brain ticks
        // run over a fixed list rather than the world's entity iterable.
        List<class_1646> villagers = new ArrayList<>();
        for (class_1297 e : world.method_27909()) {
            if (e instanceof class_1646 v && v.method_5805()) villagers.add(v);
        }
        for (class_1646 v : villagers) {
            VillagerBrain brain = SmartVillagerManager.getInstance().getOrCreate(v);
            try {
                brain.tick();
            } catch (Throwable t) {
                Diagnostics.get().exception("tick", t);
                brain.onTickException();
            }
        }
        // Runs once per world, after all brains have ticked.
        SpeechBubbles.tick(world);
    }

    /** Right-click: talk; sneak with an empty hand: follow or part ways; sneak with an item: a gift of the stack. */
    static class_1269 onUseEntity(class_1657 player, class_1268 hand, class_1297 entity) {
        // Returns field_5811 before any brain is made unless the target is a class_1646, the hand
        // is field_5808 and method_8608 is false for the player's world.
        if (!(entity instanceof class_1646 v) || hand != class_1268.field_5808 || player.method_37908().method_8608()) {
            return class_1269.field_5811;
        }
        VillagerBrain brain = SmartVillagerManager.getInstance().getOrCreate(v);
        class_1799 held = player.method_6047();
        if (!player.method_5715()) {
            brain.onPlayerInteract(player);
        } else if (held.method_7960()) {
            brain.onSneakInteract(player);
        } else {
            // The brain gets method_7972 of the stack before the held stack is reduced by its
            // whole method_7947, so the gift is taken before the player's stack changes.
            brain.onReceiveGift(player, held.method_7972());
            held.method_7934(held.method_7947());
        }
        // Every path that reached a brain answers field_5812.
        return class_1269.field_5812;
    }

    /** The villagers near one that died hear of it; the dead one's brain is dropped. */
    static void onVillagerDeath(class_1646 deceased) {
        SmartVillagerManager mgr = SmartVillagerManager.getInstance();
        // Searches the dead one's box grown by 32 blocks, excluding the dead one itself;
        // neighbours without a brain get one through getOrCreate.
        for (class_1297 e : deceased.method_37908().method_8335(deceased, deceased.method_5829().method_1014(32.0))) {
            if (e instanceof class_1646 v && v.method_5805()) mgr.getOrCreate(v).onNearbyVillagerDeath(deceased);
        }
        // The brain is removed last, under the same method_5667 key the manager maps by.
        mgr.remove(deceased.method_5667());
    }

    static Path saveFile(MinecraftServer server) {
        // Loading and saving both call this, so they always use the same file.
        return server.method_27050(class_5218.field_24188).resolve(SAVE_FILE);
    }

    static void loadBrains(MinecraftServer server) {
        try {
            class_2487 saved = class_2507.method_10633(saveFile(server));
            // Only a non-null result is handed on; otherwise the manager keeps its empty saved
            // compound and brains start fresh.
            if (saved != null) SmartVillagerManager.getInstance().loadSaved(saved);
        } catch (IOException e) {
            LOGGER.warn("Could not read villager brains: {}", e.toString());
        }
    }

    /** Saves every brain, then clears the per-server state so that a new start begins clean. */
    static void saveAndReset(MinecraftServer server) {
        try {
            // saveAll also keeps saved entries of villagers not seen this run, so those brains are
            // carried to the next file.
            class_2507.method_10630(SmartVillagerManager.getInstance().saveAll(), saveFile(server));
        } catch (IOException e) {
            LOGGER.warn("Could not save villager brains: {}", e.toString());
        }
        // Resets run even when writing failed. They must follow saveAll, because
        // SmartVillagerManager.clear drops both the brains and the saved compound.
        VillagerBrain.resetSession();
        VillagerSpeech.clear();
        SmartVillagerManager.getInstance().clear();
        VillageManager.getInstance().reset();
        ReligionSystem.getInstance().reset();
        TaskClaimRegistry.get().clear();
        Chronicle.clear();
        DramaDirector.clear();
        SpeechBubbles.clear();
    }
}
