/*
 * Writes a random 16-character key, wrapped in a one-line parameter statement, to the file named
 * by the only command-line argument.
 */
package com.lanvebex.i3dx.appsinstall;

import java.io.IOException;
import java.io.PrintWriter;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class DSLKeyGenerator {
	/**
	 * The key fills the %s placeholder inside the quotes.
	 */
	private static String pattern = "\nmod prog MyAppsParameters property DSLauncher_Key value \"%s\";\n";

	public static void main(String[] args){
		if (args.length != 1){
			System.err.println("Usage: java -jar DSLKeyGenerator.jar <filename>");
			System.exit(1);
		};
		
		String path = args[0];
		
		//Generate a quasi unique 16 long characters long key
		String key = shuffle("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789").substring(0,16);
		
		try(PrintWriter writer = new PrintWriter(path, "UTF-8")) {
			writer.printf(pattern, key);
		} catch (IOException e) {
			System.err.println("Unable to write to file " + path + " (" + e.getMessage() + ")");
			// Exit code 2 marks a write failure, apart from the usage error's code 1.
			System.exit(2);
		}
	}
	
	public static String shuffle(String input){
	    List<String> characters = Arrays.asList(input.split(""));
	    // The input is a permutation of distinct characters, so the 16 taken afterwards never
	    // repeat one.
	    Collections.shuffle(characters, new SecureRandom());
	    StringBuilder output = new StringBuilder(input.length());
	    for (String c : characters) output.append(c);
	    return output.toString();
	}
}
