// Stands in for the Quarinex engine: an error reported to the user, with its context.
package com.quarinex.common.exceptions;

public class UserException extends RuntimeException {

  private UserException(String message) {
    super(message);
  }

  public static Builder resourceError() {
    return new Builder();
  }

  public static class Builder {
    private final StringBuilder text = new StringBuilder();

    public Builder message(String message) {
      text.append(message);
      return this;
    }

    public Builder addContext(String name, long value) {
      text.append('\n').append(name).append(": ").append(value);
      return this;
    }

    public UserException buildSilently() {
      return new UserException(text.toString());
    }
  }
}
