package com.example.startermod.config;

import com.example.startermod.StarterMod;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import net.fabricmc.loader.api.FabricLoader;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * The mod's settings, read from config/sapience.json in the game's config folder. A missing file
 * is written with the defaults so that a user can edit it; a file that cannot be read leaves the
 * defaults in force.
 */
public class SapienceConfig {

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final String FILE_NAME = "sapience.json";
    private static SapienceConfig instance = new SapienceConfig();

    // master switches
    public boolean enabled = true;
    public boolean performanceMode = false;
    public double simulationDistance = 96.0;
    public boolean forceActive = false;

    // features
    public boolean enableMarriage = true;
    public boolean enableChildren = true;
    public boolean enableFollowing = true;
    public boolean enableGeneColors = true;
    public boolean enableConsciousness = true;
    public boolean enableMilitary = true;
    public boolean enableCombat = true;
    public boolean enableCombatVsPlayers = true;
    public boolean enableGathering = true;
    public boolean enableBuilding = true;
    public boolean enableStructureRepair = true;
    public boolean allowTerrainModification = true;

    // speech and names
    public boolean enableSpeech = true;
    public double speechFrequency = 1.0;
    public double speechRadius = 16.0;
    public double introspectionFrequency = 1.0;
    public boolean nameVillagers = true;
    public boolean alwaysShowNames = true;

    // player help
    public boolean tutorialMode = false;
    public boolean showInteractionAnalysis = false;

    public static SapienceConfig get() {
        return instance;
    }

    /** Loads the settings file from the game's config folder, writing the defaults when absent. */
    public static SapienceConfig load() {
        return load(FabricLoader.getInstance().getConfigDir().resolve(FILE_NAME));
    }

    public static SapienceConfig load(Path file) {
        SapienceConfig config = null;
        if (Files.exists(file)) {
            try (Reader reader = Files.newBufferedReader(file)) {
                config = GSON.fromJson(reader, SapienceConfig.class);
            } catch (IOException | JsonParseException e) {
                StarterMod.LOGGER.warn("Could not read {}, using defaults: {}", file, e.toString());
            }
        } else {
            config = new SapienceConfig();
            try {
                Files.createDirectories(file.getParent());
                try (Writer writer = Files.newBufferedWriter(file)) {
                    GSON.toJson(config, writer);
                }
            } catch (IOException e) {
                StarterMod.LOGGER.warn("Could not write default settings to {}: {}", file, e.toString());
            }
        }
        instance = config != null ? config : new SapienceConfig();
        return instance;
    }
}
