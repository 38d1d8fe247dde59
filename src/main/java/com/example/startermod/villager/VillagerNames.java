package com.example.startermod.villager;

import java.util.Random;

/** Given names for villagers. */
public final class VillagerNames {

    private static final String[] NAMES = {
        "Ada", "Alden", "Bram", "Brina", "Cael", "Cora", "Dain", "Della", "Edric", "Elsa",
        "Finn", "Freya", "Gideon", "Greta", "Hale", "Hilda", "Ivo", "Isolde", "Jory", "Juna",
        "Kell", "Kira", "Lorn", "Lysa", "Maddox", "Mira", "Nils", "Nora", "Oswin", "Orla",
        "Piet", "Petra", "Quill", "Rowan", "Runa", "Silas", "Senna", "Tobin", "Tilda", "Ulric",
        "Vera", "Wren", "Willem", "Yara", "Zeb"
    };

    private VillagerNames() { }

    /** A given name; the same seed always gives the same name. */
    public static String random(Random r) {
        return NAMES[r.nextInt(NAMES.length)];
    }
}
