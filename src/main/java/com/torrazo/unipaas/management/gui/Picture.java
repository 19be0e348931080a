package com.torrazo.unipaas.management.gui;

import app.bridge.CallbackHub;
import app.bridge.ClientManager;
import app.ui.text.GlyphInfo;
import app.common.PictureCodes;
import app.common.TextWidth;
import app.common.FieldType;

/**
 * Parses the picture (display mask) of a value type into a buffer of codes.
 * A picture can also be built from a sample value.
 */
public class Picture {

  private FieldType   type;
  private char[]      pattern;
  private int         position, filledLength, displayLength, capacity, literalLength, totalLength, integerDigits,
      prefixLength, fractionDigits, suffixLength, hourCode;
  private char[]      buffer;
  private char        fillChar, padChar;
  private boolean     measuring, scaled, trailingFlag, alphaAllowed, leadingSign, hasLeadingPad, negativeSign, decimalSeen,
      credit, zeroSuppressed, noTrim, hourFlag;

  private static GlyphInfo glyphInfo = ClientManager.getFormEventHandler();

  private final StringBuilder negativeIntegerText = new StringBuilder(), negativeFractionText = new StringBuilder(),
      positiveIntegerText = new StringBuilder(), positiveFractionText = new StringBuilder();

  /**
   * Instantiate Picture.
   * Build the Picture.
   * 
   * @param s
   *          - string of the picture.
   * @param t
   *          - value type
   * @param size
   *          - size of picture.
   */
  public Picture(String s, FieldType t, int size) {

    hourCode = -1;
    padChar = fillChar = 0;

    type = t;
    if (type == FieldType.BLOB || type == FieldType.BLOB_VECTOR) {
      if ((s.trim()).length() != 0) {
        CallbackHub.logFine("PIC.PIC the picture of BLOB must be empty string");
      }
    }

    else {
      pattern = s.toCharArray();
      position = 0;
      capacity = measure(size);
      runParser(size);
    }
  } // Picture(...)

  private void parseAlpha() {

    char c;

    while (position < pattern.length) {
      switch (c = pattern[position]) {
        case 'A':
          alphaAllowed = true;
          position++;
          break;

        case 'L':
        case 'U':
        case 'X':
        case '#':
          int marker;
          switch (c) {
            case 'L':
              marker = 3;
              break;
            case 'U':
              marker = 2;
              break;
            case '#':
              marker = 4;
              break;
            default:
              marker = 1;
          } // switch
          position++;
          try {
            emitRun(marker, readNumber()); // generate the Definition (non-literal)
          } // try
          catch (Exception e) {
            e.printStackTrace();
          }
          break;

        case 'H':
          position++;
          updateHourFlag();
          break;

        default:
          if (TextWidth.isMultibyte()) {
            final boolean isJapanese = TextWidth.isJapanese();

            if (c == 'K' && isJapanese && parseRepeatDigit()) {// Japanese and repeat groups
              break;
            }

            if (glyphInfo.isAs400Set()) {
              marker = 0;
              switch (c) {

                case 'J':
                  marker = 28;
                  break;
                case 'T':
                  marker = 29;
                  break;
                case 'G':
                  marker = 30;
                  break;
                case 'S':
                  marker = 31;
              } // switch

              if (marker != 0) {
                if (hourCode == -1 && isJapanese) {
                  switch (marker) {
                    case 28:
                    case 30:
                      hourCode = 1;
                      break;
                    case 31:
                      hourCode = 15;
                      break;
                  } // switch (2)
                } // if ...
                position++;
                try {
                  emitRun(marker, readNumber()); // generate the Definition
                } // try
                catch (Exception e) {
                  e.printStackTrace();
                }
                break;
              } // if ...
            } // if ...
          } // if ...
          if (TextWidth.isDigit(c)) { // current is number
            try {
              emitRun(1, readNumber()); // run of the given number of positions
            } // try
            catch (Exception e) {
              e.printStackTrace();
            }
          } // if ...

          else
            // literal character
            parseLiteral();
      }// switch
    } // while

    if (filledLength == 0)
      emitRun(1, capacity);
    displayLength = filledLength;
    if (!noTrim)
      displayLength -= literalLength;
  } // parseAlpha() :

