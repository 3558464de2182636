// Stands in for the Quarinex engine: typed options with a name and a default.
package com.quarinex.options;

public class TypeValidators {

  public static class BooleanValidator {
    final String name;
    final boolean defaultValue;

    public BooleanValidator(String name, boolean defaultValue) {
      this.name = name;
      this.defaultValue = defaultValue;
    }
  }
}
