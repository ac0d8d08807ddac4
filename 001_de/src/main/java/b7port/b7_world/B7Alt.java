/*
 * Static helpers that share no state apart from one cached reflective method. The NBT reads fall
 * back to a default value, an empty Optional or a fresh list when a key is missing or holds the
 * wrong tag type. The game-rule get and set work only on boolean and integer rules. The other
 * groups cover particle and sound dispatch, item, reach and interaction checks, range-checked list
 * codecs, list and map shortcuts that throw on empty input, and clamps that reject an inverted
 * range. A few methods delegate to others: consume uses hasInfiniteMaterials, and
 * sizeLimitedListOf uses listOf.
 */
package b7port.b7_world;

import com.google.gson.JsonElement;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

import java.lang.reflect.Method;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Optional;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NumericTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.Connection;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.server.players.PlayerList;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemCooldowns;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.CollisionGetter;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.storage.PlayerDataStorage;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.common.ForgeHooks;
import net.minecraftforge.fml.util.ObfuscationReflectionHelper;

import org.joml.Vector3f;

/** Gebündelte Hilfsmethoden fuer NBT, Spielregeln, Partikel, Items, Interaktion und Listen. */
public final class B7Alt {
    /**
     * The private constructor keeps the class a holder of static methods only.
     */
    private B7Alt() {}

    // ════════════ NBT-Hilfen auf CompoundTag/ListTag ════════════

    /** Liest einen beliebigen Zahlen-Tag als Boolean; fehlt er, gilt {@code fallback}. */
    public static boolean getBooleanOr(CompoundTag tag, String key, boolean fallback) {
        // The guard accepts any numeric tag type, so a string or compound stored under the key
        // gives the fallback.
        return tag.m_128425_(key, Tag.TAG_ANY_NUMERIC) ? tag.m_128471_(key) : fallback;
    }

    public static byte getByteOr(CompoundTag tag, String key, byte fallback) {
        // Same numeric guard as getBooleanOr; a tag of a wider numeric type is still accepted and
        // read through the byte getter.
        return tag.m_128425_(key, Tag.TAG_ANY_NUMERIC) ? tag.m_128445_(key) : fallback;
    }

    public static short getShortOr(CompoundTag tag, String key, short fallback) {
        return tag.m_128425_(key, Tag.TAG_ANY_NUMERIC) ? tag.m_128448_(key) : fallback;
    }

    public static int getIntOr(CompoundTag tag, String key, int fallback) {
        return tag.m_128425_(key, Tag.TAG_ANY_NUMERIC) ? tag.m_128451_(key) : fallback;
    }

    public static long getLongOr(CompoundTag tag, String key, long fallback) {
        return tag.m_128425_(key, Tag.TAG_ANY_NUMERIC) ? tag.m_128454_(key) : fallback;
    }

    public static float getFloatOr(CompoundTag tag, String key, float fallback) {
        return tag.m_128425_(key, Tag.TAG_ANY_NUMERIC) ? tag.m_128457_(key) : fallback;
    }

    public static double getDoubleOr(CompoundTag tag, String key, double fallback) {
        return tag.m_128425_(key, Tag.TAG_ANY_NUMERIC) ? tag.m_128459_(key) : fallback;
    }

    public static String getStringOr(CompoundTag tag, String key, String fallback) {
        // Only a string tag counts, so a number stored under the key yields the fallback, not its
        // text.
        return tag.m_128425_(key, Tag.TAG_STRING) ? tag.m_128461_(key) : fallback;
    }

    /** Fehlt die Liste oder ist der Eintrag keine Liste ⇒ neue leere ListTag. */
    public static ListTag getListOrEmpty(CompoundTag tag, String key) {
        // A list that is found is returned itself, so edits change the compound; the fresh list on
        // a miss is not stored under the key.
        return tag.m_128423_(key) instanceof ListTag l ? l : new ListTag();
    }

    public static Optional getBoolean(CompoundTag tag, String key) {
        // Same numeric guard as getBooleanOr, with the result wrapped in a raw Optional.
        return tag.m_128425_(key, Tag.TAG_ANY_NUMERIC) ? Optional.of(tag.m_128471_(key)) : Optional.empty();
    }

