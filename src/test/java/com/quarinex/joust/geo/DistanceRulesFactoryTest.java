/*
 * Checks that DistanceRulesFactory offers exactly one rule in the physical HEP phase under default
 * options, and none in the logical phase or when either the vectorized nested-loop option or the
 * nearby-rewrite option is off. It also checks that the rule moves a GEO_NEARBY conjunct of an
 * inner join out of the join condition and into the join's vector expression. Each rewrite case
 * builds a two-input plan with plan and runs it through GeoJoinExample.plan under default options.
 * geo makes the call, and its sides array picks the left (0) or right (1) input for each
 * coordinate.
 */
package com.quarinex.joust.geo;

import static com.quarinex.exec.GeoJoinExample.GEO_NEARBY;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.quarinex.exec.GeoJoinExample;
import com.quarinex.exec.planner.PlannerPhase;
import com.quarinex.exec.planner.physical.NestedLoopJoinPrel;
import com.quarinex.options.OptionManager;

import java.util.function.Function;

import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.JoinRelType;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.tools.RelBuilder;
import org.junit.Test;

public class DistanceRulesFactoryTest {

  @Test
  public void testRuleOffered() {
    final OptionManager options = new OptionManager();
    assertEquals(1, new DistanceRulesFactory().getRules(PlannerPhase.PHYSICAL_HEP, options).size());
    assertEquals(0, new DistanceRulesFactory().getRules(PlannerPhase.LOGICAL, options).size());
    options.setOption(NestedLoopJoinPrel.VECTORIZED, false);
    assertEquals(0, new DistanceRulesFactory().getRules(PlannerPhase.PHYSICAL_HEP, options).size());
    // Turning VECTORIZED back on means the last assertion fails only because of
    // ENABLE_NEARBY_REWRITE.
    options.setOption(NestedLoopJoinPrel.VECTORIZED, true);
    options.setOption(DistanceRulesFactory.ENABLE_NEARBY_REWRITE, false);
    assertEquals(0, new DistanceRulesFactory().getRules(PlannerPhase.PHYSICAL_HEP, options).size());
  }

  @Test
  public void testRewrite() {
    final RexNode[] geo = new RexNode[2];
    // Each input has three fields (lat, lon, x), so the left x is $2 and the right x is $5. Once
    // the nearby call is taken out, only the two x conjuncts remain in the condition.
    NestedLoopJoinPrel join = plan(JoinRelType.INNER, b -> b.and(b.field(2, 0, "x"),
        geo[0] = geo(b, b.literal(5000.0), 0, 0, 1, 1), b.field(2, 1, "x")));
    assertEquals("AND($2, $5)", join.getCondition().toString());
    assertEquals(geo[0], join.getVectorExpression());

    // With two nearby calls, only the first one moves, even though its build point comes first.
    // The second call stays as the whole condition, not wrapped in an AND.
    join = plan(JoinRelType.INNER, b -> b.and(geo[0] = geo(b, b.literal(5000.0), 1, 1, 0, 0),
        geo[1] = geo(b, b.literal(9000.0), 0, 0, 1, 1)));
    assertEquals(geo[0], join.getVectorExpression());
    assertEquals(geo[1], join.getCondition());
  }

  /**
   * The four cases left alone are a LEFT join, a point whose lat and lon come from different
   * sides, both points from the right side, and a distance that is a field instead of a literal.
   */
  @Test
  public void testLeftAlone() {
    assertFalse(plan(JoinRelType.LEFT, b -> geo(b, b.literal(5000.0), 0, 0, 1, 1)).hasVectorExpression());
    assertFalse(plan(JoinRelType.INNER, b -> geo(b, b.literal(5000.0), 0, 1, 1, 0)).hasVectorExpression());
    assertFalse(plan(JoinRelType.INNER, b -> geo(b, b.literal(5000.0), 1, 1, 1, 1)).hasVectorExpression());
    assertFalse(plan(JoinRelType.INNER, b -> geo(b, b.field(2, 0, "lat"), 0, 0, 1, 1)).hasVectorExpression());
  }

  private static NestedLoopJoinPrel plan(JoinRelType type, Function<RelBuilder, RexNode> condition) {
    final RelBuilder b = GeoJoinExample.builder();
    final RelNode left = b.values(new String[] {"lat", "lon", "x"}, 1.0, 2.0, true).build();
    final RelNode right = b.values(new String[] {"lat", "lon", "x"}, 3.0, 4.0, false).build();
    // Both inputs must be on the builder's stack before condition.apply(b), so that field(2, side,
    // name) can resolve against them.
    b.push(left).push(right);
    // The join starts with a null vector expression, so hasVectorExpression reports whether the
    // rule fired.
    return (NestedLoopJoinPrel) GeoJoinExample.plan(new NestedLoopJoinPrel(left.getCluster(), left.getTraitSet(),
        left, right, condition.apply(b), type, null), new OptionManager());
  }

  // GEO_NEARBY over the lat, lon, lat and lon fields of the given sides.
  private static RexNode geo(RelBuilder b, RexNode meters, int... sides) {
    // sides must hold at least four entries, read in the order lat, lon, lat, lon; the distance in
    // meters is always the last operand.
    return b.call(GEO_NEARBY, b.field(2, sides[0], "lat"), b.field(2, sides[1], "lon"),
        b.field(2, sides[2], "lat"), b.field(2, sides[3], "lon"), meters);
  }
}
