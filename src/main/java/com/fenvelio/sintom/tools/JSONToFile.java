package com.fenvelio.sintom.tools;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/*This class writes serialized objects to files in the public download folder
* and reads them back.*/
public class JSONToFile {

    public static String objectToFile (Object objectToWriteToFile, String filename) throws IOException {

        String filenameWithPath = Helper.downloadPath() + filename;

        File f = new File(filenameWithPath);
        if (!f.createNewFile()) {
            f.delete();
            f.createNewFile();
        }
        try (FileOutputStream fileOutputStream = new FileOutputStream(f);
             ObjectOutputStream dataOutputStream =
                new ObjectOutputStream(fileOutputStream)) {


            dataOutputStream.writeObject(objectToWriteToFile);
        } catch (IOException e) {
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
        if (f.exists()) {
            try (FileInputStream fileInputStream = new FileInputStream(f);
                 ObjectInputStream ois = new ObjectInputStream(fileInputStream)) {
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
        return f.delete();

    }
}
