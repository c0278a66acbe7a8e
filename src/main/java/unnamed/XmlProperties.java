package unnamed;

import com.javelindvd.bluray.utility.Debug;
import com.javelindvd.bluray.utility.StringKit;

import java.io.IOException;
import java.io.Reader;
import java.util.Enumeration;
import java.util.Properties;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * A properties object with support for reading and writing XML property data.
 */
public final class XmlProperties extends Properties
{
  /**
   * Construct a new properties object.
   */
  public XmlProperties()
  {
  }

  /**
   * Construct a new properties object from the given string. The property information
   * will be extracted from the string and loaded.
   * 
   * @param properties Property key/value pairs separated by ampersands, e.g.
   *   "key1=value1&key2=value2".
   */
  public XmlProperties( String properties )
  {
    // A null or empty string leaves the object empty.
    if( properties != null && properties.length() > 0 )
    {
      String[] parts = StringKit.altSplit( properties, "&" );

      for( int i = 0; i < parts.length; i++ )
      {
        String key = null;
        // A bare key with no '=' maps to the empty string, because setProperty drops null values.
        String value = "";

        int pos;
        if( ( pos = parts[ i ].indexOf( "=" ) ) > -1 )
        {
          int length = parts[ i ].length();

          // Only the key is trimmed, so "a = 1&b" gives a=" 1" and b="".
          key = parts[ i ].substring( 0, pos ).trim();
          if( pos < length )
          {
            value = parts[ i ].substring( pos + 1, length );
          }
        }
        else
        {
          key = parts[ i ].trim();
        }

        // Goes through the overriding setProperty, so a later duplicate key replaces an earlier
        // one.
        setProperty( key, value );
      }
    }
  }

  /**
   * Construct a new properties object from the given source properties.
   * 
   * @param srcProperties the source properties to copy
   */
  public XmlProperties( Properties srcProperties )
  {
    super();

    if( srcProperties != null )
    {
      // Copies only the entries held directly by the source, not its defaults.
      putAll( srcProperties );
    }
  }

  /**
   * Construct a new properties object from XML read from the given reader.
   * 
   * @param reader the input reader to use for reading the XML
   * @throws IOException when an I/O error occurs
   * @throws XmlPullParserException when an XML parsing error occurs
   */
  public XmlProperties( Reader reader ) throws IOException, XmlPullParserException
  {
    XmlPullParser parser = new KXmlParser();

    parser.setInput( reader );
    // Moves to the root start tag, which readXml requires to be 'properties'.
    parser.nextTag();

    readXml( parser );
  }

  /**
   * Convenience method to retrieve the named property as a primitive integer.
   * 
   * @param key the key for the desired property
   * @param defaultValue the value to return if the property does not exist or is invalid
   * @return the property integer, or the default value if the property does not exist
   */
  public final int getInt( final String key, final int defaultValue )
  {
    int number = defaultValue;
    String str = getProperty( key );

    if( str != null )
    {
      try
      {
        // Parsed with no trimming, so " 5" or an out-of-range "2147483648" gives the default.
        number = Integer.parseInt( str );
      }
      catch( NumberFormatException exception )
      {
        Debug.log( "RCDbProperties", 16, "Invalid number format." );
        Debug.printStackTrace( exception );
      }
    }

    return number;
  }

  /**
   * Convenience method to retrieve the named property as a primitive long.
   * 
   * @param key the key for the desired property
   * @param defaultValue the value to return if the property does not exist or is invalid
   * @return the property long, or the default value if the property does not exist
   */
  public final long getLong( final String key, final long defaultValue )
  {
    long number = defaultValue;
    String str = getProperty( key );

    if( str != null )
    {
      try
      {
        // Parsed with no trimming, so " 5" or an out-of-range value gives the default.
        number = Long.parseLong( str );
      }
      catch( NumberFormatException exception )
      {
        Debug.log( "RCDbProperties", 16, "Invalid number format." );
        Debug.printStackTrace( exception );
      }
    }

    return number;
  }

