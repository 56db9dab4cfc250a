/*
 * Renders a small template language loaded from the classpath. {# #} comments are removed, {%
 * block name %}...{% endblock %} sections are collected into a block map, {{ block name }} marks
 * where a collected block is inserted, and {{ name }} is filled from values set through
 * placeholder. A template whose first line is {% extends 'parent' %} passes its placeholders and
 * blocks to the parent and returns the parent's rendering, so blocks the child defines take the
 * place of the parent's own. Placeholder values must be set before process is called.
 */
package com.lanvebex.i3dx.appsservices.mail;

import com.lanvebex.i3dx.appsmodel.util.PCS;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MailTemplate {

    private static final Logger logger = LoggerFactory.getLogger(MailTemplate.class);

    /**
     * Classpath resource path, loaded through the class loader and relative to the classpath root.
     */
    private final String name;

    private final Map<String, String> placeholders;

    private final Map<String, String> blocks;

    /**
     * Set only inside process, when the first line is an extends tag.
     */
    private MailTemplate parent;

    public MailTemplate(String name) {
        this.name = name;
        this.placeholders = new HashMap<>();
        this.blocks = new HashMap<>();
        this.parent = null;
    }

    /**
     * A name equal to subject in any case gets its first letter upper-cased and the rest
     * lower-cased, so Revoke ACCESS becomes Revoke access. An empty value makes substring(0, 1)
     * throw StringIndexOutOfBoundsException. The key is stored exactly as given.
     */
    public void placeholder(String name, String value) {
        if ("subject".equalsIgnoreCase(name)) {
            // Mail in upper case for first letter
            placeholders.put(name, value.substring(0, 1).toUpperCase() + value.substring(1).toLowerCase());
        } else {
            placeholders.put(name, value);
        }
    }

    /**
     * Merges into this template's map; entries from the argument overwrite any with the same name.
     */
    private void placeholders(Map<String, String> placeholders) {
        this.placeholders.putAll(placeholders);
    }

    /**
     * Called on a parent before it processes, so the child's blocks are already present when the
     * parent's handleBlocks decides which definitions to keep.
     */
    private void blocks(Map<String, String> blocks) {
        this.blocks.putAll(blocks);
    }

    /**
     * Reads the resource, then removes comments, collects blocks and substitutes values. A root
     * template returns its own text; a child template returns its parent's output.
     */
    public String process() throws IOException {
        PCS pcs = new PCS("mail-template-process");
        logger.debug("Loading template file {}", name);
        InputStream is = this.getClass().getClassLoader().getResourceAsStream(name);
        if (is == null) {
            logger.error("MailTemplate file {} not found", name);
            throw new IOException("MailTemplate " + name + " not found");
        }
        pcs.lap("stream");
        // InputStreamReader is created without a charset, so the template is decoded with the
        // platform default.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(is));) {
            pcs.lap("reader");
            // We need to handle extension
            // Start with a block {% extends %}
            reader.mark(1024);
            // mark(1024) lets reset rewind to the start when the first line is not an extends tag;
            // if the first line is longer than that limit, reset may throw.
            String line = reader.readLine();
            if (line != null) {
                // For example, {% extends "base.html" %} gives the parent name base.html; single
                // or double quotes both match.
                Pattern patternParent = Pattern.compile("^\\s*\\{%\\s*extends\\s*['\"](?<name>.*)['\"]\\s*%}\\s*$"); // $NON-NLS-1$ //$NON-NLS-2$
                Matcher matcherParent = patternParent.matcher(line);
                if (matcherParent.matches()) {
                    String parentName = matcherParent.group("name"); // $NON-NLS-1$
                    logger.debug("This template extends parent template {}", parentName);
                    this.parent = new MailTemplate(parentName);
                    // The parent receives a copy of the current placeholder values, taken at this
                    // moment.
                    this.parent.placeholders(this.placeholders);
                } else {
                    reader.reset();
                }
            }
            pcs.lap("first-line");
            // Reads the rest of the stream; after a matched extends line, that line is not part of
            // the text.
            String text = IOUtils.toString(reader);
            reader.close();
            is.close();
            pcs.lap("read");
            // Comments go first so that tags inside them are never seen, and blocks are collected
            // before any substitution.
            text = handleComments(text);
            pcs.lap("comments");
            // handle block
            text = handleBlocks(text);
            pcs.lap("block");
            // Only the root template inserts blocks and then placeholders. Block content has
            // already had its placeholders filled when it was collected.
            if (parent == null) {
                text = handleBlockPlaceholders(text);
                pcs.lap("block-placeholders");
                text = handlePlaceholders(text);
                pcs.lap("placeholders").log();
                return text;
            }
            // Send blocks to parent template for processing
            parent.blocks(this.blocks);
            pcs.lap("parent-block");
            // Recurses up the extends chain. In a child, the text outside blocks is dropped,
            // because only the parent's text is returned.
            text = parent.process();
            pcs.lap("parent-process").log();
            return text;
        }
    }

    /**
     * Each value is itself passed through handlePlaceholders, so a value containing {{ x }} gets x
     * filled in too. $ is escaped because appendReplacement treats it as a group reference: with
     * name set to A $5, the text Hi {{ name }} becomes Hi A $5. A tag that has no value is skipped
     * and left in the output as written.
     */
    private String handlePlaceholders(String text) {
        Pattern pattern = Pattern.compile("\\{\\{\\s*(?<name>\\w+)\\s*}}"); // $NON-NLS-1$
        StringBuffer sb = new StringBuffer();
        Matcher matcher = pattern.matcher(text);
        // Returns the text unchanged when it contains no tags; otherwise reset rewinds the matcher
        // for the replacement pass.
        if (!matcher.find())
            return text;
        matcher.reset();
        while (matcher.find()) {
            String placeholderName = matcher.group("name"); // $NON-NLS-1$
            String placeholderValue = placeholders.get(placeholderName);
            if (placeholderValue != null) {
                logger.debug("Found placeholder {} with value: {}", placeholderName, placeholderValue);
                matcher.appendReplacement(sb, handlePlaceholders(placeholderValue).replace("$", "\\$")); // $NON-NLS-1$
                                                                                                                    // //$NON-NLS-2$
            } else {
                logger.warn("Found placeholder {} with no value", placeholderName);
            }
        }
        matcher.appendTail(sb);
        return sb.toString();
    }

    /**
     * Replaces {{ block footer }} with the collected footer block, escaping $ as in
     * handlePlaceholders. An unknown block name leaves the tag in place.
     */
    private String handleBlockPlaceholders(String text) {
        Pattern pattern = Pattern.compile("\\{\\{\\s*block\\s*(?<name>\\w+)\\s*}}"); // $NON-NLS-1$
        StringBuffer sb = new StringBuffer();
        Matcher matcher = pattern.matcher(text);
        while (matcher.find()) {
            String blockName = matcher.group("name");
            String blockValue = blocks.get(blockName);
            if (blockValue != null) {
                logger.debug("Found block placeholder {} with value: {}", blockName, blockValue);
                matcher.appendReplacement(sb, blockValue.replace("$", "\\$")); // $NON-NLS-1$ //$NON-NLS-2$
            } else {
                logger.warn("Found block placeholder {} with no value", blockName);
            }
        }
        matcher.appendTail(sb);
        return sb.toString();
    }

    /**
     * DOTALL and the lazy content group let a block span several lines and end at the first
     * endblock, so blocks cannot nest. The name may be empty. Each block is cut out of the text,
     * leaving nothing in its place.
     */
    private String handleBlocks(String text) {
        Pattern pattern = Pattern.compile("\\{%\\s*block\\s*(?<name>\\w*)\\s*%}(?<content>.*?)\\{%\\s*endblock\\s*%}", // $NON-NLS-1$
                Pattern.DOTALL);
        StringBuffer sb = new StringBuffer();
        Matcher matcher = pattern.matcher(text);
        while (matcher.find()) {
            // Block name is the content of name variable in block tag
            String blockName = matcher.group("name"); // $NON-NLS-1$
            // Block content is the content of content variable in block tag
            String blockContent = matcher.group("content"); // $NON-NLS-1$
            logger.debug("Found block {}", blockName);
            // The first definition of a name is kept, whether it came from a child through
            // blocks() or appeared earlier in this template.
            if (!blocks.containsKey(blockName)) {
                // Placeholders are filled at collection time, using this template's values.
                String blockValue = handlePlaceholders(blockContent);
                blocks.put(blockName, blockValue);
            }
            matcher.appendReplacement(sb, "");
        }
        matcher.appendTail(sb);
        return sb.toString();
    }

    /**
     * Lazy and DOTALL, so each {# ... #} comment ends at the first closing #} and may span several
     * lines.
     */
    private String handleComments(String text) {
        Pattern pattern = Pattern.compile("\\{#.*?#}", Pattern.DOTALL); // $NON-NLS-1$
        StringBuffer sb = new StringBuffer();
        Matcher matcher = pattern.matcher(text);
        while (matcher.find()) {
            matcher.appendReplacement(sb, "");
        }
        matcher.appendTail(sb);
        return sb.toString();
    }
}
