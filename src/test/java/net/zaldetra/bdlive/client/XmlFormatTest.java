/*
 * Checks the rules of the XML and ampersand property formats and of the request and response
 * messages, by parsing strings directly with no server. Each refusal must throw exactly the
 * expected exception class.
 */
package net.zaldetra.bdlive.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.io.StringReader;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.xmlpull.v1.XmlPullParserException;

import unnamed.Message;
import unnamed.XmlProperties;

/**
 * The rules of the request/response format that every message rests on.
 */
public class XmlFormatTest
{
  @Test
  public void ampersandFormKeepsValuesAndLetsLaterKeysWin()
  {
    // Each piece splits at its first "=" and the key is trimmed but the value is not, so " a = 1"
    // gives a=" 1"; the empty piece between "&&" is skipped, "bare" with no "=" gets "", and
    // "c=x=y" gives way to the later "c=z", leaving 3 keys.
    XmlProperties props = new XmlProperties(" a = 1&&bare&c=x=y&c=z");

    assertEquals(" 1", props.getProperty("a"));
    assertEquals("", props.getProperty("bare"));
    assertEquals("z", props.getProperty("c"));
    assertEquals(3, props.size());
    assertEquals(7, new XmlProperties("n=7").getInt("n", 0));
    // getInt does not trim, so " 7" fails to parse and the default -1 comes back.
    assertEquals(-1, new XmlProperties("n= 7").getInt("n", -1));
  }

  @Test
  public void readXmlRefusesMalformedProperties() throws Exception
  {
    // A property without a name, a root other than properties, and an element inside a property
    // are each refused.
    assertRefused("<properties><property>v</property></properties>", XmlPullParserException.class);
    assertRefused("<props><property name=\"a\">v</property></props>", XmlPullParserException.class);
    assertRefused("<properties><property name=\"a\"><b/></property></properties>", XmlPullParserException.class);
  }

  @Test
  public void messageRefusesUnknownRootVersionAndIncompleteAction() throws Exception
  {
    // An unknown root gives IllegalArgumentException, an unknown version IOException, and an
    // incomplete or unknown action element XmlPullParserException.
    assertMessageRefused("<query><properties/></query>", IllegalArgumentException.class);
    assertMessageRefused("<request version=\"2.0\"><properties/></request>", IOException.class);
    assertMessageRefused("<request><properties/><action name=\"Ping\"><properties/></action></request>", XmlPullParserException.class);
    assertMessageRefused("<request><properties/><ping/></request>", XmlPullParserException.class);

    Message message = new Message(new StringReader("<response><properties/></response>"));
    // A message with no actions gives null, not an empty list.
    assertNull(message.getActions());
    assertEquals(0, message.getProperties().size());
  }

  private static void assertRefused(String xml, Class<?> expected)
  {
    assertRefused(() -> new XmlProperties(new StringReader(xml)), expected);
  }

  private static void assertMessageRefused(String xml, Class<?> expected)
  {
    assertRefused(() -> new Message(new StringReader(xml)), expected);
  }

  private static void assertRefused(Callable<?> parse, Class<?> expected)
  {
    try
    {
      parse.call();
      fail("accepted");
    }
    catch (Exception e)
    {
      // The classes are compared for equality, so a subclass of the expected exception fails too.
      assertEquals(expected, e.getClass());
    }
  }
}
