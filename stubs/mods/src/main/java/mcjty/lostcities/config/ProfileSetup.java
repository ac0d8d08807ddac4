// Stand-in for mcjty.lostcities.config.ProfileSetup (Lost Cities; outside code that cannot be had here); members as the pack calls them.
package mcjty.lostcities.config;

import java.util.HashMap;
import java.util.Map;

/** The known profiles by name, starting with the standard ones. */
public final class ProfileSetup {
    public static final Map<String, LostCityProfile> STANDARD_PROFILES = new HashMap<>();

    static {
        LostCityProfile standard = new LostCityProfile("default", true);
        standard.setDescription("Default generation, common cities, explosions");
        STANDARD_PROFILES.put(standard.getName(), standard);
        LostCityProfile nodamage = new LostCityProfile("nodamage", true);
        nodamage.setDescription("Like default but no explosion damage");
        nodamage.EXPLOSION_CHANCE = 0;
        nodamage.MINI_EXPLOSION_CHANCE = 0;
        STANDARD_PROFILES.put(nodamage.getName(), nodamage);
    }

    private ProfileSetup() {}
}
