package com.tc.license;

import java.time.LocalDate;
import java.util.Set;

/**
 * A license as generated. The expiration date is null when the license has none. The signature
 * stays in the key file only: its Base64 line would widen the success dialog past the screen.
 */
public class License {
  private final String          type;
  private final String          number;
  private final String          licensee;
  private final int             maxClients;
  private final String          product;
  private final LocalDate       expirationDate;
  /**
   * The set is stored as passed, so later changes to it show in toString.
   */
  private final Set<Capability> capabilities;

  public License(String type, String number, String licensee, int maxClients, String product, LocalDate expirationDate,
                 Set<Capability> capabilities) {
    this.type = type;
    this.number = number;
    this.licensee = licensee;
    this.maxClients = maxClients;
    this.product = product;
    this.expirationDate = expirationDate;
    this.capabilities = capabilities;
  }

  /**
   * One "Name: value" per line, the lines joined with the HTML line break that the success dialog
   * renders.
   */
  @Override
  public String toString() {
    // A null date prints as "none". For example: "License type: Commercial<br>Expiration date:
    // none<br>License number: 7<br>...".
    return "License type: " + type + "<br>Expiration date: " + (expirationDate == null ? "none" : expirationDate)
           + "<br>License number: " + number + "<br>Licensee: " + licensee + "<br>Max clients: " + maxClients
           + "<br>Product: " + product + "<br>Capabilities: " + Capability.convertToString(capabilities);
  }

}