  private void parseBoolean() {

    char c;
    while (position < pattern.length)
      switch (c = pattern[position]) {

        case 'X':
          position++;
          try {
            emitRun(1, readNumber());
          } // try
          catch (Exception e) {
            e.printStackTrace();
          }
          break;

        case 'A':
          position++;
          alphaAllowed = true;
          break;

        case 'H':
          position++;
          updateHourFlag();
          break;

        default:
          if (TextWidth.isDigit(c)) {
            try {
              emitRun(1, readNumber());
            } // try
            catch (Exception e) {
              e.printStackTrace();
            }
          }

          else
            // literal character
            parseLiteral();
      } // switch

    if (filledLength == 0)
      emitRun(1, capacity);

  } // parseBoolean() :

  private void parseNumeric() {

    fillChar = padChar = ' ';
    negativeIntegerText.append('-');
    char side = 0;

    int i = 0;
    while (i < pattern.length && (side != '+' && side != '-')) {
      if ((side = pattern[i++]) == '\\' || side == 'P')
        i++;
      else if (side == 'C')
        credit = true;
    } // while

    int loop = 0;

    boolean replication = true;
    char c;

    while (position < pattern.length) {
      switch (c = pattern[position]) {

        case '+':
        case '-':
        case 'C':
        case 'N':
          switch (c) {
            case '+':
            case '-':
              parseSection();
              break;

            case 'C':
              credit = true;
              position++;
              break;

            case 'N':
              negativeSign = true;
              position++;
              break;
          } // switch (1)
          break;

        case 'A':
          position++;
          alphaAllowed = true;
          break;

        case 'L':
          position++;
          leadingSign = true;
          break;

        case 'P':
          position++;
          scaled = true;
          if (position < pattern.length) {
            position++;
            padChar = pattern[position - 1];
          }
          break;

        case 'Z':
          position++;
          zeroSuppressed = true;
          if (position < pattern.length) {
            position++;
            fillChar = pattern[position - 1];
          }
          break;

        case '.':
          position++;
          if (measuring)
            totalLength++;
          decimalSeen = true;
          if (filledLength < capacity)
            buffer[filledLength] = '\u0004';
          if (filledLength == 0)
            hasLeadingPad = true; // picture starts with the decimal point
          filledLength++;
          break;

        default:
          try {
            if (!(TextWidth.isDigit(c) || c == '#')) {
              parseLiteral();
              break;
            } // if ...

            int repeatStart = position;

            if (c == '#')
              position++; // pass '#'

            int count = readNumber(); // check digit size

            emitRun(4, count); // set format section
            if (pattern[repeatStart] == '#') {
              if (count == 1) {
                int next = position;
                position = repeatStart;
                loop = countRepeat(); // count the repeated '#' characters
                position = next;
              } // if ...

              if (replication && (loop > 0 || count > 1)) {
                if (count > 1)
                  loop = count;
                if (credit && !decimalSeen) {
                  emitRun(4, (loop - 1) / 3); // room for the thousands separators
                } // if ...
                replication = false;
              } // if ...
            } else if (credit && !decimalSeen) {
              emitRun(4, (count - 1) / 3); // room for the thousands separators
            } // if ...

            if (decimalSeen)
              fractionDigits += count;
            else
              integerDigits += count;
          } // try
          catch (Exception e) {
            e.printStackTrace();
          }
      } // switch (3)
    } // while

    prefixLength = positiveIntegerText.length();
    suffixLength = positiveFractionText.length();
    if (negativeSign) {
      if (negativeIntegerText.length() > prefixLength)
        prefixLength = negativeIntegerText.length();
      if (negativeFractionText.length() > suffixLength)
        suffixLength = negativeFractionText.length();
    } // if ...

    if (integerDigits == 0 && fractionDigits == 0) {

      int remaining = 100 - prefixLength - suffixLength;
      if (filledLength < remaining) {
        remaining = remaining - filledLength;
        integerDigits = remaining;
        if (credit) {
          integerDigits = integerDigits - (integerDigits / 4);
        } // if ...
        emitRun(4, integerDigits);
      } // if ...
    } // if ...

    if (credit) {
      loop = (integerDigits - 1) / 3;
      emitRun(4, loop);
      filledLength -= loop;
    } // if ...

    if (prefixLength > 0 && buffer != null) {

      if (filledLength + prefixLength <= capacity) {

        for (i = filledLength - 1; i >= 0; i--) {
          buffer[i + prefixLength] = buffer[i];
        } // for ...

        for (i = 0; i < prefixLength && buffer != null; i++) {
          if (i < buffer.length)
            buffer[i] = '\u0004';
        } // for (!2)
      } // if ...

      filledLength += prefixLength;
    } // if ...

    if (suffixLength > 0 && buffer != null) {
      if (filledLength + suffixLength <= capacity) {
        for (i = 0; i < suffixLength; i++) {
          buffer[filledLength + i] = '\u0004';
        } // for ...
      } // if ...

      filledLength += suffixLength;
    } // if ...

  } // parseNumeric() :

