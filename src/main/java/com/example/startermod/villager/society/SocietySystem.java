package com.example.startermod.villager.society;

import com.example.startermod.villager.village.VillageManager;
import java.util.UUID;

/** Rank in society. The leader of the most populous village rules; everyone else takes a class from their work role. */
public class SocietySystem {
    private static final SocietySystem INSTANCE = new SocietySystem();

    public enum SocialClass {
        RULER("Ruler"), ELDER("Elder"), GUARD("Guard"), ARTISAN("Artisan"), COMMONER("Commoner");

        public final String title;

        SocialClass(String title) {
            this.title = title;
        }
    }

    public static SocietySystem getInstance() {
        return INSTANCE;
    }

    /** The ruler, or null while no village has a leader. */
    public UUID getRulerId() {
        return VillageManager.getInstance().leaderOfLargestVillage();
    }

    public SocialClass getSocialClass(UUID villager) {
        if (villager.equals(getRulerId())) return SocialClass.RULER;
        return switch (VillageManager.getInstance().getRole(villager)) {
            case LEADER -> SocialClass.ELDER;
            case WARRIOR, SCOUT -> SocialClass.GUARD;
            case BUILDER, TRADER, HEALER -> SocialClass.ARTISAN;
            default -> SocialClass.COMMONER;
        };
    }
}
