// Stand-in for mcjty.lostcities.config.LostCityProfile (Lost Cities; outside code that cannot be had here); members as the pack calls them.
package mcjty.lostcities.config;

import com.google.gson.JsonObject;

import java.util.Objects;

/**
 * A named set of generation settings. Public profiles are offered in the world creation screen;
 * private ones only exist for the mod that installs them.
 */
public class LostCityProfile {
    private final String name;
    private final boolean isPublic;
    private String description = "";
    private String extraDescription = "";
    private String iconFile = "";

    public float CITY_CHANCE = 0.02f;
    public int CITY_MINRADIUS = 50;
    public int CITY_MAXRADIUS = 128;
    public float EXPLOSION_CHANCE = 0.002f;
    public float MINI_EXPLOSION_CHANCE = 0.03f;
    public float RUIN_CHANCE = 0.05f;
    public boolean RUBBLELAYER = true;
    public float VINE_CHANCE = 0.009f;
    public HighwayGenerationMode HIGHWAY_GENERATION_MODE = HighwayGenerationMode.LEGACY;
    public int HIGHWAY_DISTANCE_MASK = 7;
    public boolean RAILWAY_SURFACE_STATIONS_ENABLED = true;
    public int GROUNDLEVEL = 71;
    public boolean EDITMODE = false;

    public LostCityProfile(String name, boolean isPublic) {
        this.name = Objects.requireNonNull(name, "name");
        this.isPublic = isPublic;
    }

    public String getName() {
        return name;
    }

    public boolean isPublic() {
        return isPublic;
    }

    public void setDescription(String description) {
        this.description = Objects.requireNonNullElse(description, "");
    }

    public String getDescription() {
        return description;
    }

    public void setExtraDescription(String extraDescription) {
        this.extraDescription = Objects.requireNonNullElse(extraDescription, "");
    }

    public String getExtraDescription() {
        return extraDescription;
    }

    public void setIconFile(String iconFile) {
        this.iconFile = Objects.requireNonNullElse(iconFile, "");
    }

    public String getIconFile() {
        return iconFile;
    }

    /**
     * The profile as JSON: public flag, texts and every setting. With {@code onlyPublicSettings}
     * the texts shown in the profile list are left out.
     */
    public JsonObject toJson(boolean onlyPublicSettings) {
        // This stub keeps and writes only a handful of settings, while the Lost Cities profile has
        // many more that it reads and writes as JSON. So JSON from this stub covers only the
        // groups shown here.
        JsonObject json = new JsonObject();
        json.addProperty("public", isPublic);
        if (!onlyPublicSettings) {
            json.addProperty("description", description);
            json.addProperty("extraDescription", extraDescription);
            json.addProperty("icon", iconFile);
        }
        JsonObject cities = new JsonObject();
        cities.addProperty("cityChance", CITY_CHANCE);
        cities.addProperty("cityMinRadius", CITY_MINRADIUS);
        cities.addProperty("cityMaxRadius", CITY_MAXRADIUS);
        json.add("cities", cities);
        JsonObject damage = new JsonObject();
        damage.addProperty("explosionChance", EXPLOSION_CHANCE);
        damage.addProperty("miniExplosionChance", MINI_EXPLOSION_CHANCE);
        damage.addProperty("ruinChance", RUIN_CHANCE);
        damage.addProperty("rubbleLayer", RUBBLELAYER);
        damage.addProperty("vineChance", VINE_CHANCE);
        json.add("damage", damage);
        JsonObject highways = new JsonObject();
        highways.addProperty("generationMode", HIGHWAY_GENERATION_MODE.name());
        highways.addProperty("distanceMask", HIGHWAY_DISTANCE_MASK);
        json.add("highways", highways);
        JsonObject railways = new JsonObject();
        railways.addProperty("surfaceStations", RAILWAY_SURFACE_STATIONS_ENABLED);
        json.add("railways", railways);
        JsonObject world = new JsonObject();
        world.addProperty("groundLevel", GROUNDLEVEL);
        world.addProperty("editMode", EDITMODE);
        json.add("world", world);
        return json;
    }
}
