// Stand-in for a garage door block of the b7_furniture mod (outside code that cannot be had here), as b7_overgrowth's
// garage door mixin sets and reads it: one block per colour, one state per slat of a door column.
package de.ixvenia.dtcfurniture.block;

import java.util.Locale;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;

/** A slat of a garage door column: its facing, whether it is open or powered, the top or a middle slat, the lowest
 * slat, its dents and where the column stands in the door. */
public class GarageDoorBlock extends Block {
    public enum Part implements StringRepresentable {
        TOP, MIDDLE;

        public String m_7912_() { return name().toLowerCase(Locale.ROOT); }
    }

    public enum Damage implements StringRepresentable {
        INTACT, LIGHT, MEDIUM, HEAVY;

        public String m_7912_() { return name().toLowerCase(Locale.ROOT); }
    }

    public enum Column implements StringRepresentable {
        SINGLE, LEFT, MIDDLE, RIGHT;

        public String m_7912_() { return name().toLowerCase(Locale.ROOT); }
    }

    public static final EnumProperty<Part> PART = EnumProperty.create("part", Part.class);
    public static final BooleanProperty BOTTOM = BooleanProperty.create("bottom");
    public static final EnumProperty<Damage> DAMAGE = EnumProperty.create("damage", Damage.class);
    public static final EnumProperty<Column> COLUMN = EnumProperty.create("column", Column.class);

    public GarageDoorBlock(Block.Properties properties) {
        super(properties);
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(BlockStateProperties.HORIZONTAL_FACING, BlockStateProperties.OPEN, BlockStateProperties.POWERED,
                PART, BOTTOM, DAMAGE, COLUMN);
    }
}
