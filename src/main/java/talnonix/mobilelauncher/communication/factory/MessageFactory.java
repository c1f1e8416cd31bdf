/*
 * Keeps one shared registry of message definitions, loaded from XML and handed out as copies.
 * getInstance creates the factory on first use, and all callers share that instance. load streams
 * the XML through a SAX handler that builds one GenericMessage per message element, filling it
 * from the command, variable, string and buffer elements that follow, and stores it when the
 * message element closes. Definitions must be loaded before getMessage and the other lookups,
 * which throw MessageNotFoundException for unknown names. The clear and remove methods drop
 * definitions by exact name or by prefix.
 */
package talnonix.mobilelauncher.communication.factory;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import talnonix.mobilelauncher.communication.factory.exception.MessageNotFoundException;
import talnonix.mobilelauncher.communication.factory.exception.MessageSizeException;
import talnonix.mobilelauncher.communication.factory.exception.MessageVersionException;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * <code>MessageFactory</code> is a class to read and manage message xml definitions.
 * 
 * The MessageFactory maintains a cloneable set of GenericMessage definitions. GenericMessage definitions
 * as provided by a xml will be loaded and stored by calling a load function supplying
 * xml data from an input stream (e.g. filestream).
 * 
 * If a message is needed the Message itself can be requested by calling getMessage to
 * make a clone of the GenericMessage and optionally supply the data of the message.
 */
public class MessageFactory
{
	private static MessageFactory				instance;

	/**
	 * Keyed by prefix plus the XML name attribute, so loading a name again replaces the earlier
	 * definition.
	 */
	private HashMap<String, GenericMessage>	messages	= new HashMap<String, GenericMessage>();


	public static MessageFactory getInstance()
	{
		if( instance == null )
		{
			instance = new MessageFactory();
		}

		return instance;
	}


	public void load( InputStream instream ) throws SAXException, ParserConfigurationException,
			IOException
	{
		// With an empty prefix, names are stored exactly as the XML gives them.
		load( instream, "" );
	}


	public void load( InputStream instream, final String prefix ) throws SAXException,
			ParserConfigurationException, IOException
	{
		SAXParserFactory factory;
		SAXParser saxParser;
		XMLReader reader;

		// Get an XMLReader
		factory = SAXParserFactory.newInstance();
		// Element matching below uses localName, which SAX parsers fill in reliably only when
		// namespace-aware.
		factory.setNamespaceAware( true );

		// Do not resolve external entities where the parser supports it
		try
		{
			// A parser that does not support these features throws here; the error is ignored so
			// parsing still goes ahead.
			factory.setFeature( "http://xml.org/sax/features/external-general-entities", false );
			factory.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );
		}
		catch( Exception e )
		{
		}

		saxParser = factory.newSAXParser();

		reader = saxParser.getXMLReader();

		reader.setContentHandler( new DefaultHandler()
		{
			// Shared across callbacks: command, variable, string and buffer elements attach to the
			// most recently opened message, so they must appear inside a message element.
			private GenericMessage	currentMessageDefinition	= null;


			public void startElement( String uri, String localName, String qName, Attributes att )
					throws SAXException
			{
				if( localName.equalsIgnoreCase( "message" ) )
				{
					// New instance of Message
					currentMessageDefinition = new GenericMessage();

					// Get Name
					currentMessageDefinition.name = prefix + att.getValue( "name" );

					// Version is optional; without it the GenericMessage keeps its own default.
					if( att.getValue( "version" ) != null )
					{
						currentMessageDefinition.version = Integer.parseInt( att.getValue( "version" ) );
					}
				}

				if( localName.equalsIgnoreCase( "command" ) )
				{
					String name = att.getValue( "name" );
					int key = Integer.parseInt( att.getValue( "id" ) );

					currentMessageDefinition.commands.put( name, key );
				}

				if( localName.equalsIgnoreCase( "variable" ) )
				{
					NumberField field = new NumberField();

					// New instance of Field
					field.name = att.getValue( "name" );
					field.type = att.getValue( "type" );

					// Scans every attribute. "default" sets the single default, and "default_X"
					// stores under key X, so default_eu="5" puts ("eu", 5). Empty values are
					// skipped.
					for( int attIndex = 0; attIndex < att.getLength(); attIndex++ )
					{
						String attName = att.getLocalName( attIndex );
						String attVal = att.getValue( attIndex );

						if( attName.equals( "default" ) )
						{
							if( (attVal != null) && (attVal.length() > 0) )
							{
								field.defaultValue = Long.parseLong( attVal );
							}
						}
						else if( attName.startsWith( "default_" ) )
						{
							if( (attVal != null) && (attVal.length() > 0) )
							{
								field.defaultValues.put( attName.substring( "default_".length() ),
										Long.parseLong( attVal ) );
							}
						}
					}

					// Get values
					if( att.getValue( "values" ) != null )
					{
						// If both values and min are present, the min/max validator below replaces
						// this one because it is assigned later.
						field.validator = new NumberField.NumbersValidator( att.getValue( "values" ) );
					}

					// Get min and max values
					if( att.getValue( "min" ) != null )
					{
						// When min is given, max must also be given and numeric, or parseLong
						// throws and the parse aborts.
						field.validator = new NumberField.MinMaxValidator( Long.parseLong( att.getValue( "min" ) ),
								Long.parseLong( att.getValue( "max" ) ) );
					}

					// Add field
					currentMessageDefinition.fields.add( field );
				}

				if( localName.equalsIgnoreCase( "string" ) )
				{
					StringField field = new StringField();

					// New instance of Field
					field.name = att.getValue( "name" );
					// String and buffer fields are always typed uint8, with a length taken from
					// the required size attribute.
					field.type = "uint8";

					field.size = Integer.parseInt( att.getValue( "size" ) );

					// Add field
					currentMessageDefinition.fields.add( field );
				}

				if( localName.equalsIgnoreCase( "buffer" ) )
				{
					BufferField field = new BufferField();

					// New instance of Field
					field.name = att.getValue( "name" );
					field.type = "uint8";

					field.size = Integer.parseInt( att.getValue( "size" ) );

					// Add field
					currentMessageDefinition.fields.add( field );
				}
			}


			public void endElement( String uri, String localName, String qName )
					throws SAXException
			{
				if( localName.equalsIgnoreCase( "message" ) )
				{
					// New instance of Message to list
					messages.put( currentMessageDefinition.name, currentMessageDefinition );

					currentMessageDefinition = null;
				}
			}
		} );

