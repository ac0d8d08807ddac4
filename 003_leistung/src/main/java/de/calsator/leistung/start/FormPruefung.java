/*
 * Checks every registered block that implements FormPruefling, state by state, by comparing the
 * shape it delivers now with the shape computed while Formen.umgehen is set. Blocks that opt in
 * also have their collision shape compared, both with an empty context and without one.
 * Deviations, errors and identical objects are counted, and a single BEISPIELE limit caps the
 * warnings across all three kinds. The result is logged as one report line that ends with
 * Formen.bericht() and is also returned.
 */
package de.calsator.leistung.start;

import de.calsator.leistung.B7Leistung;

import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.BooleanOp;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Selbstprüfung des {@link Formen}-Zwischenspeichers: vergleicht für jeden Zustand jedes
 * {@link FormPruefling} die gelieferte Form – und auf Wunsch die Kollisionsform – mit der
 * ursprünglichen Berechnung, die bei gesetztem {@link Formen#umgehen} greift.
 */
public final class FormPruefung {

    /** Begrenzt die Warnungen im Log. */
    private static final int BEISPIELE = 10;

    private FormPruefung() {}

    /** Prüft alle registrierten Blöcke, liefert den Bericht. */
    public static synchronized String pruefe() {
        // Started before the registry walk, so the reported duration covers every state checked.
        final long start = System.nanoTime();
        int bloecke = 0;
        int zustaende = 0;
        int formAbweichungen = 0;
        int kollisionGeprueft = 0;
        int kollisionAbweichungen = 0;
        int fehler = 0;
        // Counted whether or not the shapes deviate. Because gleich accepts identical objects,
        // these states never count as form deviations.
        int sogarSelbesObjekt = 0;
        // Shared by form warnings, collision warnings and errors, and incremented even past the
        // limit, so the post-increment lets exactly ten warnings through: 0 to 9 log, and at 10
        // the test fails.
        int gemeldet = 0;
        for (final Block block : BuiltInRegistries.BLOCK) {
            // Blocks without the interface are skipped and do not count toward bloecke.
            if (!(block instanceof FormPruefling pruefling)) continue;
            bloecke++;
            final boolean kollisionPruefen = pruefling.b7leistung$kollisionPruefen();
            for (final BlockState zustand : block.getStateDefinition().getPossibleStates()) {
                zustaende++;
                try {
                    // Taken before the flag is set, so this is the normal path. The empty getter
                    // and the origin give every state the same neutral surroundings.
                    final VoxelShape jetzt = zustand.getShape(EmptyBlockGetter.INSTANCE, BlockPos.ZERO);
                    final VoxelShape original;
                    // The inner finally clears the flag even if the original computation throws.
                    // The outer catch then counts that case as an error.
                    Formen.umgehen = true;
                    try {
                        original = pruefling.b7leistung$formOriginal(zustand);
                    } finally {
                        Formen.umgehen = false;
                    }
                    if (jetzt == original) sogarSelbesObjekt++;
                    if (!gleich(jetzt, original)) {
                        formAbweichungen++;
                        if (gemeldet++ < BEISPIELE) {
                            B7Leistung.LOGGER.warn(
                                    "B7LEISTUNG Formprüfung: Form weicht ab bei {}: jetzt {} / original {}",
                                    zustand, jetzt.toAabbs(), original.toAabbs());
                        }
                    }
                    // The collision check is per block, so kollisionGeprueft counts states of
                    // opted-in blocks only.
                    if (!kollisionPruefen) continue;
                    kollisionGeprueft++;
                    final VoxelShape kollisionJetzt = zustand.getCollisionShape(
                            EmptyBlockGetter.INSTANCE, BlockPos.ZERO, CollisionContext.empty());
                    // The overload without a context is compared as well, so both ways of asking
                    // must match.
                    final VoxelShape kontextlos = zustand.getCollisionShape(
                            EmptyBlockGetter.INSTANCE, BlockPos.ZERO);
                    final VoxelShape kollisionOriginal;
                    Formen.umgehen = true;
                    try {
                        kollisionOriginal = zustand.getCollisionShape(
                                EmptyBlockGetter.INSTANCE, BlockPos.ZERO, CollisionContext.empty());
                    } finally {
                        Formen.umgehen = false;
                    }
                    // One deviation is counted if either variant differs, but the warning shows
                    // only the context variant.
                    if (!(gleich(kollisionJetzt, kollisionOriginal)
                            && gleich(kontextlos, kollisionOriginal))) {
                        kollisionAbweichungen++;
                        if (gemeldet++ < BEISPIELE) {
                            B7Leistung.LOGGER.warn(
                                    "B7LEISTUNG Formprüfung: Kollision weicht ab bei {}: jetzt {} / original {}",
                                    zustand, kollisionJetzt.toAabbs(), kollisionOriginal.toAabbs());
                        }
                    }
                } catch (RuntimeException ausnahme) {
                    // A runtime exception from any step ends only this state, and the loop
                    // continues with the next one.
                    fehler++;
                    if (gemeldet++ < BEISPIELE) {
                        B7Leistung.LOGGER.warn("B7LEISTUNG Formprüfung: Fehler bei {}", zustand, ausnahme);
                    }
                }
            }
        }
        // Locale.ROOT keeps the decimal point fixed, so 1_500_000_000 ns prints as "1.5 s".
        final String bericht = String.format(Locale.ROOT,
                "%d Blöcke, %d Zustände: %d Form-Abweichungen, %d Kollisions-Abweichungen "
                        + "(von %d), %d Fehler; %d davon sogar dasselbe Objekt; %.1f s. "
                        + "Zwischenspeicher: %s",
                bloecke, zustaende, formAbweichungen, kollisionAbweichungen, kollisionGeprueft,
                fehler, sogarSelbesObjekt, (System.nanoTime() - start) / 1e9, Formen.bericht());
        B7Leistung.LOGGER.info("B7LEISTUNG Formprüfung: {}", bericht);
        return bericht;
    }

    /** Gleich, wenn dasselbe Objekt oder deckungsgleich mit denselben Quadern. */
    static boolean gleich(VoxelShape a, VoxelShape b) {
        // NOT_SAME is non-empty wherever exactly one shape covers space, so "empty" means the same
        // volume. The box lists must also match in order, so a full cube stored as one box differs
        // from the same cube stored as two halves.
        return a == b || (!Shapes.joinIsNotEmpty(a, b, BooleanOp.NOT_SAME)
                && a.toAabbs().equals(b.toAabbs()));
    }
}
