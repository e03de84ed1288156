/*
 * Read and write access to a set of integers, independent of where it is stored.
 */
package com.prilelia.desktop.foundation;

import java.util.Set;

/**
 * Interface for generic access to an integer set property.
 */
public interface SetPropertyAccessor {
  Set<Integer> getValues();
  void setValues(Set<Integer> values);
}