    public static Optional getCompoundOpt(CompoundTag tag, String key) {
        // The stored compound is returned itself, not a copy.
        return tag.m_128423_(key) instanceof CompoundTag c ? Optional.of(c) : Optional.empty();
    }

    public static Optional getStringOpt(CompoundTag tag, String key) {
        // Any tag type other than a string gives an empty Optional.
        return tag.m_128423_(key) instanceof StringTag s ? Optional.of(s.m_7916_()) : Optional.empty();
    }

    /** Entfernt den Eintrag und liefert den bisherigen Tag (oder null). */
    public static Tag remove(CompoundTag tag, String key) {
        // The tag is read before removal, since it can no longer be fetched afterwards.
        Tag t = tag.m_128423_(key);
        tag.m_128473_(key);
        return t;
    }

    /** Zahl an einem Listen-Index; ausserhalb der Liste oder nicht numerisch ⇒ {@code fallback}. */
    public static int getIntOr(ListTag list, int index, int fallback) {
        // Bounds are checked before get, so a bad index gives the fallback instead of throwing;
        // with 3 elements, index 3 or -1 gives the fallback, as does a string element.
        return index >= 0 && index < list.size() && list.get(index) instanceof NumericTag n ? n.m_7047_() : fallback;
    }

    // ════════════ Spielregeln, Partikel, Klang ════════════

    /** Boolean- und Integer-Regeln liefern ihren Wert, andere Regeln den Regelwert selbst. */
    public static Object getRule(GameRules rules, GameRules.Key key) {
        // Callers get a boxed Boolean or Integer, or the raw Value for other rule types, so they
        // must check the result's type.
        GameRules.Value value = rules.m_46170_(key);
        if (value instanceof GameRules.BooleanValue b) {
            return b.m_46223_();
        }
        if (value instanceof GameRules.IntegerValue n) {
            return n.m_46288_();
        }
        return value;
    }

    /** Setzt nur, wenn Regeltyp und Wert zusammenpassen; sonst bleibt die Regel unveraendert. */
    public static void setRule(GameRules rules, GameRules.Key key, Object newValue, MinecraftServer server) {
        GameRules.Value value = rules.m_46170_(key);
        // A mismatched pair, such as an Integer for a boolean rule, is ignored without error.
        if (value instanceof GameRules.BooleanValue b && newValue instanceof Boolean flag) {
            b.m_46246_(flag, server);
        } else if (value instanceof GameRules.IntegerValue n && newValue instanceof Number number) {
            // intValue narrows the number: 2.9 becomes 2, and a long outside the int range wraps.
            n.m_151489_(number.intValue(), server);
        }
    }

    /** RGB aus {@code 0xRRGGBB} als Anteile von 0 bis 1. */
    public static Vector3f farbe(int rgb) {
        // Example 0xFF8000: red 255/255 = 1.0, green 128/255 ≈ 0.502, blue 0; bits above the
        // lowest 24 are masked off.
        return new Vector3f((rgb >> 16 & 0xff) / 255.0F, (rgb >> 8 & 0xff) / 255.0F, (rgb & 0xff) / 255.0F);
    }

    /**
     * Ohne Erzwingen der normale Versand; mit Erzwingen je Spieler mit grosser Reichweite.
     * Liefert die Zahl der Empfaenger.
     */
    public static int sendParticles(ServerLevel level, ParticleOptions options, boolean overrideLimiter,
            boolean alwaysShow, double x, double y, double z, int count, double xDist, double yDist, double zDist,
            double speed) {
        // Both flags lead to the same forced path; the count here comes from the level's normal
        // send.
        if (!overrideLimiter && !alwaysShow) {
            return level.m_8767_(options, x, y, z, count, xDist, yDist, zDist, speed);
        }
        int sent = 0;
        // Each player in the level gets a forced send, and only sends that report success are
        // counted.
        for (ServerPlayer player : level.m_6907_()) {
            if (level.m_8624_(player, options, true, x, y, z, count, xDist, yDist, zDist, speed)) {
                sent++;
            }
        }
        return sent;
    }

