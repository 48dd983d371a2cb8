package se.dradedex.milenix.structure;

import java.util.Locale;

import se.dradedex.milenix.Msg;
import se.dradedex.milenix.PlaceService;

/**
 * Formats a place by a pattern, the way SimpleDateFormat formats dates: "ccc" stands for the name
 * of the country, "cc" for its two-letter code, "rrr" for the region and "ppp" for the place. Text
 * within single quotes and all other characters are kept as they are. A place without a region
 * gives an empty region.
 */
public class PlaceFormat {

    private final String pattern;

    public PlaceFormat(String pattern) {
        this.pattern = pattern;
    }

    public String format(PlaceService.Place place) {
        StringBuilder sb = new StringBuilder();
        int i = 0;
        while (i < pattern.length()) {
            char c = pattern.charAt(i);
            if (c == '\'') {
                int end = pattern.indexOf('\'', i + 1);
                end = end < 0 ? pattern.length() : end;
                sb.append(pattern, i + 1, end);
                i = end + 1;
                continue;
            }
            int run = 1;
            while (i + run < pattern.length() && pattern.charAt(i + run) == c) {
                run++;
            }
            switch (c) {
                case 'c':
                    sb.append(run >= 3 ? new Locale("", place.iso2Country).getDisplayCountry(Msg.getLocale()) : place.iso2Country);
                    break;
                case 'r':
                    sb.append(place.region != null ? place.region : "");
                    break;
                case 'p':
                    sb.append(place.name);
                    break;
                default:
                    sb.append(pattern, i, i + run);
            }
            i += run;
        }
        return sb.toString().trim();
    }
}
