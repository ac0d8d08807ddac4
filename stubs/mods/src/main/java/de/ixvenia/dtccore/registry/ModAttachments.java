// Stand-in for de.ixvenia.dtccore.registry.ModAttachments (outside code that cannot be had here); members as the pack calls them.
package de.ixvenia.dtccore.registry;

import de.ixvenia.dtccore.blockhp.ChunkDamageData;
import de.ixvenia.dtccore.port201.Attachments;

/** The core's data attachments. */
public final class ModAttachments {
    /** Block damage of a chunk. */
    public static final Attachments.Type<ChunkDamageData> BLOCK_DAMAGE =
            new Attachments.Type<>("b7_core:block_damage", ChunkDamageData::new);

    private ModAttachments() {}
}
