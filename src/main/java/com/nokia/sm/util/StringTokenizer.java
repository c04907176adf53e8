package com.nokia.sm.util;

/**
 * With the MIDP not having its own CDC java.util.StringTokenizer, it is
 * unfortunate that we have to reinvent the wheel. This is a straightforward
 * version of the StringTokenizer, but it does only the things that we need it
 * to do. And there is a tiny extra behavior: see the eatWhiteSpace method.
 */
public class StringTokenizer {

    private String input;
    private String delimiters;
    private int position;

    /**
     * contructor for a StringTokenizer
     * @param input string to tokenize
     */
    public StringTokenizer(String input) {
        this(input, " \t\n\r");
    }

    /**
     * constructor
     * @param input string to tokenize
     * @param delims delimiter arrat
     */
    public StringTokenizer(String input, String delims) {
        this.input = input;
        this.delimiters = delims;
        position = 0;
        // Skipping leading delimiters here means input made only of delimiters has no tokens from
        // the start.
        eatWhiteSpace();
    }

    /**
     * returns the delimiters
     * @return the delimiters
     */
    public String getDelimiters() { return delimiters; }

    /**
     * sets the delimiters
     * @param delimiters delimiters
     */
    public void setDelimiters(String delimiters) {
        this.delimiters = delimiters;
    }

    /**
     * Eat all the white space we can from the input, starting at "position"
     */
    public void eatWhiteSpace() {
        while (position < input.length()) {
            char c = input.charAt(position);
            // Every delimiter counts as white space here, not only blanks.
            if (delimiters.indexOf(c) < 0) {
              break;
            }
            position++;
        }
    }

    /**
     * returns true if more tokens exist
     * @return true if more tokens exist
     */
    public boolean hasMoreTokens() {

        // Only the position is checked. Two delimiters in a row still leave tokens here, yet
        // nextToken then returns null. With "a,,b" and ",", the calls return "a", null, "b".
        if (position < input.length()) {
            return true;
        }
        return false;
    }

    /**
     * returns the next token
     * @return the next token
     */
    public String nextToken () {
        // Returns null at the end of input.
        if (this.position >= input.length()) {
            return null;
        }

        int initialPosition = this.position;
        while (this.position < input.length()){
            char tempChar = input.charAt(this.position);
            if (delimiters.indexOf(tempChar) >= 0) {
              break;
            }
            this.position++;
        }

        int endPosition = this.position;
        // Steps over exactly one delimiter after the token, not a run of them, and never past the
        // end. So a null return does not mean the input is used up.
        if (this.position < input.length()) {
            this.position++;
        }

        if (initialPosition == endPosition) {
            return null;
        }

        return input.substring(initialPosition, endPosition);
    }

    /**
     * returns the remainder of the input
     * @return the remainder of the input
     */
    public String getRemainder() {
        // Starts just past the last consumed delimiter, so the remainder may begin with more
        // delimiters.
        return input.substring(position);
    }
}
