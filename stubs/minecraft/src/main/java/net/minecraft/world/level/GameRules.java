// Stand-in for net.minecraft.world.level.GameRules (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.level;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;
import net.minecraft.server.MinecraftServer;

/** The game rules of a world: boolean and integer values by key. */
public class GameRules {
    private static final Map<Key<?>, Supplier<? extends Value<?>>> GAME_RULE_TYPES = new LinkedHashMap<>();

    public static final Key<BooleanValue> RULE_DOFIRETICK = register("doFireTick", () -> new BooleanValue(true));
    public static final Key<BooleanValue> RULE_MOBGRIEFING = register("mobGriefing", () -> new BooleanValue(true));
    public static final Key<BooleanValue> RULE_KEEPINVENTORY = register("keepInventory", () -> new BooleanValue(false));
    public static final Key<BooleanValue> RULE_DOMOBSPAWNING = register("doMobSpawning", () -> new BooleanValue(true));
    public static final Key<BooleanValue> RULE_DOMOBLOOT = register("doMobLoot", () -> new BooleanValue(true));
    public static final Key<BooleanValue> RULE_DOBLOCKDROPS = register("doTileDrops", () -> new BooleanValue(true));
    public static final Key<BooleanValue> RULE_DOENTITYDROPS = register("doEntityDrops", () -> new BooleanValue(true));
    public static final Key<BooleanValue> RULE_NATURAL_REGENERATION = register("naturalRegeneration", () -> new BooleanValue(true));
    public static final Key<BooleanValue> RULE_DAYLIGHT = register("doDaylightCycle", () -> new BooleanValue(true));
    public static final Key<BooleanValue> RULE_WEATHER_CYCLE = register("doWeatherCycle", () -> new BooleanValue(true));
    public static final Key<BooleanValue> RULE_SHOWDEATHMESSAGES = register("showDeathMessages", () -> new BooleanValue(true));
    public static final Key<BooleanValue> RULE_DO_IMMEDIATE_RESPAWN = register("doImmediateRespawn", () -> new BooleanValue(false));
    public static final Key<BooleanValue> RULE_DOINSOMNIA = register("doInsomnia", () -> new BooleanValue(true));
    public static final Key<BooleanValue> RULE_DO_PATROL_SPAWNING = register("doPatrolSpawning", () -> new BooleanValue(true));
    public static final Key<BooleanValue> RULE_DO_TRADER_SPAWNING = register("doTraderSpawning", () -> new BooleanValue(true));
    public static final Key<BooleanValue> RULE_ANNOUNCE_ADVANCEMENTS = register("announceAdvancements", () -> new BooleanValue(true));
    public static final Key<IntegerValue> RULE_RANDOMTICKING = register("randomTickSpeed", () -> new IntegerValue(3));
    public static final Key<IntegerValue> RULE_SPAWN_RADIUS = register("spawnRadius", () -> new IntegerValue(10));
    public static final Key<IntegerValue> RULE_MAX_ENTITY_CRAMMING = register("maxEntityCramming", () -> new IntegerValue(24));
    public static final Key<IntegerValue> RULE_PLAYERS_SLEEPING_PERCENTAGE = register("playersSleepingPercentage", () -> new IntegerValue(100));
    public static final Key<IntegerValue> f_46147_ = RULE_SPAWN_RADIUS;

    private final Map<Key<?>, Value<?>> rules = new LinkedHashMap<>();

    public GameRules() {
        GAME_RULE_TYPES.forEach((k, s) -> rules.put(k, s.get()));
    }

    public static <T extends Value<T>> Key<T> register(String id, Supplier<T> factory) {
        Key<T> key = new Key<>(id);
        if (GAME_RULE_TYPES.put(key, factory) != null) throw new IllegalStateException("Duplicate game rule registration for " + id);
        return key;
    }
    public static <T extends Value<T>> Key<T> m_46189_(String id, Supplier<T> factory) { return register(id, factory); }

    @SuppressWarnings("unchecked")
    public <T extends Value<T>> T getRule(Key<T> key) { return (T) rules.get(key); }
    public <T extends Value<T>> T m_46170_(Key<T> key) { return getRule(key); }
    public boolean getBoolean(Key<BooleanValue> key) { return getRule(key).get(); }
    public boolean m_46207_(Key<BooleanValue> key) { return getBoolean(key); }
    public int getInt(Key<IntegerValue> key) { return getRule(key).get(); }
    public int m_46215_(Key<IntegerValue> key) { return getInt(key); }
    public static Map<Key<?>, Supplier<? extends Value<?>>> keys() { return GAME_RULE_TYPES; }

    /** The id of a rule. */
    public static final class Key<T extends Value<T>> {
        private final String id;

        public Key(String id) {
            this.id = id;
        }

        public String getId() { return id; }
        public String m_46328_() { return id; }
        @Override public String toString() { return id; }
        @Override public boolean equals(Object o) { return this == o || o instanceof Key<?> k && k.id.equals(id); }
        @Override public int hashCode() { return id.hashCode(); }
    }

    /** The value of a rule. */
    public abstract static class Value<T extends Value<T>> {
        public abstract String serialize();
        public abstract void deserialize(String text);
        public String m_5831_() { return serialize(); }
        @Override public String toString() { return serialize(); }
    }

    /** A true/false rule. */
    public static class BooleanValue extends Value<BooleanValue> {
        private boolean value;

        public BooleanValue(boolean value) {
            this.value = value;
        }

        public boolean get() { return value; }
        public boolean m_46223_() { return value; }
        /**
         * Only stores the value; Minecraft's set also runs the rule's change callback with the
         * server.
         */
        public void set(boolean v, MinecraftServer server) { this.value = v; }
        public void m_46246_(boolean v, MinecraftServer server) { set(v, server); }
        @Override public String serialize() { return Boolean.toString(value); }
        @Override public void deserialize(String text) { this.value = Boolean.parseBoolean(text); }
    }

    /** An integer rule. */
    public static class IntegerValue extends Value<IntegerValue> {
        private int value;

        public IntegerValue(int value) {
            this.value = value;
        }

        public int get() { return value; }
        public int m_46288_() { return value; }
        /**
         * Only stores the value; Minecraft's set also runs the rule's change callback with the
         * server.
         */
        public void set(int v, MinecraftServer server) { this.value = v; }
        public void m_151489_(int v, MinecraftServer server) { set(v, server); }
        @Override public String serialize() { return Integer.toString(value); }
        @Override public void deserialize(String text) {
            // Minecraft sets 0 for empty or unparsable text instead.
            try {
                this.value = Integer.parseInt(text);
            } catch (NumberFormatException ignored) {
                // keep the old value
            }
        }
    }
}
