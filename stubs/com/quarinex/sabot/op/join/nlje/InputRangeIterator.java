// Stands in for the Quarinex engine: writes the matches of one probe batch, output by output.
package com.quarinex.sabot.op.join.nlje;

public interface InputRangeIterator extends AutoCloseable {
  void startNextProbe(int probeRecords);

  boolean hasNext();

  // Returns how many matches this output holds.
  int next();
}
