/*
 * Wraps a native geo index from the "joust" library behind Java handles. The static block tries to
 * load the library once; isLoaded reports the outcome, and create throws instead of building an
 * Index when loading failed. An Index owns a native handle, a child allocator and a reservation
 * used to budget an estimated size per record, while addToIndex hands Arrow buffer addresses
 * straight to native code. Finders are made from an Index, receive a probe batch through init, and
 * then return values through next while hasNext is true. Both types remember deletion so their
 * native handles are freed at most once.
 */
package com.quarinex.joust.geo;

import com.quarinex.common.AutoCloseables;
import com.quarinex.common.exceptions.UserException;
import com.google.common.base.Preconditions;

import io.netty.buffer.ArrowBuf;

import java.io.IOException;

import org.apache.arrow.memory.AllocationReservation;
import org.apache.arrow.memory.BufferAllocator;
import org.apache.arrow.vector.Float4Vector;
import org.scijava.nativelib.NativeLoader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implement the necessary semantics to support a geo index in
 * native code.
 * If "trackNulls" is set, a beyond finder will be available.
 * If "trackNulls" is not set, a beyond finder can't be created.
 */
public class S2Geo {
  /**
   * Bytes reserved for each indexed record; a batch of 4,000 records reserves 128,000 bytes.
   */
  private static final int ESTIMATED_MEMORY_PER_RECORD = 32;
  private static final Logger logger = LoggerFactory.getLogger(S2Geo.class);
  /**
   * Holds the load failure message, or null on success; it is used only in the error raised by
   * create.
   */
  private static final String EXCEPTION;
  private static final boolean LOADED;

  static {
    String ex = null;
    boolean loaded = false;
    // Runs once, at class initialization; an IOException is logged and recorded rather than
    // thrown, so callers can still check isLoaded.
    try {
      NativeLoader.loadLibrary("joust");
      loaded = true;
    } catch (IOException e) {
      logger.error("Failure while loading joust native library.", e);
      ex = e.getMessage();
    }
    LOADED = loaded;
    EXCEPTION = ex;
  }

  public static boolean isLoaded() {
    return LOADED;
  }

  private native static long createIndex(boolean trackNulls);
  private native static long deleteIndex(long indexHandle);
  /**
   * Handles are native pointers carried as longs, and the buffer arguments are raw addresses, so
   * the vectors must stay allocated while native code reads them.
   */
  private native static void addToIndex(long indexHandle, long latValidity, long latData, long lonValidity, long lonData, int count);

  private native static int checkIndex(long indexHandle);
  private native static long createFinder(long indexHandle, long probeOut, long buildOut, double distanceInMeters, int maxMatches, boolean beyond);
  private native static void initFinder(long finderHandle, long latValidity, long latData, long lonValidity, long lonData, int probeRecords);
  public native static void deleteFinder(long finderHandle);

  public static Index create(boolean trackNulls, BufferAllocator allocator) {
    if(!LOADED) {
      throw new RuntimeException("Failure to load Joust native library. " + EXCEPTION + ". See log for more details.");
    }
    return new Index(trackNulls, allocator);
  }

  public static final class Index implements AutoCloseable {

    private final long indexHandle;
    private boolean deleted;
    private final boolean trackNulls;
    private final BufferAllocator allocator;
    private final AllocationReservation reservation;

    private Index(boolean trackNulls, BufferAllocator allocator) {
      this.indexHandle = S2Geo.createIndex(trackNulls);
      this.trackNulls = trackNulls;
      // The index gets its own unbounded child allocator, and the reservation taken from it
      // carries the memory accounting for indexed records.
      this.allocator = allocator.newChildAllocator("geo-index", 0, Long.MAX_VALUE);
      this.reservation = this.allocator.newReservation();
    }

    public void addToIndex(Float4Vector lat, Float4Vector lon, int count) {
      // reservation.add returns false when the estimate cannot be reserved, and the query then
      // fails with a resource error before any native insert.
      if(!reservation.add(count*ESTIMATED_MEMORY_PER_RECORD)) {
        throw UserException.resourceError().message("Query was cancelled because it exceeded the memory limits set by the administrator.")
          .addContext("Memory Consumed", allocator.getAllocatedMemory())
          .addContext("Additional Requested", count*ESTIMATED_MEMORY_PER_RECORD)
          .buildSilently();
      }
      S2Geo.addToIndex(indexHandle,
          lat.getValidityBufferAddress(),
          lat.getDataBufferAddress(),
          lon.getValidityBufferAddress(),
          lon.getDataBufferAddress(), count);
    }

    @Override
    public synchronized void close() throws Exception {
      AutoCloseables.close(
          ()-> {
            if(deleted){
              return;
            }

            S2Geo.deleteIndex(indexHandle);
            deleted = true;
          },
        reservation,
        allocator
      );
    }

    public Finder getNearbyFinder(Float4Vector lat, Float4Vector lon, ArrowBuf probeOut, ArrowBuf buildOut, int maxMatches, double distanceInMeters) {
      // The final false selects a nearby finder; probeOut and buildOut are the VectorRange buffers
      // that receive match output.
      long finderHandle = S2Geo.createFinder(indexHandle, probeOut.memoryAddress(), buildOut.memoryAddress(), distanceInMeters, maxMatches, false);
      return new Finder(finderHandle, lat, lon);
    }

    public Finder getBeyondFinder(Float4Vector lat, Float4Vector lon, ArrowBuf probeOut, ArrowBuf buildOut, int maxMatches, double distanceInMeters) {
      // A beyond finder needs an index built with trackNulls, which NearbyBeyond sets whenever it
      // is not nearby.
      Preconditions.checkArgument(trackNulls, "You must enable track nulls to use a beyond finder.");
      long finderHandle = S2Geo.createFinder(indexHandle, probeOut.memoryAddress(), buildOut.memoryAddress(), distanceInMeters, maxMatches, true);
      return new Finder(finderHandle, lat, lon);
    }
  }

  public static final class Finder implements AutoCloseable {
    private final long finderHandle;
    private final Float4Vector lat;
    private final Float4Vector lon;
    /**
     * Set by init and cleared once native checkIndex returns a value below 1.
     */
    private boolean next = false;
    private boolean deleted = false;

    private Finder(long nativeFinder, Float4Vector lat, Float4Vector lon) {
      this.finderHandle = nativeFinder;
      this.lat = lat;
      this.lon = lon;
    }

    public void init(int probeRecords) {
      S2Geo.initFinder(
          finderHandle,
          lat.getValidityBufferAddress(),
          lat.getDataBufferAddress(),
          lon.getValidityBufferAddress(),
          lon.getDataBufferAddress(),
          probeRecords);
      next = true;
    }

    public boolean hasNext() {
      return next;
    }

    public int next() {
      // Calling next before init, or after the end of a probe, fails here with
      // IllegalArgumentException.
      Preconditions.checkArgument(next);
      int val = S2Geo.checkIndex(finderHandle);
      // a value below 1 is the negated last match and ends this probe
      if(val < 1) {
        next = false;
        // For example, -5 returns 5 and ends the probe, while 7 returns 7 and more values follow.
        return -val;
      } else {
        return val;
      }
    }

    @Override
    public synchronized void close() {
      if(deleted) {
        return;
      }
      // The deleted flag ensures the native finder is freed only once, even if close is called
      // again.
      S2Geo.deleteFinder(finderHandle);
      this.deleted = true;
    }

  }

}
