/*
 * Holds a nine-slot wardrobe inventory that only accepts, gives out or stays open while the
 * block's content holds a container, and fills it once with natural loot when a non-spectator
 * player first opens it. Opening and closing run through the shared openers counter: its callbacks
 * play the content's sound and send block event 1 with the opener count. On clients that event,
 * together with changes of the block's open property, restarts the lid and door animations from
 * their current openness. The natural and generated flags are saved with the items, so loot is
 * never rolled twice and player-placed wardrobes never roll.
 */
package com.ixnovik.cities.deko.block;

import com.ixnovik.cities.deko.DekoWardrobe;

import de.calsator.world.port211.Port211;
import de.calsator.world.port211.ValueInput;
import de.calsator.world.port211.ValueOutput;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Container;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.ContainerOpenersCounter;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.jspecify.annotations.Nullable;

/**
 * The stored contents, the generation state and the door and lid animation
 * memory of an old wardrobe.
 */
public final class OldWardrobeBlockEntity extends RandomizableContainerBlockEntity {

    /**
     * Slot count shared by the item list and the one-row chest menu, which shows nine slots per
     * row.
     */
    static final int SIZE = 9;

    /** Whether the wardrobe was not placed by a player. */
    static final String TAG_NATURAL = "dtc_wardrobe_natural";
    /** Whether loot has already been rolled or a loot table was present. */
    static final String TAG_GENERATED = "dtc_wardrobe_generated";

    /**
     * Replaced wholesale on load and through the container's item setter, so other code must not
     * keep a reference to the old list.
     */
    private NonNullList<ItemStack> items = NonNullList.m_122780_(SIZE, ItemStack.f_41583_);

    /** True unless a player placed this wardrobe; see {@link #markPlayerPlaced}. */
    private boolean natural = true;

    /** Set once loot has been rolled into here or a loot table was present. */
    private boolean generated;

    /** True while the natural loot is being filled in. */
    private boolean unpacking;

    // Client-side open/close animation state.

    private boolean doorKnown;
    private boolean doorOpen;
    /**
     * Game time of the last door change; with doorFrom it is the starting point that doorOpenness
     * animates from.
     */
    private long doorChangedAt;
    private float doorFrom;
    private boolean lidOpen;
    private long lidChangedAt;
    private float lidFrom;

    /**
     * Tracks how many players have this wardrobe open; the first opener triggers the opening
     * sound, the last closer the closing sound.
     */
    private final ContainerOpenersCounter openers = new ContainerOpenersCounter() {
        @Override
        protected void m_142292_(Level level, BlockPos pos, BlockState state) {
            OldWardrobeBlockEntity.this.playSound(true);
        }

        @Override
        protected void m_142289_(Level level, BlockPos pos, BlockState state) {
            OldWardrobeBlockEntity.this.playSound(false);
        }

        @Override
        protected void m_142148_(Level level, BlockPos pos, BlockState state, int was, int is) {
            // Block event 1 carrying the new count is what m_7531_ receives on clients to move the
            // lid.
            level.m_7696_(pos, state.m_60734_(), 1, is);
        }

        @Override
        public boolean m_142718_(Player player) {
            // A player counts as an opener only while their open menu is a ChestMenu backed by
            // this very entity, which is what recheckOpen relies on.
            return player.f_36096_ instanceof ChestMenu menu && menu.m_39261_() == OldWardrobeBlockEntity.this;
        }
    };

    public OldWardrobeBlockEntity(BlockPos pos, BlockState state) {
        super(DekoWardrobe.BLOCK_ENTITY.get(), pos, state);
    }

    // =====================================================================
    //  Content
    // =====================================================================

    WardrobeContent content() {
        // Only the lower half of an OldWardrobeBlock carries the content; any other state,
        // including an upper half, reads as EMPTY.
        BlockState state = m_58900_();
        return state.m_60734_() instanceof OldWardrobeBlock && OldWardrobeBlock.lower(state)
                ? state.m_61143_(OldWardrobeBlock.CONTENT)
                : WardrobeContent.EMPTY;
    }

    /**
     * Gates menu validity, slot access, sounds and loot, so changing the content to one without a
     * container shuts the inventory off.
     */
    boolean holdsContainer() {
        return content().container();
    }

    /** Marks this wardrobe as placed by a player, so it rolls no natural loot. */
    void markPlayerPlaced() {
        natural = false;
        // Marks the entity changed so the flag is written on the next save.
        m_6596_();
    }

