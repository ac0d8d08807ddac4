/*
 * Holds one buried-supply search as an immutable record: a center, a hidden target two blocks
 * below it, accepted dig cells in order, and the dig counts at which each of up to four stages
 * closed. The compact constructor rejects any history afterConfirmedDig could not have produced,
 * replaying every dig against the ring of its stage. afterConfirmedDig returns a new record with
 * the dig appended when it lies in the current ring, and closes a stage once the rank's quota is
 * met.
 */
package de.quavero.settlements.runtime.mission;

import de.calsator.world.port201.J17Lists;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

/** Search ring that moves from the center toward a hidden target and shrinks over four stages, each stage closed by enough confirmed digs inside the ring. */
public record BuriedMissionRun(UUID missionId, UUID ownerId, UUID poiId, String dimension, BuriedSupplySearch.Cell center, BuriedSupplySearch.Cell target, List<BuriedSupplySearch.Cell> accepted, List<Integer> stageEnds){
    public static final String TYPE = "BURIED_SUPPLIES";
    /**
     * The radius shrinks by one per closed stage: 5, 4, 3, 2, then 1 after the fourth.
     */
    public static final int INITIAL_RADIUS=5, FINAL_RADIUS=1, STAGES=4;
    /**
     * The target must lie 1 to 3 blocks horizontally from the center, so it stays inside the final
     * ring. Each closed stage holds 3 to 10 digs, the range of digsPerReduction, and an open stage
     * at most 9, since a tenth would have closed it. Example: stageEnds [10, 15] means digs 1–10
     * closed stage one and digs 11–15 closed stage two.
     */
    public BuriedMissionRun{ Objects.requireNonNull(missionId); Objects.requireNonNull(ownerId); Objects.requireNonNull(poiId); Objects.requireNonNull(center); Objects.requireNonNull(target); if(dimension == null || dimension.isBlank() || dimension.length() > 256 || target.y() != center.y() - 2 || !safe(center) || !safe(target)) throw new IllegalArgumentException("invalid buried search identity"); double distance=Math.hypot(target.x()-center.x(), target.z()-center.z()); if(distance < FINAL_RADIUS || distance > 3) throw new IllegalArgumentException("target is not nested in search"); accepted=List.copyOf(accepted); stageEnds=List.copyOf(stageEnds); if(accepted.size()>40 || stageEnds.size()>STAGES || new HashSet<>(accepted).size()!=accepted.size()) throw new IllegalArgumentException("invalid buried dig history"); int previous=0; for(Integer end:stageEnds){ if(end - previous < 3 || end - previous > 10 || end > accepted.size()) throw new IllegalArgumentException("invalid buried refinement boundary"); previous=end;} if(stageEnds.size()==STAGES ? previous != accepted.size() : accepted.size()-previous > 9) throw new IllegalArgumentException("invalid unfinished refinement");
        // When index+1 equals the current stage end the replay moves to the next ring, so each dig
        // is checked against the ring active when it was accepted. Digs must lie between target y
        // and center y and never on the target itself.
        int stage=0; for(int index=0; index<accepted.size(); index++){ var cell=accepted.get(index); if(!safe(cell) || cell.y() < target.y() || cell.y() > center.y() || cell.equals(target) || !ring(center,target,stage).contains(cell.x()+.5,cell.z()+.5)) throw new IllegalArgumentException("dig outside its preceding ring"); if(stage < stageEnds.size() && stageEnds.get(stage)==index+1) stage++; }
    }
    /**
     * The cast to long before abs keeps Integer.MIN_VALUE from staying negative after abs.
     */
    private static boolean safe(BuriedSupplySearch.Cell cell){ return cell!=null && Math.abs((long)cell.x())<=30_000_000L && Math.abs((long)cell.z())<=30_000_000L && cell.y()>=-2048 && cell.y()<=2048; }
    /**
     * Ranks 3, 4 and 5 share the minimum of 3; any other rank, including 0 and negatives, needs
     * 10.
     */
    public static int digsPerReduction(int rank){ return switch(rank){case 1->7; case 2->5; case 3,4,5->3; default->10;}; }
    public BuriedSupplySearch.Ring ring(){ return ring(center,target,stageEnds.size()); }
    /**
     * The ring center moves linearly from the center block's middle toward the target. Example:
     * center (0,0), target (2,0), two stages give p 0.5, ring center (1.5, 0.5) and radius 3.
     */
    private static BuriedSupplySearch.Ring ring(BuriedSupplySearch.Cell center,BuriedSupplySearch.Cell target,int stages){ double p=stages/(double)STAGES; return new BuriedSupplySearch.Ring(center.x()+.5+(target.x()-center.x())*p, center.z()+.5+(target.z()-center.z())*p, INITIAL_RADIUS-(INITIAL_RADIUS-FINAL_RADIUS)*p); }
    /**
     * A rejected dig returns this unchanged. Example: rank 2 with the last stage ending at 10, the
     * 15th dig gives 15 − 10 = 5 ≥ 5, so 15 is appended. Building the new record reruns all
     * validation.
     */
    public BuriedMissionRun afterConfirmedDig(BuriedSupplySearch.Cell cell,int rank){ if(stageEnds.size()==STAGES || cell==null || accepted.contains(cell) || cell.equals(target) || cell.y()<target.y() || cell.y()>center.y() || !ring().contains(cell.x()+.5,cell.z()+.5)) return this; var next=new ArrayList<>(accepted); next.add(cell); var ends=new ArrayList<>(stageEnds); int previous=ends.isEmpty()?0:J17Lists.last(ends); if(next.size()-previous >= digsPerReduction(rank)) ends.add(next.size()); return new BuriedMissionRun(missionId,ownerId,poiId,dimension,center,target,next,ends); } }
