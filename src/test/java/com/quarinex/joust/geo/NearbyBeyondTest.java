/*
 * Runs NearbyBeyond's ranges over real Arrow float vectors: one probe batch of four points against
 * a build side of two batches of three. The emitted pairs are compared with a haversine
 * computation done here at 50 km. create builds the FunctionCall the join operator receives, made
 * of four InputReferences and a meters literal. join drives one probe batch through
 * GeoJoinExample.drive, and pairs turns each match into a sorted "probe:buildId" string, so output
 * order never matters. JUnit makes a new instance for each test, so each test gets fresh vectors
 * from its own allocator.
 */
package com.quarinex.joust.geo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.quarinex.common.AutoCloseables;
import com.quarinex.common.exceptions.UserException;
import com.quarinex.common.expression.FunctionCall;
import com.quarinex.common.expression.InputReference;
import com.quarinex.common.expression.LogicalExpression;
import com.quarinex.common.expression.ValueExpressions;
import com.quarinex.exec.GeoJoinExample;
import com.quarinex.exec.record.VectorContainer;
import com.quarinex.sabot.op.join.nlje.DualRange;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.arrow.memory.BufferAllocator;
import org.apache.arrow.memory.RootAllocator;
import org.apache.arrow.vector.FieldVector;
import org.apache.arrow.vector.Float4Vector;
import org.junit.After;
import org.junit.Test;

public class NearbyBeyondTest {
  /**
   * Fifty kilometres, used both as the call's literal and as the threshold in expected.
   */
  private static final double METERS = 50_000;
  // Paris, London, Berlin, a null latitude
  private static final Float[][] PROBE = {{48.857f, 51.507f, 52.52f, null}, {2.352f, -0.128f, 13.405f, 2f}};
  // Versailles, Greenwich, a null longitude; then Potsdam, Boulogne, Madrid
  private static final Float[][][] BUILD = {{{48.805f, 51.483f, 10f}, {2.12f, -0.008f, null}},
      {{52.391f, 48.84f, 40.417f}, {13.065f, 2.24f, -3.704f}}};

  private final BufferAllocator allocator = new RootAllocator(Long.MAX_VALUE);
  private final Float4Vector probeLat = VectorContainer.floats(allocator, "lat", PROBE[0]);
  private final Float4Vector probeLon = VectorContainer.floats(allocator, "lon", PROBE[1]);
  /**
   * The probe side is a single batch; in every batch, field 0 is lat and field 1 is lon.
   */
  private final VectorContainer probe = new VectorContainer(new FieldVector[] {probeLat, probeLon});
  private final VectorContainer build = new VectorContainer(batch(BUILD[0]), batch(BUILD[1]));

  @After
  public void tearDown() throws Exception {
    // The containers are closed before the allocator, because closing a RootAllocator that still
    // has buffers outstanding throws.
    AutoCloseables.close(probe, build, allocator);
  }

  @Test
  public void testNearby() throws Exception {
    // Ordinals 0, 0, 1, 1 take the first point from the probe side and the second from the build
    // side. 4096 per output is far more than the 24 possible pairs.
    assertEquals(expected(true), join("geo_nearby", 4096, 0, 0, 1, 1));
  }

  @Test
  public void testBeyond() throws Exception {
    assertEquals(expected(false), join("geo_beyond", 4096, 0, 0, 1, 1));
  }

  @Test
  public void testArguments() throws Exception {
    // Swapping which point is given first yields the same pairs, still reported as probe record
    // and build id.
    assertEquals(expected(true), join("geo_nearby", 4096, 1, 1, 0, 0));
    // A point whose lat and lon come from different inputs is rejected, and a function name other
    // than geo_nearby or geo_beyond is unsupported.
    assertThrows(IllegalArgumentException.class, () -> join("geo_nearby", 4096, 0, 1, 1, 0));
    assertThrows(UnsupportedOperationException.class, () -> join("geo_within", 4096, 0, 0, 1, 1));
  }

