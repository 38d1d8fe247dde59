package com.example.startermod;

import com.example.startermod.config.SapienceConfig;
import net.fabricmc.api.ModInitializer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sapience: the mod's entry point, named as "main" in fabric.mod.json.
 */
public class StarterMod implements ModInitializer {

    public static final String MOD_ID = "sapience";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    @Override
    public void onInitialize() {
        SapienceConfig config = SapienceConfig.load();
        LOGGER.info("Sapience initialised: enabled={}, speech={}, combat={}, building={}, simulationDistance={}",
                config.enabled, config.enableSpeech, config.enableCombat, config.enableBuilding,
                config.simulationDistance);
    }
}
