// Stand-in for net.minecraft.util.datafix.DataFixers (outside code that cannot be had here): the game's data fixer; the game's own fixes are engine data not present here, so data passes unchanged.
package net.minecraft.util.datafix;

import com.mojang.datafixers.DataFixer;
import com.mojang.serialization.Dynamic;

public class DataFixers {
    private static final DataFixer DATA_FIXER = new DataFixer() {
        @Override
        public <T> Dynamic<T> update(String type, Dynamic<T> input, int version, int newVersion) {
            // The game's fixer instead rewrites older data through its schemas.
            return input;
        }
    };

    private DataFixers() {
    }

    public static DataFixer m_14512_() {
        return DATA_FIXER;
    }
}
