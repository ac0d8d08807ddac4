package de.calsator.stadtbild.haus;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.LadderBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Der Durchgang: in Wohnhäusern werden je Stockwerk abgeschnittene, überdachte Bodenflächen mit der
 *  größten begehbaren Fläche verbunden, indem höchstens zwei Möbelblöcke auf dem billigsten Weg
 *  entfernt werden. */
final class Durchgang {

	/** Abschaltbar mit -Db7.durchgang=false. */
	static final boolean AN = !"false".equals(System.getProperty("b7.durchgang"));

	/** Die Wohnhäuser, in denen Durchgänge geöffnet werden. */
	private static final Pattern HAUS = Pattern.compile(
			"(altbau|stadthaus|wohnhaus|siedlungshaus)");
	/** Gewollte Hindernisse, die stehen bleiben. */
	private static final Pattern GEWOLLT = Pattern.compile(
			"(barrier|barrikade|barricade|fence|zaun|sandbag|sandsack|rubble|schutt|debris"
			+ "|pile|barbed|stacheldraht|wire|hesco|boarded|bretter|gate|collapsed|fallen|cobweb|spinnennetz)");
	/** Möbel, die Beute enthalten können; ihr Entfernen kostet mehr. */
	private static final Pattern BEUTE = Pattern.compile(
			"(cabinet|drawer|wardrobe|fridge|freezer|safe|crate"
			+ "|chest|shelf|locker|cupboard|dresser|kommode|schrank|regal|bin$|toolbox"
			+ "|weapon|ammo|luggage|suitcase|box$|_box|desk|counter|cabinetry|sink|stove|oven)");
	/** Kleiderschränke. */
	private static final Pattern SCHRANK = Pattern.compile(
			"(wardrobe|yi_gui|kleiderschrank)");

	private Durchgang() {}

	/**
	 * Neighbour offsets in x (DA) and z (DD), in order: z - 1, x + 1, z + 1, x - 1.
	 */
	private static final int[] DA = { 0, 1, 0, -1 };
	private static final int[] DD = { -1, 0, 1, 0 };

	private static boolean luft(BlockState z) { return z == null || z.m_60795_(); }

	/** Untere und obere Kante der Kollisionsform je Zustand; {-1, -1} ohne Kollision. */
	private static final Map<BlockState, double[]> KOLL = new ConcurrentHashMap<>();

	private static double[] koll(BlockState z) {
		return KOLL.computeIfAbsent(z, s -> {
			try {
				VoxelShape f = s.m_60812_(EmptyBlockGetter.INSTANCE, BlockPos.f_121853_);
				// A shape with no collision gives {-1, -1}, which frei reads as free. If the
				// lookup throws, the state counts as a full cube, {0, 1}.
				return f.m_83281_() ? new double[] { -1, -1 }
						: new double[] { f.m_83288_(Direction.Axis.Y),
								f.m_83297_(Direction.Axis.Y) };
			} catch (RuntimeException best) { return new double[] { 0, 1 }; }
		});
	}

	/** Türen, Falltüren und Zauntore gelten als begehbar. */
	private static boolean tuerArtig(BlockState z) {
		Block b = z.m_60734_();
		return b instanceof DoorBlock
				|| b instanceof TrapDoorBlock
				|| b instanceof FenceGateBlock;
	}

	private static boolean frei(BlockState z) {
		return luft(z) || tuerArtig(z) || koll(z)[0] < 0;
	}

	/** Begehbar als Boden: frei oder flach (bis etwa 9/16 hoch) und kein gewolltes Hindernis. */
	private static boolean niedrig(BlockState z) {
		if (frei(z)) return true;
		// 0.562501 is 9/16 (0.5625) plus a small margin, so a top edge at exactly 9/16 still
		// counts as low.
		return koll(z)[1] <= 0.562501 && !GEWOLLT.matcher(Ordnung.name(z)).find();
	}

	/** Möbelstück: nicht frei, kein voller Block, keine Treppe oder Leiter; aus anderen Mods oder
	 *  Bett, Truhe, Fass, Kessel. */
	private static boolean moebel(Puffer p, BlockState z) {
		if (frei(z) || p.b7$voll(z)) return false;
		Block b = z.m_60734_();
		if (b instanceof StairBlock
				|| b instanceof LadderBlock) return false;
		String n = Ordnung.name(z);
		return !n.startsWith("minecraft:") || n.endsWith("_bed")
				|| n.contains("chest") || n.contains("barrel") || n.contains("cauldron");
	}

	/**
	 * 1 << 20 is 1048576, far above the path limit of 4.
	 */
	private static final int UNENDLICH = 1 << 20;

