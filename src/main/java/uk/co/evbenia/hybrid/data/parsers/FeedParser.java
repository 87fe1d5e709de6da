package uk.co.evbenia.hybrid.data.parsers;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import uk.co.evbenia.hybrid.application.datamodel.content.ApiRequest;
import uk.co.evbenia.hybrid.application.datamodel.content.AppUser;
import uk.co.evbenia.hybrid.application.datamodel.content.NewsfeedChannel;
import uk.co.evbenia.hybrid.application.datamodel.content.NewsfeedItem;
import uk.co.evbenia.hybrid.application.datamodel.content.NewsfeedSource;
import uk.co.evbenia.hybrid.application.storage.DataStore;

public class FeedParser {

	private static FeedParser instance;
	
	public static FeedParser getInstance() {
		if ( instance == null ) {
			instance = new FeedParser();
		}
		return instance;
	}

	/*
	 *   CHANNEL PARSING
	 */

	private NewsfeedChannel readChannel(XmlPullParser parser, String tagType, NewsfeedChannel channel) throws IOException, XmlPullParserException {

		parser.require(XmlPullParser.START_TAG, null, tagType);

		// Each child is fully consumed before the next turn, so the first END_TAG seen here is
		// this element's own.
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			String name = parser.getName();
			if (name.equals("item")) {
				NewsfeedItem item = readItem(parser, "item", new NewsfeedItem());
				item.setChannel(channel);
				channel.addItem(item);
			} else if (channel.getFieldNames().contains(name)) {
				parser.require(XmlPullParser.START_TAG, null, name);

				String text = "";
				// An empty element yields END_TAG here, so nothing is stored, and the loop's
				// next() steps past it.
				if (parser.next() == XmlPullParser.TEXT) {
					text = parser.getText();
					channel.setString(name, text);
					parser.nextTag();
				}

			}
			else {
				skip(parser);
			}
		}
		return channel;
	}

	// Parses the contents of an RSS item. Known fields are stored as text;
	// for content and enclosure tags the url attribute is stored. Otherwise,
	// skips the tag.

	private NewsfeedItem readItem(XmlPullParser parser, String tagType, NewsfeedItem item) throws IOException, XmlPullParserException {
		parser.require(XmlPullParser.START_TAG, null, tagType);
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			String name = parser.getName();
			if (item.getFieldNames().contains(name)) {
				parser.require(XmlPullParser.START_TAG, null, name);
				// attributes can only be read while on the start tag
				String url = parser.getAttributeValue(null, "url");

				String text = "";
				if (parser.next() == XmlPullParser.TEXT) {
					text = parser.getText();
					item.setString(name, text);
					parser.nextTag();
				}

				if ("content".equals(name) || "enclosure".equals(name)) {
					item.setString(name, url);
				}

			} else {
				skip(parser);
			}
		}
		return item;
	}

	// Skips tags the parser isn't interested in. Uses depth to handle nested
	// tags. i.e.,
	// if the next tag after a START_TAG isn't a matching END_TAG, it keeps
	// going until it
	// finds the matching END_TAG (as indicated by the value of "depth" being
	// 0).

	private void skip(XmlPullParser parser) throws IOException, XmlPullParserException {
		if (parser.getEventType() != XmlPullParser.START_TAG) {
			throw new IllegalStateException();
		}
		// Depth counts open elements. For <a><b/></a> it goes 1, 2, 1, 0 and stops on </a>.
		int depth = 1;
		while (depth != 0) {
			switch (parser.next()) {
			case XmlPullParser.END_TAG:
				depth--;
				break;
			case XmlPullParser.START_TAG:
				depth++;
				break;
			}
		}
	}


	/*
	 *   ATOM PARSING
	 */

	private NewsfeedChannel readFeed(XmlPullParser parser, String tagType, NewsfeedChannel channel) throws IOException, XmlPullParserException {

		parser.require(XmlPullParser.START_TAG, null, tagType);

		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			String name = parser.getName();
			
			if ("id".equals(name) ) {
				// id is not used
				skip(parser);
			}
			else if (name.equals("entry")) {
				NewsfeedItem entry = readEntry(parser, "entry", new NewsfeedItem()); 
				entry.setChannel(channel);
				channel.addItem( entry );
			} else 
				if (channel.getFieldNames().contains(name)) {
				parser.require(XmlPullParser.START_TAG, null, name);

				String text = "";
				if (parser.next() == XmlPullParser.TEXT) {
					text = parser.getText();
					channel.setString(name, text);
					parser.nextTag();
				}

			}
			else {
				skip(parser);
			}
		}
		return channel;
	}

	// Parses the contents of an Atom entry. Stores the alternate link and
	// known fields, and the image src found in the summary. Otherwise, skips
	// the tag.

	private NewsfeedItem readEntry(XmlPullParser parser, String tagType, NewsfeedItem entry) throws IOException, XmlPullParserException {
		parser.require(XmlPullParser.START_TAG, null, tagType);

		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			
			String name = parser.getName();

			if ("id".equals(name) ) {
				// id is not used
				skip(parser);
			}
			else if ("author".equals(name) ) {
				// ignore author details
				skip(parser);
			}
			else if ("category".equals(name) ) {
				// ignore category details
				skip(parser);
			}
			else if ("link".equals(name)) {
				if ( parser.getAttributeValue(null, "rel") == null || "alternate".equals( parser.getAttributeValue(null, "rel")) ) {
					entry.setString(name, parser.getAttributeValue(null, "href"));
				}
				// A link is expected to be an empty element, so nextTag lands on its own END_TAG.
				// A link that holds text makes nextTag throw.
				parser.nextTag();
			}
			else {
				if (entry.getFieldNames().contains(name)) {
					parser.require(XmlPullParser.START_TAG, null, name);

					String text = "";
					if (parser.next() == XmlPullParser.TEXT) {
						text = parser.getText();
						entry.setString(name, text);
						parser.nextTag();
					}
					if ("summary".equals(name)) {
						// the summary may embed an image; keep its src value
						String src = "";
						if ( text.contains("src=")) {
							// The offset 5 skips the four characters of src= plus the opening
							// quote. For example, <img src="a.jpg"> gives a.jpg. The value ends at
							// the same quote it opened with, double or single.
							int at = text.indexOf("src=") + 4;
							char quote = text.length() > at ? text.charAt( at ) : '"';
							String tmp1 = text.substring( Math.min( at + 1, text.length() ) );
							if ( ( quote == '"' || quote == '\'' ) && tmp1.indexOf(quote) >= 0 ) {
								src = tmp1.substring( 0, tmp1.indexOf(quote));
							}
						}
						// Always set, so an entry whose summary has no src= gets an empty string.
						entry.setString("src", src);
					}

				}
				else {
					skip(parser);
				}

			}
		}
		return entry;
	}
	
	// merge in the channels data with the NewsFeedSource
	
	public void parseRss(ApiRequest aRequest, String aBody, boolean force, boolean stripHdr) throws IOException, XmlPullParserException {
		
		//RSS 

		NewsfeedSource newsfeed = (NewsfeedSource) aRequest.getData();
		List<NewsfeedChannel> channels = new ArrayList<NewsfeedChannel>();

		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		// With namespaces on, getName returns the local name without prefix, and require with a
		// null namespace matches any namespace, such as Atom's default one.
		factory.setNamespaceAware(true);
		XmlPullParser parser = factory.newPullParser();
		
		// Only a leading space triggers the trim. A body starting with a tab or newline is passed
		// through as it is.
		String start = ( aBody.startsWith(" ") ) ? aBody.trim() : aBody;

		if ( start.startsWith("<rss") ) {
			stripHdr = false;
		}

		parser.setInput(new StringReader(start));

		// Moves from START_DOCUMENT past any XML declaration or whitespace onto the root start tag
		// that require checks.
		if ( !stripHdr ) {
			parser.nextTag();
		}
		
		try {
			parser.require(XmlPullParser.START_TAG, null, "rss");
		}
		catch ( XmlPullParserException aEx ) {
			// The root is not rss, so the original body is handed to the Atom parser, which builds
			// its own parser; nothing more is done here.
			parseAtom(aRequest, aBody, force, stripHdr);
			return;
		}

		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			String name = parser.getName();
			if (name.equals("channel")) {
				NewsfeedChannel entry = readChannel(parser, "channel", new NewsfeedChannel());
				entry.setFeed(newsfeed);
				channels.add(entry);
			} else {
				skip(parser);
			}
		}
		

		// Reached only when the whole document parsed, so a parse error leaves the old channels in
		// place.
		newsfeed.replaceChannels(channels);

		// The raw, untrimmed body is stored only when the call is not forced.
		if ( !force ) {
			DataStore.saveText(AppUser.getInstance().getString("country"), aRequest.getName(), aBody);
		}
} 


public void parseAtom(ApiRequest aRequest, String aBody, boolean force, boolean stripHdr) throws IOException, XmlPullParserException  {
		
		NewsfeedSource newsfeed = (NewsfeedSource) aRequest.getData();

		// atom only has 1 channel, fold that into the feed object
		List<NewsfeedChannel> channels = new ArrayList<NewsfeedChannel>();

		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		factory.setNamespaceAware(true);
		XmlPullParser parser = factory.newPullParser();
		
		// trim leading spaces before parsing
		String start = ( aBody.startsWith(" ") ) ? aBody.trim() : aBody;
			
		if ( start.startsWith("<feed") ) {
			stripHdr = false;
		}
				
		parser.setInput(new StringReader(start));

		if ( !stripHdr ) {
			parser.nextTag();
		}

		NewsfeedChannel entry = readFeed(parser, "feed", new NewsfeedChannel());
		entry.setFeed(newsfeed);
		newsfeed.setChannel(entry);

		if ( !force ) {
			DataStore.saveText(AppUser.getInstance().getString("country"), aRequest.getName(), aBody);
		}
	} 
}
