/*
 * Writes a random 16-character alphanumeric key into the named file as a DSLauncher_Key property
 * line, exiting with status 1 on wrong arguments or 2 on write failure.
 */
package com.lanvebex.i3dx.appsinstall;

import java.io.IOException;
import java.io.PrintWriter;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class DSLKeyGenerator
{
  private static String pattern = "\nmod prog MyAppsParameters property DSLauncher_Key value \"%s\";\n";

  public static void main(String[] args)
  {
    if (args.length != 1)
    {
      System.err.println("Usage: java -jar DSLKeyGenerator.jar <filename>");
      System.exit(1);
    }
    String filename = args[0];
    // A prefix of the shuffled 62-character alphabet holds 16 distinct characters, so no character
    // repeats.
    String key = shuffle("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789").substring(0, 16);
    try (PrintWriter writer = new PrintWriter(filename, "UTF-8"))
    {
      writer.printf(pattern, key);
    }
    catch (IOException e)
    {
      System.err.println("Unable to write to file " + filename + " (" + e.getMessage() + ")");
      System.exit(2);
    }
  }

  /**
   * Randomly shuffle characters in string
   */
  public static String shuffle(String str)
  {
    // The fixed-size list from Arrays.asList still lets Collections.shuffle reorder it in place.
    List<String> chars = Arrays.asList(str.split(""));
    Collections.shuffle(chars, new SecureRandom());
    StringBuilder sb = new StringBuilder(str.length());
    for (String ch : chars)
      sb.append(ch);
    return sb.toString();
  }
}