    // =====================================================================
    //  Container
    // =====================================================================

    @Override
    public int m_6643_() {
        return SIZE;
    }

    @Override
    protected NonNullList<ItemStack> m_7086_() {
        return items;
    }

    @Override
    protected void m_6520_(NonNullList<ItemStack> items) {
        this.items = items;
    }

    @Override
    protected Component m_6820_() {
        return Component.m_237115_(content() == WardrobeContent.BOX
                ? "container.b7_cities.wardrobe_box" : "container.b7_cities.wardrobe_suitcase");
    }

    @Override
    protected AbstractContainerMenu m_6555_(int id, Inventory inventory) {
        // One row of nine slots, matching SIZE.
        return new ChestMenu(MenuType.f_39957_, id, inventory, this, 1);
    }

    @Override
    public boolean m_7525_(Player player) {
        // Fails whenever the content has no container, before the superclass checks are even
        // consulted.
        return holdsContainer() && super.m_7525_(player);
    }

    @Override
    public boolean m_7013_(int slot, ItemStack stack) {
        // Slot and stack are ignored: every slot accepts anything while the content holds a
        // container.
        return holdsContainer();
    }

    @Override
    public boolean m_271862_(Container source, int slot, ItemStack stack) {
        return holdsContainer();
    }

    // =====================================================================
    //  NBT
    // =====================================================================

    @Override
    protected void m_183515_(CompoundTag tag) {
        ValueOutput out = ValueOutput.of(tag, Port211.registries());
        super.m_183515_(out.tag());
        // Items are written only when the inherited loot-table step stored nothing; otherwise the
        // pending loot table stands for the contents.
        if (!m_59634_(out.tag())) {
            ContainerHelper.m_18973_(out.tag(), items);
        }
        out.putBoolean(TAG_NATURAL, natural);
        out.putBoolean(TAG_GENERATED, generated);
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        ValueInput in = ValueInput.of(tag, Port211.registries());
        super.m_142466_(in.tag());
        // A fresh empty list is made before loading, so a tag holding only a loot table leaves no
        // stale items behind.
        items = NonNullList.m_122780_(SIZE, ItemStack.f_41583_);
        if (!m_59631_(in.tag())) {
            ContainerHelper.m_18980_(in.tag(), items);
        }
        // Missing tags default to natural and not generated, so a wardrobe saved without them can
        // still roll loot once.
        natural = in.getBooleanOr(TAG_NATURAL, true);
        generated = in.getBooleanOr(TAG_GENERATED, false);
    }

    // =====================================================================
    //  Loot
    // =====================================================================

    /**
     * Whether opening should roll the natural loot now: a natural wardrobe
     * with a container, not rolled yet, not mid-roll, and opened by a
     * non-spectator player.
     */
    static boolean rollsNatural(boolean natural, boolean contentHasContainer, boolean generated, boolean unpacking,
            boolean canRollForNamedPlayer) {
        // Example: natural, with a container, not generated, not unpacking and a named player
        // gives true; a spectator makes the last argument false and nothing rolls.
        return natural && contentHasContainer && !generated && !unpacking && canRollForNamedPlayer;
    }

    /**
     * Rolls the natural loot once, for the first non-spectator player to open
     * the wardrobe. With a loot table present, only marks the wardrobe as
     * generated and leaves the unpacking to the loot table.
     */
    @Override
    public void m_59640_(@Nullable Player player) {
        if (f_58857_ instanceof ServerLevel level) {
            if (f_59605_ != null) {
                // With a loot table the generated flag is set only once, and the superclass call
                // below does the actual unpacking.
                if (!generated && !unpacking) {
                    generated = true;
                    m_6596_();
                }
            } else {
                // A spectator or non-server player becomes null, which makes rollsNatural fail.
                ServerPlayer named = player instanceof ServerPlayer s && !s.m_5833_() ? s : null;
                WardrobeContent content = content();

                if (rollsNatural(natural, content.container(), generated, unpacking, named != null)) {
                    // Generated is set before filling, so even if fill throws the roll is not
                    // retried; the finally block still clears unpacking so later opens are not
                    // blocked.
                    generated = true;
                    unpacking = true;
                    try {
                        WardrobeLoot.fill(this, level, named, content);
                    } finally {
                        unpacking = false;
                    }
                    m_6596_();
                }
            }
        }
        // Runs in every case, so a present loot table is always unpacked by the superclass.
        super.m_59640_(player);
    }

