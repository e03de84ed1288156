/*
 * Runnable that deletes, through the DatabaseAccess singleton, every given DbProperty whose name
 * is absent from the keep list; with an empty keep list, all of them are deleted.
 */
package com.prilelia.desktop.foundation;

import com.prilelia.desktop.model.db.DbProperty;
import com.prilelia.desktop.persistency.DatabaseAccess;

import java.util.Iterator;
import java.util.List;

final class PropertyCleanupTask implements Runnable {
  private List dbProperties;
  private List keepNames;

  PropertyCleanupTask(List dbProperties, List keepNames) {
    this.dbProperties = dbProperties;
    this.keepNames = keepNames;
  }

  @Override
  public final void run() {
    Iterator<DbProperty> i = dbProperties.iterator();

    while(i.hasNext()) {
      DbProperty prop = (DbProperty) i.next();
      // contains uses equals, so names must match exactly, including case.
      if(!keepNames.contains(prop.getName())) {
        DatabaseAccess.getInstance().delete(prop);
      }
    }
  }
}
