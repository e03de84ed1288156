/*
 * Behaves like IntSetPropertyBinding: getValues returns the set given at construction, and
 * setValues stores new values through PropertyUtils.setIntegerSetProperty under the property name
 * without changing the held set.
 */
package com.prilelia.desktop.foundation;

import com.prilelia.desktop.persistency.PropertyUtils;

import java.util.Set;

/**
 * Implements the {@link SetPropertyAccessor} to bind an integer set to a stored property.
 */
final class IntSetPropertyBindingAlt implements SetPropertyAccessor {
  private Set set;
  private String propertyName;

  IntSetPropertyBindingAlt(Set set, String propertyName) {
    this.set = set;
    this.propertyName = propertyName;
  }

  @Override
  public final Set<Integer> getValues() {
    return set;
  }

  @Override
  public final void setValues(Set<Integer> values) {
    PropertyUtils.setIntegerSetProperty(propertyName, values);
  }
}
