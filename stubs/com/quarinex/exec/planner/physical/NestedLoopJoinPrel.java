// Stands in for the Quarinex engine: its nested-loop join, with an optional vector expression.
package com.quarinex.exec.planner.physical;

import com.quarinex.options.TypeValidators.BooleanValidator;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.plan.RelTraitSet;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.RelWriter;
import org.apache.calcite.rel.core.Join;
import org.apache.calcite.rel.core.JoinRelType;
import org.apache.calcite.rex.RexNode;

public class NestedLoopJoinPrel extends Join {
  public static final BooleanValidator VECTORIZED = new BooleanValidator("planner.enable_nlj_vectorized", true);

  private final RexNode vectorExpression;

  public NestedLoopJoinPrel(RelOptCluster cluster, RelTraitSet traits, RelNode left, RelNode right,
      RexNode condition, JoinRelType joinType, RexNode vectorExpression) {
    super(cluster, traits, ImmutableList.of(), left, right, condition, ImmutableSet.of(), joinType);
    this.vectorExpression = vectorExpression;
  }

  public boolean hasVectorExpression() {
    return vectorExpression != null;
  }

  public RexNode getVectorExpression() {
    return vectorExpression;
  }

  public NestedLoopJoinPrel copy(RexNode condition, RexNode vectorExpression) {
    return new NestedLoopJoinPrel(getCluster(), getTraitSet(), getLeft(), getRight(), condition, joinType, vectorExpression);
  }

  @Override
  public Join copy(RelTraitSet traitSet, RexNode condition, RelNode left, RelNode right,
      JoinRelType joinType, boolean semiJoinDone) {
    return new NestedLoopJoinPrel(getCluster(), traitSet, left, right, condition, joinType, vectorExpression);
  }

  @Override
  public RelWriter explainTerms(RelWriter pw) {
    return super.explainTerms(pw).itemIf("vectorExpression", vectorExpression, vectorExpression != null);
  }
}
