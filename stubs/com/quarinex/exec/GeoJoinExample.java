// Stands in for the Quarinex engine: plays its part around the plug-in, from planning a join on
// GEO_NEARBY or GEO_BEYOND to driving the range that NearbyBeyond makes for it.
package com.quarinex.exec;

import com.quarinex.common.expression.FunctionCall;
import com.quarinex.common.expression.InputReference;
import com.quarinex.common.expression.LogicalExpression;
import com.quarinex.common.expression.ValueExpressions;
import com.quarinex.exec.planner.PlannerPhase;
import com.quarinex.exec.planner.physical.NestedLoopJoinPrel;
import com.quarinex.exec.record.VectorContainer;
import com.quarinex.joust.geo.DistanceRulesFactory;
import com.quarinex.joust.geo.NearbyBeyond;
import com.quarinex.options.OptionManager;
import com.quarinex.sabot.op.join.nlje.DualRange;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.arrow.memory.BufferAllocator;
import org.apache.arrow.memory.RootAllocator;
import org.apache.arrow.vector.FieldVector;
import org.apache.calcite.jdbc.JavaTypeFactoryImpl;
import org.apache.calcite.plan.Contexts;
import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.plan.RelOptUtil;
import org.apache.calcite.plan.hep.HepPlanner;
import org.apache.calcite.plan.hep.HepProgram;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.JoinRelType;
import org.apache.calcite.rex.RexBuilder;
import org.apache.calcite.rex.RexCall;
import org.apache.calcite.rex.RexInputRef;
import org.apache.calcite.rex.RexLiteral;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.sql.SqlFunction;
import org.apache.calcite.sql.SqlFunctionCategory;
import org.apache.calcite.sql.SqlKind;
import org.apache.calcite.sql.type.OperandTypes;
import org.apache.calcite.sql.type.ReturnTypes;
import org.apache.calcite.tools.RelBuilder;

public class GeoJoinExample {
  public static final SqlFunction GEO_NEARBY = geoFunction("GEO_NEARBY");
  public static final SqlFunction GEO_BEYOND = geoFunction("GEO_BEYOND");

  private static final String[] FIELDS = {"name", "lat", "lon"};
  private static final Object[] PROBE = {"Paris", 48.857, 2.352, "London", 51.507, -0.128, "Berlin", 52.52, 13.405};
  // The build side comes in two batches of two places.
  private static final Object[] BUILD = {"Versailles", 48.805, 2.12, "Greenwich", 51.483, -0.008,
      "Potsdam", 52.391, 13.065, "Madrid", 40.417, -3.704};

  public static void main(String[] args) throws Exception {
    run(GEO_NEARBY, 50_000);
    run(GEO_BEYOND, 500_000);
  }

  private static void run(SqlFunction function, double meters) throws Exception {
    final RelBuilder b = builder();
    final RelNode probe = b.values(FIELDS, PROBE).build();
    final RelNode buildInput = b.values(FIELDS, BUILD).build();
    b.push(probe).push(buildInput);
    final RexNode condition = b.and(b.notEquals(b.field(2, 0, "name"), b.field(2, 1, "name")),
        b.call(function, b.field(2, 0, "lat"), b.field(2, 0, "lon"), b.field(2, 1, "lat"), b.field(2, 1, "lon"), b.literal(meters)));
    final RelOptCluster cluster = probe.getCluster();
    final NestedLoopJoinPrel join = new NestedLoopJoinPrel(cluster, cluster.traitSet(), probe, buildInput, condition, JoinRelType.INNER, null);
    final NestedLoopJoinPrel rewritten = (NestedLoopJoinPrel) plan(join, new OptionManager());
    System.out.println("Before:\n" + RelOptUtil.toString(join) + "After:\n" + RelOptUtil.toString(rewritten));

    try(BufferAllocator allocator = new RootAllocator(Long.MAX_VALUE);
        VectorContainer left = new VectorContainer(latLon(allocator, PROBE, 0, 3));
        VectorContainer right = new VectorContainer(latLon(allocator, BUILD, 0, 2), latLon(allocator, BUILD, 2, 4));
        DualRange range = new NearbyBeyond().create(allocator, left, right, 4096, 4096, new int[] {2, 2}, toFunctionCall(rewritten))) {
      for(int[] pair : drive(range, 3)) {
        System.out.println(PROBE[pair[0] * 3] + " ~ " + BUILD[((pair[1] >>> 16) * 2 + (pair[1] & 0xFFFF)) * 3]);
      }
    }
  }

  public static RelBuilder builder() {
    final RelOptCluster cluster = RelOptCluster.create(new HepPlanner(HepProgram.builder().build()), new RexBuilder(new JavaTypeFactoryImpl()));
    return RelBuilder.proto(Contexts.empty()).create(cluster, null);
  }

  // Runs the plug-in's rules for the physical HEP phase over the plan.
  public static RelNode plan(RelNode root, OptionManager options) {
    final HepPlanner planner = new HepPlanner(HepProgram.builder()
        .addRuleCollection(new DistanceRulesFactory().getRules(PlannerPhase.PHYSICAL_HEP, options)).build());
    planner.setRoot(root);
    return planner.findBestExp();
  }

  // The join's vector expression as the engine hands it to the join operator.
  public static LogicalExpression toFunctionCall(NestedLoopJoinPrel join) {
    final RexCall call = (RexCall) join.getVectorExpression();
    final int leftCount = join.getLeft().getRowType().getFieldCount();
    final List<LogicalExpression> args = new ArrayList<>();
    for(RexNode operand : call.getOperands().subList(0, 4)) {
      final int index = ((RexInputRef) operand).getIndex();
      args.add(index < leftCount
          ? new InputReference(0, join.getLeft().getRowType().getFieldNames().get(index))
          : new InputReference(1, join.getRight().getRowType().getFieldNames().get(index - leftCount)));
    }
    args.add(new ValueExpressions.DoubleExpression(((RexLiteral) call.getOperands().get(4)).getValueAs(Double.class)));
    return new FunctionCall(call.getOperator().getName().toLowerCase(Locale.ROOT), args);
  }

  // Drives the range over one probe batch as the engine's join operator does: {probe record, build id} a match.
  public static List<int[]> drive(DualRange range, int probeRecords) {
    final List<int[]> pairs = new ArrayList<>();
    range.startNextProbe(probeRecords);
    while(range.hasNext()) {
      final int count = range.nextOutput();
      for(int i = 0; i < count; i++) {
        pairs.add(new int[] {range.getProbeOut().getShort(i * 2), range.getBuildOut().getInt(i * 4)});
      }
    }
    return pairs;
  }

  private static FieldVector[] latLon(BufferAllocator allocator, Object[] places, int from, int to) {
    final Float[] lat = new Float[to - from];
    final Float[] lon = new Float[to - from];
    for(int i = from; i < to; i++) {
      lat[i - from] = ((Double) places[i * 3 + 1]).floatValue();
      lon[i - from] = ((Double) places[i * 3 + 2]).floatValue();
    }
    return new FieldVector[] {VectorContainer.floats(allocator, "lat", lat), VectorContainer.floats(allocator, "lon", lon)};
  }

  private static SqlFunction geoFunction(String name) {
    return new SqlFunction(name, SqlKind.OTHER_FUNCTION, ReturnTypes.BOOLEAN, null, OperandTypes.VARIADIC,
        SqlFunctionCategory.USER_DEFINED_FUNCTION);
  }
}
