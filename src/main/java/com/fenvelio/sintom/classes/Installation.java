/*
 * Supplies a random UUID string that identifies this app installation, kept in a file named
 * INSTALLATION in the app's private files directory. The first call to id reads the file, creating
 * it if it is absent or rewriting it if it is empty. The value is then cached in a static field,
 * so later calls on any instance skip the file. Any I/O failure is rethrown unchecked as a
 * RuntimeException.
 */
package com.fenvelio.sintom.classes;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.UUID;

public class Installation {
    private static String sID = null;
    private static final String INSTALLATION = "INSTALLATION";

    public synchronized String id(Context context) {
        if (sID == null)  {
            File installation = new File(context.getFilesDir(), INSTALLATION);

            try {
                if (!installation.exists())
                    writeInstallationFile(installation);

                String tempID = null;
                tempID = readInstallationFile(installation);
                // An empty file gets a fresh UUID written and read back once more.
                if (tempID.isEmpty())
                {
                    writeInstallationFile(installation);
                    tempID = readInstallationFile(installation);
                }
                sID = tempID;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        return sID;
    }

    private String readInstallationFile(File installation) throws IOException {
        RandomAccessFile f = new RandomAccessFile(installation, "r");
        // Reads the whole file into memory, with its length cast to int.
        byte[] bytes = new byte[(int) f.length()];
        f.readFully(bytes);
        f.close();
        return new String(bytes);
    }

    private void writeInstallationFile(File installation) throws IOException {
        FileOutputStream out = new FileOutputStream(installation);
        UUID uuid = java.util.UUID.randomUUID();
        String id = uuid.toString();
        out.write(id.getBytes());
        out.close();
    }
}
