/*
 * Maps a product admin object to a Java value and back using MQL commands whose text output is
 * parsed line by line. Lookups (load, fetchMultiple, getDerivativeProducts) list products with
 * selected fields and pass the output to parseMQL or parseMQLDerivative. Those parsers use the
 * regex patterns to find a product header line followed by key = value lines. Writes (create,
 * updateTitle, delete) send arguments in the order the MatrixMQLPattern chain expects, and log
 * errors to the "mqlerror" logger instead of throwing. randomProductName builds on exists and
 * keepSynchronizableProducts on fetchMultiple, and identity is the name alone.
 */
package com.lanvebex.i3dx.appsmodel;

import com.lanvebex.i3dx.appsmodel.util.MatrixMQLPattern;
import com.lanvebex.i3dx.appsmodel.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import matrix.db.Context;
import matrix.db.MQLCommand;
import matrix.util.MatrixException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Java object representing a product
 */
public class Product {

    /**
     * Header line: the word product, optional spaces, then the name as group 1; for "product
     * MAP-ABC" the name is "MAP-ABC".
     */
    private static final Pattern productPattern = Pattern.compile("^product\\s*(.*)$");
    /**
     * Value line for one of the three selected keys; group 1 is the key and group 2 the text after
     * =, which may be empty.
     */
    private static final Pattern valuePattern = Pattern.compile("^(title|app|dynamic)\\s*=\\s*(.*)$");
    /**
     * Derivative line; each match carries one derivative name.
     */
    private static final Pattern derivativePattern = Pattern.compile("^derivative\\s*=\\s*(.*)$");

    private String name;
    private boolean dynamic;
    private boolean app;
    private String title;
    private boolean loaded;