    public static boolean sendParticles(ServerLevel level, ServerPlayer player, ParticleOptions options,
            boolean overrideLimiter, boolean alwaysShow, double x, double y, double z, int count, double xDist,
            double yDist, double zDist, double speed) {
        // The two flags are merged into the single force argument.
        return level.m_8624_(player, options, overrideLimiter || alwaysShow, x, y, z, count, xDist, yDist, zDist,
                speed);
    }

    /** Nur ein Spieler gilt als Quelle (er hoert den Klang dann nicht selbst). */
    public static void playSound(ServerLevel level, Entity entity, double x, double y, double z, Holder sound,
            SoundSource source, float volume, float pitch) {
        // A non-player source becomes null, so no one is left out of hearing it; the seed comes
        // from the level's random source.
        level.m_262808_(entity instanceof Player p ? p : null, x, y, z, sound, source, volume, pitch,
                level.m_213780_().m_188505_());
    }

    // ════════════ Items, Spieler, Chunks ════════════

    /** Weder beschaedigt noch verzaubert noch umbenannt. */
    public static boolean isUsableForCrafting(ItemStack stack) {
        // All three checks must be false for the stack to pass.
        return !stack.m_41768_() && !stack.m_41793_() && !stack.m_41788_();
    }

    public static PlayerDataStorage getPlayerIo(PlayerList list) {
        // Reads the private field named by the string through the reflection helper.
        return ObfuscationReflectionHelper.getPrivateValue(PlayerList.class, list, "f_11204_");
    }

    public static boolean canDestroyBlock(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player) {
        // Only the stack's item is asked, so stack data such as NBT has no effect on the answer.
        return stack.m_41720_().m_6777_(state, level, pos, player);
    }

    public static ChunkPos chunkPos(BlockPos pos) {
        return new ChunkPos(pos);
    }

    // ════════════ Interaktion, Zutaten, Verbindung ════════════

    public static InteractionResult onInteractEntity(Player player, Entity entity, InteractionHand hand, Vec3 loc) {
        // The hook takes the position before the hand, the reverse of this method's order.
        return ForgeHooks.onInteractEntityAt(player, entity, loc, hand);
    }

    /** Entitaet zuerst; bringt sie nichts, die normale Spieler-Interaktion. */
    public static InteractionResult interactOn(ServerPlayer player, Entity entity, InteractionHand hand, Vec3 loc) {
        // The entity's own positional interaction runs first; only if its result fails the check
        // does the player's general interaction run.
        InteractionResult result = entity.m_7111_(player, loc, hand);
        if (result.m_19077_()) return result;
        return player.m_36157_(entity, hand);
    }

    public static void addCooldown(ItemCooldowns cooldowns, ItemStack stack, int ticks) {
        // The cooldown is keyed on the item, so it covers every stack of that item.
        cooldowns.m_41524_(stack.m_41720_(), ticks);
    }

    /** Die TagKey einer reinen {@code {"tag": id}}-Zutat, sonst leer. */
    public static Optional ingredientTag(Ingredient ingredient) {
        try {
            // For example, {"tag":"a:b"} gives a key, while {"tag":..,"count":2}, {"item":..} or
            // an array give empty; exceptions, such as an invalid id, also end in empty.
            JsonElement e = ingredient.m_43942_();
            if (e.isJsonObject() && e.getAsJsonObject().size() == 1 && e.getAsJsonObject().has("tag"))
                return Optional.of(TagKey.m_203882_(Registries.f_256913_,
                    new ResourceLocation(e.getAsJsonObject().get("tag").getAsString())));
        } catch (RuntimeException ignored) {}
        return Optional.empty();
    }

    /** Die TagKey einer TagValue, gelesen aus ihrer JSON-Form. */
    public static TagKey tag(Ingredient.TagValue value) {
        // No guard here: a missing "tag" member or an invalid id throws.
        return TagKey.m_203882_(Registries.f_256913_, new ResourceLocation(value.m_6544_().get("tag").getAsString()));
    }

    /** Ohne Rest-Item ⇒ null. */
    public static ItemStack getCraftingRemainder(Item item) {
        // The remainder is a new stack of one item.
        return item.m_41470_() ? new ItemStack(item.m_41469_()) : null;
    }

