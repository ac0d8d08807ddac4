package de.calsator.leistung;

import net.minecraft.util.Util;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * Bruecke zu Spiel und Loader: buendelt die Aufrufe, die von der Spielversion abhaengen.
 */
final class LastBruecke {

    private LastBruecke() {}

    /** Laeuft das Spiel als Klient? */
    @SuppressWarnings("null")
    static boolean klient() { return FMLEnvironment.dist.isClient(); }

    /** Der laufende Server, sofern es einen gibt. */
    @SuppressWarnings("null")
    static net.minecraft.server.MinecraftServer server() { return ServerLifecycleHooks.getCurrentServer(); }

    /** Der Hintergrund-Pool des Spiels. */
    static Object hintergrundPool() { return Util.backgroundExecutor().service(); }

    /** Der Konfigurationsordner. */
    @SuppressWarnings("null")
    static java.nio.file.Path konfigOrdner() { return FMLPaths.CONFIGDIR.get(); }

    /** Liest eine komprimierte NBT-Datei. */
    static net.minecraft.nbt.CompoundTag nbtLesen(java.nio.file.Path pfad) throws java.io.IOException {
        // unlimitedHeap puts no size cap on the tag being read.
        return net.minecraft.nbt.NbtIo.readCompressed(pfad, net.minecraft.nbt.NbtAccounter.unlimitedHeap());
    }

    /** Schreibt eine komprimierte NBT-Datei. */
    @SuppressWarnings("null")
    static void nbtSchreiben(net.minecraft.nbt.CompoundTag tag, java.nio.file.Path pfad) throws java.io.IOException {
        net.minecraft.nbt.NbtIo.writeCompressed(tag, pfad);
    }

    /** Schreibt NBT unkomprimiert in eine Ausgabe. */
    static void nbtRoh(net.minecraft.nbt.CompoundTag tag, java.io.DataOutput ausgabe) throws java.io.IOException {
        net.minecraft.nbt.NbtIo.write(tag, ausgabe);
    }

    /** Liest unkomprimiertes NBT aus Bytes. */
    static net.minecraft.nbt.CompoundTag nbtAusBytes(byte[] bytes) throws java.io.IOException {
        // Counterpart to nbtRoh: expects plain, uncompressed NBT bytes.
        return net.minecraft.nbt.NbtIo.read(new java.io.DataInputStream(new java.io.ByteArrayInputStream(bytes)), net.minecraft.nbt.NbtAccounter.unlimitedHeap());
    }

    /** Die Datenversion dieser Spielversion. */
    static int datenversion() { return 5023; }

    /** Beliebige Kennung. */
    static Object kennung(String namespace, String pfad) {
        // Returned as Object, so callers must cast to the identifier type.
        return net.minecraft.resources.Identifier.fromNamespaceAndPath(namespace, pfad);
    }

    /** Stufe der Kopflampe eines Gegenstands, 0 ohne Lampe. */
    static int lampe(net.minecraft.world.item.ItemStack stack) {
        var benutzerdaten = stack.get(net.minecraft.core.component.DataComponents.CUSTOM_DATA);
        // Missing custom data, a missing key or a non-integer value all yield 0.
        return benutzerdaten != null && benutzerdaten.contains("b7_kopflampe")
                ? benutzerdaten.copyTag().getIntOr("b7_kopflampe", 0) : 0;
    }

    /** Setzt die Stufe der Kopflampe; 0 oder weniger entfernt sie. */
    static void lampe(net.minecraft.world.item.ItemStack stack, int lvl) {
        net.minecraft.world.item.component.CustomData.update(
                net.minecraft.core.component.DataComponents.CUSTOM_DATA, stack, tag -> {
                    // Zero or negative removes the key instead of storing a level, so a read
                    // afterwards returns 0.
                    if (lvl > 0) tag.putInt("b7_kopflampe", lvl); else tag.remove("b7_kopflampe");
                });
    }
}
