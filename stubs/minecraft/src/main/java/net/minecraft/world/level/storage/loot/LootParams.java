// Stand-in for net.minecraft.world.level.storage.loot.LootParams (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.level.storage.loot;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.NoSuchElementException;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.storage.loot.parameters.LootContextParam;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSet;

/** The level, parameters and luck of one loot roll. */
public class LootParams {
    private final ServerLevel level;
    private final Map<LootContextParam<?>, Object> params;
    private final float luck;

    public LootParams(ServerLevel level, Map<LootContextParam<?>, Object> params, float luck) {
        this.level = level;
        // Map.copyOf takes no null values, so a null given to Builder.withParameter makes create
        // throw NullPointerException here, while Minecraft keeps such a key.
        this.params = Map.copyOf(params);
        this.luck = luck;
    }

    public ServerLevel getLevel() { return level; }
    public ServerLevel m_287258_() { return level; }
    public boolean hasParam(LootContextParam<?> p) { return params.containsKey(p); }
    public boolean m_287249_(LootContextParam<?> p) { return hasParam(p); }
    @SuppressWarnings("unchecked")
    public <T> T getParameter(LootContextParam<T> p) {
        Object v = params.get(p);
        if (v == null) throw new NoSuchElementException(p.getName().toString());
        return (T) v;
    }
    public <T> T m_287251_(LootContextParam<T> p) { return getParameter(p); }
    @SuppressWarnings("unchecked")
    public <T> T getParamOrNull(LootContextParam<T> p) { return (T) params.get(p); }
    public <T> T m_287159_(LootContextParam<T> p) { return getParamOrNull(p); }
    public float getLuck() { return luck; }
    public float m_287246_() { return luck; }

    /** Collects the parameters, then checks them against a parameter set. */
    public static class Builder {
        private final ServerLevel level;
        private final Map<LootContextParam<?>, Object> params = new LinkedHashMap<>();
        private float luck;

        public Builder(ServerLevel level) {
            this.level = level;
        }

        public ServerLevel getLevel() { return level; }
        public ServerLevel m_287258_() { return level; }
        public <T> Builder withParameter(LootContextParam<T> p, T value) {
            params.put(p, value);
            return this;
        }
        public <T> Builder m_287286_(LootContextParam<T> p, T value) { return withParameter(p, value); }
        public <T> Builder withOptionalParameter(LootContextParam<T> p, T value) {
            if (value == null) params.remove(p); else params.put(p, value);
            return this;
        }
        public <T> Builder m_287289_(LootContextParam<T> p, T value) { return withOptionalParameter(p, value); }
        @SuppressWarnings("unchecked")
        public <T> T getParameter(LootContextParam<T> p) {
            Object v = params.get(p);
            if (v == null) throw new IllegalArgumentException("No parameter " + p);
            return (T) v;
        }
        public <T> T m_287261_(LootContextParam<T> p) { return getParameter(p); }
        @SuppressWarnings("unchecked")
        public <T> T getOptionalParameter(LootContextParam<T> p) { return (T) params.get(p); }
        public <T> T m_287159_(LootContextParam<T> p) { return getOptionalParameter(p); }
        public Builder withLuck(float luck) {
            this.luck = luck;
            return this;
        }
        public Builder m_287239_(float luck) { return withLuck(luck); }

        /**
         * Stops at the first parameter that is not allowed or is missing, and the message names
         * only that one; Minecraft's message lists the whole offending set.
         */
        public LootParams create(LootContextParamSet set) {
            for (LootContextParam<?> p : params.keySet()) {
                if (!set.isAllowed(p)) throw new IllegalArgumentException("Parameters not allowed in this parameter set: " + p);
            }
            for (LootContextParam<?> p : set.getRequired()) {
                if (!params.containsKey(p)) throw new IllegalArgumentException("Missing required parameters: " + p);
            }
            return new LootParams(level, params, luck);
        }
        public LootParams m_287235_(LootContextParamSet set) { return create(set); }
    }
}
