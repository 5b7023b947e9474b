/*
 * Stores a map from integer id to a list of text fields as XML and reads it back into a map.
 * writeXmlFile replaces the whole file with every entry in ascending id order, and readXmlFile
 * rebuilds a TreeMap from that layout. Neither method throws to its caller: failures are printed
 * and ignored.
 */
package com.valrotra.tech.relativetimealarm;

import android.content.Context;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

//Reads and writes the alarm records in an xml file of the app's private storage:
//<records><record id="1"><field>...</field>...</record>...</records>

public class Utilities {
    private static final String TAG = "Utilities";
    private static final String RECORDS = "records";
    private static final String RECORD = "record";
    private static final String RECORD_ID = "id";
    private static final String FIELD = "field";

    /**
     * Walks every parser event and acts only on start tags: a record tag opens a new list under
     * its parsed id, and each field tag appends to the most recently opened list. A later record
     * with the same id replaces the earlier one. A missing file returns an empty map, and a parse
     * or IO error returns the records read so far.
     */
    public static Map<Integer, ArrayList<String>> readXmlFile(Context context, String fileName) {
        Map<Integer, ArrayList<String>> records = new TreeMap<>();
        try (FileInputStream input = context.openFileInput(fileName)) {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(input, "UTF-8");
            ArrayList<String> record = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event != XmlPullParser.START_TAG) {
                    continue;
                }
                if (RECORD.equals(parser.getName())) {
                    record = new ArrayList<>();
                    records.put(Integer.parseInt(parser.getAttributeValue(null, RECORD_ID)), record);
                } else if (FIELD.equals(parser.getName())) {
                    // nextText consumes the field's text and its end tag, so the loop's next()
                    // resumes after the field.
                    record.add(parser.nextText());
                }
            }
        } catch (FileNotFoundException exp) {
            //No alarm has been saved yet
        } catch (IOException | XmlPullParserException exp) {
            exp.printStackTrace();
        }
        return records;
    }

    /**
     * MODE_PRIVATE overwrites any earlier content rather than appending.
     */
    public static void writeXmlFile(Context context, String fileName, Map<Integer, ArrayList<String>> records) {
        try (FileOutputStream output = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
            XmlSerializer serializer = Xml.newSerializer();
            serializer.setOutput(output, "UTF-8");
            serializer.startDocument("UTF-8", true);
            serializer.startTag(null, RECORDS);
            // Copying into a TreeMap writes records sorted by id, so keys {3, 1} come out as 1
            // then 3, whatever map the caller passes.
            for (Map.Entry<Integer, ArrayList<String>> entry : new TreeMap<>(records).entrySet()) {
                serializer.startTag(null, RECORD);
                serializer.attribute(null, RECORD_ID, entry.getKey().toString());
                for (String field : entry.getValue()) {
                    serializer.startTag(null, FIELD).text(field).endTag(null, FIELD);
                }
                serializer.endTag(null, RECORD);
            }
            serializer.endTag(null, RECORDS);
            // endDocument closes open tags and flushes the serializer before try-with-resources
            // closes the stream.
            serializer.endDocument();
        } catch (IOException exp) {
            exp.printStackTrace();
        }
    }
}
