package com.tc.license.util;

/**
 * One field of a license. A pattern such as "A|B" lists the allowed choices, the first one
 * pre-selected; a null pattern means free text.
 */
public class LicenseField {
  /**
   * Immutable. The generator splits the pattern on "|" and compares each choice exactly. Required
   * means not blank after trimming.
   */
  private final String  name;
  private final String  pattern;
  private final boolean required;

  public LicenseField(String name, String pattern, boolean required) {
    this.name = name;
    this.pattern = pattern;
    this.required = required;
  }

  public String getName() {
    return name;
  }

  public String getPattern() {
    return pattern;
  }

  public boolean isRequired() {
    return required;
  }

}
