// Part of the stand-in for the host's start: the console words by which a player acts in the world. Each does what
// the game's client asks of the server for that action (the server side of its packets) and goes on through the
// game's own paths, so that the loader's events fire and the blocks' and items' own methods run.
package net.minecraftforge.host;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.protocol.game.ServerboundPlayerActionPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.ForgeHooks;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.MobSpawnEvent;
import net.minecraftforge.eventbus.api.EventPriority;

/**
 * {@code as <name> use <x> <y> <z> [face]} (right click on a block), {@code useitem [offhand]} (right click in the
 * air), {@code break <x> <y> <z>} (dig the block until it breaks), {@code attack <player|entity id>},
 * {@code interact <entity id>} (right click on an entity), {@code hold <item> [mainhand|offhand|head]},
 * {@code sneak on|off}, {@code swap} (swap hands), and {@code respawn <name>} after a death. Blocks and entities
 * within reach only (6 blocks from the eyes, as the game's server checks); the player turns to look at them.
 */
public final class PlayerWords {
    /** The reach the game's server allows for block and entity actions, squared. */
    private static final double MAX_INTERACTION_DISTANCE = 36.0;
    /** The longest a player keeps digging at one block (five minutes). */
    private static final int MAX_DIG_TICKS = 6000;

    private static volatile PrintStream spawnOut;

    private PlayerWords() {
    }

    /**
     * Runs the player's action word; false when the rest is no action word (the host then runs it as a command of
     * the player).
     */
    static boolean run(HostServer server, String name, String rest, PrintStream out) {
        String[] words = rest.trim().split("\\s+");
        if (!List.of("use", "useitem", "break", "attack", "interact", "hold", "sneak", "swap").contains(words[0])) {
            return false;
        }
        ServerPlayer player = server.game().m_6846_().m_11255_(name);
        if (player == null) {
            out.println("[host] usage: as <name of an online player> " + words[0] + " ...");
        } else if (player.m_21224_()) {
            out.println("[host] " + name + " is dead: respawn " + name);
        } else {
            try {
                switch (words[0]) {
                    case "use" -> use(player, blockPos(words), words.length > 4 ? face(words[4]) : Direction.UP, out);
                    case "useitem" -> useItem(player, words.length > 1 && words[1].equals("offhand")
                            ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND, out);
                    case "break" -> dig(server, player, blockPos(words), out);
                    case "attack" -> attack(player, target(server, player, words), out);
                    case "interact" -> interact(player, target(server, player, words), out);
                    case "hold" -> hold(player, words, out);
                    case "sneak" -> {
                        player.m_20260_(words.length > 1 && words[1].equals("on"));
                        out.println("[host] " + name + (player.m_6144_() ? " sneaks" : " stands up"));
                    }
                    default -> swap(player, out);
                }
            } catch (IllegalArgumentException | IndexOutOfBoundsException e) {
                out.println("[host] " + words[0] + ": " + e.getMessage() + " (" + usage(words[0]) + ")");
            }
            server.printPlayerMessages();
        }
        return true;
    }

    /** respawn: a dead player comes back through the player list, at the world spawn. */
    static void respawn(HostServer server, String name, PrintStream out) {
        ServerPlayer player = server.game().m_6846_().m_11255_(name);
        if (player == null || !player.m_21224_()) {
            out.println("[host] usage: respawn <name of a dead player>");
            return;
        }
        ServerPlayer respawned = server.game().m_6846_().m_11236_(player, false);
        out.println("[host] " + name + " respawned at " + respawned.m_20183_().m_123344_());
        server.printPlayerMessages();
    }

    /**
     * From now on, the mobs the natural spawner lets spawn are printed (with their entity ids) on this console: the
     * finalize event of a NATURAL spawn that no listener cancelled, seen last.
     */
    static synchronized void watch(PrintStream out) {
        if (spawnOut == null) {
            MinecraftForge.EVENT_BUS.addListener(EventPriority.LOWEST, false, MobSpawnEvent.FinalizeSpawn.class, event -> {
                if (event.getSpawnType() == MobSpawnType.NATURAL && !event.isSpawnCancelled()) {
                    spawnOut.println("[host] natural spawn: " + describe(event.getEntity()) + " at "
                            + event.getEntity().m_20183_().m_123344_());
                }
            });
        }
        spawnOut = out;
    }

