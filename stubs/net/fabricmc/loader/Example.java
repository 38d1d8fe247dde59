// Stand-in for the host's part of a start (the Fabric loader launching Minecraft); not the mod's code.
package net.fabricmc.loader;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import net.fabricmc.api.ModInitializer;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * Does what the loader does at start: reads the "main" entrypoint from fabric.mod.json, creates
 * it and calls onInitialize().
 */
public final class Example {

    public static void main(String[] args) throws Exception {
        if (System.getProperty("fabric.gameDir") == null) {
            System.setProperty("fabric.gameDir", "target/run");
        }
        JsonObject mod;
        try (InputStream in = Example.class.getResourceAsStream("/fabric.mod.json")) {
            mod = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
        String main = mod.getAsJsonObject("entrypoints").getAsJsonArray("main").get(0).getAsString();
        System.out.println("[loader] loading " + mod.get("name").getAsString() + " " + mod.get("version").getAsString()
                + ", entrypoint " + main);
        ModInitializer entry = (ModInitializer) Class.forName(main).getDeclaredConstructor().newInstance();
        entry.onInitialize();
    }
}