  private boolean parseRepeatDigit() {
    if (position + 1 >= pattern.length)
      return false;
    if (!TextWidth.isDigit(pattern[position + 1]))
      return false;
    position++;
    try {
      int digit;
      if (pattern[position] == '0') {
        digit = 0;
        position++;
      } else
        digit = readNumber();
      if (digit < 0 || digit > 9)
        return false;
      if (digit == 0)
        hourCode = 15;
      else
        hourCode = digit;
    } catch (Exception e) {
      e.printStackTrace();
      return false;
    }
    return true;
  } // parseRepeatDigit()

  private int readNumber() throws Exception {

    boolean zero = ClientManager.getFormEventHandler().isSpecialValNewPolicy();

    long length = 0;
    boolean hit = false;

    while (position < pattern.length && TextWidth.isDigit(pattern[position])) {
      length = length * 10 + (pattern[position] - '0'); // Character from number string to int
      position++;
      hit = true;
    } // while

    if (length > 32000) {
      length = 32000; // upper limit of a repeat count
    } else if (length <= 0) {
      if (!zero || !hit || length != 0)
        length = 1;
      else
        return 0;
    } // if ...

    if (length > 2147483647) // type conversion - long (8bytes) to int (4bytes) :
      throw new Exception();

    return (int) length;
  } // readNumber() :

  private int countRepeat() {
    int len = 1;
    char r = pattern[position];
    for (int i = position + 1; i < pattern.length && r == pattern[i]; i++)
      len++;
    return len;
  } // countRepeat()

  private void parseLiteral() {

    if (pattern[position] == '\\') // escape literal
      position++;

    if (position < pattern.length) {
      char c = pattern[position];
      position++;
      try {
        int length = readNumber();

        emitRun(c, length); // extra literal processing
        literalLength += length;
      } // try
      catch (Exception e) {
        e.printStackTrace();
      }
    } // if ...

  } // parseLiteral()

  private void parseSection() {

    boolean positive = pattern[position] == '+';
    position++; // pass '+' or '-'

    StringBuilder text = null;
    if (positive) {
      text = positiveIntegerText;
    } else {
      text = negativeIntegerText;
      negativeIntegerText.delete(0, negativeIntegerText.length());
    } // if...

    while (position < pattern.length) {
      char c;
      switch (c = pattern[position]) {

        case '\\':
          position++;
          if (position >= pattern.length)
            return;
          c = pattern[position];
        default:
          text.append(c);
          position++;
          break;

        case ',':
          position++;
          text = positive ? positiveFractionText : negativeFractionText;
          break;

        case ';':
          position++;
          return;
      } // switch (2)
    }
  } // parseSection()

  private void parseTime() {

    fillChar = ' '; // time default filler - blank

    if (pattern.length == 0 || pattern[0] == 0) // empty picture - use the default one
      pattern = (!measuring && capacity < 8) ? "HH:MM:SS".substring(0, capacity).toCharArray() : "HH:MM:SS".toCharArray();

    char c;

    while (position < pattern.length) {
      switch (c = pattern[position]) {

        case 'H':
        case 'M':
        case 'S':
          if (position + 1 < pattern.length && pattern[position] == pattern[position + 1]) {
            int marker;
            switch (c) {
              case 'H':
                marker = 14;
                break;
              case 'M':
                marker = 15;
                break;
              case 'S':
                marker = 16;
                break;
              default:
                marker = -1;
            } // switch

            position += 2;
            emitRun(marker, 2);
          } // if ...

          else
            // single H, M or S
            parseLiteral();
          break;

        case 'P':
          if (position + 1 < pattern.length && pattern[position + 1] == 'M') {
            position += 2;
            emitRun(17, 2);
          } // if ...

          else
            // simple 'P'
            parseLiteral();
          break;

        case 'A':
          position++;
          alphaAllowed = true;
          break;

        case 'Z':
          position++;
          zeroSuppressed = true;
          if (position < pattern.length) {
            position++;
            fillChar = pattern[position - 1];
          } // if ...

          break;

        case 'm':
          if (position + 2 < pattern.length && pattern[position] == pattern[position + 1]
              && pattern[position + 1] == pattern[position + 2]) {
            position += 3;
            emitRun(21, 3);
          } // if ...

          else
            // a single 'm'
            parseLiteral();
          break;

        case ':':
          position++;
          emitRun(glyphInfo.getTimeSeparator(), 1);
          break;

        default:
          parseLiteral();

      } // switch (2)
    } // while (2)
  } // parseTime()

