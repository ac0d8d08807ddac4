package de.quavero.settlements.runtime.client;

import de.quavero.settlements.runtime.network.RadarSnapshotPayload;

import java.util.concurrent.atomic.AtomicReference;

/** Atomic publication point that keeps the radar snapshot with the highest revision. */
final class RadarSnapshotStore {

  private final AtomicReference<View> current = new AtomicReference<>();

  /** Accepts a snapshot only if its revision is larger than the current one. */
  boolean accept(RadarSnapshotPayload incoming) {
    // Keeps the View built on an earlier pass so select runs only once per accept, even when the
    // compare-and-set retries.
    View published = null;
    while (true) {
      View existing = current.get();
      // An equal revision is rejected, so duplicates are dropped; after clear, any revision is
      // accepted.
      if (existing != null && incoming.revision() <= existing.snapshot().revision()) {
        return false;
      }
      View view = published != null ? published :
          new View(incoming, RadarPresentationModel.select(incoming));
      if (existing == null) {
        if (current.compareAndSet(null, view)) {
          return true;
        }
      } else if (current.compareAndSet(existing, view)) {
        return true;
      }
      published = view;
    }
  }

  RadarSnapshotPayload current() {
    View view = current.get();
    return view == null ? null : view.snapshot();
  }

  View currentView() {
    return current.get();
  }

  void clear() {
    current.set(null);
  }

  /** Snapshot and its selected target, published together. */
  record View(RadarSnapshotPayload snapshot, RadarPresentationModel.Target target) {
  }
}
