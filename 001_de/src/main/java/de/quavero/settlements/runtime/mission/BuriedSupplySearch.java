/*
 * Tracks a dig search as an immutable value. The search ring starts at the initial centre with
 * initialRadius. After each full stage of digsPerStage accepted digs, the ring moves linearly
 * toward the target and shrinks toward finalRadius. afterDig returns a new instance with the dig
 * appended, or this instance when the dig is refused. The constructor revalidates the whole
 * history, so every stored dig lies inside the ring of the stage in which it was accepted.
 */
package de.quavero.settlements.runtime.mission;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

/** Deterministic dig search whose ring narrows toward the buried target as digs are accepted. */
public record BuriedSupplySearch(UUID questId,UUID ownerId,String dimension,Cell target,int initialCenterX,int initialCenterZ,int initialRadius,int finalRadius,int refinementStages,int digsPerStage,int minimumDigY,int maximumDigY,List<Cell>acceptedDigs){public static final int MAX_ACCEPTED_DIGS=128;

/**
 * The target's horizontal separation from the initial centre must be at least 1 and at most
 * initialRadius minus finalRadius, so each later ring lies within the previous one. For example,
 * centre (0,0), target (3,4), radii 8 and 2 give a separation of 5, which is at most 6 and passes.
 * The stage count times digs per stage is computed as a long before the 128 limit is checked. Dig
 * i is checked against the ring that applied before it was accepted.
 */
public BuriedSupplySearch{Objects.requireNonNull(questId,"questId");Objects.requireNonNull(ownerId,"ownerId");Objects.requireNonNull(target,"target");if(dimension==null||dimension.isBlank()||dimension.length()>256)throw new IllegalArgumentException("invalid dimension");checkHorizontal(initialCenterX);checkHorizontal(initialCenterZ);if(finalRadius<1||initialRadius<=finalRadius||initialRadius>32||refinementStages<1||refinementStages>16||digsPerStage<1||digsPerStage>MAX_ACCEPTED_DIGS||(long)refinementStages*digsPerStage>MAX_ACCEPTED_DIGS||minimumDigY<-2048||maximumDigY>2048||maximumDigY<minimumDigY||maximumDigY-minimumDigY>8||target.y()<minimumDigY||target.y()>maximumDigY)throw new IllegalArgumentException("unbounded or invalid search geometry");double separation=Math.hypot(target.x()-initialCenterX,target.z()-initialCenterZ);if(separation<1d||separation>initialRadius-finalRadius)throw new IllegalArgumentException("target needs an off-centre, nested search envelope");acceptedDigs=List.copyOf(acceptedDigs);if(acceptedDigs.size()>refinementStages*digsPerStage||new HashSet<>(acceptedDigs).size()!=acceptedDigs.size())throw new IllegalArgumentException("duplicate or excessive dig history");for(int i=0;i<acceptedDigs.size();i++){Cell cell=acceptedDigs.get(i);Ring ring=ringAt(i,target,initialCenterX,initialCenterZ,initialRadius,finalRadius,refinementStages,digsPerStage);if(cell.equals(target)||cell.y()<minimumDigY||cell.y()>maximumDigY||!ring.contains(cell.x()+0.5,cell.z()+0.5))throw new IllegalArgumentException("dig history is inconsistent with its search stage");}}
public Ring ring(){return ringAt(acceptedDigs.size(),target,initialCenterX,initialCenterZ,initialRadius,finalRadius,refinementStages,digsPerStage);}
/**
 * Completed stages are capped at refinementStages. For example, with 3 digs per stage, 7 accepted
 * digs give stage 2.
 */
public int stage(){return Math.min(refinementStages,acceptedDigs.size()/digsPerStage);}
/**
 * Returns this unchanged for an uncommitted break, an inactive objective, a wrong quest, player or
 * dimension, a duplicate, the target cell, an out-of-range height, or a cell outside the current
 * ring. No dig is accepted once the final stage is reached, which caps the history at stages times
 * digs per stage.
 */
public BuriedSupplySearch afterDig(Dig event){Objects.requireNonNull(event,"event");if(!event.committedOriginalSoilBreak()||!event.activeOwnedObjective()||!questId.equals(event.questId())||!ownerId.equals(event.playerId())||!dimension.equals(event.dimension())||stage()==refinementStages||acceptedDigs.contains(event.cell())||event.cell().equals(target)||event.cell().y()<minimumDigY||event.cell().y()>maximumDigY||!ring().contains(event.cell().x()+0.5,event.cell().z()+0.5))return this;ArrayList<Cell>next=new ArrayList<>(acceptedDigs);next.add(event.cell());return new BuriedSupplySearch(questId,ownerId,dimension,target,initialCenterX,initialCenterZ,initialRadius,finalRadius,refinementStages,digsPerStage,minimumDigY,maximumDigY,next);}
/**
 * The fraction is completed stages over stages, using integer division of accepted digs. For
 * example, centre (0,0), target (3,4), radii 8 and 2, 2 stages of 3 digs, and 4 accepted digs give
 * a fraction of 0.5. That yields a ring centred at (2.0, 2.5) with radius 5. The +0.5 places the
 * centre in the middle of a block.
 */
private static Ring ringAt(int accepted,Cell target,int centerX,int centerZ,int initialRadius,int finalRadius,int stages,int digsPerStage){double fraction=Math.min(stages,accepted/digsPerStage)/(double)stages;return new Ring(centerX+0.5+(target.x()-centerX)*fraction,centerZ+0.5+(target.z()-centerZ)*fraction,initialRadius-(initialRadius-finalRadius)*fraction);}
private static void checkHorizontal(int value){if(value<-30_000_000||value>30_000_000)throw new IllegalArgumentException("coordinate outside supported world bounds");}
public record Cell(int x,int y,int z){public Cell{checkHorizontal(x);checkHorizontal(z);if(y<-2048||y>2048)throw new IllegalArgumentException("invalid vertical coordinate");}}
/**
 * The radius must lie in (0, 32]. contains allows 1e-9 of slack at the edge. Callers pass a cell
 * plus 0.5, so the block's centre is tested.
 */
public record Ring(double centerX,double centerZ,double radius){public Ring{if(!Double.isFinite(centerX)||!Double.isFinite(centerZ)||!Double.isFinite(radius)||radius<=0||radius>32)throw new IllegalArgumentException("invalid ring");}public boolean contains(double x,double z){return Double.isFinite(x)&&Double.isFinite(z)&&Math.hypot(x-centerX,z-centerZ)<=radius+1.0E-9;}}
/** A single dig reported to afterDig. */
public record Dig(UUID questId,UUID playerId,String dimension,Cell cell,boolean committedOriginalSoilBreak,boolean activeOwnedObjective){public Dig{Objects.requireNonNull(questId,"questId");Objects.requireNonNull(playerId,"playerId");Objects.requireNonNull(dimension,"dimension");Objects.requireNonNull(cell,"cell");}}
}
