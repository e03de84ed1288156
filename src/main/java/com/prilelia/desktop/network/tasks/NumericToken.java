/*
 * Reads a run of characters that the owning ParseContext accepts as digits, starting at position,
 * then takes the next character, if any, as the operator; position ends after what was consumed.
 * If no digit is found, parseInt throws on the empty string.
 */
package com.prilelia.desktop.network.tasks;

final class NumericToken {
    public int number;
    public char operator;
    public int position;
    private ParseContext owner;
    public NumericToken(ParseContext owner, String value, int position) {
      super();
      this.owner = owner;
      StringBuilder temp = new StringBuilder();
      while (position < value.length() && owner.isDigit(value.charAt(position))) {
  			temp.append(value.charAt(position++));
      }
      this.number = Integer.parseInt(temp.toString());
      if (position < value.length()) {
        operator = value.charAt(position++);
      }
      this.position = position;
    }

  }
