// Stand-in for net.minecraft.world.level.block.entity.SignBlockEntity (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

/** A sign: front and back text, and whether it is waxed. */
public class SignBlockEntity extends BlockEntity {
    /**
     * Unlike the game's sign, this stub neither saves nor loads either side's text or the wax
     * flag, and its setters send no block update.
     */
    private SignText frontText = new SignText();
    private SignText backText = new SignText();
    private boolean isWaxed;

    public SignBlockEntity(BlockPos pos, BlockState state) {
        this(BlockEntityType.SIGN, pos, state);
    }

    public SignBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public SignText getFrontText() { return frontText; }
    public SignText m_277142_() { return frontText; }
    public SignText getBackText() { return backText; }
    public SignText m_277159_() { return backText; }
    public SignText getText(boolean front) { return front ? frontText : backText; }
    public SignText m_277157_(boolean front) { return getText(front); }

    public boolean setText(SignText text, boolean front) {
        if (front) frontText = text; else backText = text;
        setChanged();
        return true;
    }
    public boolean m_276956_(SignText text, boolean front) { return setText(text, front); }

    public boolean isWaxed() { return isWaxed; }
    public boolean m_277118_() { return isWaxed; }
    public boolean setWaxed(boolean waxed) {
        if (isWaxed == waxed) return false;
        isWaxed = waxed;
        setChanged();
        return true;
    }
}
