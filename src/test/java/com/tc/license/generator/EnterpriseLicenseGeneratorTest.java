/*
 * Feeds createAndSaveLicense one bad value at a time and checks both the error text and that no
 * key file was written.
 */
package com.tc.license.generator;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EnterpriseLicenseGeneratorTest {
  @TempDir
  Path dir;

  @Test
  void rejectsEachBadValueAndWritesNothing() throws Exception {
    File missingKey = dir.resolve("missing.der").toFile();
    File notAKey = Files.writeString(dir.resolve("not-a-key.der"), "text").toFile();
    // The other values in each case are valid, so the message comes from the one check that case
    // targets. The missing key file is only reached when all field checks pass.
    assertRejected("Licensee is required", "Trial", " ", "5", "2027-01-01", "caching", missingKey);
    assertRejected("License type", "Gold", "Acme", "5", "2027-01-01", "caching", missingKey);
    assertRejected("Expiration date", "Trial", "Acme", "5", "2027-02-30", "caching", missingKey);
    assertRejected("Max clients", "Trial", "Acme", "ten", "2027-01-01", "caching", missingKey);
    assertRejected("flying", "Trial", "Acme", "5", "2027-01-01", "caching, flying", missingKey);
    // Every field is valid here, so the failure is the read of the absent key file, named in the
    // message.
    assertRejected(missingKey.toString(), "Trial", "Acme", "5", "2027-01-01", "caching", missingKey);
    // A Commercial license with an empty date and no capabilities passes all checks, so only the
    // non-key bytes fail.
    assertRejected(notAKey.toString(), "Commercial", "Acme", "5", "", "", notAKey);
  }

  private void assertRejected(String expected, String type, String licensee, String maxClients, String date,
                              String capabilities, File key) {
    File out = dir.resolve("product.key").toFile();
    Exception e = assertThrows(Exception.class, () -> EnterpriseLicenseGenerator
        .createAndSaveLicense(type, "7", licensee, maxClients, "EX", date, capabilities, key, out));
    assertTrue(e.getMessage().contains(expected), e.getMessage());
    // Every case uses the same output path, so each one must leave it absent for the next check to
    // mean anything.
    assertFalse(out.exists());
  }

}