  /**
   * Clear this object, then read the contents of the current element in the given
   * XML pull parser and add each of the 'property' element results in the parser as
   * loaded properties. When this method is called, the parser must be positioned on
   * the opening tag of a 'properties' element.
   * <p>
   * Expected XML format:
   * <pre>
   * &lt;properties&gt;
   *   &lt;property name="key1"&gt;value1&lt;/property&gt;
   *   &lt;property name="key2"&gt;value2&lt;/property&gt;
   *   ...
   * &lt;/properties&gt;
   * </pre>
   * 
   * @param parser the parser positioned at the beginning of the properties
   * @throws IOException when an I/O error occurs
   * @throws XmlPullParserException when an XML parsing error occurs
   */
  public final void readXml( XmlPullParser parser ) throws IOException, XmlPullParserException
  {
    String name = null;
    String value = null;

    // Existing entries are dropped before parsing, so a parse error leaves only the entries read
    // so far.
    clear();
    // The element must have no namespace.
    parser.require( XmlPullParser.START_TAG, "", "properties" );
    // For an empty <properties/> this lands on the end tag and the loop is skipped.
    parser.nextTag();

    // nextTag throws on stray text, so the loop ends only at the closing 'properties' tag.
    while( parser.getEventType() == XmlPullParser.START_TAG )
    {
      parser.require( XmlPullParser.START_TAG, "", "property" );
      name = parser.getAttributeValue( "", "name" );
      if( name != null )
      {
        // Returns "" for an empty element and fails if the property holds child elements. It
        // leaves the parser on the property's end tag.
        value = parser.nextText();
        setProperty( name, value );
        parser.require( XmlPullParser.END_TAG, "", "property" );
        parser.nextTag();
      }
      else
      {
        throw new XmlPullParserException( "Expected attribute 'name'" +
        parser.getPositionDescription() );
      }
    }

    // The parser is left on </properties>, and the caller must advance past it.
    parser.require( XmlPullParser.END_TAG, "", "properties" );
  }

  /**
   * Returns the properties object as an XML string using the <code>properties</code> element with
   * an attached child <code>property</code> element for each property key/value in the list.
   * Produces output in the XML format below.
   * <pre>
   * &lt;properties&gt;
   *   &lt;property name="key1"&gt;value1&lt;/property&gt;
   *   &lt;property name="key2"&gt;value2&lt;/property&gt;
   *   ...
   * &lt;/properties&gt;
   * </pre>
   * 
   * @return this properties object as an XML string
   */
  public final String toXml()
  {
    String name = null;
    String value = null;
    StringBuffer buffer = new StringBuffer( 128 );
    Enumeration names = null;

    // An empty object is written as <properties/>, which readXml reads back as empty.
    if( size() > 0 )
    {
      buffer.append( "<properties>\n" );
      // Enumeration order is the hashtable's, so the element order is not stable.
      names = propertyNames();
      while( names.hasMoreElements() )
      {
        name = ( String )names.nextElement();
        value = getProperty( name );
        if( name != null && value != null )
        {
          buffer.append( "<property name=\"" ).append( escape( name ) ).append( "\">" ).append( escape( value ) ).append( "</property>\n" );
        }
      }

      buffer.append( "</properties>\n" );
    }
    else
    {
      buffer.append( "<properties/>\n" );
    }

    return buffer.toString();
  }

  /**
   * A null key or value is ignored and null is returned, instead of the exception Hashtable would
   * throw.
   */
  public final Object setProperty( String key, String value )
  {
    Object previous = null;

    if( key != null && value != null )
    {
      previous = super.setProperty( key, value );
    }

    return previous;
  }

  /**
   * Escape the XML markup characters in the given text; null is returned unchanged.
   * 
   * @param text the text to escape, can be null
   * @return the escaped text
   */
  static String escape( String text )
  {
    if( text == null )
    {
      return null;
    }

    // Escapes all five markup characters, so the result fits both attribute values and text. For
    // example, a<"b" becomes a&lt;&quot;b&quot;.
    StringBuffer buffer = new StringBuffer( text.length() );
    for( int i = 0; i < text.length(); i++ )
    {
      char ch = text.charAt( i );
      switch( ch )
      {
        case '&': buffer.append( "&amp;" ); break;
        case '<': buffer.append( "&lt;" ); break;
        case '>': buffer.append( "&gt;" ); break;
        case '"': buffer.append( "&quot;" ); break;
        case '\'': buffer.append( "&apos;" ); break;
        default: buffer.append( ch ); break;
      }
    }

    return buffer.toString();
  }
}
