// Stands in for the Quarinex engine: batches of vectors under one schema.
package com.quarinex.exec.record;

import org.apache.arrow.vector.ValueVector;
import org.apache.arrow.vector.types.pojo.Schema;

public interface VectorAccessible {
  Schema getSchema();

  <T extends ValueVector> VectorWrapper<T> getValueAccessorById(Class<T> clazz, int... fieldIds);
}
