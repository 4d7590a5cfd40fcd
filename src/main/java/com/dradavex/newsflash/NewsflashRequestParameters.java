/*
 * Keeps request parameters as an ordered map of decoded keys and values, fills it from URL query
 * strings or from other parameter sets, and renders it back as a UTF-8 encoded query string.
 * Copying and merging build new instances, so their inputs are left unchanged.
 */
package com.dradavex.newsflash;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Interface to make handling request parameters easier for the backend
 */
public class NewsflashRequestParameters {

    /**
     * A LinkedHashMap keeps the order in which keys first arrive; putting an existing key again
     * replaces its value but keeps its original place.
     */
    private Map<String, String> params;
    private static String LOG_TAG = "NewsflashRequestParameters";

    public NewsflashRequestParameters(NewsflashRequestParameters rhs) {
        params = new LinkedHashMap<>(rhs.params);
    }

    public NewsflashRequestParameters() {
        params = new LinkedHashMap<>();
    }


    public NewsflashRequestParameters(String rhs) {
        params = new LinkedHashMap<>();
        AppendParamsString(rhs);
    }

    /**
     * Later values win: a key present in both keeps its position from lhs but takes its value from
     * rhs.
     */
    public static NewsflashRequestParameters MergedRequestParameters(NewsflashRequestParameters lhs, NewsflashRequestParameters rhs) {
        NewsflashRequestParameters ret = new NewsflashRequestParameters(lhs);
        ret.AppendMapParams(rhs.params);
        return ret;
    }
    public static NewsflashRequestParameters MergedRequestParameters(NewsflashRequestParameters lhs, String rhs) {
        NewsflashRequestParameters ret = new NewsflashRequestParameters(lhs);
        ret.AppendMapParams(new NewsflashRequestParameters(rhs).params);
        return ret;
    }

    public void AppendMapParams(Map<String, String> rhs) {
        params.putAll(rhs);
    }

    /**
     * Pairs without "=" are dropped, and an empty value is kept, so "a=1&b&c=" yields a=1 and
     * c="". A pair with a bad percent escape makes URLDecoder throw IllegalArgumentException; only
     * that pair is logged and skipped.
     */
    public void AppendParamsString(String queryString) {
        if (queryString != null) {
            if (queryString.isEmpty())
                return;

            String[] pairs = queryString.split("&");
            for (String pair : pairs) {
                int idx = pair.indexOf("=");
                if (idx >= 0) {
                    try {
                        params.put(URLDecoder.decode(pair.substring(0, idx), "UTF-8"), URLDecoder.decode(pair.substring(idx + 1), "UTF-8"));
                    } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                        NewsFlash.log(1, LOG_TAG, e.getClass().getSimpleName() + " caught while trying to append pair " + pair + ". " + e.getMessage());
                    }
                }
            }
        }
    }

    /**
     * @return the "query_string" of the request, keys and values encoded again as UTF-8
     */
    public String GetParamsString() {
        StringBuilder queryString = new StringBuilder();
        for (Map.Entry<String, String> param : params.entrySet()) {
            try {
                // Each pair gets a trailing "&" that is trimmed after the loop. URLEncoder turns a
                // space into "+", so {a: "x y"} becomes "a=x+y", and an empty map gives "".
                queryString.append(String.format("%s=%s&", URLEncoder.encode(param.getKey(), "UTF-8"), URLEncoder.encode(param.getValue(), "UTF-8")));
            } catch (UnsupportedEncodingException e) {
                NewsFlash.log(1, LOG_TAG, "UnsupportedEncodingException caught while trying to encode " + param.getKey() + ". " + e.getMessage());
            }
        }
        if (queryString.length() > 0) {
            queryString.deleteCharAt(queryString.length() - 1); // delete last "&"
        }

        NewsFlash.log(4, LOG_TAG, "GetParamsString " + queryString.toString());

        return queryString.toString();
    }

}