		reader.parse( new InputSource( instream ) );
	}


	public void clear()
	{
		messages.clear();
	}


	/**
	 * Removing inside a for-each over the key set would throw ConcurrentModificationException, so
	 * each pass removes one matching key, breaks, and rescans until a pass finds nothing. An empty
	 * prefix removes everything.
	 */
	public void clearStartWith( String prefix )
	{
		boolean found = false;

		do
		{
			found = false;

			for( String key : messages.keySet() )
			{
				if( key.startsWith( prefix ) )
				{
					messages.remove( key );

					found = true;

					break;
				}
			}
		}
		while( found );
	}


	/**
	 * Same one-removal-per-pass loop as clearStartWith, keeping only keys with the prefix. An
	 * empty prefix removes nothing.
	 */
	public void clearNotStartWith( String prefix )
	{
		boolean found = false;

		do
		{
			found = false;

			for( String key : messages.keySet() )
			{
				if( !key.startsWith( prefix ) )
				{
					messages.remove( key );

					found = true;

					break;
				}
			}
		}
		while( found );
	}


	public void remove( String name )
	{
		try
		{
			// HashMap.remove returns null for an absent name rather than throwing.
			messages.remove( name );
		}
		catch( Exception e )
		{
		}
	}


	public boolean containsMessage( String name )
	{
		return messages.containsKey( name );
	}


	public GenericMessage getMessage( String name ) throws MessageNotFoundException
	{
		if( !messages.containsKey( name ) )
		{
			throw new MessageNotFoundException( name );
		}

		// Returns a clone instead of the stored definition, so callers do not receive the
		// registry's own object; how deep the copy goes depends on GenericMessage.clone.
		return (GenericMessage) messages.get( name ).clone();
	}


	public GenericMessage getMessage( String name, byte buffer[] ) throws MessageNotFoundException,
			MessageSizeException, MessageVersionException
	{
		GenericMessage message = getMessage( name );

		// Fills the fresh clone from the raw bytes, which may raise the size or version exceptions
		// declared above.
		message.fromBuffer( buffer );

		return message;
	}


	public int getMessageVersion( String name ) throws MessageNotFoundException
	{
		if( !messages.containsKey( name ) )
		{
			throw new MessageNotFoundException( name );
		}

		// Read-only queries like this one use the stored definition directly, since nothing is
		// modified.
		return messages.get( name ).getVersion();
	}


	public byte getMessageCommandID( String name, String commandName )
			throws MessageNotFoundException
	{
		if( !messages.containsKey( name ) )
		{
			throw new MessageNotFoundException( name );
		}

		return messages.get( name ).getCommandID( commandName );
	}


	public String[] getMessageFields( String name ) throws MessageNotFoundException
	{
		if( !messages.containsKey( name ) )
		{
			throw new MessageNotFoundException( name );
		}

		return messages.get( name ).getFieldNames();
	}

}