  public final boolean isHourFlag() {
    return hourFlag;
  }

  public final boolean isLeadingSign() {
    return leadingSign;
  }

  public final boolean isNegativeSign() {
    return negativeSign;
  }

  public final boolean isTrailingFlag() {
    return trailingFlag;
  }

  public final boolean isScaled() {
    return scaled;
  }

  public final void updateHourFlag() {
    if (ClientManager.getFormEventHandler().getLanguage() == 'H') {
      hourFlag = true;
    }
  }

  /**
   * A picture of a Hebrew data control is shown right to left.
   */
  public final void setHebrew() {
    hourFlag = true;
  }

  /**
   * A picture without mask positions, as for memo and blob values, puts no limit on the length.
   */
  public final boolean isUnlimited() {
    return totalLength == 0;
  }

  public final boolean isCredit() {
    return credit;
  }

  public final boolean isDecimalSeen() {
    return decimalSeen;
  }

  public final boolean isZeroSuppressed() {
    return zeroSuppressed;
  }

  public final boolean isAlphaAllowed() {
    return alphaAllowed;
  }

  public final boolean hasLeadingPadFlag() {
    return hasLeadingPad;
  }

  public final FieldType getType() {
    return type;
  }

  public final int getFractionDigits() {
    return fractionDigits;
  }

  public final String getPattern() {
    return new String(pattern);
  }

  public final int getHourCode() {
    return hourCode;
  }

  public final String getBufferString() {
    return new String(buffer);
  }

  public final int getLiteralLength() {
    return literalLength;
  }

  public final int getTotalLength() {
    return totalLength;
  }

  /**
   * @return the used space
   */
  public final int getFilledLength() {
    return filledLength;
  }

  /**
   * @return the total length up to the last literal position
   */
  public final int getSignificantLength() {
    int len = getTotalLength();
    while (len > 0 && !isSignificantAt(len - 1))
      len--;
    return len;
  }

  public final String getNegativeIntegerText() {
    return negativeIntegerText.toString();
  }

  public final String getNegativeFractionText() {
    return negativeFractionText.toString();
  }

  public final char getPadChar() {
    return padChar;
  }

  public final String getPositiveIntegerText() {
    return positiveIntegerText.toString();
  }

  public final String getPositiveFractionText() {
    return positiveFractionText.toString();
  }

  public final int getDisplayLength() {
    return displayLength;
  }

  protected final int getIntegerDigits() {
    return integerDigits;
  }

  public final char getFillChar() {
    return fillChar;
  }

  public final boolean isAllFilled() {
    return buffer[0] == '\u0001' && (countRun(0) == filledLength);
  }

  @Override
  public String toString() {
    return "{Picture: " + new String(pattern) + "}";
  }

  public final boolean isAlpha() {
    return type == FieldType.ALPHA;
  }

  public final boolean isAlphaOrDate() {
    return type == FieldType.ALPHA || type == FieldType.DATE;
  }

  public final boolean isBlob() {
    return type == FieldType.BLOB || type == FieldType.BLOB_VECTOR;
  }

  public final boolean isBoolean() {
    return type == FieldType.BOOLEAN;
  }

  public final boolean isNumeric() {
    return type == FieldType.NUMERIC;
  }

  public final boolean isUnicode() {
    return type == FieldType.UNICODE;
  }

