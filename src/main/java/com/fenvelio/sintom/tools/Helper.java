package com.fenvelio.sintom.tools;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Build;
import android.os.Environment;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.Display;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenvelio.sintom.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Objects;
import java.util.TimeZone;

public class Helper {
    // retrieve the distance of an object from the current position of the user
    public static float calculateDistanceToObject(com.fenvelio.sintom.dao.Object oggetto, Location currentPosition) {
        Location oggettoPosition;
        if (oggetto != null && currentPosition != null) {
            oggettoPosition = new Location(currentPosition);
            oggettoPosition.setLatitude(oggetto.getLatitude());
            oggettoPosition.setLongitude(oggetto.getLongitude());
            return currentPosition.distanceTo(oggettoPosition);
        }
        return -1;
    }

    //Restituisce il valore di un editText
    public static String getTextValue(View view) {
        if (view == null) {
            return null;
        }

        if (!(view instanceof EditText)) {
            return null;
        } else {
            return ((EditText) view).getText().toString();
        }
    }

    //setta il valore di un edittext
    public static void setTextValue(View view, String value) {
        if (view == null || (view instanceof EditText) == false) {
            return;
        }
        ((EditText) view).setText(value);
    }

    //setta il valore di un textView
    public static void setTextViewValue(View view, String value) {
        if (view == null || (view instanceof TextView) == false) {
            return;
        }
        if (value.equals("null"))
            value = "";
        ((TextView) view).setText(value);
    }

    //Restituisce il valore di un textView
    public static String getTextViewValue(View view) {
        if (view == null) {
            return null;
        }

        if (!(view instanceof TextView)) {
            return null;
        } else {
            return ((TextView) view).getText().toString();
        }
    }

    /* CONVERTE IMMAGINE IN SCALA DI GRIGI*/
    public static Drawable convertDrawableToGrayscale(Drawable drawable) {
        if (drawable == null) return null;

        Drawable res = drawable.mutate();
        ColorMatrix matrix = new ColorMatrix();
        matrix.setSaturation(0);

        ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
        res.setColorFilter(filter);
        res.setAlpha(160);
        return res;
    }

    /*Recupera la il tipo di orientamento dello schermo
     * 1 verticale
     * 2 orrizontale*/
    public static int getScreenOrientation(Activity activity) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        android.graphics.Point point = new android.graphics.Point();
        display.getSize(point);

