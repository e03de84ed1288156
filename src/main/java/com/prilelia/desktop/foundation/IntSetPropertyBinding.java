/*
 * Adapts an integer set and a property name to SetPropertyAccessor. Reads return the set handed in
 * at construction, while writes go to PropertyUtils under that name and leave the held set
 * untouched.
 */
package com.prilelia.desktop.foundation;

import com.prilelia.desktop.persistency.PropertyUtils;

import java.util.Set;

/**
 * Binds an integer set to a property stored through {@link PropertyUtils}.
 */
final class IntSetPropertyBinding implements SetPropertyAccessor {
  private Set set;
  private String propertyName;

  IntSetPropertyBinding(Set set, String propertyName) {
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
