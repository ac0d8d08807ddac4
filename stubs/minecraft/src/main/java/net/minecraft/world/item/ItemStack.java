// Stand-in for net.minecraft.world.item.ItemStack (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.item;

import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ItemLike;

/** An item, a count, an optional tag, a damage value and an optional custom name. */
public final class ItemStack {
    /** EMPTY */
    public static final ItemStack f_41583_ = new ItemStack((ItemLike) null, 0);
    /** CODEC: item id, count and optional tag, as {@link #m_41739_} writes them */
    public static final Codec<ItemStack> f_41582_ = RecordCodecBuilder.create(instance -> instance.group(
            BuiltInRegistries.f_257033_.m_194605_().fieldOf("id").forGetter(ItemStack::m_41720_),
            Codec.INT.fieldOf("Count").forGetter(ItemStack::m_41613_),
            CompoundTag.f_128325_.optionalFieldOf("tag").forGetter(stack -> Optional.ofNullable(stack.m_41783_())))
            .apply(instance, (item, count, tag) -> {
                // The codec carries only the stub's own tag, so a damage value or custom name is
                // lost through it. Loading from it also leaves a "Damage" key in the tag without
                // setting the damage. In the game both live in the tag and survive the codec.
                ItemStack stack = new ItemStack(item, count);
                tag.ifPresent(stack::m_41751_);
                return stack;
            }));

    private final Item item;
    private int count;
    private int damage;
    private CompoundTag tag;
    private Component customName;

    public ItemStack(ItemLike item) {
        this(item, 1);
    }

    public ItemStack(ItemLike item, int count) {
        this.item = item == null ? null : item.m_5456_();
        this.count = count;
    }

    /** isEmpty */
    public boolean m_41619_() {
        // An air item with a positive count counts as not empty here, while the game also treats a
        // stack of air as empty.
        return this == f_41583_ || item == null || count <= 0;
    }

    public boolean isEmpty() {
        return m_41619_();
    }

    /** getItem: the empty stack reports no item */
    public Item m_41720_() {
        // The empty stack gives null here, where the game gives the air item, so callers that
        // compare or call through the result can meet null.
        return m_41619_() ? null : item;
    }

    public Item getItem() {
        return m_41720_();
    }

    /** is(Item) */
    public boolean m_150930_(Item other) {
        return !m_41619_() && item == other;
    }

    /** is(TagKey): the item is in the tag */
    public boolean is(net.minecraft.tags.TagKey<Item> tag) {
        return !m_41619_() && BuiltInRegistries.f_257033_.wrapAsHolder(item).is(tag);
    }

    /** getCount */
    public int m_41613_() {
        return m_41619_() ? 0 : count;
    }

    public int getCount() {
        return m_41613_();
    }

    /** setCount */
    public void m_41764_(int count) {
        if (this != f_41583_) {
            this.count = count;
        }
    }

    /** grow */
    public void m_41769_(int amount) {
        m_41764_(count + amount);
    }

    /** shrink */
    public void m_41774_(int amount) {
        m_41764_(count - amount);
    }

    /** split: takes up to amount off this stack */
    public ItemStack m_41620_(int amount) {
        int taken = Math.min(amount, m_41613_());
        ItemStack part = m_255036_(taken);
        m_41774_(taken);
        return part;
    }

    /** copy */
    public ItemStack m_41777_() {
        if (m_41619_()) {
            return f_41583_;
        }
        ItemStack copy = new ItemStack(item, count);
        copy.damage = damage;
        copy.tag = tag == null ? null : tag.m_6426_();
        copy.customName = customName;
        return copy;
    }

    /** copyWithCount */
    public ItemStack m_255036_(int count) {
        if (m_41619_()) {
            return f_41583_;
        }
        ItemStack copy = m_41777_();
        copy.m_41764_(count);
        return copy;
    }

    /** getMaxStackSize */
    public int m_41741_() {
        return m_41619_() ? 64 : item.m_41459_();
    }

