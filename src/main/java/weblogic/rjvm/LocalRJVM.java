package weblogic.rjvm;

import java.security.SecureRandom;

import weblogic.security.RandomBitsSource;

/**
 * This JVM as its connections see it: the source of secure random bits its keys are made from.
 */
public final class LocalRJVM {

  private static final LocalRJVM local = new LocalRJVM();

  private final SecureRandom random = new SecureRandom();

  private LocalRJVM() {}

  public static LocalRJVM getLocalRJVM() {
    return local;
  }

  public RandomBitsSource getSecureRandom() {
    return random::nextBytes;
  }
}
