// Stands in for the Quarinex engine: a field of input 0 (left, probe) or 1 (right, build).
package com.quarinex.common.expression;

public class InputReference implements LogicalExpression {
  private final int inputOrdinal;
  private final String reference;

  public InputReference(int inputOrdinal, String reference) {
    this.inputOrdinal = inputOrdinal;
    this.reference = reference;
  }

  public int getInputOrdinal() {
    return inputOrdinal;
  }

  public String getReference() {
    return reference;
  }
}
