/*
 * Lends out and takes back Deflater instances set to best compression. acquire reuses an idle one
 * or creates a new one, and release resets it before returning it to the deque. Instances that
 * leave the tracked count above maxSize are ended instead. withDeflater wraps a caller's work in
 * acquire and release, and compress uses it to deflate a whole array. After close, acquire throws
 * and release ends whatever it receives.
 */
package com.galvedor.jetty;

import java.util.Arrays;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.zip.Deflater;

/**
 * Pool of reusable {@link Deflater} instances using best compression.
 */
public class DeflaterPool implements AutoCloseable {

  private final ConcurrentLinkedDeque<Deflater> pool = new ConcurrentLinkedDeque<>();
  private final AtomicInteger totalSize = new AtomicInteger(0);
  private final int maxSize;
  private volatile boolean closed = false;

  public DeflaterPool(int initialSize, int maxSize) {
    this.maxSize = maxSize;

    for (int i = 0; i < initialSize; i++) {
        pool.offer(new Deflater(Deflater.BEST_COMPRESSION));
        totalSize.incrementAndGet();
    }
  }

  public Deflater acquire() {
      if (closed) {
          throw new IllegalStateException("Pool is closed");
      }

      Deflater deflater = pool.poll();
      if (deflater != null) {
          return deflater;
      }

      // Creation is not capped here, so totalSize can exceed maxSize until later releases trim it.
      totalSize.incrementAndGet();
      return new Deflater(Deflater.BEST_COMPRESSION);
  }

  public void release(Deflater deflater) {
      if (closed || deflater == null) {
          if (deflater != null) deflater.end();
          return;
      }

      // Reset clears stream state so the next borrower starts a fresh stream.
      deflater.reset();

      // Over capacity: drop this instance unless another release already brought the count down
      if (totalSize.get() > maxSize) {
          // With maxSize 4 and count 5, the decrement yields 4, which is at least 4, so this
          // instance ends. A result below 4 means the count is restored and the instance is kept.
          int current = totalSize.decrementAndGet();
          if (current >= maxSize) {
              deflater.end();
              return;
          }
          totalSize.incrementAndGet();
      }

      pool.offer(deflater);
      // A close that drained the pool meanwhile has not seen this instance: end it here
      if (closed && pool.remove(deflater)) deflater.end();
  }

  public <R> R withDeflater(Function<Deflater, R> operation) {
      Deflater deflater = acquire();
      try {
          return operation.apply(deflater);
      } finally {
          release(deflater);
      }
  }

  public void withDeflater(Consumer<Deflater> operation) {
      Deflater deflater = acquire();
      try {
          operation.accept(deflater);
      } finally {
          release(deflater);
      }
  }

  @Override
  public void close() {
      // The flag is set before draining, so releases racing with close see it.
      closed = true;

      Deflater deflater;
      while ((deflater = pool.poll()) != null) {
          deflater.end();
      }
  }

  public int getPoolSize() {
      return pool.size();
  }

  public int getTotalSize() {
      return totalSize.get();
  }


  public static byte[] compress(DeflaterPool pool, byte[] input) {
      return pool.withDeflater(deflater -> {
          deflater.setInput(input);
          deflater.finish();

          // For 100 input bytes this starts at 164 bytes and doubles when full. A full buffer
          // would make deflate return 0 and stall the loop.
          byte[] output = new byte[input.length + 64];
          int len = 0;
          while (!deflater.finished()) {
              if (len == output.length) {
                  output = Arrays.copyOf(output, output.length * 2);
              }
              len += deflater.deflate(output, len, output.length - len);
          }

          byte[] result = new byte[len];
          System.arraycopy(output, 0, result, 0, len);
          return result;
      });
  }
}