    // ---- blocks ----

    /**
     * A right click on the face of a block, one hand after the other as the client tries them (the main hand first),
     * until one consumes the click or fails.
     */
    private static void use(ServerPlayer player, BlockPos pos, Direction face, PrintStream out) {
        Vec3 hit = Vec3.m_82512_(pos).m_82520_(face.m_122429_() * 0.5, face.m_122430_() * 0.5, face.m_122431_() * 0.5);
        if (!reach(player, hit, pos.m_123344_(), out)) {
            return;
        }
        ServerLevel level = player.m_284548_();
        if (pos.m_123342_() >= level.m_151558_() || !level.m_7966_(player, pos)) {
            out.println("[host] " + name(player) + " may not use the block at " + pos.m_123344_());
            return;
        }
        BlockPos beside = pos.m_121945_(face);
        BlockState at = level.m_8055_(pos);
        BlockState next = level.m_8055_(beside);
        InteractionResult result = InteractionResult.PASS;
        for (InteractionHand hand : InteractionHand.values()) {
            ItemStack held = player.m_21120_(hand);
            result = player.f_8941_.m_7179_(player, level, held, hand, new BlockHitResult(hit, face, pos, false));
            if (result.m_19077_()) {
                player.m_21011_(hand, true);
            }
            if (result.m_19077_() || result == InteractionResult.FAIL) {
                break;
            }
        }
        out.println("[host] " + name(player) + " uses " + id(at) + " at " + pos.m_123344_() + " (" + face.m_7912_()
                + "): " + result + changed(level, pos, at) + changed(level, beside, next));
    }

    /** A right click in the air with the item of the hand. */
    private static void useItem(ServerPlayer player, InteractionHand hand, PrintStream out) {
        ItemStack held = player.m_21120_(hand);
        if (held.m_41619_()) {
            out.println("[host] " + name(player) + " holds nothing in the " + hand(hand));
            return;
        }
        String what = id(held);
        InteractionResult result = player.f_8941_.useItem(player, player.m_284548_(), held, hand);
        if (result.m_19080_()) {
            player.m_21011_(hand, true);
        }
        out.println("[host] " + name(player) + " uses " + what + " (" + hand(hand) + "): " + result);
    }

    /**
     * Digging: the client starts, keeps the button down for the ticks the block's progress takes (the server ticks
     * meanwhile) and stops; the server breaks the block when the progress is enough.
     */
    private static void dig(HostServer server, ServerPlayer player, BlockPos pos, PrintStream out) {
        if (!reach(player, Vec3.m_82512_(pos), pos.m_123344_(), out)) {
            return;
        }
        ServerLevel level = player.m_284548_();
        BlockState state = level.m_8055_(pos);
        if (state.m_60795_() || state.m_278721_()) {
            out.println("[host] there is no block to dig at " + pos.m_123344_());
            return;
        }
        look(player, Vec3.m_82512_(pos));
        List<ItemEntity> before = items(level, pos);
        action(player, ServerboundPlayerActionPacket.Action.START_DESTROY_BLOCK, pos);
        int ticks = 0;
        if (level.m_8055_(pos) == state) {
            float progress = state.m_60625_(player, level, pos);
            if (progress <= 0.0F || Math.ceil(1.0F / progress) > MAX_DIG_TICKS) {
                action(player, ServerboundPlayerActionPacket.Action.ABORT_DESTROY_BLOCK, pos);
                out.println("[host] " + name(player) + " cannot break " + id(state) + " at " + pos.m_123344_());
                return;
            }
            for (ticks = 0; ticks * progress < 1.0F && level.m_8055_(pos) == state; ticks++) {
                server.tickOnce();
            }
            action(player, ServerboundPlayerActionPacket.Action.STOP_DESTROY_BLOCK, pos);
        }
        if (level.m_8055_(pos) == state) {
            out.println("[host] " + name(player) + " digs at " + id(state) + " at " + pos.m_123344_() + " for " + ticks
                    + " ticks; it stays");
            return;
        }
        out.println("[host] " + name(player) + " breaks " + id(state) + " at " + pos.m_123344_() + " (" + ticks
                + " ticks): " + drops(level, pos, before));
    }

