/*
 * Parses an xmlns(...) string by matching the whole string with one regex, then splitting its
 * inner text on commas and matching each piece as prefix=uri into a map sorted by prefix; any
 * mismatch throws ParseException with the same message.
 */
package tellevia.xml.util;

import tellevia.util.ParseException;

import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 
 * XPointerのユーティリティメソッド群
 */
public class XPointerUtil {
    /**
     * コンストラクタ
     */
    private XPointerUtil() {};
    
    /**
     * "xmlns(prefix=uri,...)" 形式の文字列を解析し、prefixからURIへのマップを返す
     */
    public static Map<String,String> parseXmlnsString(String xmlnsString) throws ParseException {
        Pattern xmlnsPattern = Pattern.compile("^xmlns\\(([^\\)]*)\\)$" );
        Matcher xmlnsMatcher = xmlnsPattern.matcher(xmlnsString);
        String errorMessage = String.format("invalid format xmlns string [%s], expected was [%s", xmlnsString, "xmlns(foo=http://...,bar=http://...)");
        if(!xmlnsMatcher.find()) throw new ParseException(errorMessage);
        
        Map<String,String> ret = new TreeMap<String,String>();
        // Neither side may contain '=' or ',', so a URI holding either is rejected.
        Pattern pairPattern = Pattern.compile("^([^=,\\)]*)=([^=,\\)]*)$");
        // For "xmlns()" the single empty piece fails the pair pattern.
        for(String pair: xmlnsMatcher.group(1).split(",")) {
            Matcher pairMatcher = pairPattern.matcher(pair);
            if(!pairMatcher.find()) throw new ParseException(errorMessage);
            // A repeated prefix keeps its last URI.
            ret.put(pairMatcher.group(1), pairMatcher.group(2));
        }
        
        return ret;
    }
}
