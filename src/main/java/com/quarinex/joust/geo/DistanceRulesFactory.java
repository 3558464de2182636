/*
 * Supplies a Calcite planner rule that, in the physical heuristic phase, moves one geo distance
 * predicate out of an inner nested-loop join's condition and into the join's vector expression.
 * getRules offers the rule only when the native geo library loaded, the phase is PHYSICAL_HEP, and
 * both the vectorized nested-loop option and this file's option are on. The rule splits the join
 * condition into conjuncts and picks the first GEO_NEARBY or GEO_BEYOND call whose first two
 * operands come from one join input, whose next two come from the other, and whose fifth is a
 * literal. It then copies the join, with the other conjuncts as the condition and that call as the
 * vector expression.
 */
package com.quarinex.joust.geo;

import com.quarinex.exec.planner.PlannerPhase;
import com.quarinex.exec.planner.RulesFactory;
import com.quarinex.exec.planner.physical.NestedLoopJoinPrel;
import com.quarinex.options.OptionManager;
import com.quarinex.options.Options;
import com.quarinex.options.TypeValidators;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.calcite.plan.RelOptRule;
import org.apache.calcite.plan.RelOptRuleCall;
import org.apache.calcite.plan.RelOptUtil;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.Join;
import org.apache.calcite.rel.core.JoinRelType;
import org.apache.calcite.rex.RexCall;
import org.apache.calcite.rex.RexInputRef;
import org.apache.calcite.rex.RexLiteral;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.rex.RexUtil;

@Options
public class DistanceRulesFactory implements RulesFactory {

  /**
   * Defaults to true, so the rewrite runs unless it is switched off; it is a second gate on top of
   * NestedLoopJoinPrel.VECTORIZED.
   */
  public static final TypeValidators.BooleanValidator ENABLE_NEARBY_REWRITE = new TypeValidators.BooleanValidator("planner.geo.distance.vectorize", true);

  /**
   * The rule keeps no state, so one instance serves every call to getRules.
   */
  private static final RelOptRule VECTORIZE_GEO = new VectorizeGeo();

  @Override
  public Collection<RelOptRule> getRules(PlannerPhase phase, OptionManager options) {

    // Checking isLoaded first means the rule is never offered when the native library failed to
    // load, since S2Geo.create would then throw at execution time.
    if(S2Geo.isLoaded() && phase == PlannerPhase.PHYSICAL_HEP && options.getOption(NestedLoopJoinPrel.VECTORIZED) && options.getOption(ENABLE_NEARBY_REWRITE)) {
      return Collections.singleton(VECTORIZE_GEO);
    } else {
      return Collections.emptyList();
    }
  }

  private static final class VectorizeGeo extends RelOptRule {
    private VectorizeGeo() {
      // Matches any NestedLoopJoinPrel whatever its inputs are; all filtering happens in onMatch.
      super(operand(NestedLoopJoinPrel.class, any()), "VectorizeGeoOps");
    }

    @Override
    public void onMatch(RelOptRuleCall call) {
      final NestedLoopJoinPrel nlj = call.rel(0);
      if(nlj.getJoinType() != JoinRelType.INNER) {
        return;
      }

      // A join that already has a vector expression is skipped, and that includes the join this
      // rule itself produces.
      if(nlj.hasVectorExpression()) {
        return;
      }

      final RexNode condition = nlj.getCondition();
      // Flattening merges nested ANDs first, so conjunctions returns every top-level conjunct; for
      // example, a AND (b AND c) yields [a, b, c].
      final List<RexNode> exprs = RelOptUtil.conjunctions(RexUtil.flatten(nlj.getCluster().getRexBuilder(), condition));
      final List<RexNode> newExprs = new ArrayList<>();
      RexNode vectorExpression = null;
      for(RexNode expr : exprs) {
        // Only the first qualifying geo call is taken; any later geo calls stay in the residual
        // condition.
        if(vectorExpression == null && checkExpression(expr, nlj)) {
          vectorExpression = expr;
          continue;
        }
        newExprs.add(expr);
      }

      if(vectorExpression == null) {
        return;
      }
      // With nullOnEmpty false, an empty newExprs composes to TRUE, so a condition made only of
      // the geo call becomes TRUE plus the vector expression.
      RelNode newNode = nlj.copy(RexUtil.composeConjunction(nlj.getCluster().getRexBuilder(), newExprs, false), vectorExpression);
      call.transformTo(newNode);
    }

    /**
     * Accepts exactly the shape NearbyBeyond.create expects: four column references forming one
     * lat/lon pair per join input, followed by a literal distance.
     */
    private boolean checkExpression(RexNode expr, Join join) {
      if(!(expr instanceof RexCall)) {
        return false;
      }

      final RexCall call = (RexCall) expr;
      final String opName = call.getOperator().getName();
      if( !( "GEO_NEARBY".equals(opName) || "GEO_BEYOND".equals(opName) ) ) {
        return false;
      }
      final List<RexNode> operands = call.getOperands();

      // must have 5 params, starting with four input references lat, lon, lat, lon, distance.
      if(operands.size() != 5) {
        return false;
      }

      // Computed values such as casts or arithmetic are rejected here; only plain column
      // references pass.
      if( !operands.stream().limit(4).allMatch(o -> o instanceof RexInputRef)) {
        return false;
      }

      if(!(operands.get(4) instanceof RexLiteral)) {
        return false;
      }

      // must find a left and a right side field.
      final int leftCount = join.getLeft().getRowType().getFieldCount();


      RexInputRef ref0 = (RexInputRef) operands.get(0);
      RexInputRef ref1 = (RexInputRef) operands.get(1);

      // Operands 0 and 1 must form a pair on the same side; a lat from one input and a lon from
      // the other is rejected.
      final Side side0 = getSide(ref0, leftCount);
      final Side side1 = getSide(ref1, leftCount);

      if(side0 != side1) {
        return false;
      }

      RexInputRef ref2 = (RexInputRef) operands.get(2);
      RexInputRef ref3 = (RexInputRef) operands.get(3);

      final Side side2 = getSide(ref2, leftCount);
      final Side side3 = getSide(ref3, leftCount);

      if(side2 != side3) {
        return false;
      }

      // The two pairs must sit on opposite sides; with leftCount 2, indexes 0,1 and 2,3 give
      // LEFT,LEFT and RIGHT,RIGHT, so the call passes.
      if(side0 == side2) {
        return false;
      }

      return true;
    }

    /**
     * Join fields are numbered left first, then right; with leftCount 3, index 2 is LEFT and index
     * 3 is RIGHT.
     */
    private Side getSide(RexInputRef ref, int leftCount) {
      return ref.getIndex() < leftCount ? Side.LEFT : Side.RIGHT;
    }

    private enum Side {
      LEFT, RIGHT
    }
  }
}
