/*
 * Checks that parse and convertToString read each other back, ignore spacing and input order,
 * treat empty text as no capability, and put the unknown name in the error.
 */
package com.tc.license;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.EnumSet;

import org.junit.jupiter.api.Test;

class CapabilityTest {

  @Test
  void readsBackWhatItWritesAndNamesAnUnknownCapability() {
    assertEquals(EnumSet.allOf(Capability.class), Capability.parse(Capability.convertToString(EnumSet.allOf(Capability.class))));
    // The input order is security then caching, but the output follows enum order.
    assertEquals("caching, security", Capability.convertToString(Capability.parse(" security ,caching")));
    assertTrue(Capability.parse("").isEmpty());
    assertTrue(assertThrows(IllegalArgumentException.class, () -> Capability.parse("caching, flying")).getMessage().contains("flying"));
  }

}
