package com.tc.license;

import java.util.EnumSet;
import java.util.Locale;
import java.util.Set;

/**
 * The licensed capabilities, each written by its lower-case name.
 */
public enum Capability {
  CLUSTERING, SESSIONS, CACHING, MONITORING, SECURITY;

  /**
   * parse matches names against this text, so both must use the same casing. Locale.ROOT keeps the
   * lower-casing independent of the default locale's rules.
   */
  @Override
  public String toString() {
    return name().toLowerCase(Locale.ROOT);
  }

  /**
   * Joins the names in enum order with ", ".
   */
  public static String convertToString(Set<Capability> capabilities) {
    StringBuilder text = new StringBuilder();
    // This walks values() rather than the set, so the output is always in enum order: {SECURITY,
    // CACHING} gives "caching, security".
    for (Capability capability : values()) {
      if (capabilities.contains(capability)) {
        if (text.length() > 0) {
          text.append(", ");
        }
        text.append(capability);
      }
    }
    return text.toString();
  }

  /**
   * Reads a text written by convertToString back: commas separate, spaces around a name are
   * ignored, and an empty text is no capability.
   */
  public static Set<Capability> parse(String text) {
    Set<Capability> capabilities = EnumSet.noneOf(Capability.class);
    // An empty text splits into one empty part, which the check below skips.
    for (String part : text.split(",")) {
      String name = part.trim();
      if (name.length() == 0) {
        continue;
      }
      Capability found = null;
      for (Capability capability : values()) {
        if (capability.toString().equals(name)) {
          found = capability;
        }
      }
      if (found == null) {
        throw new IllegalArgumentException("Unknown capability: " + name);
      }
      // A name that appears twice is kept once.
      capabilities.add(found);
    }
    return capabilities;
  }

}