  @Test
  public void testOutputsAndProbeBatches() throws Exception {
    // Allowing two matches per output forces several outputs, but drive keeps calling until
    // hasNext is false, so the set of pairs is unchanged.
    assertEquals(expected(false), join("geo_beyond", 2, 0, 0, 1, 1));
    try(DualRange range = create("geo_nearby", 4096, 0, 0, 1, 1)) {
      GeoJoinExample.drive(range, 4);
      // After the probe batch is exhausted, asking for another output throws.
      assertThrows(IllegalArgumentException.class, range::nextOutput);
      // Paris becomes Berlin, which is near Potsdam alone.
      probeLat.set(0, 52.52f);
      // The probe vector is changed in place and startNextProbe(1) reads only record 0, so the
      // range reuses its index for a new probe batch. Potsdam is batch 1, record 0, so its id is
      // (1 << 16) | 0 = 65536.
      probeLon.set(0, 13.405f);
      assertEquals(List.of("0:65536"), pairs(GeoJoinExample.drive(range, 1)));
    }
  }

  @Test
  public void testS2GeoRefusals() throws Exception {
    // A 64-byte allocator is too small to index four points, which must surface as a
    // UserException. A beyond finder with null arguments is refused with IllegalArgumentException.
    try(BufferAllocator small = new RootAllocator(64); S2Geo.Index index = S2Geo.create(false, small)) {
      assertThrows(UserException.class, () -> index.addToIndex(probeLat, probeLon, 4));
      assertThrows(IllegalArgumentException.class, () -> index.getBeyondFinder(probeLat, probeLon, null, null, 1, METERS));
    }
  }

  private DualRange create(String name, int atOnce, int... ordinals) throws Exception {
    final List<LogicalExpression> args = new ArrayList<>();
    // Even positions name lat and odd positions name lon, and each ordinal picks input 0 (probe)
    // or 1 (build).
    for(int i = 0; i < 4; i++) {
      args.add(new InputReference(ordinals[i], i % 2 == 0 ? "lat" : "lon"));
    }
    args.add(new ValueExpressions.DoubleExpression(METERS));
    // buildCounts {3, 3} gives the record count of each build batch, matching BUILD.
    return new NearbyBeyond().create(allocator, probe, build, 4096, atOnce, new int[] {3, 3}, new FunctionCall(name, args));
  }

  private List<String> join(String name, int atOnce, int... ordinals) throws Exception {
    try(DualRange range = create(name, atOnce, ordinals)) {
      return pairs(GeoJoinExample.drive(range, 4));
    }
  }

  private static List<String> pairs(List<int[]> matches) {
    final List<String> pairs = new ArrayList<>();
    // m[0] is the probe record and m[1] is the build id as written by the range.
    matches.forEach(m -> pairs.add(m[0] + ":" + m[1]));
    Collections.sort(pairs);
    return pairs;
  }

  // The pairs with no null coordinate whose great-circle distance is within (or beyond) METERS.
  private static List<String> expected(boolean nearby) {
    final List<String> pairs = new ArrayList<>();
    // Walks all 4 x 2 x 3 = 24 combinations. The null checks drop the probe with a null latitude
    // and the build record with a null longitude from both the nearby and the beyond lists.
    for(int p = 0; p < 4; p++) {
      for(int b = 0; b < 2; b++) {
        for(int r = 0; r < 3; r++) {
          final Float[][] at = BUILD[b];
          if(PROBE[0][p] != null && PROBE[1][p] != null && at[0][r] != null && at[1][r] != null
              && (distance(PROBE[0][p], PROBE[1][p], at[0][r], at[1][r]) <= METERS) == nearby) {
            // The build id packs the batch into the high 16 bits; for example, batch 1, record 2
            // gives 65538.
            pairs.add(p + ":" + ((b << 16) | r));
          }
        }
      }
    }
    Collections.sort(pairs);
    return pairs;
  }

  private static double distance(double lat1, double lon1, double lat2, double lon2) {
    // Haversine: h = sin²(Δlat/2) + cos(lat1) cos(lat2) sin²(Δlon/2), with every angle converted
    // from degrees to radians.
    final double h = Math.pow(Math.sin(Math.toRadians(lat2 - lat1) / 2), 2)
        + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(Math.toRadians(lon2 - lon1) / 2), 2);
    // The distance is 2R·asin(√h), with an Earth radius R of 6,371,010 m, so the result is in
    // meters and can be compared with METERS.
    return 2 * 6371010 * Math.asin(Math.sqrt(h));
  }

  private FieldVector[] batch(Float[][] latLon) {
    // The vectors are named lat and lon to match the references that create builds.
    return new FieldVector[] {VectorContainer.floats(allocator, "lat", latLon[0]), VectorContainer.floats(allocator, "lon", latLon[1])};
  }
}
