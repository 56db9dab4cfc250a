package com.lanvebex.i3dx.appsmodel.matrix.mql.factory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.LoggerFactory;

/**
 * Contains the method to create the pattern we follow in order to write MQL statement, and the {@link MQLPattern#toString()} to get the "pattern" of the statement
 * 
 *
 */
public class MQLPattern {

  /**
   * Holds literal words, "$" for one placeholder, or "$CSV<n>" for a comma-separated group of n
   * placeholders.
   */
  private List<String> keywords = new ArrayList<>();

  /**
   * Merge the {@link MQLPattern} to get into another {@link MQLPattern}
   * 
   * @param mqlPattern
   *          {@link MQLPattern} to merged
   * @return The modified {@link MQLPattern}
   */
  public MQLPattern merge(MQLPattern mqlPattern) {
    keywords.addAll(mqlPattern.keywords);
    return this;
  }

  /**
   * Add a word(key word) to the fill in the pattern
   * 
   * @param word
   *          The word we want to add
   * @return The modified {@link MQLPattern}
   */
  public MQLPattern word(String word) {
    keywords.add(word);
    return this;
  }

  /**
   * Add a placeholder for a value to the {@link MQLPattern}
   * 
   * @return The modified {@link MQLPattern}
   */
  public MQLPattern field() {
    keywords.add("$");
    return this;
  }

  /**
   * Add placeholder for multiple value to the {@link MQLPattern}
   * 
   * @param number
   *          The number of value we want in our {@link MQLPattern}
   * @return The modified {@link MQLPattern}
   */
  public MQLPattern fields(int number) {
    // Zero or negative counts add nothing, so an empty select leaves the pattern unchanged.
    if (number < 1) {
      return this;
    }
    for (int i = 0; i < number; i++) {
      keywords.add("$");
    }
    return this;
  }

  /**
   * Add placeholders for a csv to the {@link MQLPattern}
   * 
   * @param number
   *          The number of characteristic in the csv
   * @return The modified {@link MQLPattern}
   */
  public MQLPattern addCSV(int number) {
    // A count below 1 adds nothing; the caller must then add no arguments either.
    if (number < 1) {
      return this;
    }
    keywords.add("$CSV" + number);
    return this;
  }

  public MQLPattern addCouple() {
    return this.fields(2);
  }

  /**
   * Adds two placeholders per entry whose value is non-null and non-empty; callers must skip the
   * same entries when adding arguments.
   */
  public MQLPattern fields(Map<String, String> where) {
    for (Map.Entry<String, String> entry : where.entrySet()) {
      String value = entry.getValue();
      // Add pattern only if the value in the where to add is not null and empty string
      if (value != null && !value.isEmpty()) {
        addCouple();
      }
    }
    return this;
  }

  /**
   * Add value checker of the select to the pattern
   * 
   * @param select
   *          The given list of select
   * @return The modified{@link MQLPattern}
   */
  public MQLPattern select(MQLSelect select) {
    // Null or empty select adds nothing, not even the keyword.
    if (select != null && !select.isEmpty()) {
      word("select");
      fields(select.size());
    }
    return this;
  }

  public MQLPattern selectbusinessobject(MQLSelect businessobjectSelect) {
    if (businessobjectSelect != null && !businessobjectSelect.isEmpty()) {
      word("select").word("businessobject");
      fields(businessobjectSelect.size());
    }
    return this;
  }

  public MQLPattern selectrelationship(MQLSelect relationshipSelect) {
    if (relationshipSelect != null && !relationshipSelect.isEmpty()) {
      word("select").word("relationship");
      fields(relationshipSelect.size());
    }
    return this;
  }

  /**
   * Returns the MQL statement pattern in String format
   * 
   * @return The MQL statement pattern
   */
  public String pattern() {
    // Placeholders are numbered from 1 in order across plain and CSV fields, e.g. "person $ type
    // $CSV2" gives "person $1 type $2,$3".
    StringBuilder pattern = new StringBuilder();
    int placeHolder = 1;
    for (String key : keywords) {
      if (key.equals("$")) {
        pattern.append(" $").append(placeHolder++);
        // Case : CSV defines the number of elements in the CSV. The placeholder are created in consequence
      } else if (key.startsWith("$CSV")) {
        String numberAsString = key.substring("$CSV".length());
        int elementNumber;
        try {
          elementNumber = Integer.parseInt(numberAsString);
        } catch (NumberFormatException nfe) {
        	// not a number, don't set pattern
        	LoggerFactory.getLogger(MQLPattern.class).error("Error while parsing CSV placeholder", nfe);
          // An unparsable CSV count is logged and dropped, and numbering continues without it.
          continue;
        }
        pattern.append(" ");
        for (int j = 0; j < elementNumber - 1; j++) {
          pattern.append("$").append(placeHolder++).append(",");
        }
        pattern.append("$").append(placeHolder++);
      } else {
        pattern.append(" ").append(key);
      }
    }
    // Each token is prefixed with a space, so the leading one is trimmed.
    return pattern.toString().trim();
  }

  /**
   * To String will directly output the MQL query
   * 
   * @return The MQL query
   */
  @Override
  public String toString() {
    return pattern();
  }

}
