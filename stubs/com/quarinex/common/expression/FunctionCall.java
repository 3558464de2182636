// Stands in for the Quarinex engine: a call of a named function.
package com.quarinex.common.expression;

import java.util.List;

public class FunctionCall implements LogicalExpression {
  private final String name;
  public final List<LogicalExpression> args;

  public FunctionCall(String name, List<LogicalExpression> args) {
    this.name = name;
    this.args = args;
  }

  public String getName() {
    return name;
  }
}
