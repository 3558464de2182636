// Stands in for the Quarinex engine: the position of a field in a schema.
package com.quarinex.exec.record;

public class TypedFieldId {
  private final int[] fieldIds;

  public TypedFieldId(int... fieldIds) {
    this.fieldIds = fieldIds;
  }

  public int[] getFieldIds() {
    return fieldIds;
  }
}
