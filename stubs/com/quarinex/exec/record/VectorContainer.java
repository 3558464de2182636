// Stands in for the Quarinex engine: vectors in one or more batches, each with the same fields.
package com.quarinex.exec.record;

import com.quarinex.common.AutoCloseables;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.stream.Collectors;

import org.apache.arrow.memory.BufferAllocator;
import org.apache.arrow.vector.FieldVector;
import org.apache.arrow.vector.Float4Vector;
import org.apache.arrow.vector.ValueVector;
import org.apache.arrow.vector.types.pojo.Schema;

public class VectorContainer implements VectorAccessible, AutoCloseable {
  private final FieldVector[][] batches;

  public VectorContainer(FieldVector[]... batches) {
    this.batches = batches;
  }

  @Override
  public Schema getSchema() {
    return new Schema(Arrays.stream(batches[0]).map(FieldVector::getField).collect(Collectors.toList()));
  }

  @Override
  @SuppressWarnings("unchecked")
  public <T extends ValueVector> VectorWrapper<T> getValueAccessorById(Class<T> clazz, int... fieldIds) {
    final T[] vectors = (T[]) Array.newInstance(clazz, batches.length);
    for(int i = 0; i < batches.length; i++) {
      vectors[i] = clazz.cast(batches[i][fieldIds[0]]);
    }
    return new VectorWrapper<>(vectors);
  }

  @Override
  public void close() throws Exception {
    AutoCloseables.close(Arrays.stream(batches).flatMap(Arrays::stream).toArray(AutoCloseable[]::new));
  }

  // A float vector holding the values, a null value left null.
  public static Float4Vector floats(BufferAllocator allocator, String name, Float... values) {
    final Float4Vector vector = new Float4Vector(name, allocator);
    vector.allocateNew(values.length);
    for(int i = 0; i < values.length; i++) {
      if(values[i] != null) {
        vector.set(i, values[i]);
      }
    }
    vector.setValueCount(values.length);
    return vector;
  }
}