    public static Optional<ResourceLocation> typeNameForDataFixer(ChunkGenerator generator) {
        // Empty when the generator's codec key is absent; otherwise the key's location.
        return generator.m_187743_().map(ResourceKey::m_135782_);
    }

    public static double entityInteractionRange(Player player) {
        // Uses the player's entity reach value.
        return player.getEntityReach();
    }

    public static double blockInteractionRange(Player player) {
        // Uses the player's block reach value.
        return player.getBlockReach();
    }

    /** Abstand vom Augpunkt zur Blockbox gegen Reichweite plus Zuschlag. */
    public static boolean canInteractWithBlock(Player player, BlockPos pos, double extra) {
        // Squared distance is compared with the squared range; reach 4.5 plus 1 gives 5.5, a
        // threshold of 30.25, so 5 blocks (25) passes and exactly 5.5 does not.
        double range = player.getBlockReach() + extra;
        return new AABB(pos).m_272282_(player.m_146892_()) < range * range;
    }

    /** Abstand vom Augpunkt zur Box gegen Entitaets-Reichweite plus Zuschlag. */
    public static boolean canInteractWithEntity(Player player, AABB box, double extra) {
        // Same squared comparison as canInteractWithBlock, using entity reach and the caller's
        // box.
        double range = player.getEntityReach() + extra;
        return box.m_272282_(player.m_146892_()) < range * range;
    }

    /** Spieler mit Sofortbau-Faehigkeit. */
    public static boolean hasInfiniteMaterials(LivingEntity entity) {
        // A null or non-player entity fails the instanceof and gives false.
        return entity instanceof Player p && p.m_150110_().f_35937_;
    }

    /** Verbraucht nur, wenn keine Entitaet mit unbegrenztem Material beteiligt ist. */
    public static void consume(ItemStack stack, int amount, LivingEntity entity) {
        // A null entity still consumes; only a player with the ability skips it.
        if (entity == null || !hasInfiniteMaterials(entity)) stack.m_41774_(amount);
    }

    public static void hurtAndBreak(ItemStack stack, int amount, LivingEntity entity, EquipmentSlot slot) {
        // The callback receives the damaged entity and acts on the given slot.
        stack.m_41622_(amount, entity, e -> e.m_21166_(slot));
    }

    /**
     * Verbindung eines Server-Listeners oder einer Connection selbst; andere Listener per Reflexion.
     * Fehlschlaege ergeben null.
     */
    public static Connection connection(Object listener) {
        // Order of checks: null first, then the game listener's field, then a Connection itself,
        // then the reflective getter.
        if (listener == null) return null;
        if (listener instanceof ServerGamePacketListenerImpl g) return g.f_9742_;
        if (listener instanceof Connection c) return c;
        // The method is looked up on the first unmatched listener's class and cached in KLIENT for
        // every later call, whatever the class.
        try { Method m = KLIENT;
            if (m == null) KLIENT = m = ObfuscationReflectionHelper.findMethod(
                listener.getClass(), "m_104910_", new Class<?>[0]);
            // A reflection failure or a result that is not a Connection lands in the catch and
            // gives null.
            return (Connection) m.invoke(listener);
        } catch (ReflectiveOperationException | RuntimeException e) {
            return null;
        }
    }

    /** Zwischengespeicherte Getter-Methode fuer die Client-Verbindung. */
    private static Method KLIENT;

    public static EquipmentSlot slotForHand(InteractionHand hand) {
        // Any hand other than MAIN_HAND maps to OFFHAND.
        return hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND;
    }

    public static NbtAccounter nbtAccounter(long maxBytes) {
        // The accounter caps the bytes read at maxBytes.
        return new NbtAccounter(maxBytes);
    }

    /** Wahr, wenn keine nichtleere Block-Kollisionsform die Box schneidet. */
    public static boolean noBlockCollision(CollisionGetter level, Entity entity, AABB area) {
        // Returns false on the first non-empty shape, skips empty ones, and gives true when no
        // shapes are found.
        for (VoxelShape shape : level.m_186434_(entity, area)) {
            if (!shape.m_83281_()) return false;
        }
        return true;
    }

    // ════════════ Codec-Hilfen ════════════