    // =====================================================================
    //  Openers
    // =====================================================================

    @Override
    public void m_5856_(Player player) {
        // Removed entities and spectators are skipped on both open and close, keeping the count
        // balanced.
        if (!f_58859_ && !player.m_5833_()) {
            openers.m_155452_(player, m_58904_(), m_58899_(), m_58900_());
        }
    }

    @Override
    public void m_5785_(Player player) {
        if (!f_58859_ && !player.m_5833_()) {
            openers.m_155468_(player, m_58904_(), m_58899_(), m_58900_());
        }
    }

    /**
     * Lets the counter re-count openers from the players' open menus; skipped once the entity is
     * removed.
     */
    void recheckOpen() {
        if (!f_58859_) {
            openers.m_155476_(m_58904_(), m_58899_(), m_58900_());
        }
    }

    // =====================================================================
    //  Open/close motion
    // =====================================================================

    private static boolean open(BlockState state) {
        // Any other block counts as closed.
        return state.m_60734_() instanceof OldWardrobeBlock && state.m_61143_(OldWardrobeBlock.OPEN);
    }

    /**
     * On the client, restarts the door animation from its current openness
     * whenever the open state of the block changes.
     */
    @Override
    @Deprecated
    public void m_155250_(BlockState state) {
        boolean was = open(m_58900_());
        super.m_155250_(state);
        boolean is = open(state);
        if (is == was) {
            return;
        }
        // Only the client animates; server-side state changes end here after the superclass has
        // stored the new state.
        if (f_58857_ == null || !f_58857_.m_5776_()) {
            return;
        }
        long now = f_58857_.m_46467_();
        // If the door was animating, it continues from its current openness; otherwise it starts
        // fully at the old state, 1.0 if it was open and 0.0 if closed.
        float openness = doorKnown ? doorOpenness(now, 0.0f) : (was ? 1.0f : 0.0f);
        doorKnown = true;
        doorFrom = openness;
        doorOpen = is;
        doorChangedAt = now;
    }

    /** Door openness at the given game time, starting from the block state on first use. */
    public float doorOpenness(long now, float partialTick) {
        // First call initialises from the current block state, so a freshly loaded open wardrobe
        // shows fully open instead of animating.
        if (!doorKnown) {
            doorKnown = true;
            doorOpen = open(m_58900_());
            doorFrom = doorOpen ? 1.0f : 0.0f;
            doorChangedAt = now;
        }
        // Elapsed time includes the partial tick: changed at 100, now 103 and partialTick 0.5
        // gives 3.5 ticks.
        return WardrobeMotion.openness(doorOpen, doorFrom, now - doorChangedAt + partialTick, 10, 9);
    }

    /** {@link #doorOpenness} for the lid. */
    public float lidOpenness(long now, float partialTick) {
        // Unlike the door there is no lazy start, so the lid begins closed at zero until the first
        // event arrives.
        return WardrobeMotion.openness(lidOpen, lidFrom, now - lidChangedAt + partialTick, 8, 7);
    }

    @Override
    public boolean m_7531_(int id, int data) {
        if (id != 1) {
            return super.m_7531_(id, data);
        }
        // Event 1 carries the opener count; only the client animates the lid.
        if (f_58857_ != null && f_58857_.m_5776_()) {
            long now = f_58857_.m_46467_();
            // Any positive opener count means open; only a change of that flag restarts the
            // animation from the current lid openness.
            boolean is = data > 0;
            if (is != lidOpen) {
                lidFrom = lidOpenness(now, 0.0f);
                lidOpen = is;
                lidChangedAt = now;
            }
        }
        // Event 1 is reported handled on both sides, even when only the client acts on it.
        return true;
    }

    // =====================================================================
    //  Sound
    // =====================================================================

    private void playSound(boolean opening) {
        WardrobeContent content = content();
        // Content without a container makes no sound.
        if (f_58857_ == null || !content.container()) {
            return;
        }
        // Sound plays at the block's horizontal centre, 0.4 up, at volume 0.6, with pitch varied
        // between 0.95 and 1.05.
        f_58857_.m_6263_(null, f_58858_.m_123341_() + 0.5, f_58858_.m_123342_() + 0.4, f_58858_.m_123343_() + 0.5,
                WardrobeLoot.sound(content, opening), SoundSource.BLOCKS, 0.6f,
                0.95f + f_58857_.m_213780_().m_188501_() * 0.1f);
    }
}
