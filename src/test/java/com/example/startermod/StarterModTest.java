/*
 * Checks how StarterMod.onInitialize loads config/sapience.json under fabric.gameDir. Values in
 * the file override the defaults, and keys missing from it keep their defaults. A missing file is
 * written out with the defaults, and malformed JSON leaves the defaults in force. Each test gets
 * its own temporary directory.
 */
package com.example.startermod;

import com.example.startermod.config.SapienceConfig;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

class StarterModTest {

    /**
     * Clearing the property keeps a later test from inheriting a deleted temporary directory.
     */
    @AfterEach
    void restore() {
        System.clearProperty("fabric.gameDir");
    }

    @Test
    void startReadsTheSettingsFile(@TempDir Path game) throws Exception {
        Files.createDirectories(game.resolve("config"));
        Files.writeString(game.resolve("config/sapience.json"), "{\"enableSpeech\": false, \"speechRadius\": 4.5}");
        System.setProperty("fabric.gameDir", game.toString());

        new StarterMod().onInitialize();

        assertFalse(SapienceConfig.get().enableSpeech);
        assertEquals(4.5, SapienceConfig.get().speechRadius);
        assertTrue(SapienceConfig.get().enableCombat, "keys absent from the file keep their defaults");
    }

    @Test
    void startWritesDefaultsWhenNoFile(@TempDir Path game) throws Exception {
        System.setProperty("fabric.gameDir", game.toString());

        new StarterMod().onInitialize();

        SapienceConfig c = SapienceConfig.get();
        assertTrue(c.enabled && c.enableSpeech && c.enableBuilding && c.enableMarriage);
        assertFalse(c.performanceMode || c.forceActive || c.tutorialMode || c.showInteractionAnalysis);
        assertTrue(Files.readString(game.resolve("config/sapience.json")).contains("\"enableSpeech\": true"));
    }

    @Test
    void unreadableFileFallsBackToDefaults(@TempDir Path game) throws Exception {
        Files.createDirectories(game.resolve("config"));
        Files.writeString(game.resolve("config/sapience.json"), "{ not json");
        System.setProperty("fabric.gameDir", game.toString());

        new StarterMod().onInitialize();

        // Malformed JSON must not stop initialisation, and enableSpeech still being true shows
        // that the defaults were used.
        assertTrue(SapienceConfig.get().enableSpeech);
    }
}
