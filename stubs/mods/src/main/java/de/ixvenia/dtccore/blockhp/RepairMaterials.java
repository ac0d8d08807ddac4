// Stand-in for de.ixvenia.dtccore.blockhp.RepairMaterials (outside code that cannot be had here); members as the pack calls them.
package de.ixvenia.dtccore.blockhp;

import java.util.Objects;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.state.BlockState;

/** What repairs a block: one unit of its repair material restores a share of its HP. */
public final class RepairMaterials {
    /** The item one repair step consumes and the HP it restores. */
    public record Requirement(Item displayItem, int repairHp) {}

    private RepairMaterials() {}

    /** One unit restores {@code percentPerUnit} percent of the profile's HP (at least 1). */
    public static Requirement forBlock(BlockState state, BlockHpProfile profile, int percentPerUnit) {
        Objects.requireNonNull(profile, "profile");
        int hp = Math.max(1, (int) ((long) profile.maxHp() * Math.max(0, percentPerUnit) / 100L));
        return new Requirement(item(profile.material()), hp);
    }

    private static Item item(BlockMaterial material) {
        return switch (material) {
            case WOOD, REINFORCED_WOOD, DOOR_WOOD, GENERIC -> Items.f_42647_;
            case DOOR_METAL, METAL -> Items.f_42416_;
            case STONE -> Items.f_42594_;
            case GLASS -> Items.f_41904_;
        };
    }
}
