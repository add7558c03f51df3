package com.fenvelio.sintom.lib.utils;

import android.util.Base64;

import com.fenvelio.sintom.tools.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.InflaterInputStream;

/**
 * String compressor. Decode from BASE64 then inflate
 */
public class Compressor {


    /**
     * Decompress a string from BASE64 + compression format
     * @param input Response data string
     * @return The decoded data after decompression
     * @throws IOException If an I/O error occurs
     */
    public static String decompress(String input) throws IOException {

        Log.d("Compressor", "Decompressing " + input.length() + " bytes");
        // Decode BASE64
        byte[] rawData = Base64.decode(input, Base64.DEFAULT);

        // Four bytes or fewer are treated as an empty buffer, just return nothing
        if (rawData.length <= 4){
            return "";
        }

        // Create our streams for decompression
        ByteArrayInputStream baInStream = new ByteArrayInputStream(rawData);
        InflaterInputStream inflater = new InflaterInputStream(baInStream);
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

        // Inflate, basic decompressor
        int bytesRead ;
        byte[] buffer = new byte[4096];
        try {
        while((bytesRead = inflater.read(buffer)) >= 0) {
            outputStream.write(buffer, 0, bytesRead);
        }
        } finally {
        // Close ALL streams
        baInStream.close();
        inflater.close();
        outputStream.close();
        }


        // Debug: compression ratio
        if (outputStream.size() > 0){
            float ratio = (100 / (float) outputStream.size()) * (float) input.length();
            Log.d("Compressor", "Ratio:" + ratio + "%, Result size: " + outputStream.size());
        }
        else
            Log.d("Compressor", "No data, return size = 0");


        // Return a String from the raw bytes
        return outputStream.toString("UTF-8");


    }

    /**
     * No compression is applied; the input is returned unchanged.
     */
    public static String compress(String input) throws IOException
    {

        return input;
    }

}
