package com.calroto.transport.thrift.scrlk.badging;

public enum BadgeMode {
  MESSAGES(1),
  CONVERSATIONS(2);

  private final int value;

  private BadgeMode(int value) {
    this.value = value;
  }

  /**
   * Get the integer value of this enum value.
   */
  public int getValue() {
    return value;
  }

  /**
   * Find the enum type by its integer value.
   * @return null if the value is not found.
   */
  public static BadgeMode findByValue(int value) { 
    switch (value) {
      case 1:
        return MESSAGES;
      case 2:
        return CONVERSATIONS;
      default:
        return null;
    }
  }
}
