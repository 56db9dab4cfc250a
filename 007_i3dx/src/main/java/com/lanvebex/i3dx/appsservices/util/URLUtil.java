package com.lanvebex.i3dx.appsservices.util;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class URLUtil {

    /**
     * Append if necessary character to url
     * @param sb String builder
     * @param c character
     * @return StringBuilder sb + character
     */
    public static StringBuilder append(StringBuilder sb, char c) {
        // An empty builder is left unchanged; c is added only when it is not already the last
        // character.
        if(sb.length() > 0) {
            if(sb.charAt(sb.length() -1) != c) {
                sb.append(c);
            }
        }
        return sb;
    }

    /**
     * Append if necessary str2 to str1
     * @param str1 string 1
     * @param str2 string 2
     * @return String str1 + str2
     */
    public static String append(String str1, String str2) {
        // Tests the whole suffix: append("a/b", "b") returns "a/b" unchanged.
        if(!str1.endsWith(str2)) {
            str1 = str1 + str2;
        }
        return str1;
    }

    /**
     * Add '/' at the end of the url if necessary
     * @param url the url
     * @return url with a trailing '/' only if not present
     */
    public static String addSlashIfNeeded(String url) {

        // Removes only one trailing slash, so "x//" stays "x//"; an empty url gives "/".
        return url.replaceAll("/$", "") + "/";
    }

    /**
     * Add '/' at the end of the url if necessary, but keeps url blank if it was blank.
     * @param url the url
     * @return url with a trailing '/' only if not present and original URL was not blank
     */
    public static String addSlashIfNeeded2(String url) {

        if(url.isEmpty())
            return url;
        else
            return url.replaceAll("/$", "") + "/";
    }

    /**
     * Strip first slash of the url if necessary
     * @param url the url
     * @return url with no leading '/'
     */
    public static String stripFirstSlash(String url) {
        // Removes only one leading slash; "//a" becomes "/a".
        return url.replaceAll("^/", "");
    }
    /**
     * Remove "cas" in the url and add "/" at the end of the url if necessary
     * @param passportURL
     * @return passport URL
     */
    public static String removeCAS(String passportURL) {
        String cas="cas";
        if (passportURL.endsWith(cas+"/") || passportURL.endsWith(cas)) {
            String myStr=passportURL.substring(0, passportURL.lastIndexOf(cas));
            return addSlashIfNeeded(myStr);
        }
        else {
            return addSlashIfNeeded(passportURL);
        }
    }
    /**
     * Remove port in url
     * @param passportURL
     * @return
     */
    public static String removePort(String passportURL) {
        return passportURL.replaceFirst(":\\d+", "");
    }

    /**
     * Remove tenant in the url
     * @param url
     * @return
     * @throws MalformedURLException
     */
    public static String removeTenant(String url) throws MalformedURLException {
        URL myUrl = new URL(url);
        String[] splitUrl = url.split("://");
        // Drops everything between "://" and the first '-'; without a '-', indexOf gives -1 + 1 =
        // 0 and the host is kept whole. new URL only validates the input and supplies the
        // protocol.
        return myUrl.getProtocol()  + "://" + splitUrl[1].substring(splitUrl[1].indexOf("-")+1, splitUrl[1].length());
    }

    /**
     * Keep only the protocol and host of the url
     *
     * @param url: the url to change
     * @return base URL
     */
    public static String baseURL(String url) {
        // Only http and https match; any other string is returned unchanged.
        return url.replaceAll("^(https?://[^/]+)(/.*)?$", "$1");
    }

    /**
     * httpx://tenant-myapps/... to httpx://tenant-ifwe/... (without the :443 port and what follows,
     * as EnvPropertyUtil.getIFWEURL does on cloud)
     * @param url
     * @return
     */
    public static String myAppsToIfWe(String url) {
        // "myapps" is replaced first; otherwise the second replace would turn it into "myifwe".
        // Everything from ":443/" on is dropped.
        String uri = url.replace("myapps", "ifwe").replace("apps", "ifwe");
        return uri.contains(":443/") ? uri.split(":443/")[0] : uri;
    }

    /**
     * httpx://tenant-myapps/... to httpx://tenant-my6wtag/...
     * @param url
     * @return
     */
    public static String myAppsToTagger(String url) {
        return url.replace("apps", "6wtag");
    }

    /**
     * httpx://tenant-my3dspace/... to tenant+session_manager_name(https)
     * @param url
     * @return
     */
    public static String enoviaToSessionManager(String url) {
        // Replaces every occurrence of "space", not only the one in the host.
        String resource = url.replace("space", "remoteapps");
        String urlSession =null;
        String[] loc=resource.split("-");
        String simple="https://";
        // loc[0] holds the scheme and tenant up to the first '-'; it is skipped and https is
        // forced.
        for (int i=1; i<loc.length -1;i++) {
            simple+=loc[i]+"-";
        }
        simple+=loc[loc.length -1];
        if (simple.endsWith("/")) {
            simple=simple.substring(0, simple.length()-1);
        }
        simple= simple.substring(0, simple.lastIndexOf("/"));
        urlSession=simple;
        return urlSession;
    }


    /**
     * httpx://tenant-myspace/... to httpx://tenant-myfedsearch/federated
     * @param url
     * @return
     */
    public static String enoviaToSearch(String url) {
        String resource = url.replace("space", "fedsearch");
        String urlSearch =resource;
        Pattern p = Pattern.compile("(https?://)(\\w+-)([^:/]*)(:\\d+)?(/.*)?$");
        Matcher m = p.matcher(resource);
        if (m.matches()) {
            // protocol + tenant + host, without port and path
            urlSearch=m.group(1)+ m.group(2) + m.group(3) + "/federated";
        }
        return urlSearch;
    }


    /**
     * httpx://tenant-my3dspace/... to httpx://my3dhpc/SMAExeServer-REST
     * @param url
     * @return
     */
    public static String enoviaToHPC(String url) {
        String resource = url.replace("space", "hpc");
        String urlHPC =resource;
        // Regex taken from enoviaToSearch
        Pattern p = Pattern.compile("(https?://)(\\w+-)([^/]*)(/.*)?$");
        Matcher m = p.matcher(resource);
        if (m.matches()) {
            urlHPC=m.group(1) + m.group(3) + "/SMAExeServer-REST";
        }
        return urlHPC;
    }



    /**
     * httpx://tenant-myspace/... to httpx://my3ddesign
     * @param url
     * @return
     */
    public static String enoviaToDesign(String url) {
        String resource = url.replace("space", "3ddesign");
        String urlDesign =resource;
        Pattern p = Pattern.compile("(https?://)(\\w+-)([^:/]*)(:\\d+)?(/.*)?$");
        Matcher m = p.matcher(resource);
        if (m.matches()) {
            // protocol + host, without tenant, port and path
            urlDesign=m.group(1) +  m.group(3);
        }
        return urlDesign;
    }

}
