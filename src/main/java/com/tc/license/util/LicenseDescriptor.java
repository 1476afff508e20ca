package com.tc.license.util;

import com.tc.license.Capability;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

/**
 * The fields of a license in the order they are shown and written, and the default capabilities of
 * each product.
 */
public class LicenseDescriptor {
  /**
   * This order is both the display order and the order of the key-file lines, so reordering it
   * changes the signed text.
   */
  private final List<LicenseField> fields = Collections.unmodifiableList(Arrays.asList(
      // Trial must stay the first license type: the frames pre-fill the date for it.
      new LicenseField("License type", "Trial|Commercial", true),
      // yyyy-MM-dd; the generator frame requires it for a Trial license.
      new LicenseField("Expiration date", null, false),
      new LicenseField("License number", null, true),
      new LicenseField("Licensee", null, true),
      // a whole number
      new LicenseField("Max clients", null, true),
      new LicenseField("Product", "EX|Custom", true)));

  public List<LicenseField> getFields() {
    return fields;
  }

  /**
   * The match on the name is exact, and the shared instance is returned.
   */
  public LicenseField createField(String name) {
    for (LicenseField field : fields) {
      if (field.getName().equals(name)) {
        return field;
      }
    }
    throw new IllegalArgumentException("Unknown license field: " + name);
  }

  /**
   * Custom starts with every capability; the user edits the list down.
   */
  public Set<Capability> getLicensedCapabilities(String product) {
    // EX gets every capability except SECURITY. A null or unknown product falls through to the
    // exception.
    if ("EX".equals(product)) {
      return EnumSet.of(Capability.CLUSTERING, Capability.SESSIONS, Capability.CACHING, Capability.MONITORING);
    } else if ("Custom".equals(product)) {
      return EnumSet.allOf(Capability.class);
    }
    throw new IllegalArgumentException("Unknown product: " + product);
  }

}