	/** Kosten, das Möbelstück an dieser Stelle zu entfernen: 0 ohne Möbel, 1 oder 3 (Beute),
	 *  {@link #UNENDLICH} für markierte, eigene, gewollte oder mehrteilige Blöcke. */
	private static int kosten(Puffer p, int x, int y, int z) {
		BlockState v = p.holen(x, y, z);
		if (!moebel(p, v)) return 0;
		// Cells with a b7marke are never removed.
		if (p.b7marke(x, y, z) != 0) return UNENDLICH;
		String n = Ordnung.name(v);
		// Without a colon, indexOf gives -1, so kurz is the whole name.
		String kurz = n.substring(n.indexOf(':') + 1);
		if (n.isEmpty() || n.startsWith("b7_behelf:") || n.startsWith("b7_aufzug:") || n.startsWith("b7_power:")
				|| GEWOLLT.matcher(kurz).find()) return UNENDLICH;
		// Mehrteilige Blöcke bleiben unangetastet.
		for (Property<?> pr : v.m_61147_()) {
			String pn = pr.m_61708_();
			if (pn.equals("part") || pn.equals("teil") || pn.equals("haelfte")) return UNENDLICH;
		}
		// Ein Schrank zwischen zwei Wänden bleibt stehen.
		if (SCHRANK.matcher(kurz).find() && wandluecke(p, x, y, z)) return UNENDLICH;
		return BEUTE.matcher(kurz).find() ? 3 : 1;
	}

	/** Steht hier ein voller Block? */
	private static boolean wand(Puffer p, int x, int y, int z) {
		BlockState v = p.holen(x, y, z);
		return v != null && p.b7$voll(v);
	}

	/** Steht die Stelle zwischen zwei gegenüberliegenden Wänden? */
	private static boolean wandluecke(Puffer p, int x, int y, int z) {
		return (wand(p, x + 1, y, z) && wand(p, x - 1, y, z))
				|| (wand(p, x, y, z + 1) && wand(p, x, y, z - 1));
	}

	/** Trägt die Stelle? Auf Höhe 0 gilt auch ein fehlender Block als tragend. */
	private static boolean tragend(Puffer p, int x, int y, int z) {
		BlockState b = p.holen(x, y, z);
		// This reads as (y == 0 && b == null) ? true : !frei(b). A missing block at any other
		// height counts as free, so it does not support.
		return y == 0 && b == null ? true : !frei(b);
	}

	/** Steht ab zwei Blöcken über der Stelle noch etwas (bis Höhe 30)? */
	private static boolean dach(Puffer p, int x, int y, int z) {
		// The roof check always ends below 30, whatever y is.
		for (int y2 = y + 2; y2 < 30; y2++) if (!luft(p.holen(x, y2, z))) return true;
		return false;
	}

