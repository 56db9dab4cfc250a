/*
 * Pins the exact output of the text and URL helpers for fixed inputs. It covers HTML escaping and
 * its inverse, a strict and a lax e-mail check, query and list cleanup, and the rewriting of one
 * service URL into its sibling service URLs.
 */
package com.lanvebex.i3dx.appsservices;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.lanvebex.i3dx.appsservices.util.StringUtil;
import com.lanvebex.i3dx.appsservices.util.URLUtil;

/** Text rules of mails and queries, and the service URL conversions. */
class StringAndUrlRulesTest {

    @Test
    void htmlEscapingKeepsLineBreaksOnlyWhenAsked() {
        String text = "R&D <b>team</b><br>\"x\"";
        assertEquals("R&amp;D &lt;b&gt;team&lt;/b&gt;&lt;br&gt;&quot;x&quot;", StringUtil.escape(text));
        // Every tag is escaped except <br>, which escapeBRSafe leaves as a real line break.
        assertEquals("R&amp;D &lt;b&gt;team&lt;/b&gt;<br>&quot;x&quot;", StringUtil.escapeBRSafe(text));
        // unescape undoes escape exactly for this text, quotes and ampersand included.
        assertEquals(text, StringUtil.unescape(StringUtil.escape(text)));
    }

    @Test
    void strictAndLaxEmailChecks() {
        assertTrue(StringUtil.isValidEmail("john.doe@example.com"));
        // A host without a dot fails the strict check but passes the lax one. A space in the local
        // part fails even the lax check.
        assertFalse(StringUtil.isValidEmail("john.doe@localhost"));
        assertTrue(StringUtil.isValidEmailLax("john.doe@localhost"));
        assertFalse(StringUtil.isValidEmailLax("john doe@example.com"));
    }

    @Test
    void queriesAndListsAreCleaned() {
        // Quotes and backslashes are removed and the outer spaces trimmed, but the * wildcard is
        // kept.
        assertEquals("abc*", StringUtil.sanitizeQuery(" a\"b\\c* "));
        assertEquals("", StringUtil.sanitizeQuery(null));
        // The empty item between the two commas is dropped.
        assertEquals(List.of("A", "B"), StringUtil.stringParser("A,,B", ","));
        // The CRLF and the space after it collapse into one space.
        assertEquals("Two lines", StringUtil.cleanNl("Two\r\n lines"));
    }

    @Test
    void myAppsUrlGivesTheIfweAndTaggerUrls() {
        // -myapps becomes -ifwe, and the port and the /enovia path are both dropped.
        assertEquals("https://t1-ifwe.example.com", URLUtil.myAppsToIfWe("https://t1-myapps.example.com:443/enovia"));
        // For the tagger, the host part becomes -my6wtag and the path is kept.
        assertEquals("https://t1-my6wtag.example.com/enovia", URLUtil.myAppsToTagger("https://t1-myapps.example.com/enovia"));
        assertEquals("https://t1-my6wtag.example.com/enovia/", URLUtil.addSlashIfNeeded(URLUtil.myAppsToTagger("https://t1-myapps.example.com/enovia")));
    }
}
