// Stands in for the Quarinex engine: an expression handed to an operator.
package com.quarinex.common.expression;

public interface LogicalExpression {
}