    /** isStackable */
    public boolean m_41753_() {
        return m_41741_() > 1 && (!m_41763_() || !m_41768_());
    }

    /** isDamageableItem */
    public boolean m_41763_() {
        return !m_41619_() && item.m_41462_() > 0;
    }

    /** isDamaged */
    public boolean m_41768_() {
        return m_41763_() && damage > 0;
    }

    /** getDamageValue */
    public int m_41773_() {
        return damage;
    }

    /** setDamageValue */
    public void m_41721_(int damage) {
        this.damage = Math.max(0, damage);
    }

    /** getMaxDamage */
    public int m_41776_() {
        return m_41619_() ? 0 : item.m_41462_();
    }

    /** hurtAndBreak: adds damage; when it reaches the maximum the stack breaks, the callback runs and the stack empties */
    public <T extends LivingEntity> void m_41622_(int amount, T entity, Consumer<T> onBroken) {
        // Neither creative mode nor Unbreaking is checked here. The game skips damage for players
        // in creative mode and may cancel it through Unbreaking.
        if (!m_41763_() || amount <= 0) {
            return;
        }
        m_41721_(damage + amount);
        if (damage >= m_41776_()) {
            onBroken.accept(entity);
            m_41774_(1);
            damage = 0;
        }
    }

    /** useOn: on the server through the loader, which captures and may take back the blocks the item sets */
    public net.minecraft.world.InteractionResult m_41661_(net.minecraft.world.item.context.UseOnContext context) {
        if (m_41619_()) {
            return net.minecraft.world.InteractionResult.PASS;
        }
        return context.m_43725_().m_5776_() ? item.m_6225_(context)
                : net.minecraft.world.level.GameplayHooks.get().placeItemIntoWorld(context);
    }

    /** use */
    public net.minecraft.world.InteractionResultHolder<ItemStack> m_41682_(net.minecraft.world.level.Level level,
            net.minecraft.world.entity.player.Player player, net.minecraft.world.InteractionHand hand) {
        return item.m_7203_(level, player, hand);
    }

    /** getUseDuration */
    public int m_41779_() {
        return m_41619_() ? 0 : item.m_8105_(this);
    }

    public java.util.List<Component> m_41651_(net.minecraft.world.entity.player.Player player, TooltipFlag flag) {
        return getTooltipLines(player, flag);
    }

    /** getTooltipLines: the hover name; items add no further lines */
    public java.util.List<Component> getTooltipLines(net.minecraft.world.entity.player.Player player, TooltipFlag flag) {
        java.util.List<Component> lines = new java.util.ArrayList<>();
        lines.add(m_41786_());
        return lines;
    }

    /** isItemEnabled: every item of the stand-in is enabled */
    public boolean m_246617_(net.minecraft.world.flag.FeatureFlagSet enabledFeatures) {
        return m_41619_() || item.m_245993_(enabledFeatures);
    }

    /** getTooltipImage: items show no tooltip image */
    public java.util.Optional<net.minecraft.world.inventory.tooltip.TooltipComponent> m_150921_() {
        return java.util.Optional.empty();
    }

    /** isEnchanted: no enchantments are modelled */
    public boolean m_41793_() {
        return false;
    }

    /** getTag */
    public CompoundTag m_41783_() {
        // The damage and the custom name are kept outside this tag here, so neither shows in it.
        // In the game the tag holds them as "Damage" and "display.Name".
        return tag;
    }

    /** get(component): the newer component view; only the custom data (the tag) is known here */
    @SuppressWarnings("unchecked")
    public <T> T get(net.minecraft.core.component.DataComponentType<T> type) {
        if (type == net.minecraft.core.component.DataComponents.CUSTOM_DATA && tag != null) {
            return (T) net.minecraft.world.item.component.CustomData.of(tag);
        }
        return null;
    }

    /** getOrCreateTag */
    public CompoundTag m_41784_() {
        if (tag == null) {
            tag = new CompoundTag();
        }
        return tag;
    }

