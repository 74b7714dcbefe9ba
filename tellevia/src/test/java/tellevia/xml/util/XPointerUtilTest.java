/*
 * Checks that XPointerUtil.parseXmlnsString maps each prefix of an xmlns(...) string to its URI,
 * commas separating pairs, and throws ParseException for a pair without '=', an empty list or
 * another scheme name.
 */
package tellevia.xml.util;

import static org.junit.Assert.*;

import java.util.Map;

import org.junit.Test;

import tellevia.util.ParseException;

public class XPointerUtilTest {

	@Test
	public void parsesXmlnsString() throws Exception {
		Map<String, String> map = XPointerUtil.parseXmlnsString("xmlns(a=urn:a,b=http://b/)");
		assertEquals(2, map.size());
		assertEquals("urn:a", map.get("a"));
		assertEquals("http://b/", map.get("b"));
	}

	@Test
	public void rejectsBadXmlnsStrings() {
		for (String bad : new String[] { "xmlns(a)", "xmlns()", "ns(a=b)" }) {
			try {
				XPointerUtil.parseXmlnsString(bad);
				fail(bad);
			} catch (ParseException expected) {
			}
		}
	}
}
