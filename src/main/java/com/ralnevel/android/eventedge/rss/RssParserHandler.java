/*
 * SAX handler that turns an RSS document into a list of RssDetailVO items. The element names it
 * matches come from the tags RssDetailVO passed to the constructor, so each field of that object
 * holds a local element name and not data. Text accumulates in buffer between the start and end of
 * each element; endElement copies it into the item being built, appends the item when its item
 * element closes, and stores the web-link text found outside any item as baseUrl. getList is
 * meaningful only after parsing, because startDocument creates the list.
 */
package com.ralnevel.android.eventedge.rss;

import android.content.Context;
import android.util.Log;

import com.ralnevel.android.eventedge.util.DateUtil;
import com.ralnevel.android.eventedge.world_food2017.R;

import java.util.ArrayList;
import java.util.Date;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class RssParserHandler extends DefaultHandler {

    /**
     * Completed items in document order, created fresh in startDocument and null until then.
     */
    private ArrayList<RssDetailVO> list;
    /**
     * Text of the current element; it is cleared at every start and end tag, so a parent element
     * keeps only the text that follows its last child.
     */
    private StringBuffer buffer;
    /**
     * Item under construction, or null while outside an item element.
     */
    private RssDetailVO data;
    private RssDetailVO tags;
    /**
     * Text of the last web-link element seen outside an item; it stays empty if the feed has none.
     */
    private String baseUrl = "";
    private Context context;

    public RssParserHandler(RssDetailVO tags, Context context) {
        this.tags = tags;
        this.context = context;
    }

    String getBaseUrl() {
        return baseUrl;
    }

    public ArrayList<RssDetailVO> getList() {
        // Throws NullPointerException if called before startDocument has run.
        Log.e("Size", "" + list.size());

        return list;
    }

    @Override
    public void startDocument() throws SAXException {
        buffer = new StringBuffer();
        list = new ArrayList<RssDetailVO>();
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        // SAX may deliver one element's text in several chunks, so each chunk is appended rather
        // than assigned.
        this.buffer.append(new String(ch, start, length));
    }

    @Override
    public void startElement(String namespaceURI, String localName,
                             String qName, Attributes atts) throws SAXException {
        this.buffer.delete(0, this.buffer.length());
        // Any field elements that appear before the first item start are skipped by endElement,
        // because data is still null.
        if (localName.equals("item"))
            data = new RssDetailVO();
    }

    @Override
    public void endElement(String namespaceURI, String localName, String qName)
            throws SAXException {
        // Elements outside an item, except the channel link, are ignored, but their text is still
        // cleared below.
        if (data != null || localName.equals(tags.getWeb_link())) {
            // Closing an item stores it and resets data, so later elements outside items are
            // ignored again.
            if (localName.equals("item")) {
                list.add(data);
                data = null;
            } else if (localName.equals(tags.getTitle())) {
                // Only the title is trimmed; the description, link and image text are kept exactly
                // as received.
                data.setTitle(this.buffer.toString().trim());
            } else if (localName.equals(tags.getDescription())) {
                data.setDescription(this.buffer.toString());
            } else if (localName.equals(tags.getWeb_link())) {

                if (data == null)
                    baseUrl = this.buffer.toString();
                else
                    data.setWeb_link(this.buffer.toString());
            } else if (localName.equals(tags.getAdded_date())) {
                // An unparseable date makes the Date(String) constructor throw
                // IllegalArgumentException; such an item is kept without a date.
                try {
                    data.setAdded_date(context.getString(R.string.rss_date_format,
                            DateUtil.getRSSDisplayDate(new Date(this.buffer.toString()))));
                } catch (IllegalArgumentException e) {
                    Log.w("RssParserHandler", "Unparseable date: " + this.buffer.toString());
                }
            } else if (localName.equals(tags.getImg())) {
                data.setImg(this.buffer.toString());
            }
        }
        // Clearing here as well as in startElement keeps closed-element text out of the next
        // element's value.
        this.buffer.delete(0, this.buffer.length());

    }

    @Override
    public void endDocument() throws SAXException {
    }

}
