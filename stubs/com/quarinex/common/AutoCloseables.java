// Stands in for the Quarinex engine: closing several resources at once.
package com.quarinex.common;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class AutoCloseables {

  // Closes every one in order, even after one throws, then throws the first failure.
  public static void close(AutoCloseable... closeables) throws Exception {
    Exception first = null;
    for(AutoCloseable c : closeables) {
      try {
        if(c != null) {
          c.close();
        }
      } catch(Exception e) {
        if(first == null) {
          first = e;
        } else {
          first.addSuppressed(e);
        }
      }
    }
    if(first != null) {
      throw first;
    }
  }

  // Closes what was added, in reverse order, unless commit ran.
  public static class RollbackCloseable implements AutoCloseable {
    private final List<AutoCloseable> closeables = new ArrayList<>();
    private boolean committed;

    public <T extends AutoCloseable> T add(T closeable) {
      closeables.add(closeable);
      return closeable;
    }

    public void commit() {
      committed = true;
    }

    @Override
    public void close() throws Exception {
      if(!committed) {
        Collections.reverse(closeables);
        AutoCloseables.close(closeables.toArray(new AutoCloseable[0]));
      }
    }
  }
}
