/*
 * Appends scanned codes, each with a timestamp, to a per-day CSV file at the root of external
 * storage, and lists the entry names in that directory. The file name and path are fixed when the
 * object is created, so one instance keeps writing to the same day's file even after the date
 * changes.
 */
package br.com.selderix.validador.validaingresso;

import android.os.Environment;

import com.opencsv.CSVWriter;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class FileProvider {

    String baseDir = Environment.getExternalStorageDirectory().getAbsolutePath();
    String fileName = "Leitor_" + new SimpleDateFormat("yyyy_MM_dd").format(Calendar.getInstance().getTime()) + ".csv";
    String filePath = baseDir + File.separator + fileName;
    File file = new File(filePath);
    CSVWriter writer;

    public void writeNewLine(String scan) throws IOException {
        Date date = new Date();
        // An existing file is opened in append mode; otherwise a new one is created. Each call
        // opens and closes its own writer, so every row is written out per call.
        if (file.exists() && !file.isDirectory())
        {
            writer = new CSVWriter(new FileWriter(filePath, true));
        }
        else
        {
            writer = new CSVWriter(new FileWriter(filePath));
        }

        // Each row holds the scanned text and the local time of the call.
        String[] data = {scan, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date)};
        writer.writeNext(data);
        writer.close();
    }

    public String[] GetFiles() {
        File f = new File(baseDir);
        File files[] = f.listFiles();
        // names has one slot per listed entry, so directories leave null slots; a null from
        // listFiles yields an empty array.
        String names [] = new String[0];
        if (files != null) {

            names = new String[files.length];

            for (int i = 0; i < files.length; i++) {
                if (!files[i].isDirectory())
                    names[i] = files[i].getName();
            }
        }
        return names;
    }
}