  public static Picture buildPicture(FieldType type, String value, int size) {
    StringBuilder pictureBuild = new StringBuilder(10);
    switch (type) {
      case NUMERIC:
        char decimalChar = glyphInfo.getDecimalChar();
        char suffixChar = glyphInfo.getThousandsSeparator();
        int numberOfWholeDigits = 0;
        int numberOfDecimalDigits = 0;
        boolean includeSignCharacter = false;
        boolean includeAccountingSymbol = false;
        boolean parsingDecimalDigits = false;

        if (value != null && value.length() != 0) {

          int len = value.length();
          for (int i = 0; i < len; ++i) {
            char cc = value.charAt(i);
            if (cc == '+' || cc == '-') // either sign marks a signed number
              includeSignCharacter = true;
            else if (cc == decimalChar)
              parsingDecimalDigits = true;
            else if (cc == suffixChar)
              includeAccountingSymbol = true;
            else if (parsingDecimalDigits)
              numberOfDecimalDigits++;
            else
              numberOfWholeDigits++;
          } // for (1)

          pictureBuild.append("" + numberOfWholeDigits + decimalChar + numberOfDecimalDigits);
          if (includeSignCharacter)
            pictureBuild.append('N'); // negative number minus
          if (includeAccountingSymbol)
            pictureBuild.append('C'); // accounting symbol

        } // if ...

        break;
      case DATE:
        pictureBuild.append(dateMask(glyphInfo.getDateMode(size)));
        break;
      case TIME:
        pictureBuild.append("HH" + glyphInfo.getTimeSeparator() + "MM" + glyphInfo.getTimeSeparator() + "SS");
        break;
      default:
        CallbackHub.logFine("Event.buildPicture() there is no PICTURE building for type :" + type + " and value :"
            + value);
        return null;
    }

    return new Picture(pictureBuild.toString(), type, size);
  }

  /**
   * Append a run of one code to the buffer, or only count its length while
   * measuring.
   * 
   * @param code
   *          - The code to store.
   * @param length
   *          - The length of the run.
   * */
  private void emitRun(int code, int length) {
    if (measuring) {
      totalLength += length;
    } // if ...
    else {
      int at = filledLength;
      filledLength += length;
      if (filledLength > capacity)
        length = capacity - at;
      if (length > 0) {
        for (int i = 0; i < length; i++)
          buffer[at + i] = (char) code;
      } // if ...
    }// else
  } // emitRun()

