package de.calsator.leistung.mixin.server;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import de.calsator.leistung.server.ErnteIndex;
import de.ixvenia.dtccore.harvest.NaturalHarvestData;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Ernte-Daten: {@code find}/{@code record}/{@code consume} suchen ab 16 Zellen (oder sobald ein
 * Index besteht) über einen {@link ErnteIndex}, der als {@code @Unique}-Feld an der Klasse hängt.
 * Neue Daten entstehen über {@code ErnteIndex.vertraulich}; der Konstruktor überspringt für solche
 * Listen seine Prüfschleife.
 */
@Mixin(NaturalHarvestData.class)
public abstract class ErnteDatenMixin {

    @Shadow @Final private List<NaturalHarvestData.Cell> cells;

    /**
     * Built lazily from cells on first indexed use; instances created by record and consume get
     * theirs set directly. Being volatile, a written index is visible to other threads.
     */
    @Unique private volatile ErnteIndex b7leistung$index;

    @Unique
    private ErnteIndex b7leistung$index() {
        ErnteIndex hinweis = this.b7leistung$index;
        // If two threads arrive here together, each may build an index, and the last write stays.
        if (hinweis == null) hinweis = this.b7leistung$index = ErnteIndex.aus(this.cells);
        return hinweis;
    }

    /** {@code find} — geaendert nur das Auffinden. */
    @Inject(method="find", at=@At("HEAD"), cancellable=true, require=0)
    private void b7leistung$finde(final long position, final CallbackInfoReturnable<NaturalHarvestData.Cell> rueckgabe) {
        final List<NaturalHarvestData.Cell> liste = this.cells;
        // Below 16 cells with no index yet, returning without a value lets the original find run.
        // Once an index exists, it is used at any size.
        if (liste.size() < 16 && this.b7leistung$index == null) return;  // kleine Liste: lineare Suche — Original nehmen
        final int platz = this.b7leistung$index().platz(liste, position);
        // A negative platz means the position is absent.
        rueckgabe.setReturnValue(platz < 0 ? null : liste.get(platz));
    }

    /** {@code record} — neue Zelle anhaengen und den Index mitfuehren; ab 1024 Zellen das Original. */
    @Inject(method="record", at=@At("HEAD"), cancellable=true, require=0)
    private void b7leistung$merke(
        final long position, final String state,
        final CallbackInfoReturnable<NaturalHarvestData> rueckgabe
    ) {
        final List<NaturalHarvestData.Cell> liste = this.cells;
        final int n = liste.size();
        // At 1024 cells or more, the original record runs.
        if (n >= 1024) return;

        ErnteIndex index = this.b7leistung$index;
        boolean enthalten;
        if (index == null && n < 16) {
            enthalten = false;  // kleine Liste ohne Index: linear suchen
            for (int i = 0; i < n; i++) if (liste.get(i).position() == position) { enthalten = true; break; }
        } else {
            index = this.b7leistung$index();
            enthalten = index.platz(liste, position) >= 0;
        }
        // The position is already recorded, so the same instance comes back and nothing is copied.
        if (enthalten) { rueckgabe.setReturnValue((NaturalHarvestData) (Object) this); return; }

        final NaturalHarvestData.Cell neu = new NaturalHarvestData.Cell(position, state, false);
        // Sized n + 1 so the copy leaves the last slot free. For example, n = 20 gives 21 slots:
        // cells at 0 to 19 and the new one at 20.
        final Object[] feld = liste.toArray(new Object[n + 1]);
        feld[n] = neu;
        final List<NaturalHarvestData.Cell> liste1 = b7leistung$liste(feld);
        final NaturalHarvestData erlesen = ErnteIndex.vertraulich(liste1);
        ((ErnteDatenMixin) (Object) erlesen).b7leistung$index = index == null
            ? ErnteIndex.aus(liste1) : ErnteIndex.nachAnhang(index, liste, liste1);
        ErnteIndex.AKTIV.einmal();
        rueckgabe.setReturnValue(erlesen);
    }

    /**
     * {@code consume} — die gefundene, noch nicht verbrauchte Zelle wird in einer neuen Liste als
     * {@code spent} ersetzt; sonst bleibt es bei {@code this}.
     */
    @Inject(method="consume", at=@At("HEAD"), cancellable=true, require=0)
    private void b7leistung$verbrauche(final long position, final CallbackInfoReturnable<NaturalHarvestData> rueckgabe) {
        final List<NaturalHarvestData.Cell> liste = this.cells;
        if (liste.size() < 16 && this.b7leistung$index == null) return;  // kleine Liste: Original nehmen
        final ErnteIndex index = this.b7leistung$index();
        final int platz = index.platz(liste, position);
        final NaturalHarvestData.Cell alt = platz < 0 ? null : liste.get(platz);
        // If the position is absent or the cell is already spent, the same instance is returned
        // unchanged.
        if (alt == null || alt.spent()) { rueckgabe.setReturnValue((NaturalHarvestData) (Object) this); return; }

        // A copy of the same length, so the old list and this instance are not changed.
        final Object[] feld = liste.toArray();
        // The replacement keeps position and state; only spent becomes true.
        feld[platz] = new NaturalHarvestData.Cell(position, alt.state(), true);
        final List<NaturalHarvestData.Cell> liste1 = b7leistung$liste(feld);
        final NaturalHarvestData erlesen = ErnteIndex.vertraulich(liste1);
        ((ErnteDatenMixin) (Object) erlesen).b7leistung$index = ErnteIndex.nachErsatz(index, liste, liste1);
        ErnteIndex.AKTIV.einmal();
        rueckgabe.setReturnValue(erlesen);
    }

    /** Unveraenderliche Liste aus dem Feld. */
    @Unique
    private static List<NaturalHarvestData.Cell> b7leistung$liste(final Object[] c) {
        // List.of gives an unmodifiable list and rejects null elements, so every cell must be
        // non-null.
        return (List<NaturalHarvestData.Cell>) (List<?>) List.of(c);
    }

    /** Die Iteration im Konstruktor entfaellt fuer Listen, die {@link ErnteIndex#vertraut} kennt. */
    @WrapOperation(method="<init>", at=@At(value="INVOKE", target="Ljava/util/List;iterator()Ljava/util/Iterator;"), require=0)
    private Iterator<?> b7leistung$pruefung(final List<?> liste, final Operation<Iterator<?>> original) {
        // This wraps every List.iterator call in the constructor. For lists that vertraut accepts,
        // the empty iterator runs the loop zero times; all other lists iterate as usual.
        return ErnteIndex.vertraut(liste) ? Collections.<Object>emptyIterator() : original.call(liste);
    }
}