    /** setTag */
    public void m_41751_(CompoundTag tag) {
        this.tag = tag;
    }

    /** getTagElement */
    public CompoundTag m_41737_(String key) {
        return tag != null && tag.m_128441_(key) && tag.m_128423_(key) instanceof CompoundTag element ? element : null;
    }

    /** addTagElement */
    public void m_41700_(String key, Tag element) {
        if (tag == null) {
            tag = new CompoundTag();
        }
        tag.m_128365_(key, element);
    }

    /** removeTagKey */
    public void m_41749_(String key) {
        if (tag != null && tag.m_128441_(key)) {
            tag.m_128473_(key);
            if (tag.m_128456_()) {
                tag = null;
            }
        }
    }

    /** getHoverName: the custom name, else the item's translation key */
    public Component m_41786_() {
        if (customName != null) {
            return customName;
        }
        return Component.m_237115_(m_41619_() ? "block.minecraft.air" : item.m_5524_());
    }

    /** setHoverName */
    public ItemStack m_41714_(Component name) {
        this.customName = name;
        return this;
    }

    /** hasCustomHoverName */
    public boolean m_41788_() {
        return customName != null;
    }

    /** save: "id", "Count" and, when there is one, "tag" (the damage goes into the tag as "Damage") */
    public CompoundTag m_41739_(CompoundTag out) {
        out.m_128359_("id", m_41619_() ? "minecraft:air" : Item.idOf(item));
        out.m_128344_("Count", (byte) m_41613_());
        CompoundTag saved = tag == null ? null : tag.m_6426_();
        if (damage > 0) {
            if (saved == null) {
                saved = new CompoundTag();
            }
            saved.m_128405_("Damage", damage);
        }
        if (customName != null) {
            if (saved == null) {
                saved = new CompoundTag();
            }
            CompoundTag display = saved.m_128469_("display");
            display.m_128359_("Name", Component.Serializer.m_130703_(customName));
            saved.m_128365_("display", display);
        }
        if (saved != null) {
            out.m_128365_("tag", saved);
        }
        return out;
    }

    /** of: the stack a saved tag describes; empty for an unknown item */
    public static ItemStack m_41712_(CompoundTag saved) {
        ResourceLocation id = ResourceLocation.m_135820_(saved.m_128461_("id"));
        Item item = id == null ? null : BuiltInRegistries.f_257033_.m_7745_(id);
        if (item == null) {
            return f_41583_;
        }
        ItemStack stack = new ItemStack(item, saved.m_128445_("Count"));
        if (saved.m_128441_("tag")) {
            CompoundTag tag = saved.m_128469_("tag").m_6426_();
            if (tag.m_128441_("Damage")) {
                stack.damage = Math.max(0, tag.m_128451_("Damage"));
                tag.m_128473_("Damage");
            }
            if (tag.m_128441_("display")) {
                CompoundTag display = tag.m_128469_("display");
                if (display.m_128441_("Name")) {
                    stack.customName = Component.Serializer.m_130701_(display.m_128461_("Name"));
                    display.m_128473_("Name");
                }
                if (display.m_128456_()) {
                    tag.m_128473_("display");
                }
            }
            stack.tag = tag.m_128456_() ? null : tag;
        }
        return stack;
    }

    /** isSameItemSameTags */
    public static boolean m_150942_(ItemStack a, ItemStack b) {
        if (a.m_41619_() || b.m_41619_()) {
            return a.m_41619_() && b.m_41619_();
        }
        return a.item == b.item && a.damage == b.damage && Objects.equals(a.tag, b.tag)
                && Objects.equals(a.customName, b.customName);
    }

    /** matches: same item, tags and count */
    public static boolean m_41728_(ItemStack a, ItemStack b) {
        return m_150942_(a, b) && a.m_41613_() == b.m_41613_();
    }

    @Override
    public String toString() {
        return m_41613_() + " " + (m_41619_() ? "air" : item);
    }
}
