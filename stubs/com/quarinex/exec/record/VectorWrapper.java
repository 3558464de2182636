// Stands in for the Quarinex engine: one field's vector in each batch.
package com.quarinex.exec.record;

public class VectorWrapper<T> {
  private final T[] vectors;

  public VectorWrapper(T[] vectors) {
    this.vectors = vectors;
  }

  public T getValueVector() {
    return vectors[0];
  }

  public T[] getValueVectors() {
    return vectors;
  }
}
