package com.lanvebex.i3dx.xmql.engine;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Picks, for a given media type, the best matching entry of an Accept list, ranked first by
 * quality and then by how specific the pattern is.
 */
public class MimeMatcher
{
    private final List<MediaRangeQualityPair> _acceptList;

    /**
     * A class representing a media-range-accept-params, considered as a couple consisting of a media-range and a quality value.
     */
    public static class MediaRangeQualityPair implements Comparable<MediaRangeQualityPair>
    {

        /**
         * Declaration order matters: compareTo relies on the enum ordinal, so a more specific
         * pattern ranks higher at equal quality.
         */
        private enum PatternType
        {
            // The type of media range pattern. Order of fields represents importance order of pattern
            ALL, TYPE_ONLY, TYPE_AND_SUBTYPE
        };

        private static final Pattern QUALITY_PATTERN = Pattern.compile("q *= *(?<quality>[0-9]+(\\.[0-9]*)?)");
        private static final String QUALITY_GROUP_NAME = "quality";

        private final String _type;
        private final String _subType;
        private final float _quality;

        public boolean matches(String mediaType)
        {
            // A media type without a slash makes type[1] throw ArrayIndexOutOfBoundsException when
            // the subtype is not "*".
            String[] type = mediaType.split("/");
            return (_type.equals("*") || _type.equals(type[0])) && (_subType.equals("*") || _subType.equals(type[1]));
        }

        /**
         * Constructor. The given String is a "Accept header type parameter", that is, a full media-range-accept-params --and not just a media-range--, so
         * keep this in mind while reading the following code.
         *
         * @param mediaRange
         */
        public MediaRangeQualityPair(String mediaRange)
        {
            // Parameters follow the media range after ';'. The range itself must hold a '/', or
            // type[1] throws.
            String[] parts = mediaRange.split(";");
            String[] type = parts[0].split("/");
            _type = type[0];
            _subType = type[1];

            // Quality defaults to 1 when no q parameter is present. For "text/plain;level=1;q=0.5"
            // the quality is 0.5.
            float quality = 1f;
            for (int i = 1; i < parts.length; ++i)
            {
                // We find quality within the part, if possible
                Matcher m = QUALITY_PATTERN.matcher(parts[i]);
                if (m.find())
                {
                    // The pattern only allows digits, so the value never has a sign. Values above
                    // 1, such as "q=3", are kept as they are.
                    quality = Float.parseFloat(m.group(QUALITY_GROUP_NAME));
                    break; // We only read quality from first matching part
                }
            }
            _quality = quality;
        }

        public PatternType getPatternType()
        {
            if (_subType.equals("*"))
            {
                if (_type.equals("*"))
                    return PatternType.ALL;
                else
                    return PatternType.TYPE_ONLY;
            }
            else
                return PatternType.TYPE_AND_SUBTYPE;
        }

        public float getQuality()
        {
            return _quality;
        }

        @Override
        public int compareTo(MediaRangeQualityPair o)
        {
            int qualityDiff = Float.compare(_quality, o._quality);
            if (qualityDiff != 0)
                return qualityDiff;
            else
                return getPatternType().compareTo(o.getPatternType());
        }
    }

    /**
     * Entries are parsed eagerly, so a malformed entry fails construction instead of failing at
     * match time.
     */
    public MimeMatcher(List<String> acceptList)
    {
        _acceptList = new ArrayList<>(acceptList.size());
        for (String s : acceptList)
        {
            _acceptList.add(new MediaRangeQualityPair(s));
        }
    }

    public MediaRangeQualityPair match(String type)
    {
        MediaRangeQualityPair bestMatch = null;
        for (MediaRangeQualityPair mr : _acceptList)
        {
            // Strictly greater only: between equally ranked entries, the first one in list order
            // wins.
            if (mr.matches(type) && (bestMatch == null || mr.compareTo(bestMatch) > 0))
            {
                bestMatch = mr;
            }

        }
        // Null means no entry accepts the type.
        return bestMatch;
    }
}
