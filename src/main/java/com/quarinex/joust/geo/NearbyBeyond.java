/*
 * Builds the vectorized range source for a nested-loop join whose vector expression is geo_nearby
 * or geo_beyond. create works out which input holds each lat/lon pair and loads the coordinates of
 * every build batch of the right input into a native S2Geo index. It then allocates a VectorRange
 * and creates a finder that writes into that range's probe and build output buffers. Iter adapts
 * the finder to InputRangeIterator: startNextProbe points it at the current left batch, and
 * hasNext/next then pull values from the native side until the finder signals the end. Once create
 * commits, the finder, the index and the child allocator are released only through Iter.close.
 */
package com.quarinex.joust.geo;

import com.quarinex.common.AutoCloseables;
import com.quarinex.common.expression.FunctionCall;
import com.quarinex.common.expression.InputReference;
import com.quarinex.common.expression.LogicalExpression;
import com.quarinex.common.expression.ValueExpressions;
import com.quarinex.exec.record.TypedFieldId;
import com.quarinex.exec.record.VectorAccessible;
import com.quarinex.sabot.op.join.nlje.DualRange;
import com.quarinex.sabot.op.join.nlje.DualRangeFunctionFactory;
import com.quarinex.sabot.op.join.nlje.InputRangeIterator;
import com.quarinex.sabot.op.join.nlje.VectorRange;
import com.google.common.base.Preconditions;

import org.apache.arrow.memory.BufferAllocator;
import org.apache.arrow.vector.Float4Vector;
import org.apache.arrow.vector.complex.FieldIdUtil2;

public class NearbyBeyond implements DualRangeFunctionFactory {

  @Override
  public DualRange create(BufferAllocator allocator, VectorAccessible left, VectorAccessible right,
      int targetOutputSize, int targetGeneratedAtOnce, int[] buildCounts, LogicalExpression vectorExpression)
      throws Exception {

    // The cast assumes the call chosen at planning time; any function name other than the two
    // accepted here gets UnsupportedOperationException.
    final FunctionCall func = (FunctionCall) vectorExpression;
    final boolean nearby;
    if(func.getName().equals("geo_nearby")) {
      nearby = true;
    } else if(func.getName().equals("geo_beyond")) {
      nearby = false;
    } else {
      throw new UnsupportedOperationException();
    }

    final TypedFieldId probeLat;
    final TypedFieldId probeLon;
    final TypedFieldId buildLat;
    final TypedFieldId buildLon;

    // Input ordinal 0 is the left (probe) input. Both branches therefore map probe to left and
    // build to right: geo_nearby(r.lat, r.lon, l.lat, l.lon, d) has ordinals 1,1,0,0, takes the
    // else branch and reads args 2 and 3 from left.
    int firstPair = ((InputReference) func.args.get(0)).getInputOrdinal();
    // input to the join is lat/lon,lat,lon
    if(firstPair == 0) {
      Preconditions.checkArgument(0 == ((InputReference) func.args.get(1)).getInputOrdinal());
      Preconditions.checkArgument(1 == ((InputReference) func.args.get(2)).getInputOrdinal());
      Preconditions.checkArgument(1 == ((InputReference) func.args.get(3)).getInputOrdinal());
      probeLat = FieldIdUtil2.getFieldId(left.getSchema(), ((InputReference) func.args.get(0)).getReference());
      probeLon = FieldIdUtil2.getFieldId(left.getSchema(), ((InputReference) func.args.get(1)).getReference());
      buildLat = FieldIdUtil2.getFieldId(right.getSchema(), ((InputReference) func.args.get(2)).getReference());
      buildLon = FieldIdUtil2.getFieldId(right.getSchema(), ((InputReference) func.args.get(3)).getReference());
    } else {
      // input to join is lat,lon,lat/lon.
      Preconditions.checkArgument(1 == ((InputReference) func.args.get(1)).getInputOrdinal());
      Preconditions.checkArgument(0 == ((InputReference) func.args.get(2)).getInputOrdinal());
      Preconditions.checkArgument(0 == ((InputReference) func.args.get(3)).getInputOrdinal());
      probeLat = FieldIdUtil2.getFieldId(left.getSchema(), ((InputReference) func.args.get(2)).getReference());
      probeLon = FieldIdUtil2.getFieldId(left.getSchema(), ((InputReference) func.args.get(3)).getReference());
      buildLat = FieldIdUtil2.getFieldId(right.getSchema(), ((InputReference) func.args.get(0)).getReference());
      buildLon = FieldIdUtil2.getFieldId(right.getSchema(), ((InputReference) func.args.get(1)).getReference());
    }

    // The distance must arrive as a double literal; any other literal type fails this cast with
    // ClassCastException.
    final ValueExpressions.DoubleExpression distanceInMeters = (ValueExpressions.DoubleExpression) func.args.get(4);


    // Anything added to rbc is closed in reverse order if a step throws before commit. After
    // commit nothing is closed here, and Iter.close releases the finder, index and child allocator.
    try(AutoCloseables.RollbackCloseable rbc = new AutoCloseables.RollbackCloseable()) {
      // The index tracks nulls only for beyond, because S2Geo refuses to create a beyond finder
      // from an index that was not built with trackNulls.
      final S2Geo.Index index = rbc.add(S2Geo.create(!nearby, allocator));

      // One call per build batch, where buildCounts[i] is the record count of batch i; each call
      // reserves memory first, so a large build side can fail here with a resource error.
      for(int i =0; i < buildCounts.length; i++) {
        index.addToIndex(getVector(right, buildLat, i), getVector(right, buildLon, i), buildCounts[i]);
      }

      // initialize internal heap space
      final VectorRange vectorRange = rbc.add(new VectorRange(targetGeneratedAtOnce, targetOutputSize));
      // The finders take raw memory addresses of getProbeOut and getBuildOut, so allocate must run
      // before a finder is created.
      vectorRange.allocate(allocator);
      final S2Geo.Finder finder;
      if(nearby) {
        // targetGeneratedAtOnce, the same value given to VectorRange, is passed on as the finder's
        // maxMatches.
        finder = rbc.add(index.getNearbyFinder(
            getVector(left, probeLat),
            getVector(left, probeLon),
            vectorRange.getProbeOut(),
            vectorRange.getBuildOut(),
            targetGeneratedAtOnce,
            distanceInMeters.getDouble()));
      } else {
        finder = rbc.add(index.getBeyondFinder(
          getVector(left, probeLat),
          getVector(left, probeLon),
          vectorRange.getProbeOut(),
          vectorRange.getBuildOut(),
          targetGeneratedAtOnce,
          distanceInMeters.getDouble()));
      }

      // Registered with rbc so that it is closed if provideIterator throws before commit.
      final BufferAllocator child = rbc.add(allocator.newChildAllocator("geo-indexing", 0, Long.MAX_VALUE));
      final Iter iter = new Iter(index, finder, child);
      vectorRange.provideIterator(iter);


      rbc.commit();
      return vectorRange;
    }
  }

