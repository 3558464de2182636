// Stands in for the Quarinex engine: a range whose matches an iterator writes into two buffers.
package com.quarinex.sabot.op.join.nlje;

import com.quarinex.common.AutoCloseables;

import io.netty.buffer.ArrowBuf;

import org.apache.arrow.memory.BufferAllocator;

public class VectorRange implements DualRange {
  private final int targetGeneratedAtOnce;
  private ArrowBuf probeOut;
  private ArrowBuf buildOut;
  private InputRangeIterator iterator;

  public VectorRange(int targetGeneratedAtOnce, int targetOutputSize) {
    this.targetGeneratedAtOnce = targetGeneratedAtOnce;
  }

  public void allocate(BufferAllocator allocator) {
    probeOut = allocator.buffer(targetGeneratedAtOnce * 2);
    buildOut = allocator.buffer(targetGeneratedAtOnce * 4);
  }

  public void provideIterator(InputRangeIterator iterator) {
    this.iterator = iterator;
  }

  @Override
  public void startNextProbe(int probeRecords) {
    iterator.startNextProbe(probeRecords);
  }

  @Override
  public boolean hasNext() {
    return iterator.hasNext();
  }

  @Override
  public int nextOutput() {
    return iterator.next();
  }

  @Override
  public ArrowBuf getProbeOut() {
    return probeOut;
  }

  @Override
  public ArrowBuf getBuildOut() {
    return buildOut;
  }

  @Override
  public void close() throws Exception {
    AutoCloseables.close(iterator, probeOut, buildOut);
  }
}
