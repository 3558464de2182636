// Stands in for the Quarinex engine: the options set for a session.
package com.quarinex.options;

import java.util.HashMap;
import java.util.Map;

public class OptionManager {
  private final Map<String, Boolean> values = new HashMap<>();

  public boolean getOption(TypeValidators.BooleanValidator validator) {
    return values.getOrDefault(validator.name, validator.defaultValue);
  }

  public void setOption(TypeValidators.BooleanValidator validator, boolean value) {
    values.put(validator.name, value);
  }
}