  private void parseDate(int at) {
    final int FOURDIGIT = 4;
    fillChar = ' '; // date default filler - blank
    hourFlag = false;
    if (pattern.length == 0 || pattern[0] == 0)
      pattern = dateMask(glyphInfo.getDateMode(at)).toCharArray();

    int code = 0, length, count, year = 0;
    int options = 0;
    boolean first = false, hasFourDigits = false; // we'll start with 1st == false, and change if/when found...
    char m;

    while (position < pattern.length) {
      switch (m = pattern[position]) {

        case '#':
          count = countRepeat();
          if (count == 2) {
            year++;
            switch (glyphInfo.getDateMode(at)) {

              case 'A':
                switch (year) {
                  case 1:
                    code = 7;
                    break;

                  case 2:
                    code = 9;
                    break;

                  case 3:
                    code = 5;
                    break;

                  default:
                    code = 0;
                } // switch (3)
                break;

              case 'B':
              case 'E':
                switch (year) {
                  case 1:
                    code = 9;
                    break;

                  case 2:
                    code = 7;
                    break;

                  case 3:
                    code = 5;
                    break;

                  default:
                    code = 0;
                } // switch (3)
                break;

              case 'J':
              case 'S':
                switch (year) {
                  case 1:
                    if (!first) {
                      String temp = new String(pattern);
                      hasFourDigits = temp.indexOf("####") > -1;
                      first = true;
                    } // if ...

                    if (!hasFourDigits)
                      code = 5;

                    else {
                      emitRun(6, FOURDIGIT);
                      code = 0;
                    } // else ...

                    break;

                  case 2:
                    code = 7;
                    break;

                  case 3:
                    code = 9;
                    break;

                  default:
                    code = 0;
                } // switch (3)
                break;

              default:
                code = 0;
            } // switch (2)

            if (code != 0)
              emitRun(code, 2);

          } else if (count == FOURDIGIT) {
            year++;

            switch (glyphInfo.getDateMode(at)) {

              case 'A':
              case 'B':
              case 'E':
                switch (year) {
                  case 3:
                    code = 6;
                    break;

                  default:
                    code = 0;
                } // switch (3)
                break;

              case 'J':
              case 'S':
                switch (year) {

                  case 1:
                    code = 6;
                    break;

                  default:
                    if (!first) {
                      String day = new String(pattern);
                      hasFourDigits = day.indexOf("####") > -1;
                      first = true;
                    } // if ...

                    if (hasFourDigits && year == 3)
                      emitRun(9, 2);
                    code = 0;
                    break;
                } // switch (3)
                break;

              default:
                code = 0;
            } // switch (2)

            if (code != 0)
              emitRun(code, FOURDIGIT);
          } // if ...

          position += count;
          break;

        case ('/'):
          position++;
          emitRun(glyphInfo.getDateSeparator(), 1);
          break;

        case 'A':
          position++;
          alphaAllowed = true;
          break;

        case ('D'):
          count = countRepeat();
          switch (count) {
            case 2:
              code = 9;
              break;
            case 3:
              code = 10;
              break;
            case 4:
              code = 11;
              break;

            default:
              parseLiteral();
              code = 0;
          } // switch (2)
          if (code != 0) {
            emitRun(code, count);
            position += count;
          } // if ...

          break;

        case ('H'):
          position++;
          break;

        case ('J'):
          if (TextWidth.isJapanese()) {
            count = countRepeat();
            if (count == 1) {
              options = 1;
              length = count;
              code = 23;
            } // if ...

            else if (count == FOURDIGIT) {
              options = 1;
              length = count;
              code = 25;
            }

            else if (count == 2) {
              options = 1;
              length = count;
              code = 24;
            }

            else {
              options = 0;
              length = 0;
            }
            position += count;
            emitRun(code, length);
          } // if ...

          else
            // not a Japanese picture
            parseLiteral();
          break;

        case ('W'):
          count = countRepeat();

          if (count == 1) {
            length = count;
            code = 12;
          } // if ...

          else if (hourFlag ? count == 5 : count > 2 && count <= 10) {
            length = count;
            code = 13;
          } // if ...

          else
            length = 0;

          position += count;
          emitRun(code, length);
          break;

        case ('M'):
          count = countRepeat();
          if (count == 2)
            code = 7;
          else if (count > 2) {
            code = 8;
            if (count > 10)
              code = 0;
          } else
            code = 0;

          if (code != 0) {
            position += count;
            emitRun(code, count);
          } else
            parseLiteral();
          break;

        case ('S'):
          if (TextWidth.isJapanese()) {
            count = countRepeat();
            length = (count == 2 || count == 4 || count == 6) ? count : 0;
            position += count;
            emitRun(27, length);
            code = 27;
          } // if ...

          else
            parseLiteral();
          break;

        case ('T'):
          position++;
          trailingFlag = true;
          break;

        case ('Y'):
          count = countRepeat();
          switch (count) {
            case 2:
              code = 5;
              break;
            case 4:
              code = 6;
              break;

            default:
              code = 0;
          } // switch (2)
          if (code != 0) {
            position += count;
            emitRun(code, count);
          } else
            parseLiteral();

          break;

        case 'Z':
          position++;
          zeroSuppressed = true;
          if (position < pattern.length) {
            position++;
            fillChar = pattern[position - 1];
          }
          break;

        default:
          parseLiteral();
      } // switch (1)
    } // while

    if (!measuring && options != 0) {
      for (int s = 0; s < buffer.length; s++) {

        if (buffer[s] == '\u0005')
          buffer[s] = '\u001a';
        else if (buffer[s] == '\u0006')
          buffer[s] = 'Y';
      } // for ...
    } // if ...

  } // parseDate() :

  private int measure(int fixedLength) {

    measuring = true;
    totalLength = 0;
    position = 0;
    runParser(fixedLength);

    if (type == FieldType.NUMERIC && (prefixLength > 0 || suffixLength > 0)) {
      totalLength += prefixLength + suffixLength;
    } // if ...

    measuring = false;
    suffixLength = prefixLength = filledLength = displayLength = literalLength = integerDigits = fractionDigits =
        position = fillChar = padChar = 0;
    hasLeadingPad = decimalSeen = alphaAllowed = trailingFlag = zeroSuppressed = scaled = leadingSign = credit =
        negativeSign = noTrim = hourFlag = false;
    positiveIntegerText.delete(0, positiveIntegerText.length());
    positiveFractionText.delete(0, positiveFractionText.length());
    negativeIntegerText.delete(0, negativeIntegerText.length());
    negativeFractionText.delete(0, negativeFractionText.length());

    return totalLength;
  } // measure() :

