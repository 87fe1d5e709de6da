package uk.co.evbenia.hybrid.application.storage;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.sql.Date;

import org.json.JSONObject;

import uk.co.evbenia.hybrid.application.ApplicationContextProvider;
import uk.co.evbenia.hybrid.application.logging.Logger;
import uk.co.evbenia.hybrid.network.RequestHandler;

/** Data Store
 *
 * Handle all file based read / write data / file operations here.
 *
 * Files are stored under a name built from an instance (namespace) and a filename or url.
 *
 * Namespace is country.
 *
 * All filenames have slashes, dots and hyphens removed, and are prefixed with instance, if provided.
 *
 * There are also routines for storing general application preferences.
 *
 *
 **/

public class DataStore {
    private static String tag = "DataStore";

    /**
     * Writes on a new thread and returns at once, so the file may not exist yet. Write errors are
     * only printed and never reach the caller.
     */
    public static void saveText(final String instance, final String filename, final String text) {
        final String fileName = buildFilename(instance, filename);
        RequestHandler.getInstance().getEncodingForUrl(filename);
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                FileOutputStream fos = null;
                try {
                    // MODE_PRIVATE replaces any existing file of the same name rather than
                    // appending to it.
                    fos = ApplicationContextProvider.getAppContext().openFileOutput(fileName, Context.MODE_PRIVATE);
                    // getBytes uses the platform default charset. readText also decodes with the
                    // default charset, so both must stay in step.
                    fos.write(text.getBytes());
                    fos.close();
                } catch (final Exception e) {
                    e.printStackTrace();
                } finally {
                    closeQuietly(fos);
                }
            }
        };
        Thread newThread = new Thread(runnable);
        newThread.start();
    }

    public static void saveJson(final String instance, final String filename, final JSONObject json) {
        // The name and the JSON text are built on the caller's thread, so changes made to json
        // after this call are not written.
        final String fileName = buildFilename(instance, filename);
        final String jsonString = json.toString();

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                FileOutputStream fos = null;
                try {
                    fos = ApplicationContextProvider.getAppContext().openFileOutput(fileName, Context.MODE_PRIVATE);
                    fos.write(jsonString.getBytes());
                    fos.close();
                } catch (final Exception e) {
                    e.printStackTrace();
                } finally {
                    closeQuietly(fos);
                }
            }
        };
        Thread newThread = new Thread(runnable);
        newThread.start();
    }

    private static void closeQuietly(final java.io.Closeable stream) {
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
                // nothing more to do
            }
        }
    }

    /** Delete specific file, if it exists.
     *
     * @param targetFile
     * 	  file to delete
     * @return true if the file existed and was deleted
     */
    private static boolean deleteFile(File targetFile) {
        if (targetFile.exists())
        {
            return targetFile.delete();
        }
        return false;
    }

    /** remove named file i.e. cache entry associated with passed parameters
     * 
     * @param instance
     * 	  namespace to use.
     * @param filename
     * 	  name of file to remove
     * 
     * @return true if the file was deleted
     */
    public static boolean remove(final String instance, final String filename) {
        String fileName = buildFilename(instance, filename);
        // clear session set etag for this file.
        setPreference("SHARED_PREF_ETAG_STORE", instance + "_" + filename, "");
        return deleteFile(new File(ApplicationContextProvider.getAppContext().getFilesDir()+"/"+fileName));
    }

    /**
     * timeLimit is an absolute cutoff in epoch milliseconds, not a duration. With timeLimit = now
     * - 3600000, a file written two hours ago is deleted and reported stale. Nothing here stores
     * the new ETag.
     */
    public static boolean needsRefresh(final String instance, final String filename, final long timeLimit, String etag) {
        final String fileName = buildFilename(instance, filename);
        final File targetFile = new File(ApplicationContextProvider.getAppContext().getFilesDir()+"/"+fileName);
        // revert to standard modified check if no etag available.
        if (etag != null && !etag.equals(getPreference("SHARED_PREF_ETAG_STORE",instance + "_" + filename))) {
            // Force refresh as ETags differ.
            remove(instance, filename);
            return true;
        }

        if (targetFile.exists()) {
            final Date lastModDate = new Date(targetFile.lastModified());
            // Only files modified strictly before timeLimit are stale. A file modified exactly at
            // timeLimit counts as fresh.
            if (timeLimit - lastModDate.getTime() > 0) {
                deleteFile(targetFile);
                return true;
            } else {
                return false;
            }
        } else {
            // A missing file always needs a refresh.
            return true;
        }
    }

    public static String getPreference(final String zone, final String name) {
        SharedPreferences cookiePrefs = ApplicationContextProvider.getAppContext().getSharedPreferences(zone, Context.MODE_PRIVATE);
        // An unset key gives "", never null.
        return cookiePrefs.getString(name, "");
    }

    /**
     * A missing or unreadable file gives "", the same as an empty file. Lines are joined with no
     * separator, so line breaks are lost.
     */
    public static String readText(final String instance, final String filename, final String encoding) {
        String text = "";
        final String fileName = buildFilename(instance, filename);
        if (! new File(ApplicationContextProvider.getAppContext().getFilesDir()+"/"+fileName).exists()) {
            return "";
        }
        InputStream fileStream = null;
        try {
            fileStream = ApplicationContextProvider.getAppContext().openFileInput(fileName);
            if (fileStream != null) {
                final InputStreamReader inputStreamReader = new InputStreamReader(fileStream);
                final BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                String nextLine;
                final StringBuilder stringBuilder = new StringBuilder();
                while ((nextLine = bufferedReader.readLine()) != null) {
                    stringBuilder.append(nextLine);
                }
                fileStream.close();
                text = stringBuilder.toString();
            }
        } catch (FileNotFoundException e) {
            Logger.log(tag, "File "+ fileName + " not found", 16);
            text = "";
        } catch (IOException e) {
            Logger.log(tag, "Can not read file "+ fileName + " due to " + e.toString(), 16);
            text = "";
        } finally {
            closeQuietly(fileStream);
        }
        return text;
    }

    /** format filename for storage.
     *
     * For urls, only host and path are used.
     *
     * Removes slashes, dots, hyphens and ".xml" from the name so that it is a flat, legal filename.
     *
     * @param instance
     * 	  namespace to store file, e.g. language, locale, country code etc.
     * @param inputFileName
     * 	  name of original file / url of resource
     * @return
     * String in format namespace_cleanedname, or just cleanedname if no namespace is given,
     * e.g. uk_warsmeridaitem when loading /wars/merida/item.xml with namespace uk
     */
    private static String buildFilename(final String instance, final String inputFileName) {
        String filename = inputFileName;

        // Any name containing "http" anywhere is parsed as a URI, and its query and fragment are
        // dropped. With no host, "null" is prepended, so "/httpdocs/a" becomes "nullhttpdocsa". If
        // parsing fails, the whole string is cleaned as given.
        if (filename.contains("http")) {
            try {
                URI url = new URI(inputFileName);
                filename = url.getHost() + url.getPath();
            } catch (URISyntaxException e) {
                Logger.log(tag, "buildFilename: URI Parsing failed", 16);
            }
        }

        // replaceAll takes a regex, so ".xml" removes any character followed by "xml". Different
        // inputs can map to one file, e.g. "a-b" and "ab". "/api/list" with instance "uk" becomes
        // "uk_apilist".
        filename = filename.replaceAll("/","").replaceAll(".xml","").replaceAll("-","")
                .replaceAll("\\.","");

        // A null or empty instance gives an unprefixed name.
        if (!(instance == null) && !"".equals(instance)) {
            filename = instance + "_" + filename;
        }
        return filename;
    }

    /**
     * The first argument selects the preferences file and the second is the key. apply() updates
     * memory at once and writes to disk in the background.
     */
    public static void setPreference(String brandName, String countryCode, String preference){
        SharedPreferences cookiePrefs = ApplicationContextProvider.getAppContext().getSharedPreferences(brandName,  Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsPrivateEditor = cookiePrefs.edit();
        prefsPrivateEditor.putString(countryCode, preference);
        prefsPrivateEditor.apply();
    }
}
