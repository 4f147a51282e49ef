package com.ixsarex.services.common.client.apache;

import com.ixsarex.services.common.utils.AutoCloseableThreadLocal;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.client.CookieStore;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.BasicCookieStore;

/**
 * {@link AutoCloseable} {@link CookieStore} implementation, which delegates 
 * to various in-memory stores and allows them to be reused by client threads.
 * 
 * NOTE: 'close' method must be called at the end of client request lifecycle 
 * in order to release the store bound to the current thread.
 * 
 * Cookie store is chosen for the current thread in a round robin fashion. Calling 
 * 'close' allows to choose another store for the same purpose later.
 *
 */
public class ThreadLocalCookieStore implements CookieStore, AutoCloseable {

  /**
   * Default size of the cookie store pool.
   */
  public static final int DEFAULT_COOKIE_STORE_POOL_SIZE = 4;

  /**
   * Holds the store bound to the current thread until close removes it.
   */
  private final AutoCloseableThreadLocal<CookieStore> threadCookieStore = new AutoCloseableThreadLocal<>();

  private final int poolSize;
  private final List<CookieStore> storePool;
  private final AtomicInteger roundRobin = new AtomicInteger(0);

  public ThreadLocalCookieStore() {
    this(DEFAULT_COOKIE_STORE_POOL_SIZE);
  }

  /**
   * Creates new instance of the cookie store
   * @param poolSize size of the store pool
   */
  public ThreadLocalCookieStore(int poolSize) {
    this.poolSize = poolSize;
    this.storePool = new ArrayList<>(poolSize);
    for (int i = 0; i < poolSize; ++i) {
      storePool.add(new BasicCookieStore());
    }
  }

  @Override
  public void addCookie(Cookie cookie) {
    store().addCookie(cookie);
  }

  @Override
  public List<Cookie> getCookies() {
    return store().getCookies();
  }

  @Override
  public boolean clearExpired(Date date) {
    return store().clearExpired(date);
  }

  @Override
  public void clear() {
    store().clear();
  }

  private CookieStore store() {
    // A thread's first call binds a store from the pool, and it stays bound until close. When
    // there are more threads than stores, several threads share one store and its cookies.
    CookieStore cookieStore = threadCookieStore.get();
    if (cookieStore == null) {
      cookieStore = chooseCookieStore();
      threadCookieStore.set(cookieStore);
    }
    return cookieStore;
  }

  protected CookieStore chooseCookieStore() {
    // floorMod keeps the index in range after the counter wraps to negative values, e.g.
    // Integer.MIN_VALUE with pool size 4 gives 0. A pool size of 0 makes this throw
    // ArithmeticException.
    return storePool.get(Math.floorMod(roundRobin.getAndIncrement(), poolSize));
  }

  @Override
  public void close() throws Exception {
    // Only unbinds the thread. The store keeps its cookies for whichever thread gets it next.
    threadCookieStore.remove();
  }
}
