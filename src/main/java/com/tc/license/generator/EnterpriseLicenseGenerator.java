/*
 * Checks the license fields, signs them and writes the key file, returning the License for the
 * success dialog. Each descriptor field is looked up by its name in a map of the raw inputs,
 * checked as required or against its choice pattern, and written as a line. Max clients, the date
 * and the capabilities are parsed after that. The Capabilities line is then added, the lines are
 * signed with the key file's private key, and the Signature line is appended. The output file is
 * written last, after every check and the signing have passed.
 */
package com.tc.license.generator;

import com.tc.license.Capability;
import com.tc.license.License;
import com.tc.license.util.LicenseDescriptor;
import com.tc.license.util.LicenseField;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Checks the license fields, signs them with the user's RSA private key and writes the license key
 * file.
 */
public class EnterpriseLicenseGenerator {

  /**
   * The key file holds one "Name = value" line per field in the descriptor's order, then
   * Capabilities, then the Base64 SHA256withRSA signature of the UTF-8 bytes of all lines above
   * it. Nothing is written when a check or the signing fails.
   */
  public static License createAndSaveLicense(String type, String number, String licensee, String maxClients,
                                             String product, String expirationDate, String capabilities,
                                             File privateKeyFile, File outputFile) throws Exception {
    // Keys must equal the descriptor's field names exactly, because each value is found by
    // field.getName(). The line order comes from the descriptor, not from the order of these puts.
    Map<String, String> values = new LinkedHashMap<String, String>();
    values.put("License type", type);
    values.put("Expiration date", expirationDate);
    values.put("License number", number);
    values.put("Licensee", licensee);
    values.put("Max clients", maxClients);
    values.put("Product", product);

    StringBuilder text = new StringBuilder();
    for (LicenseField field : new LicenseDescriptor().getFields()) {
      String value = values.get(field.getName());
      // The value is trimmed before the check, so a licensee of " " is rejected. An empty
      // Expiration date passes because that field is not required.
      if (field.isRequired() && value.trim().length() == 0) {
        throw new IllegalArgumentException(field.getName() + " is required");
      }
      // split takes a regex, so the bar is escaped. The match is exact and case-sensitive:
      // "Trial|Commercial" gives the choices [Trial, Commercial], and "Gold" fails with "must be
      // one of Trial, Commercial".
      if (field.getPattern() != null && !Arrays.asList(field.getPattern().split("\\|")).contains(value)) {
        throw new IllegalArgumentException(field.getName() + " must be one of " + field.getPattern().replace("|", ", "));
      }
      // The value is written untrimmed, as typed.
      text.append(field.getName()).append(" = ").append(value).append('\n');
    }

    int clients;
    try {
      clients = Integer.parseInt(maxClients);
    } catch (NumberFormatException e) {
      // A parse failure becomes -1, so one message covers both non-numbers and negatives. "ten"
      // and "3000000000" (past int range) both end up as -1, and "-3" fails the same check.
      clients = -1;
    }
    if (clients < 0) {
      throw new IllegalArgumentException("Max clients must be a whole number: " + maxClients);
    }
    LocalDate expiration = null;
    // An empty date means no expiration: null reaches License, which shows it as "none".
    if (expirationDate.length() > 0) {
      try {
        // The ISO parse also rejects impossible days, so "2027-02-30" throws and is reported.
        expiration = LocalDate.parse(expirationDate);
      } catch (DateTimeParseException e) {
        throw new IllegalArgumentException("Expiration date must be a real date as yyyy-MM-dd: " + expirationDate);
      }
    }
    Set<Capability> capabilitySet = Capability.parse(capabilities);
    // The line holds the canonical form rather than the input, so " security ,caching" is written
    // as "caching, security". Unknown names have already thrown in parse.
    text.append("Capabilities = ").append(Capability.convertToString(capabilitySet)).append('\n');

    PrivateKey privateKey;
    try {
      byte[] encoded = Files.readAllBytes(privateKeyFile.toPath());
      // The bytes must be a PKCS#8-encoded RSA key. A missing file or the wrong contents is
      // rethrown with the file path in the message.
      privateKey = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(encoded));
    } catch (Exception e) {
      throw new Exception("Cannot read the private key file " + privateKeyFile + " (" + e + ")", e);
    }
    Signature signer = Signature.getInstance("SHA256withRSA");
    signer.initSign(privateKey);
    // The signed bytes cover every line so far, including the newline after Capabilities, but not
    // the Signature line itself.
    signer.update(text.toString().getBytes(StandardCharsets.UTF_8));
    String signature = Base64.getEncoder().encodeToString(signer.sign());
    text.append("Signature = ").append(signature).append('\n');

    // Creates the file or replaces an existing one. It is reached only when nothing above has
    // thrown.
    Files.write(outputFile.toPath(), text.toString().getBytes(StandardCharsets.UTF_8));
    return new License(type, number, licensee, clients, product, expiration, capabilitySet);
  }

}