        int width = point.x;
        int height = point.y;
        if (width == height) {
            return Configuration.ORIENTATION_PORTRAIT;
        } else {
            if (width < height) {
                return Configuration.ORIENTATION_PORTRAIT;
            } else {
                return Configuration.ORIENTATION_LANDSCAPE;
            }
        }
    }

    //SETTA L'IMMAGINE DI UN BOTTONE
    public static void setImageButtonEnabled(Context ctxt, boolean enabled, Button item, int iconResId) {
        if (item == null)
            return;
        item.setEnabled(enabled);
        Drawable originalIcon = ctxt.getResources().getDrawable(iconResId);
        Drawable icon = enabled ? originalIcon : convertDrawableToGrayscale(originalIcon);
        item.setCompoundDrawablesWithIntrinsicBounds(null, icon, null, null);
    }

    //SETTA L'IMMAGINE DI UN BOTTONE
    public static void setImageButtonEnabled(Context ctxt, boolean enabled, ImageButton item, int iconResId) {
        if (item == null)
            return;
        item.setEnabled(enabled);
        Drawable originalIcon = ctxt.getResources().getDrawable(iconResId);
        Drawable icon = enabled ? originalIcon : convertDrawableToGrayscale(originalIcon);
        item.setImageDrawable(icon);
    }

    /* Converte un numero di minuti nel formato ore:minuti leggibile dall' utente */
    public static String minutesToTime(long minutes_long) {
        int hours = (int) (minutes_long / 60L);
        return String.format("%02d:%02d", hours, (int) minutes_long - hours * 60);
    }

    //Questa funzione si occupa di generare una data convertendo una stringa
    //in base alla stringa passata come formatString
    //Return null if dateString is null or empty, otherwise, a valid date.
    //It's raises an illegalArgumentException if there was an error parsing.
    public static Date strToDate(String formatString, String dateString) {
        Date resultDate = null;
        if (dateString == null || dateString.isEmpty())
            return resultDate;
        try {
            SimpleDateFormat simplDateformat = new SimpleDateFormat(formatString);
            resultDate = simplDateformat.parse(dateString);
        } catch (ParseException e) {
            throw new IllegalArgumentException();
        }
        return resultDate;
    }

    //Converte una stringa con formato yyyyMMddHHmmss
    //e la restiuisce come Date oggetto
    public static Date syncTimestampToDate(String dateString) {
        return strToDate("yyyyMMddHHmmss", dateString);
    }

    //Questa funzione si occupa di rigenerare una stringa a partire da un data
    // in base ai parametri ricevuti
    public static String dateToString(String formatString, Date currentDate) {
        String resultString = "";
        if (currentDate != null) {
            SimpleDateFormat sp = new SimpleDateFormat(formatString, Locale.getDefault());
            resultString = sp.format(currentDate);
        }
        return resultString;

    }

    //Converte una data esportata dal database in stringa
    public static String databaseDateToString(String formatString, String databaseDate) {
        Date currentDate = strToDate("yyyy-MM-dd HH:mm:ss", databaseDate);
        return dateToString(formatString, currentDate);
    }

    //Converte una data esportata dal database in una data valida
    //Raise IllegalArgumentException
    public static Date databaseDateToDate(String databaseDate) {
        Date currentDate = strToDate("yyyy-MM-dd HH:mm:ss", databaseDate);
        return currentDate;
    }

    public static String dateToUtcString(String formatString, Date currentDate) {
        SimpleDateFormat sdf = new SimpleDateFormat(formatString);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        return sdf.format(currentDate);
    }

    public static String timeStampToString(String formatString, long timestamp) {
        return dateToString(formatString, new Date(timestamp));
    }

    //Concatena elementi di un array con
    // laggiunta di un separatore, crea una stringa
    public static String implode(String separator, ArrayList<Long> data) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < data.size(); i++) {
            //append data
            sb.append(data.get(i));
            // add separator if is not last element
            if (i != data.size() - 1) {
                sb.append(separator);
            }
        }
        return sb.toString();
    }

    //Restituisce il percorso della cartella pubblica dei download
    public static String downloadPath() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath() + "/";
    }

    public static String imagePath(Context context){
        return imagePath(context,"");
    }

    public static String imagePath(Context context, String subfolder){
        String retString="";
        if(Build.VERSION.SDK_INT<Build.VERSION_CODES.Q){
            retString=Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getPath();
        }else{
            if(context!=null){
                retString=Objects.requireNonNull(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES)).getPath();
            }
        }
        retString+="/"+subfolder;
        return retString;
    }

    //Restituisce il giorno della settimana
    public static int getPHPDayOfWeek() {
        return Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1;
    }

    //Ritorna la data attuale in formato minuti
    //nella precisione al minuto
    public static int getTimeInMinutes() {
        Calendar cal = Calendar.getInstance();
        return cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE);
    }

    //Cancella ricorsivamente un file o una cartella con il suo contenuto
    public static boolean recursiveDelete(File f) {
        if (f.isDirectory()) {
            for (File c : Objects.requireNonNull(f.listFiles()))
                recursiveDelete(c);
        }
        if (!f.delete()) {
            return false;
        } else {
            return true;
        }
    }

    //Restituisce un iteratore sulle stringhe ordinate
    // seguendo l'ordinamento suggerito da comparator
    public static Iterator<String> sortedIterator(Iterator<String> iter, Comparator<String> comparator) {
        ArrayList<String> sortedArray = new ArrayList<>();
        //Fill an array with strings from iter
        while (iter.hasNext()) {
            sortedArray.add(iter.next());
        }
        //sort it
        Collections.sort(sortedArray, comparator);
        //return sorted iterator
        return sortedArray.iterator();
    }

    public static String stackTraceToString(Exception e) {
        StringWriter sw = new StringWriter();
        e.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }

    public static byte[] readBytes(InputStream inputStream) throws IOException {
        // this dynamically extends to take the bytes you read
        ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
        try {
            // this is storage overwritten on each iteration with bytes
            int bufferSize = 1024;
            byte[] buffer = new byte[bufferSize];

            // we need to know how may bytes were read to write them to the byteBuffer
            int len;
            while ((len = inputStream.read(buffer)) != -1) {
                byteBuffer.write(buffer, 0, len);
            }
        }catch (Exception e){
            Log.e("Helper", e.getMessage(), e);
            throw e;
        }

        // and then we can return your byte array.
        return byteBuffer.toByteArray();
    }

    //String permessions
    //Android.permissions....
    public static int CheckAppPermission(Context context, String readPermissionsMethod){
        switch (readPermissionsMethod){
            case Manifest.permission.READ_EXTERNAL_STORAGE:
            case Manifest.permission.WRITE_EXTERNAL_STORAGE:
                if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.TIRAMISU){
                    return PackageManager.PERMISSION_GRANTED;
                }
        }
        return context.checkSelfPermission(readPermissionsMethod);
    }

    //Mostra nasconde la password nei campi password
    public static void showHidePass(ImageView view, EditText editTextPass){
        if(editTextPass.getTransformationMethod().equals(PasswordTransformationMethod.getInstance())){
            editTextPass.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            view.setImageResource(R.drawable.ic_password_hide);
        }else{
            editTextPass.setTransformationMethod(PasswordTransformationMethod.getInstance());
            view.setImageResource(R.drawable.ic_password_show);
        }
    }
}
