package com.albedor.android.girders.core.network.http.decorator;

import com.albedor.android.girders.core.concurrent.dispatch.Function;
import com.albedor.android.girders.core.concurrent.dispatch.Protector;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Semaphore;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Enforces that only one request for a certain key is executed at a certain time. Every key gets its own fair
 * {@link Semaphore} with a single permit.
 */
public class IdenticalRequestsSemaphore {

  private static final int PERMITS = 1;

  private static final Logger logger = LoggerFactory.getLogger(IdenticalRequestsSemaphore.class);

  private Protector<Map<String, Semaphore>> semaphoresProtector =
      new Protector<Map<String, Semaphore>>() {

        private Map<String, Semaphore> semaphoresMap =
            new HashMap<String, Semaphore>();

        @Override
        protected Map<String, Semaphore> getProtectee() {
          return semaphoresMap;
        }
      };

  /**
   * This method should be invoked and responsibility for waiting and serializing execution of the request should be
   * given to the {@link Semaphore} instance reserved for that cache key. It creates / retrieves a {@link Semaphore}
   * instance using the {@link Protector}.
   * @param identifier cache key identifying the current request
   */
  public void acquire(final String identifier) {
    // An interrupt neither ends the wait for the permit nor is lost: it is set again on return.
    boolean interrupted = Thread.interrupted();
    try {
      executeSemaphore(identifier).acquireUninterruptibly();
    } catch (InterruptedException e) {
      interrupted = true;
      logger.warn("Exception while acquire", e);
    } catch (ExecutionException e) {
      logger.warn("Exception while acquire", e);
    }
    if (interrupted) {
      Thread.currentThread().interrupt();
    }
  }

  /**
   * This method should be invoked to notify the {@link Semaphore} instance reserved for the provided cache key that it
   * can continue working. It creates / retrieves a {@link Semaphore} instance using the {@link Protector}.
   * @param identifier cache key identifying the current request
   */
  public void release(final String identifier) {

    // An interrupted caller still gives its permit back; the interrupt is set again on return.
    boolean interrupted = Thread.interrupted();
    try {
      executeSemaphore(identifier).release();
    } catch (InterruptedException e) {
      interrupted = true;
      logger.warn("Exception while release", e);
    } catch (ExecutionException e) {
      logger.warn("Exception while release", e);
    }
    if (interrupted) {
      Thread.currentThread().interrupt();
    }

  }

  private Semaphore executeSemaphore(final String identifier) throws ExecutionException,
  InterruptedException {
    final Semaphore semaphore = semaphoresProtector.execute(new Function<Map<String, Semaphore>,
        Semaphore>() {

      @Override
      public Semaphore call(final Map<String, Semaphore> semaphoresMap) throws Exception {

        final Semaphore semaphore;
        if (semaphoresMap.containsKey(identifier)) {
          semaphore = semaphoresMap.get(identifier);
        } else {
          semaphore = new Semaphore(PERMITS, true);
          semaphoresMap.put(identifier, semaphore);
        }

        return semaphore;
      }
    }).getResult();
    return semaphore;
  }
}
