/*
 * Stores one Java-serialized value per file at the path Helper.downloadPath() returns joined
 * directly to the given name, and offers reading, an existence check and deletion on that same
 * name. All four methods build the path the same way, so a name passed to objectToFile can be
 * handed unchanged to the others.
 */
package com.fenvelio.sintom.tools;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;

/*This class writes serialized objects to files in the public download folder
* and reads back the Strings among them.*/
public class JSONToFile {

    public static String objectToFile (Object objectToWriteToFile, String filename) throws IOException {

        String filenameWithPath = Helper.downloadPath() + filename;

        File f = new File(filenameWithPath);
        // createNewFile returns false when the file already exists, so the old file is deleted and
        // recreated and the write starts from an empty file.
        if (!f.createNewFile()) {
            f.delete();
            f.createNewFile();
        }
        try (FileOutputStream fileOutputStream = new FileOutputStream(f);
             ObjectOutputStream dataOutputStream =
                new ObjectOutputStream(fileOutputStream)) {


            dataOutputStream.writeObject(objectToWriteToFile);
        } catch (IOException e) {
            // A failed write removes the partial file, so later reads find no file instead of a
            // truncated stream; the error is then rethrown.
            f.delete();
            throw e;
        }
        //Return written filename
        return filenameWithPath;
    }

    public static Object objectFromFile (String filename)
            throws IOException, ClassNotFoundException {

        //Cerco il file nel filesystem esterno pubblico di download
        String externalStorageFile = Helper.downloadPath() + filename;
        File f = new File(externalStorageFile);
        Object returnObject = null;
        // A missing file yields null rather than an exception, the same result as a stored null.
        if (f.exists()) {
            try (FileInputStream fileInputStream = new FileInputStream(f);
                 ObjectInputStream ois = new ObjectInputStream(fileInputStream) {
                     // Only the String that objectToFile is given is read back; any class is refused
                     @Override
                     protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException {
                         throw new InvalidClassException(desc.getName(), "not a String");
                     }
                 }) {
                returnObject = ois.readObject();
            }
        }
        return returnObject;
    }

    public static boolean fileExist(String filename){
        String filenameWithPath = Helper.downloadPath() + filename;
        File f = new File(filenameWithPath);
        return f.exists();
    }

    public static boolean deleteFile(String filename){
        String filenameWithPath = Helper.downloadPath() + filename;
        File f = new File(filenameWithPath);
        // Returns false both when the file is absent and when it cannot be removed.
        return f.delete();

    }
}