    private static void action(ServerPlayer player, ServerboundPlayerActionPacket.Action action, BlockPos pos) {
        player.f_8906_.m_7502_(new ServerboundPlayerActionPacket(action, pos, Direction.UP));
    }

    // ---- entities ----

    /** An attack with the main hand on an entity within reach. */
    private static void attack(ServerPlayer player, Entity target, PrintStream out) {
        // Only the player itself and item entities are turned away here. The game's server also
        // refuses experience orbs and arrows as attack targets, and it disconnects the client for
        // any such attack rather than printing a message.
        if (target == player || target instanceof ItemEntity) {
            out.println("[host] " + name(player) + " cannot attack " + describe(target));
            return;
        }
        if (!reach(player, target, out)) {
            return;
        }
        ServerLevel level = player.m_284548_();
        List<ItemEntity> before = items(level, target.m_20183_());
        String health = target instanceof LivingEntity living ? " (health " + living.m_21223_() : "";
        player.m_5706_(target);
        player.m_21011_(InteractionHand.MAIN_HAND, true);
        if (target instanceof LivingEntity living) {
            health += " -> " + living.m_21223_() + ")";
            if (living.m_21224_()) {
                health += "; it dies" + (living.m_21232_() != null ? ", killed by " + name(living.m_21232_()) : "")
                        + "; " + drops(level, target.m_20183_(), before);
            }
        }
        out.println("[host] " + name(player) + " attacks " + describe(target) + health);
    }

    /**
     * A right click on an entity within reach, one hand after the other: the precise interaction (its event, then
     * the entity's interactAt), and unless that consumed it the interaction (Player.interactOn: its event, then the
     * entity's interact).
     */
    private static void interact(ServerPlayer player, Entity target, PrintStream out) {
        if (!reach(player, target, out)) {
            return;
        }
        Entity vehicle = player.m_20202_();
        Vec3 at = new Vec3(0.0, target.m_20206_() / 2.0, 0.0);
        InteractionResult result = InteractionResult.PASS;
        for (InteractionHand hand : InteractionHand.values()) {
            result = ForgeHooks.onInteractEntityAt(player, target, at, hand);
            if (result == null) {
                result = target.m_7111_(player, at, hand);
            }
            if (!result.m_19077_()) {
                result = player.m_36157_(target, hand);
            }
            if (result.m_19077_()) {
                player.m_21011_(hand, true);
                break;
            }
        }
        out.println("[host] " + name(player) + " interacts with " + describe(target) + ": " + result
                + (player.m_20202_() != vehicle && player.m_20202_() != null ? "; rides " + describe(player.m_20202_()) : ""));
    }

    // ---- hands ----

    /** The player takes one of the item into a hand or onto the head. */
    private static void hold(ServerPlayer player, String[] words, PrintStream out) {
        ResourceLocation id = ResourceLocation.m_135820_(words[1]);
        if (id == null || !BuiltInRegistries.ITEM.containsKey(id)) {
            throw new IllegalArgumentException("unknown item " + words[1]);
        }
        EquipmentSlot slot = switch (words.length > 2 ? words[2] : "mainhand") {
            case "mainhand" -> EquipmentSlot.MAINHAND;
            case "offhand" -> EquipmentSlot.OFFHAND;
            case "head" -> EquipmentSlot.HEAD;
            default -> throw new IllegalArgumentException("no slot " + words[2]);
        };
        player.m_8061_(slot, new ItemStack(BuiltInRegistries.ITEM.get(id)));
        out.println("[host] " + name(player) + " holds " + id + " (" + slot.name().toLowerCase() + ")");
    }

    /** The swap-hands key. */
    private static void swap(ServerPlayer player, PrintStream out) {
        player.f_8906_.m_7502_(new ServerboundPlayerActionPacket(
                ServerboundPlayerActionPacket.Action.SWAP_ITEM_WITH_OFFHAND, BlockPos.f_121853_, Direction.DOWN));
        out.println("[host] " + name(player) + " swaps hands: main hand " + id(player.m_21205_()) + ", off hand "
                + id(player.m_21206_()));
    }

    // ---- helpers ----

