// Stands in for the Quarinex engine: what its nested-loop join drives for each probe batch.
package com.quarinex.sabot.op.join.nlje;

import io.netty.buffer.ArrowBuf;

public interface DualRange extends AutoCloseable {
  void startNextProbe(int probeRecords);

  boolean hasNext();

  // Fills the next output and returns how many matches it holds.
  int nextOutput();

  // A 2-byte probe record index per match.
  ArrowBuf getProbeOut();

  // A 4-byte build id per match, (batch << 16) | record.
  ArrowBuf getBuildOut();
}