  private void runParser(int size) {

    final boolean atLast = !measuring;
    if (atLast) // allocate buffer size to hold the picture
      buffer = new char[capacity];

    switch (type) {

      case ALPHA:
      case UNICODE:
        parseAlpha();
        break;

      case NUMERIC:
        parseNumeric();
        break;

      case DATE:
        parseDate(size);
        break;

      case TIME:
        parseTime();
        break;

      case BOOLEAN:
        parseBoolean();
        break;

      default:
        break;
    } // switch ...

  } // runParser() :

  public final boolean isSignificantAt(int at) {
    if (at < 0 || at >= totalLength)
      at = 0;
    return buffer[at] > '\u001f';
  }

  public final boolean isPadAt(int at) {
    return buffer[at] == '\u0004';
  } // isPadAt()

  public final int countRun(int at) {
    char run = buffer[at]; // sample
    int end;
    for (end = at; end < filledLength && run == buffer[end]; end++)
      ;
    return end - at;
  } // countRun() :

  public final int countMatching(int at, int current, String keys) {

    char run = buffer[at]; // sample
    int end;
    for (end = at; end < filledLength && run == buffer[end]; end++) {
      if (current < keys.length() && TextWidth.isMultibyte() && isAlphaOrDate()) {
        if (!TextWidth.isNarrowChar(keys.charAt(current)))
          end++;
        current++;
      }
    }
    return end - at;
  } // countMatching() :

  /*
   * Adjusts a typed character to the picture code at the first non-literal
   * position from 'at': upper or lower case, or filtered to sign and separator
   * characters at numeric positions.
   */
  public final char mapCase(char laugh, int at) {

    if (at < getFilledLength()) {
      while (isSignificantAt(at)) // skip literal positions
        at++;

      if (at < getFilledLength()) {
        char M = buffer[at];
        char original = laugh;

        switch (M) {
          case '\u0002':
            laugh = Character.toUpperCase(laugh);
            break;

          case '\u0003':
            laugh = Character.toLowerCase(laugh);
            // lower case positions are filtered as well
          default:
            if (!TextWidth.isDigit(original)) {

              for (int i = 0; i < PictureCodes.numericCodes.length; i++) {
                if (buffer[at] == PictureCodes.numericCodes[i]) {
                  laugh = filterChar(original);
                  break;
                } // if ...
              } // for (!)

            } // if ...
        } // switch (1)
      } // if ...
    } // if ...

    return laugh;
  } // mapCase(char, int) :

  public final char filterChar(char letter) {

    char decimal = glyphInfo.getDecimalChar();
    char suffix = glyphInfo.getThousandsSeparator();

    if (letter != ' ' && letter != '-' && letter != '/' && letter != '*' && letter != '+' && letter != decimal
        && letter != suffix)
      letter = 0;

    return letter;
  }

  public final boolean matchesAt(int at, int did) {
    return buffer[at] == did;
  }

  public final boolean checkPlacement(char ascii, char previous, int at) {

    boolean accepted = true;
    boolean isHalfChar;

    switch (buffer[at]) {
      case '\u001c':
      case '\u001e':
        isHalfChar = TextWidth.isNarrowChar(ascii);
        break;
      case '\u001d':
        if (previous == 0)
          return accepted;
        if (TextWidth.isNarrowChar(previous))
          return TextWidth.isNarrowChar(ascii);
        isHalfChar = TextWidth.isNarrowChar(ascii);
        break;
      case '\u001f':
        return TextWidth.isNarrowChar(ascii);
      default:
        return accepted;
    }

    accepted = !isHalfChar;
    return accepted;
  }

  /**
   * Returns the default date mask for a date format.
   * 
   * @param format
   *          - The date format.
   * @return - The date mask.
   */
  protected static String dateMask(char format) {
    return format == 'J' || format == 'S' ? "####/##/##" : "##/##/####";
  }

} // class Picture ...