    private static boolean reach(ServerPlayer player, Vec3 point, String where, PrintStream out) {
        if (player.m_146892_().m_82557_(point) >= MAX_INTERACTION_DISTANCE) {
            out.println("[host] " + where + " is out of " + name(player) + "'s reach");
            return false;
        }
        look(player, point);
        return true;
    }

    private static boolean reach(ServerPlayer player, Entity target, PrintStream out) {
        AABB box = target.m_20191_();
        Vec3 eye = player.m_146892_();
        Vec3 nearest = new Vec3(Math.max(box.f_82288_, Math.min(eye.f_82479_, box.f_82291_)),
                Math.max(box.f_82289_, Math.min(eye.f_82480_, box.f_82292_)),
                Math.max(box.f_82290_, Math.min(eye.f_82481_, box.f_82293_)));
        return reach(player, nearest, describe(target), out);
    }

    /** Turns the player's head to look at the point (as the client aims). */
    private static void look(ServerPlayer player, Vec3 point) {
        Vec3 d = point.m_82546_(player.m_146892_());
        player.m_146922_((float) Math.toDegrees(Math.atan2(-d.f_82479_, d.f_82481_)));
        player.m_146926_((float) Math.toDegrees(-Math.atan2(d.f_82480_, Math.hypot(d.f_82479_, d.f_82481_))));
    }

    private static Entity target(HostServer server, ServerPlayer player, String[] words) {
        ServerPlayer named = server.game().m_6846_().m_11255_(words[1]);
        if (named != null) {
            return named;
        }
        Entity entity = player.m_284548_().m_6815_(Integer.parseInt(words[1]));
        if (entity == null) {
            throw new IllegalArgumentException("no entity " + words[1] + " in " + name(player) + "'s level");
        }
        return entity;
    }

    private static BlockPos blockPos(String[] words) {
        return new BlockPos(Integer.parseInt(words[1]), Integer.parseInt(words[2]), Integer.parseInt(words[3]));
    }

    private static Direction face(String name) {
        Direction face = Direction.byName(name);
        if (face == null) {
            throw new IllegalArgumentException("no face " + name);
        }
        return face;
    }

    private static String usage(String word) {
        return switch (word) {
            case "use" -> "use <x> <y> <z> [up|down|north|south|west|east]";
            case "break" -> "break <x> <y> <z>";
            case "attack" -> "attack <player|entity id>";
            case "interact" -> "interact <entity id>";
            case "hold" -> "hold <item> [mainhand|offhand|head]";
            default -> word;
        };
    }

    /** The item entities lying around the block. */
    private static List<ItemEntity> items(ServerLevel level, BlockPos pos) {
        return level.m_6443_(ItemEntity.class, new AABB(pos).m_82400_(2.0), item -> true);
    }

    /** The item entities around the block that were not there before. */
    private static String drops(ServerLevel level, BlockPos pos, List<ItemEntity> before) {
        List<String> dropped = new ArrayList<>();
        for (ItemEntity item : items(level, pos)) {
            if (!before.contains(item)) {
                dropped.add(item.m_32055_().m_41613_() + " " + id(item.m_32055_()));
            }
        }
        return dropped.isEmpty() ? "no drops" : "drops " + String.join(", ", dropped);
    }

    private static String changed(ServerLevel level, BlockPos pos, BlockState before) {
        BlockState now = level.m_8055_(pos);
        return now == before ? "" : "; " + pos.m_123344_() + " is now " + id(now);
    }

    static String describe(Entity entity) {
        return entity instanceof ServerPlayer player ? name(player)
                : BuiltInRegistries.ENTITY_TYPE.getKey(entity.m_6095_()) + " #" + entity.m_19879_();
    }

    private static String name(Entity entity) {
        return entity instanceof ServerPlayer player ? player.m_36316_().getName() : describe(entity);
    }

    private static String id(BlockState state) {
        return String.valueOf(BuiltInRegistries.BLOCK.getKey(state.m_60734_()));
    }

    private static String id(ItemStack stack) {
        return stack.m_41619_() ? "nothing" : String.valueOf(BuiltInRegistries.ITEM.getKey(stack.m_41720_()));
    }

    private static String hand(InteractionHand hand) {
        return hand == InteractionHand.MAIN_HAND ? "main hand" : "off hand";
    }
}