    /**
     * Defaults give an unloaded, non-app, non-dynamic product with an empty, non-null title.
     */
    public Product(String name) {
        this.name = name;
        this.loaded = false;
        this.dynamic = false;
        this.app = false;
        this.title = "";
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isDynamic() {
        return dynamic;
    }

    public void setDynamic(boolean dynamic) {
        this.dynamic = dynamic;
    }

    public boolean isApp() {
        return app;
    }

    public void setApp(boolean app) {
        this.app = app;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Keeps only the trimmed text after the first hyphen: "X - Widget" becomes "Widget" and
     * "A-B-C" becomes "B-C". A null or empty input leaves the current title unchanged.
     */
    public void setTitle(String title) {

        if (title != null && !title.isEmpty()) {

            if (title.contains("-")) {
                this.title = title.substring(title.indexOf("-") + 1, title.length()).trim();
            } else {
                this.title = title.trim();
            }
        }
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void setLoaded(boolean loaded) {
        this.loaded = loaded;
    }

    @Override
    public int hashCode() {
        // Hashes the name only, in step with equals.
        return 97 * 7 + (this.name != null ? this.name.hashCode() : 0);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final Product other = (Product) obj;
        if ((this.name == null) ? (other.name != null) : !this.name.equals(other.name)) {
            return false;
        }
        return true;
    }

    public boolean exists(Context context) throws MatrixException {
        return Product.exists(context, this.name);
    }

    /**
     * fast test to check if the product exists, takes only the object name string
     */
    public static boolean exists(Context context, String name) throws MatrixException {

        if (name == null || name.isEmpty()) {
            return false;
        }

        MQLCommand command = new MQLCommand();
        MatrixMQLPattern pattern = new MatrixMQLPattern();
        pattern.listProduct();

        List<String> list = new ArrayList<String>();
        list.add(name);
        command.executeCommand(context, pattern.pattern(), list);
        String result = command.getResult();
        String error = command.getError();


        // A command error is logged and reported as not found.
        if (error != null && !error.isEmpty()) {
            LoggerFactory.getLogger("mqlerror").error(error.trim());
        } else if (result != null) {
            // Found means the trimmed output starts with the name, a prefix test, so output for a
            // longer name that begins with this one also counts.
            return result.trim().startsWith(name);
        }

        return false;
    }

    private boolean load(Context context) throws MatrixException {

        MQLCommand command = new MQLCommand();
        MatrixMQLPattern pattern = new MatrixMQLPattern();
        // Lists this product with title, app and dynamic selected, then copies the parsed values
        // into this instance.
        pattern.listProduct().select().title().app().dynamic();
        command.executeCommand(context, pattern.pattern(), new String[]{this.name});

        String result = command.getResult();
        String error = command.getError();

        // On a command error, as on a null result, loaded is left as it was, so a fresh instance
        // returns false.
        if (error != null && !error.isEmpty()) {
            LoggerFactory.getLogger("mqlerror").error(error.trim());
        } else if (result != null) {
            // The whole output is parsed, then the entry whose header name equals this name
            // exactly is taken.
            Product application = parseMQL(result).get(this.name);
            if (application != null) {
                // The title is copied directly rather than through setTitle, because parseMQL
                // already stripped it and a second pass would cut at any further hyphen.
                this.title = application.getTitle();
                this.setApp(application.isApp());
                this.setDynamic(application.isDynamic());
                this.setLoaded(true);
            } else {
                this.loaded = false;
            }
        } else {
            LoggerFactory.getLogger(Product.class).warn("MQL result is empty while loading product {}", this.name);
        }

        return loaded;
    }

    public static boolean create(Context context, String name, String title) throws MatrixException {

        // Returns false without running any command when the name or title is null or empty; the
        // list then gives the name first and the title second.
        if (name == null || name.isEmpty() || title == null || title.isEmpty()) {
            return false;
        }

        MQLCommand command = new MQLCommand();
        MatrixMQLPattern pattern = new MatrixMQLPattern();
        pattern.addProduct().app().title().addField();

        List<String> list = new ArrayList<String>();
        list.add(name);
        list.add(title);
        command.executeCommand(context, pattern.pattern(), list);
        String error = command.getError();


        if (error != null && !error.isEmpty()) {
            LoggerFactory.getLogger("mqlerror").error(error.trim());
            return false;
        }

        return true;
    }

    public static boolean updateTitle(Context context, String name, String title) throws MatrixException {

        // Same guards and argument order as create, applied to an existing product.
        if (name == null || name.isEmpty() || title == null || title.isEmpty()) {
            return false;
        }

        MQLCommand command = new MQLCommand();
        MatrixMQLPattern pattern = new MatrixMQLPattern();
        pattern.modProduct().title().addField();

        List<String> list = new ArrayList<String>();
        list.add(name);
        list.add(title);
        command.executeCommand(context, pattern.pattern(), list);
        String error = command.getError();


        if (error != null && !error.isEmpty()) {
            LoggerFactory.getLogger("mqlerror").error(error.trim());
            return false;
        }

        return true;
    }

    /**
     * Deletes the product named by this instance; local fields, including loaded, are not reset.
     */
    public boolean delete(Context context) throws MatrixException {

        MatrixMQLPattern pattern = new MatrixMQLPattern();
        pattern.delProduct();

        MQLCommand command = new MQLCommand();
        command.executeCommand(context, pattern.pattern(), new String[]{this.name});
        String error = command.getError();

        if (error != null && !error.isEmpty()) {
            LoggerFactory.getLogger("mqlerror").error(error.trim());
            return false;
        }

        return true;
    }

    public static Product fetchOne(Context context, String name) throws MatrixException, Exception {

        if (name == null || name.isEmpty()) {
            throw new Exception("Impossible to load Product with NULL or EMPTY name");
        }

        Product application = new Product(name);

        // load returns false both when the product is absent and when the command fails, and both
        // come out as this Exception.
        if (!application.load(context)) {
            throw new Exception("Product " + name + " does not exist");
        }

        return application;
    }

    public static Map<String, Product> fetchMultiple(Context context, Set<String> nameSet)
            throws MatrixException {

        if (nameSet == null || nameSet.isEmpty()) {
            return new HashMap<>();
        }

        MQLCommand command = new MQLCommand();
        MatrixMQLPattern pattern = new MatrixMQLPattern();
        pattern.listProduct().select().title().app().dynamic();
        // All names go into one argument built by Util.dump, so the whole set is listed by a
        // single command.
        command.executeCommand(context, pattern.pattern(), new String[]{Util.dump(nameSet)});

        String result = command.getResult();
        String error = command.getError();

        if (error != null && !error.isEmpty()) {
            LoggerFactory.getLogger("mqlerror").error(error.trim());
            // On a command error the result is an empty map, the same value an empty name set
            // gives.
            return new HashMap<>();
        }

        // Keys are the names printed in the output headers; requested names that are not listed
        // are simply absent.
        return parseMQL(result);
    }


    public static Map<String, Set<String>> getDerivativeProducts(Context context, Set<String> products)
            throws MatrixException {
        // Lists the given products with derivatives selected in one command and maps each listed
        // product to itself plus its derivatives; a command error yields an empty map.
        MQLCommand command = new MQLCommand();
        MatrixMQLPattern pattern = new MatrixMQLPattern();
        pattern.listProduct().select().derivative();
        command.executeCommand(context, pattern.pattern(), new String[]{Util.dump(products)});

        String result = command.getResult();
        String error = command.getError();

        if (error != null && !error.isEmpty()) {
            LoggerFactory.getLogger("mqlerror").error(error.trim());
            return new HashMap<>();
        }

        return parseMQLDerivative(result);
    }


    /**
     * parse the result of a list product select of title, app and dynamic
     */
    private static Map<String, Product> parseMQL(String result) {

        Logger logger = LoggerFactory.getLogger(Product.class);

        // Lines are trimmed before matching, so indented value lines under a header are still
        // recognised.
        String[] lines = result.trim().split("\n");
        String currentName = null;

        Map<String, Product> productMap = new HashMap<>();

        for (String ln : lines) {
            ln = ln.trim();

            Matcher matchA = productPattern.matcher(ln);
            Matcher matchB = valuePattern.matcher(ln);

            // A header starts a new entry that becomes the target of the value lines after it; a
            // repeated header replaces the earlier entry with a fresh default product.
            if (matchA.matches()) {
                currentName = matchA.group(1).trim();
                productMap.put(currentName, new Product(currentName));
            } else if (matchB.matches()) {
                String key = matchB.group(1).trim();
                String value = matchB.group(2).trim();

                // Empty values are skipped, leaving the constructor defaults of false flags and an
                // empty title.
                if (value.isEmpty()) {
                    continue;
                }

                Product application = productMap.get(currentName);

                // Value lines before any header have no target, because currentName is still null,
                // and are ignored.
                if (application == null) {
                    continue;
                }

                // For example, after "product P1", the lines "title = P1 - Widget" and "app =
                // TRUE" give title "Widget", app true and dynamic false. Flags compare
                // case-insensitively with TRUE, and parsed products keep loaded false.
                if (key.equals("app")) {
                    application.setApp(value.equalsIgnoreCase("TRUE"));
                } else if (key.equals("dynamic")) {
                    application.setDynamic(value.equalsIgnoreCase("TRUE"));
                } else if (key.equals("title")) {
                    application.setTitle(value);
                }
            } else {
                logger.debug("Line {} does not match any pattern", ln);
            }

        }

        return productMap;

    }

    /**
     * parse the result of a list product select derivative
     */
    private static Map<String, Set<String>> parseMQLDerivative(String result) {

        Logger logger = LoggerFactory.getLogger(Product.class);

        String[] lines = result.trim().split("\n");
        String currentName = null;

        Map<String, Set<String>> derivativeMap = new HashMap<>();

        for (String ln : lines) {
            ln = ln.trim();

            Matcher matchA = productPattern.matcher(ln);
            Matcher matchB = derivativePattern.matcher(ln);

            // Each header seeds its set with the product's own name, so a product with no
            // derivatives maps to a one-element set; "product P1" followed by "derivative = P2"
            // gives P1 -> {P1, P2}.
            if (matchA.matches()) {
                currentName = matchA.group(1).trim();
                derivativeMap.put(currentName, new HashSet<String>());
                derivativeMap.get(currentName).add(currentName);
            } else if (matchB.matches()) {
                String Deriv = matchB.group(1).trim();

                if (Deriv.isEmpty()) {
                    continue;
                }

                Set<String> derivativeSet = derivativeMap.get(currentName);

                // Derivative lines before any header have no set and are ignored.
                if (derivativeSet == null) {
                    continue;
                }

                derivativeSet.add(Deriv);

            } else {
                logger.debug("Line {} does not match any pattern", ln);
            }

        }

        return derivativeMap;

    }

    /**
     * return a random product name
     */
    public static String randomProductName(Context context) throws MatrixException {

        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
        Random random = new Random();

        // Builds "MAP-" plus three three-letter segments and repeats until the full name is
        // unused. Each segment is redrawn while a product named by those three letters exists, and
        // every such check is one MQL command.
        while (true) {

            StringBuilder name = new StringBuilder("MAP-");
            String part;

            while (true) {
                // random.nextInt(9) gives indexes 0 to 8, so the first segment starts with A to I;
                // its next two letters can be any of the 26.
                part = "" + chars.charAt(random.nextInt(9));
                part += chars.charAt(random.nextInt(chars.length()));
                part += chars.charAt(random.nextInt(chars.length()));

                if (Product.exists(context, part)) {
                    continue;
                }

                name.append(part);
                break;
            }

            while (true) {
                // An offset of 9 plus 0 to 8 gives indexes 9 to 17, so this segment starts with J
                // to R.
                part = "" + chars.charAt(9 + random.nextInt(9));
                part += chars.charAt(random.nextInt(chars.length()));
                part += chars.charAt(random.nextInt(chars.length()));

                if (Product.exists(context, part)) {
                    continue;
                }

                name.append(part);
                break;
            }

            while (true) {
                // 18 plus nextInt(26 - 18) gives indexes 18 to 25, S to Z, so the three segments
                // start in separate letter ranges; a possible result is MAP-CXQLABTZE.
                part = "" + chars.charAt(18 + random.nextInt(chars.length() - 18));
                part += chars.charAt(random.nextInt(chars.length()));
                part += chars.charAt(random.nextInt(chars.length()));

                if (Product.exists(context, part)) {
                    continue;
                }

                name.append(part);
                break;
            }

            // exists is a prefix test, so the full name is also rejected when the listing output
            // merely begins with it.
            if (Product.exists(context, name.toString())) {
                continue;
            }

            return name.toString();
        }
    }

    /**
     * return a new map containing only the applications
     */
    public static Map<String, Product> filterApps(Map<String, Product> productsMap) {

        // Keys are copied as given, and the input map is not changed.
        Map<String, Product> result = new HashMap<>();

        for (Map.Entry<String, Product> entry : productsMap.entrySet()) {
            String key = entry.getKey();
            Product product = entry.getValue();

            if (product.isApp()) {
                result.put(key, product);
            }
        }

        return result;
    }

    /**
     * return a new set containing only the product names that are not dynamic and not app
     */
    public static Set<String> keepSynchronizableProducts(Context context, Set<String> nameSet) throws MatrixException {

        // Only names the product listing returns can appear in the result; unknown names, and
        // every name after a command error, are left out.
        Map<String, Product> map = fetchMultiple(context, nameSet);

        Set<String> result = new HashSet<>();

        for (Map.Entry<String, Product> entry : map.entrySet()) {
            String key = entry.getKey();
            Product product = entry.getValue();

            if (!product.isApp() && !product.isDynamic()) {
                result.add(key);
            }
        }

        return result;
    }


    @Override
    public String toString() {
        return this.getName();
    }

    /**
     * Debug text listing every field, including loaded, whereas toString gives only the name.
     */
    public String dump() {

        StringBuilder buff = new StringBuilder("Product{");
        buff.append("name=").append(this.name).append(", ");
        buff.append("dynamic=").append(this.dynamic).append(", ");
        buff.append("app=").append(this.app).append(", ");
        buff.append("title=").append(this.title).append(", ");
        buff.append("loaded=").append(this.loaded);
        buff.append("}");

        return buff.toString();

    }
}
