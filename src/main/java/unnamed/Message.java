/*
 * Models a request or response message: a root element named by the type, a version of 1.0, one
 * properties element and then zero or more action elements. Parsing from a Reader fills the same
 * fields that the constructors and addAction set, and toXml writes them back in that order. The
 * action list is created only when the first action is added, so getActions returns null for a
 * message without actions.
 */
package unnamed;

import com.javelindvd.bluray.utility.Debug;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class Message
{
  /**
   * The position in this array is the message type, so type 0 reads and writes a request root
   * element and type 1 a response.
   */
  private static final String[] TYPE_NAMES =
  {
    "request",
    "response"
  };

  private int type = 0;
  private XmlProperties properties = null;
  private ArrayList actions = null;

  public Message()
  {
    initProperties();
  }

  /**
   * Entries are copied into the object from initProperties, so later changes to the argument do
   * not reach this message.
   */
  public Message( int type, XmlProperties properties )
  {
    initProperties();

    // Type is an index into TYPE_NAMES: 0 = request, 1 = response
    if( type >= 0 && type <= 1 )
    {
      this.type = type;

      if( this.properties != null )
      {
        this.properties.clear();
        if( properties != null )
        {
          this.properties.putAll( properties );
        }
      }
    }
    else
    {
      throw new java.lang.IllegalArgumentException( "Unrecognized message type." );
    }
  }

  public Message( Reader reader ) throws IOException, XmlPullParserException
  {
    initProperties();

    // nextTag skips the prolog and whitespace and leaves the parser on the root start tag that
    // readMessage requires.
    XmlPullParser parser = new KXmlParser();

    parser.setInput( reader );
    parser.nextTag();

    readMessage( parser );
  }

  /**
   * Add an action to the list. If the action is null it will be ignored.
   * 
   * @param action the action to add, can be null
   */
  public final void addAction( Action action )
  {
    if( action != null )
    {
      if( actions == null )
      {
        actions = new ArrayList();
      }

      actions.add( action );
    }
  }

  /**
   * Get the list of actions associated with this message.
   * 
   * @return the list of actions, will be null if no actions exist
   */
  public final ArrayList getActions()
  {
    return actions;
  }

  /**
   * Return the properties for this object.
   * 
   * @return the properties object, will not be null
   */
  public final XmlProperties getProperties()
  {
    return properties;
  }

  private void readMessage( XmlPullParser parser ) throws IOException,
    XmlPullParserException
  {
    parser.require( XmlPullParser.START_TAG, "", null );

    String name = parser.getName();
    int index = -1;
    for( int i = 0; i < TYPE_NAMES.length; i++ )
    {
      if( TYPE_NAMES[ i ].equals( name ) )
      {
        index = i;
        break;
      }
    }

    if( index != -1 )
    {
      type = index;

      String version = parser.getAttributeValue( null, "version" );
      // A missing version attribute is treated as 1.0; any other value is rejected before the body
      // is read.
      if( version == null || "1.0".equals( version ) )
      {
        parser.nextTag();
        properties.readXml( parser );

        Action action = null;

        parser.nextTag();
        // Each Action constructor stops on its own end tag, so nextTag moves to the next action's
        // start tag or to the closing root tag, which ends the loop. For example, a response
        // holding two actions runs this loop twice and then checks for the closing response tag.
        while( parser.getEventType() == XmlPullParser.START_TAG )
        {
          action = new Action( parser );
          addAction( action );
          parser.nextTag();
        }

        parser.require( XmlPullParser.END_TAG, "", TYPE_NAMES[ type ] );
      }
      else
      {
        throw new IOException( "Unsupported message version: " +
          Debug.quote( version ) );
      }
    }
    else
    {
      throw new java.lang.IllegalArgumentException( "Unrecognized message type." );
    }
  }

  public final String toXml()
  {
    StringBuffer buffer = new StringBuffer( 128 );

    buffer.append( '<' ).append( TYPE_NAMES[ type ] ).append( " version=\"" ).
      append( "1.0" ).append( "\">\n" );

    if( properties != null )
    {
      buffer.append( properties.toXml() );
    }

    if( actions != null )
    {
      Action action = null;

      for( int i = 0; i < actions.size(); i++ )
      {
        action = ( Action )actions.get( i );
        if( action != null )
        {
          buffer.append( action.toXml() );
        }
      }
    }
    // The closing tag gets no trailing newline, unlike the properties and action output.
    buffer.append( "</" ).append( TYPE_NAMES[ type ] ).append( '>' );

    return buffer.toString();
  }

  /**
   * Initialize the properties.
   */
  private void initProperties()
  {
    properties = new XmlProperties();
  }
}