  /**
   * Reads the left vector that is current at call time; the finder keeps this vector object and
   * takes fresh buffer addresses on each init.
   */
  private static Float4Vector getVector(VectorAccessible accessible, TypedFieldId fieldId) {
    return accessible.getValueAccessorById(Float4Vector.class, fieldId.getFieldIds()).getValueVector();
  }

  /**
   * The build side is a multi-batch container, so batchId picks one batch out of its value
   * vectors.
   */
  private static Float4Vector getVector(VectorAccessible accessible, TypedFieldId fieldId, int batchId) {
    return accessible.getValueAccessorById(Float4Vector.class, fieldId.getFieldIds()).getValueVectors()[batchId];
  }

  /**
   * Hands control of the probe loop to the native finder and owns the finder, the index and the
   * allocator for cleanup.
   */
  private static class Iter implements InputRangeIterator {

    private final S2Geo.Index index;
    private final S2Geo.Finder finder;
    private final BufferAllocator child;

    public Iter(S2Geo.Index index, S2Geo.Finder finder, BufferAllocator child) {
      this.index = index;
      this.finder = finder;
      this.child = child;
    }

    @Override
    public void startNextProbe(int probeRecords) {
      // The finder reads the probe vectors' buffer addresses at this point, so it must be called
      // after each new probe batch is loaded and before hasNext or next.
      finder.init(probeRecords);
    }

    @Override
    public boolean hasNext() {
      return finder.hasNext();
    }

    @Override
    public int next() {
      return finder.next();
    }

    @Override
    public void close() throws Exception {
      // The finder is closed before the index it was created from, and the allocator last.
      AutoCloseables.close(finder, index, child);
    }

  }
}
