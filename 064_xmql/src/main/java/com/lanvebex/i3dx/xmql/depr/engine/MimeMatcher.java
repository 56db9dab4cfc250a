/*
 * Parses Accept-style entries such as `text/html;q=0.8` and, for a content type, picks the best
 * matching entry. The entry with the highest quality wins; on a tie, the more specific pattern
 * wins.
 */
package com.lanvebex.i3dx.xmql.depr.engine;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MimeMatcher {

    public static class MediaRangeQualityPair implements Comparable<MediaRangeQualityPair> {
        private enum PatternType {
            ALL,
            TYPE_ONLY,
            TYPE_AND_SUBTYPE
        }
        /**
         * Accepts forms such as `q=0.5` and `q = 1`; only the first parameter that matches sets
         * the quality.
         */
        private static final Pattern QUALITY_PATTERN = Pattern.compile("q *= *(?<quality>[0-9]+(\\.[0-9]*)?)");
        private static final String QUALITY_GROUP_NAME = "quality";

        private final String _type;
        private final String _subType;
        private final float _quality;

        /**
         * The argument must contain a '/', otherwise indexing [1] throws. Comparison is exact, so
         * a type carrying parameters such as `text/html;charset=x` fails to match `text/html`.
         */
        public boolean matches(String mime) {
            String[] typeSubtype = mime.split("/");
            return (_type.equals("*") || _type.equals(typeSubtype[0])) &&
                    (_subType.equals("*") || _subType.equals(typeSubtype[1]));
        }

        public MediaRangeQualityPair(String mediaRangeQualityPair) {
            String[] splitted = mediaRangeQualityPair.split(";");
            String mediaRange = splitted[0];
            String[] typeSubType = mediaRange.split("/");
            _type = typeSubType[0];
            _subType = typeSubType[1];
            float quality = 1.0f;
            for (int i = 1; i < splitted.length; i++ ) {
                Matcher matcher = QUALITY_PATTERN.matcher(splitted[i]);
                if (matcher.find()) {
                    quality = Float.parseFloat(matcher.group(QUALITY_GROUP_NAME));
                    break;
                }
            }

            _quality = quality;
        }

        public PatternType getPatternType() {
            if (_subType.equals("*")) {
                if (_type.equals("*")) {
                    return PatternType.ALL;
                }
                else {
                    return PatternType.TYPE_ONLY;
                }
            }
            else {
                return PatternType.TYPE_AND_SUBTYPE;
            }
        }

        public float getQuality() {
            return _quality;
        }

        @Override
        public int compareTo(MediaRangeQualityPair other) {
            int result = Float.compare(_quality, other._quality);
            // Quality is equal. Inspect specificity
            if (result == 0) {
                // Depends on the PatternType declaration order, so reordering the enum changes
                // tie-breaking.
                result = getPatternType().compareTo(other.getPatternType());
            }
            return result;
        }
    }

    private final List<MediaRangeQualityPair> _acceptList;

    public MimeMatcher(List<String> acceptList) {
        _acceptList = new ArrayList<>(acceptList.size());
        for (String mrq : acceptList) {
            _acceptList.add(new MediaRangeQualityPair(mrq));
        }
    }

    /**
     * @param contentType the mime type of the content to be produced
     * @return best match or null if no match
     */
    public MediaRangeQualityPair match(String contentType) {
        MediaRangeQualityPair bestMatch = null;
        for (MediaRangeQualityPair mrpq : _acceptList) {
            if (mrpq.matches(contentType)) {
                if (bestMatch == null || mrpq.compareTo(bestMatch) > 0) {
                    bestMatch = mrpq;
                }
            }
        }
        return bestMatch;
    }
}
