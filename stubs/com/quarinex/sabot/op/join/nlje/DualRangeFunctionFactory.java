// Stands in for the Quarinex engine: makes the range for a join's vector expression.
package com.quarinex.sabot.op.join.nlje;

import com.quarinex.common.expression.LogicalExpression;
import com.quarinex.exec.record.VectorAccessible;

import org.apache.arrow.memory.BufferAllocator;

public interface DualRangeFunctionFactory {
  DualRange create(BufferAllocator allocator, VectorAccessible left, VectorAccessible right,
      int targetOutputSize, int targetGeneratedAtOnce, int[] buildCounts, LogicalExpression vectorExpression)
      throws Exception;
}
