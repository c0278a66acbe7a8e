/*
 * Models one named, versioned action with an optional numeric id and a set of string properties,
 * and converts it to and from an action XML element holding a single properties element. Every
 * constructor creates its properties object first, so getProperties never returns null.
 */
package unnamed;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class Action
{
  private String name = null;
  private String version = null;
  /**
   * -1 means no id: it stays -1 when the id attribute is absent, and toXml then leaves the
   * attribute out.
   */
  private long id = -1;
  private XmlProperties properties = null;

  public Action()
  {
    initProperties();
  }

  public Action( String name, String version, long id )
  {
    initProperties();

    this.name = name;
    this.version = version;
    this.id = id;
  }

  /**
   * The parser must sit on an action start tag; on return it sits on that element's end tag, so
   * callers reading a sequence must call nextTag themselves.
   */
  public Action( XmlPullParser parser ) throws XmlPullParserException, IOException
  {
    initProperties();

    parser.require( XmlPullParser.START_TAG, "", "action" );

    String name = parser.getAttributeValue( "", "name" );
    String version = parser.getAttributeValue( "", "version" );

    if( name != null && version != null )
    {
      this.name = name;
      this.version = version;

      String str = parser.getAttributeValue( "", "id" );
      if( str != null )
      {
        // A non-numeric id makes parseLong throw NumberFormatException, which is not caught here.
        this.id = Long.parseLong( str );
      }

      // The first child must be a properties element, and the tag after it must close the action.
      parser.nextTag();
      properties.readXml( parser );
      parser.nextTag();
      parser.require( XmlPullParser.END_TAG, "", "action" );
    }
    else
    {
      throw new XmlPullParserException( "Action requires 'name' and " +
        "'version' attributes" + parser.getPositionDescription() );
    }
  }

  public final long getId()
  {
    return id;
  }

  public final String getName()
  {
    return name;
  }

  public final XmlProperties getProperties()
  {
    return properties;
  }

  public final String getVersion()
  {
    return version;
  }

  public final String toXml()
  {
    StringBuffer buffer = new StringBuffer( 128 );

    buffer.append( "<action name=\"" ).append( XmlProperties.escape( name ) ).append(
      "\" version=\"" ).append( XmlProperties.escape( version ) );

    if( id != -1 )
    {
      buffer.append( "\" id=\"" ).append( id );
    }

    buffer.append( "\">\n" );

    if( properties != null )
    {
      buffer.append( properties.toXml() );
    }

    buffer.append( "</action>\n" );

    return buffer.toString();
  }

  /**
   * Set the properties for this action.
   * 
   * @param properties the properties to set, if null then the existing properties are
   * cleared and not set
   */
  public final void setProperties( XmlProperties properties )
  {
    // Entries are copied into the existing object, so references from getProperties see the
    // change.
    if( this.properties != null )
    {
      this.properties.clear();
      if( properties != null )
      {
        this.properties.putAll( properties );
      }
    }
  }

  /**
   * Initialize the properties.
   */
  private void initProperties()
  {
    properties = new XmlProperties();
  }
}
