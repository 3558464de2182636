// Stands in for the Quarinex engine (not part of Apache Arrow): finds a field by name.
package org.apache.arrow.vector.complex;

import com.quarinex.exec.record.TypedFieldId;

import java.util.List;

import org.apache.arrow.vector.types.pojo.Field;
import org.apache.arrow.vector.types.pojo.Schema;

public class FieldIdUtil2 {

  public static TypedFieldId getFieldId(Schema schema, String reference) {
    final List<Field> fields = schema.getFields();
    for(int i = 0; i < fields.size(); i++) {
      if(fields.get(i).getName().equalsIgnoreCase(reference)) {
        return new TypedFieldId(i);
      }
    }
    return null;
  }
}
