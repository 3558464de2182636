// Stands in for the Quarinex engine: literal values.
package com.quarinex.common.expression;

public class ValueExpressions {

  public static class DoubleExpression implements LogicalExpression {
    private final double value;

    public DoubleExpression(double value) {
      this.value = value;
    }

    public double getDouble() {
      return value;
    }
  }
}
