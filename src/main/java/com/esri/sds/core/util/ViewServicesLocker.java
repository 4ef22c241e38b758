/*
 * Holds the view-service locks that one owner id takes through Initializer: a name is recorded
 * only after lockService returns without throwing, and releaseAllLocks unlocks and drops each
 * recorded name.
 */
package com.esri.sds.core.util;

import com.esri.sds.core.Initializer;
import com.esri.sds.util.JavaSDSServiceLockedException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class ViewServicesLocker
{
  List<String> locks = null;
  String ownerId = null;

  public ViewServicesLocker(String tid)
  {
    this.locks = new ArrayList();

    this.ownerId = tid;
  }

  public void addToViewServicesLocker(String viewServiceName)
    throws JavaSDSServiceLockedException
  {
    Initializer.lockService(this.ownerId, viewServiceName);

    this.locks.add(viewServiceName);
  }

  public void releaseAllLocks()
  {
    for (Iterator<String> iNames = this.locks.iterator(); iNames.hasNext(); )
    {
      String viewServiceName = iNames.next();

      Initializer.unlockService(this.ownerId, viewServiceName);

      iNames.remove();
    }

    // The instance can't be reused after this, because any further add or release reaches a null
    // list.
    this.locks = null;
  }
}