	/** Öffnet in einem Wohnhaus-Grundstück je Stockwerk Durchgänge zu abgeschnittenen Flächen. */
	static void plot(Puffer p, Map<String, Integer> tally) {
		if (!HAUS.matcher(p.b7$art()).find()) return;
		// Cells are indexed z * A + x. gelegt counts removed blocks across all levels; work stops
		// once it reaches 4, though a last pair can take it to 5.
		int A = p.b7$A(), D = p.b7$D(), n = A * D, gelegt = 0;
		BlockState luft = Blocks.f_50016_.m_49966_();
		// Covers levels -5 to 27, skipping height 0.
		for (int y = -5; y < 28 && gelegt < 4; y++) {
			if (y == 0) continue;
			boolean[] traegt = new boolean[n], weich = new boolean[n];
			int[] kostenJeZelle = new int[n];
			int best = 0;
			for (int z = 0; z < D; z++) for (int x = 0; x < A; x++) {
				if (!tragend(p, x, y - 1, z)) continue;
				BlockState u = p.holen(x, y, z), o = p.holen(x, y + 1, z);
				boolean uM = moebel(p, u), oM = moebel(p, o);
				boolean traegt0 = niedrig(u) && frei(o);      // frei begehbar
				boolean weich0 = (niedrig(u) || uM) && (frei(o) || oM); // begehbar nach Entfernen von Möbeln
				int k = z * A + x;
				traegt[k] = traegt0; weich[k] = weich0;
				// Cost is kept only for cells that become walkable after removal. The sum of both
				// blocks is capped at UNENDLICH, so one unremovable part blocks the whole cell.
				if (weich0 && !traegt0) kostenJeZelle[k] = Math.min(UNENDLICH,
						(!niedrig(u) && uM ? kosten(p, x, y, z) : 0)
						+ (!frei(o) && oM ? kosten(p, x, y + 1, z) : 0));
				if (traegt0) best++;
			}
			// A level with fewer than 6 freely walkable cells is skipped.
			if (best < 6) continue; // zu wenig begehbare Fläche
			// Zusammenhängende begehbare Flächen suchen.
			int[] gebiet = new int[n];
			ArrayList<int[]> gebiete = new ArrayList<>(); // {Fläche, überdachte Felder}
			int gebiete2 = 0;
			ArrayDeque<Integer> sch = new ArrayDeque<>();
			// Areas are numbered from 1, with 0 meaning unassigned. Area z0 keeps its {size,
			// roofed} at gebiete index z0 - 1.
			for (int z0 = 0; z0 < n; z0++) {
				if (!traegt[z0] || gebiet[z0] != 0) continue;
				gebiete2++;
				int a = 0, geh = 0;
				gebiet[z0] = gebiete2;
				sch.add(z0);
				while (!sch.isEmpty()) {
					int z = sch.poll(); a++;
					if (dach(p, z % A, y, z / A)) geh++;
					for (int i = 0; i < 4; i++) {
						int xx = z % A + DA[i], zz = z / A + DD[i];
						if (xx < 0 || zz < 0 || xx >= A || zz >= D) continue;
						int k = zz * A + xx;
						if (traegt[k] && gebiet[k] == 0) { gebiet[k] = gebiete2; sch.add(k); }
					}
				}
				gebiete.add(new int[] { a, geh });
			}
			if (gebiete2 < 2) continue; // nichts abgeschnitten
			// Größte Fläche als Ausgang; 0-1-Breitensuche der Entfernungskosten von ihr aus.
			int btr = 1;
			// The largest area wins. On equal size, the lower number stays.
			for (int z0 = 2; z0 <= gebiete2; z0++)
				if (gebiete.get(z0 - 1)[0] > gebiete.get(btr - 1)[0]) btr = z0;
			int[] dist = new int[n], vg = new int[n];
			Arrays.fill(dist, UNENDLICH);
			Arrays.fill(vg, -1);
			ArrayDeque<Integer> deq = new ArrayDeque<>();
			// Costs can be 1 or 3, not only 0 and 1, so a cell may be queued again when a cheaper
			// route appears. dist is final only once the deque is empty.
			for (int z0 = 0; z0 < n; z0++) if (gebiet[z0] == btr) { dist[z0] = 0; deq.add(z0); }
			while (!deq.isEmpty()) {
				int z = deq.pollFirst();
				for (int i = 0; i < 4; i++) {
					int xx = z % A + DA[i], zz = z / A + DD[i];
					if (xx < 0 || zz < 0 || xx >= A || zz >= D) continue;
					int k = zz * A + xx;
					if (!weich[k]) continue;
					int sk = traegt[k] ? 0 : kostenJeZelle[k];
					if (sk >= UNENDLICH) continue;
					if (dist[z] + sk < dist[k]) {
						dist[k] = dist[z] + sk; vg[k] = z;
						if (sk == 0) deq.addFirst(k); else deq.addLast(k);
					}
				}
			}
			for (int z0 = 1; z0 <= gebiete2 && gelegt < 4; z0++) {
				if (z0 == btr) continue;
				int[] g = gebiete.get(z0 - 1);
				// An area needs at least 3 cells and at least one roofed cell.
				if (g[0] < 3 || g[1] == 0) continue; // zu klein oder nicht überdacht
				int ziel = -1; // billigstes Feld der Fläche
				for (int z = 0; z < n; z++)
					if (gebiet[z] == z0 && (ziel < 0 || dist[z] < dist[ziel])) ziel = z;
				// A path may cost at most 4. One loot block plus one plain block (3 + 1) passes;
				// two loot blocks (6) do not.
				if (ziel < 0 || dist[ziel] == 0 || dist[ziel] > 4) continue;
				ArrayList<int[]> kandidaten = new ArrayList<>();
				// Walks predecessors back from the target until the exit area is reached. A vg of
				// -1 ends the walk.
				for (int z = ziel; z >= 0 && gebiet[z] != btr; z = vg[z]) {
					if (traegt[z]) continue; // schon begehbar
					int x = z % A, zz = z / A;
					if (!niedrig(p.holen(x, y, zz))) kandidaten.add(new int[] { x, y, zz });
					if (!frei(p.holen(x, y + 1, zz))) kandidaten.add(new int[] { x, y + 1, zz });
				}
				// Höchstens zwei Blöcke je Durchgang.
				if (kandidaten.isEmpty() || kandidaten.size() > 2) continue;
				for (int[] pos : kandidaten) {
					BlockState zustand = p.holen(pos[0], pos[1], pos[2]);
					for (Property<?> pr : zustand.m_61147_()) {
						if (!pr.m_61708_().equals("half")) continue;
						// Die andere Hälfte eines zweiteiligen Blocks mit entfernen.
						String h = String.valueOf(zustand.m_61143_(pr));
						// A half of "lower" or "bottom" means the partner is above, otherwise it
						// is below. The partner is removed only if it is the same block and not at
						// height 0.
						int yh = ("lower".equals(h) || "bottom".equals(h)) ? pos[1] + 1 : pos[1] - 1;
						BlockState nb = p.holen(pos[0], yh, pos[2]);
						if (nb != null && nb.m_60734_() == zustand.m_60734_() && yh != 0)
							p.setzen(pos[0], yh, pos[2], luft);
					}
					p.setzen(pos[0], pos[1], pos[2], luft);
					tally.merge("durchgang", 1, Integer::sum);
				}
				gelegt += kandidaten.size();
				// Die angeschlossene Fläche gehört nun zum Ausgang.
				for (int z = 0; z < n; z++) if (gebiet[z] == z0) gebiet[z] = btr;
			}
		}
	}
}
