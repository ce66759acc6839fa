/*
 * Refreshes the stored open-house listings each time the service handles an intent, using the
 * folder named by the PARAM_IN extra as its working directory. It downloads a zip from the URL
 * held in resources, extracts the entries into that folder and parses openhouses.xml into Property
 * objects. It then inserts, updates or deletes database rows keyed by mlsid, and finally purges
 * unsaved rows that have gone stale. Each stage reports progress through sendProgress: 5, then 10,
 * then 10–60 while parsing, 59–99 while writing, and 100 at the end. A failed download ends the
 * run at once; a failed unzip or parse is logged and the later stages still run with whatever data
 * exists.
 */
package com.garlalia.openhouse;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;
import android.util.Xml;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class WorkerService extends IntentService {

    /**
     * Intent extra key for the folder path where houses.zip is saved and extracted.
     */
    public static final String  PARAM_IN = "inmsg";
    /**
     * Broadcast extra key carrying the integer progress value.
     */
    public static final String  PARAM_OUT = "outmsg";

    public WorkerService() {
        super("WorkerService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // Every file path below is built by appending "/name" to this string, so a missing extra
        // yields paths beginning with "null/".
        String path = intent.getStringExtra(PARAM_IN);

        // DOWNLOAD HOUSES ZIP

        //downloader downloads houses.zip to path from server

        InputStream input = null;
        OutputStream output = null;
        HttpURLConnection connection = null;
        int count;
        byte data[] = new byte[4096];
        long total = 0;

        try {
            URL url = new URL(getResources().getString(R.string.houses_zip_url));
            connection = (HttpURLConnection) url.openConnection();
            connection.connect();

            input = connection.getInputStream();
            output = new FileOutputStream(path + "/houses.zip");

            // Copies the response body in 4096-byte chunks until read returns -1, overwriting any
            // earlier houses.zip.
            while ((count = input.read(data)) != -1) {
                total += count;
                output.write(data, 0, count);
            }
        } catch (IOException e) {
            e.printStackTrace();
            // No fresh feed arrived: keep the stored listings as they are and end the run.
            sendProgress(100);
            return;
        } finally {
            // Streams are closed and the connection released on success and on failure, including
            // the early return in the catch block.
            try {
                if (input != null)
                    input.close();
                if (output != null)
                    output.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (connection != null)
                connection.disconnect();
        }


        // UNZIP HOUSES ZIP

        //unziper extracts files from path/houses.zip to path/

        sendProgress(5);

        try {
            FileInputStream fis = new FileInputStream(path + "/houses.zip");
            ZipInputStream zis = new ZipInputStream(fis);
            ZipEntry ze = null;

            // Each entry is written as a flat file named by its entry name, relative to the
            // working folder.
            while ((ze = zis.getNextEntry()) != null) {

                final int BUFFER_SIZE = 2048;
                byte[] buffer = new byte[BUFFER_SIZE];
                File target = new File(path + "/" + ze.getName());
                // Canonical paths resolve ".." segments, so an entry such as "../x" lands outside
                // the folder and is skipped rather than written.
                if (!isInsideFolder(new File(path + "/"), target)) {
                    Log.e(Utils.DEBUG_TAG, "Zip entry outside target folder: " + ze.getName());
                    zis.closeEntry();
                    continue;
                }
                FileOutputStream fout = new FileOutputStream(target);
                BufferedOutputStream destination = new BufferedOutputStream(fout, buffer.length);

                int size;
                while ((size = zis.read(buffer, 0, buffer.length)) != -1) {
                    destination.write(buffer, 0, size);
                }

                destination.flush();
                destination.close();
                fout.flush();
                fout.close();
                zis.closeEntry();
            }
            zis.close();

        } catch (IOException e) {
            // An error stops extraction at the failing entry; files already extracted stay on disk
            // and parsing still runs.
            e.printStackTrace();
        }

        // PARSE OPENHOUSES XML

        sendProgress(10);

        //parser parses PATH/openhouses.xml writes to properties

        XmlPullParser parser;
        ArrayList<Property> properties = null;
        Property property = null;
        FileInputStream fis;
        int bytes = 0;

        properties = new ArrayList<>();
        try {

            // Epoch zero marks a date or time that failed to parse, and later checks compare
            // against it with equals.
            Date nullDate = new Date(0);
            // Becomes true once a property has a usable date and start time, which freezes its
            // schedule and lets it be kept at its closing tag.
            boolean firstDate = false;
            // Starts at 10 to match the last progress value sent, so no duplicate broadcast is
            // sent.
            int oscarLval = 10;
            parser = Xml.newPullParser();
            fis = new FileInputStream(path + "/openhouses.xml");
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(fis, null);
            // Bytes still unread at the start; the share consumed since then drives parse
            // progress.
            bytes = fis.available();
            int eventType = parser.getEventType();

            while (eventType != XmlPullParser.END_DOCUMENT) {
                String name = parser.getName();
                double howMuch = 1.0 - ((float) fis.available() / bytes);
                // Maps parse progress onto 10–60; for example, with half the file consumed, 50 ×
                // 0.5 + 10 = 35, and a broadcast goes out only when this integer changes.
                if ((int) (50.0 * howMuch + 10.0) != oscarLval)
                {
                    oscarLval = (int) (50.0 * howMuch + 10.0);
                    sendProgress(oscarLval);
                }
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        // Child tags seen before the first property tag are ignored because
                        // property is still null.
                        if (name.equalsIgnoreCase("property")) {
                            property = new Property();
                            firstDate = false;
                        } else if (property != null) {
                            if (name.equalsIgnoreCase("mlsid")) {
                                property.mlsid = parser.nextText();
                            } else if (name.equalsIgnoreCase("street-address")) {
                                property.street_address = Utils.toTitleCase(parser.nextText());
                            } else if (name.equalsIgnoreCase("city-name")) {
                                property.city_name = parser.nextText();
                            } else if (name.equalsIgnoreCase("state-code")) {
                                property.state_code = parser.nextText();
                            } else if (name.equalsIgnoreCase("zipcode")) {
                                property.zipcode = parser.nextText();
                            } else if (name.equalsIgnoreCase("agent-name")) {
                                property.agent_name = parser.nextText();
                            } else if (name.equalsIgnoreCase("agent-email")) {
                                property.agent_email = parser.nextText();
                            } else if (name.equalsIgnoreCase("agent-phone")) {
                                property.agent_phone = parser.nextText();
                            } else if (name.equalsIgnoreCase("date")) {
                                // Once firstDate is true, later date, starttime and endtime tags
                                // for the same property are skipped, so the first complete
                                // schedule wins.
                                if (firstDate == false) {
                                    try {
                                        property.openhouse_date = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).parse(parser.nextText());
                                    } catch (Exception e) {
                                        property.openhouse_date = nullDate;
                                    }
                                }
                            } else if (name.equalsIgnoreCase("starttime")) {
                                if (firstDate == false) {
                                    try {
                                        // The "kk" pattern reads hours 1–24; the result is a time
                                        // on the epoch day, not on the open-house date.
                                        property.starttime = new SimpleDateFormat("kk:mm", Locale.ENGLISH).parse(parser.nextText());
                                    } catch (Exception e) {
                                        property.starttime = nullDate;
                                    }
                                }
                            } else if (name.equalsIgnoreCase("endtime")) {
                                if (firstDate == false) {
                                    try {
                                        property.endtime = new SimpleDateFormat("kk:mm", Locale.ENGLISH).parse(parser.nextText());
                                    } catch (Exception e) {
                                        property.endtime = nullDate;
                                    }
                                    // Only the date and start time decide validity; a failed end
                                    // time is left as epoch zero and does not block the property.
                                    if (property.openhouse_date.equals(nullDate) || property.starttime.equals(nullDate)) {
                                    } else {
                                        firstDate = true;
                                    }
                                }
                            } else if (name.equalsIgnoreCase("description")) {
                                property.full_description = Utils.toSentenceCase(parser.nextText());
                            } else if (name.equalsIgnoreCase("latitude")) {
                                try {
                                    // On a bad number the field keeps whatever value it already
                                    // had, and parsing continues with the next tag.
                                    property.latitude = Float.valueOf(parser.nextText());
                                } catch (NumberFormatException e) {
                                    Log.e(Utils.DEBUG_TAG, "Number Format Exception (latitude)");
                                }
                            } else if (name.equalsIgnoreCase("longitude")) {
                                try {
                                    property.longitude = Float.valueOf(parser.nextText());
                                } catch (NumberFormatException e) {
                                    Log.e(Utils.DEBUG_TAG, "Number Format Exception (longitude)");
                                }
                            } else if (name.equalsIgnoreCase("num-bedrooms")) {
                                try {
                                    property.num_bedrooms = Float.valueOf(parser.nextText());
                                } catch (NumberFormatException e) {
                                    Log.e(Utils.DEBUG_TAG, "Number Format Exception (num-bedrooms)");
                                }
                            } else if (name.equalsIgnoreCase("num-bathrooms")) {
                                try {
                                    property.num_bathrooms = Float.valueOf(parser.nextText());
                                } catch (NumberFormatException e) {
                                    Log.e(Utils.DEBUG_TAG, "Number Format Exception (num-bathrooms)");
                                }
                            } else if (name.equalsIgnoreCase("num-full-bathrooms")) {
                                try {
                                    property.num_full_bathrooms = Float.valueOf(parser.nextText());
                                } catch (NumberFormatException e) {
                                    Log.e(Utils.DEBUG_TAG, "Number Format Exception (num-full-bathrooms)");
                                }
                            } else if (name.equalsIgnoreCase("num-half-bathrooms")) {
                                try {
                                    property.num_half_bathrooms = Float.valueOf(parser.nextText());
                                } catch (NumberFormatException e) {
                                    Log.e(Utils.DEBUG_TAG, "Number Format Exception (num-half-bathrooms)");
                                }
                            } else if (name.equalsIgnoreCase("picture-url")) {
                                // The first picture URL is kept on its own, and every URL is also
                                // joined with "|"; for example, a then b gives picture_url "a" and
                                // picture_urls "a|b".
                                if (property.picture_url == null) {
                                    property.picture_url = parser.nextText();
                                    property.picture_urls = property.picture_url;
                                } else {
                                    property.picture_urls = property.picture_urls + "|" + parser.nextText();
                                }
                            } else if (name.equalsIgnoreCase("price")) {
                                try {
                                    property.price = Long.valueOf(parser.nextText());
                                } catch (NumberFormatException e) {
                                    Log.e(Utils.DEBUG_TAG, "Number Format Exception (price)");
                                }
                            } else if (name.equalsIgnoreCase("lp-url")) {
                                property.site_url = parser.nextText();
                            }
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        // Properties with no usable schedule are dropped here, as are any whose
                        // closing tag is never reached.
                        if (name.equalsIgnoreCase("property") && property != null && firstDate == true) {
                            properties.add(property);
                        }
                        break;
                }
                eventType = parser.next();
            }
            fis.close();

        } catch (IOException e) {
            e.printStackTrace();
        } catch (XmlPullParserException ex) {
            ex.printStackTrace();
        }

        // WRITE PROPERTIES TO DB THEN DELETE OLD ONES


        Date currentDate = new Date();
        Date expireDate = new Date();
        int x = 0;
        int y = 0;
        int oscarlevel = 60;
        // With an empty list the loop does not run, so the division by y below never sees zero.
        y = properties.size();

        for (Property p : properties) {

            x = properties.indexOf(p);
            // Maps the list position onto 59–99; for example, x = 25 and y = 100 give 59 + 40 ×
            // 0.25 = 69.
            int newLevel = 59 + (int)(40.0*((double)x/y));
            if (newLevel != oscarlevel)
            {
                oscarlevel = newLevel;
                sendProgress(oscarlevel);
            }

            // Adds the end time's time of day to the open-house date, minus three hours; with a
            // UTC default zone, an end time of 14:30 on a given date gives 11:30 that day. The
            // same Date object is reused for each property.
            expireDate.setTime(p.openhouse_date.getTime() + p.endtime.getTime() % 86400000 - 3 * 3600 * 1000);

            // Matches an existing row by mlsid; only the first match is updated when several
            // exist.
            List<Property> existingList = Property.find(Property.class, "mlsid = ?", p.mlsid);
            if (existingList.size() == 0) {
                // A new listing is stored only when both coordinates are non-zero and its expiry
                // time has not already passed.
                if (p.latitude != 0 && p.longitude != 0 && !expireDate.before(currentDate)) {
                    p.save();
                }
            } else {
                Property exist = existingList.get(0);
                exist.street_address = p.street_address;
                exist.city_name = p.city_name;
                exist.state_code = p.state_code;
                exist.zipcode = p.zipcode;
                exist.agent_name = p.agent_name;
                exist.agent_email = p.agent_email;
                exist.agent_phone = p.agent_phone;
                exist.openhouse_date = p.openhouse_date;
                exist.starttime = p.starttime;
                exist.endtime = p.endtime;
                exist.full_description = p.full_description;
                exist.latitude = p.latitude;
                exist.longitude = p.longitude;
                exist.num_bedrooms = p.num_bedrooms;
                exist.num_bathrooms = p.num_bathrooms;
                exist.num_full_bathrooms = p.num_full_bathrooms;
                exist.num_half_bathrooms = p.num_half_bathrooms;
                exist.picture_url = p.picture_url;
                exist.price = p.price;
                exist.site_url = p.site_url;
                exist.picture_urls = p.picture_urls;
                // Every listed field is copied from the parsed object onto the stored row, so the
                // row keeps its own id and its saved flag.
                exist.last_updated_at = p.last_updated_at;

                // A row whose updated coordinates are both zero is deleted, even if its saved flag
                // is set.
                if (exist.latitude == 0 && exist.longitude == 0) {
                    exist.delete();
                } else if (exist.saved) {
                    exist.save();
                } else {
                    if (expireDate.before(currentDate)) {
                        exist.delete();
                    } else {
                        exist.save();
                    }
                }
            }
        }


        // DELETE SOME PROPERTIES - OLD

        String DELETE_OLD_UNSAVED = "SELECT * FROM Property WHERE saved = 0 AND lastupdatedat < ";
        // The one-hour cutoff is measured from the time the write phase started, in milliseconds
        // to match the lastupdatedat column.
        long nOneHourAgo = currentDate.getTime() - 1000 * 60 * 60;
        // Deletes every unsaved row whose lastupdatedat is older than the cutoff; the cutoff value
        // is appended straight into the query text.
        for (Property oldProperty : Property.findWithQuery(Property.class, DELETE_OLD_UNSAVED + nOneHourAgo)) {
            oldProperty.delete();
        }
        sendProgress(100);


    }
    /**
     * Compares canonical paths, so symbolic links and ".." segments are resolved before the prefix
     * test; an IOException from resolving them propagates to the unzip step's catch block.
     */
    private static boolean isInsideFolder(File base, File target) throws IOException {
        String basePath = base.getCanonicalPath();
        String targetPath = target.getCanonicalPath();
        // The trailing separator stops a sibling folder with a longer name from passing; for
        // example, base "/a/b" must not accept "/a/bc/file".
        if (!basePath.endsWith(File.separator)) {
            basePath = basePath + File.separator;
        }
        return targetPath.startsWith(basePath);
    }

    /**
     * Broadcasts a 0–100 progress value under PARAM_OUT with action
     * MainActivity.ResponseReceiver.ACTION_RESP.
     */
    private void sendProgress(int data)
    {
        //writes data to service to oscar (0-100)
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(MainActivity.ResponseReceiver.ACTION_RESP);
        // The default category is added to the broadcast along with the action.
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(PARAM_OUT, data);
        sendBroadcast(broadcastIntent);
    }
}
