/*
 * Checks that view-service locks are scoped by the name given to each ViewServicesLocker. A second
 * locker with the same name cannot take a service held by the first, while a locker with another
 * name can. releaseAllLocks frees every service its owner took.
 */
package com.esri.sds.core.util;

import static org.junit.jupiter.api.Assertions.assertThrows;

import com.esri.sds.util.JavaSDSServiceLockedException;

import org.junit.jupiter.api.Test;

class ViewServicesLockerTest {

  @Test
  void locksUntilTheOwnerReleasesThemAll() {
    ViewServicesLocker first = new ViewServicesLocker("locker");
    first.addToViewServicesLocker("a");
    first.addToViewServicesLocker("b");

    ViewServicesLocker second = new ViewServicesLocker("locker");
    // The failed attempt throws JavaSDSServiceLockedException instead of waiting.
    assertThrows(JavaSDSServiceLockedException.class, () -> second.addToViewServicesLocker("b"));
    ViewServicesLocker otherTenant = new ViewServicesLocker("other");
    otherTenant.addToViewServicesLocker("b");

    first.releaseAllLocks();
    second.addToViewServicesLocker("a");
    second.addToViewServicesLocker("b");
    second.releaseAllLocks();
    otherTenant.releaseAllLocks();
  }
}