    /** Listen-Codec, der nur Groessen von {@code min} bis {@code max} zulaesst. */
    public static Codec listOf(Codec codec, int min, int max) {
        // The same check runs in both directions, so decoding and encoding both reject; with min
        // 1, max 3 and four entries, the error reads "Liste mit 4 Eintraegen, erlaubt 1..3".
        Function<List, DataResult> check = list -> list.size() >= min && list.size() <= max
                ? DataResult.success(list)
                : DataResult.error(() -> "Liste mit " + list.size() + " Eintraegen, erlaubt " + min + ".." + max);
        return codec.listOf().flatXmap(check, check);
    }

    public static Codec sizeLimitedListOf(Codec codec, int max) {
        // Min is 0, so empty lists pass.
        return listOf(codec, 0, max);
    }

    public static Object getOrThrow(DataResult result) {
        // An error result throws, and its message goes to a no-op consumer; the false argument
        // disallows a partial result.
        return result.getOrThrow(false, message -> {});
    }

    // ════════════ Listen und Maps ════════════

    public static <T> T getFirst(List<T> list) {
        // The explicit check gives NoSuchElementException instead of an index exception on empty
        // input.
        if (list.isEmpty()) {
            throw new NoSuchElementException();
        }
        return list.get(0);
    }

    public static Object getLast(List<?> list) {
        if (list.isEmpty()) {
            throw new NoSuchElementException();
        }
        return list.get(list.size() - 1);
    }

    /**
     * Removing index 0 shifts every remaining element down by one.
     */
    public static Object removeFirst(List<?> list) {
        if (list.isEmpty()) {
            throw new NoSuchElementException();
        }
        return list.remove(0);
    }

    /**
     * Throws on empty input; otherwise removes the tail element.
     */
    public static Object removeLast(List<?> list) {
        if (list.isEmpty()) {
            throw new NoSuchElementException();
        }
        return list.remove(list.size() - 1);
    }

    /** Umgekehrte Kopie; die Eingabe bleibt unveraendert. */
    public static List<?> reversed(List<?> list) {
        // The copy is shallow, so the elements themselves are shared with the input.
        List<Object> copy = new ArrayList<>(list);
        Collections.reverse(copy);
        return copy;
    }

    /** Entfernt den ersten Eintrag und liefert eine unveraenderliche Kopie davon; leer ⇒ null. */
    public static Map.Entry<?, ?> pollFirstEntry(LinkedHashMap<?, ?> map) {
        // The first entry is the first in the map's iteration order.
        Iterator<? extends Map.Entry<?, ?>> iterator = map.entrySet().iterator();
        if (!iterator.hasNext()) {
            return null;
        }
        Map.Entry<?, ?> entry = iterator.next();
        // The key and value are copied before iterator.remove, so the caller keeps them after the
        // live entry leaves the map.
        Map.Entry<?, ?> copy = new AbstractMap.SimpleImmutableEntry<>(entry.getKey(), entry.getValue());
        iterator.remove();
        return copy;
    }

    // ════════════ Begrenzen ════════════

    public static int clamp(long value, int min, int max) {
        // An inverted range throws before clamping; the int cast is exact because the result lies
        // within int bounds, so clamp(5_000_000_000L, 0, 100) gives 100.
        if (min > max) {
            throw new IllegalArgumentException(min + " > " + max);
        }
        return (int) Math.min(max, Math.max(value, min));
    }

    /**
     * Same rule as the int version, without any narrowing.
     */
    public static long clamp(long value, long min, long max) {
        if (min > max) {
            throw new IllegalArgumentException(min + " > " + max);
        }
        return Math.min(max, Math.max(value, min));
    }

    /**
     * A NaN value passes through Math.max and Math.min and comes back as NaN.
     */
    public static float clamp(float value, float min, float max) {
        if (min > max) {
            throw new IllegalArgumentException(min + " > " + max);
        }
        return Math.min(max, Math.max(value, min));
    }

    /**
     * Like the float version, an inverted range throws and NaN passes through unchanged.
     */
    public static double clamp(double value, double min, double max) {
        if (min > max) {
            throw new IllegalArgumentException(min + " > " + max);
        }
        return Math.min(max, Math.max(value, min));
    }
}
