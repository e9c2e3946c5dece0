package com.telsalix.p4api;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Class to assist in the marshalling and unmarshalling
 * of perforce output to python objects.
 */
public class PythonMarshall 
{
    /**
     * Write map to a byte array which conforms to the
     * format required by perforce for the option -G
     * @param val to write
     * @param utf8 Whether to output utf8
     * @return the byte array which the map has
     * been written out to. The written bytes
     * are a python marshalling of the map.
     */
    public static byte[] writeDictionary(Map val, boolean utf8)
    {
        // Layout is '{', then each key and value as an 's' string, then '0'. Keys and values must
        // be Strings because both are cast.
        ByteArrayOutputStream buff = new ByteArrayOutputStream();
        
        buff.write('{');
        
        Set keys = val.keySet();
        
        Iterator it = keys.iterator();
        String key;
        
        while (it.hasNext())
        {
            key = (String)it.next();

            writeString(key, buff, utf8);
            writeString((String)val.get(key), buff, utf8);
        }
        
        // readObject has no case for '0', so reading it returns null and that ends readDictionary.
        buff.write('0');
        
        return buff.toByteArray();
    }
    
    /**
     * Read one or more dictionaries which have been
     * returned by the Perforce server.
     * @param input stream containing the serialized dictionaries
     * @param utf8  Does the stream have utf8 encoded texts
     * @return Map[] containing all the map values read from the stream.
     */
    public static Map[] readDictionaries(InputStream input, boolean utf8)
    {
        ArrayList list = new ArrayList();
        
        // Stops at the first null object, which comes from end of stream, an unknown type byte or
        // a failed read.
        while (true)
        {
            Object obj = readObject(input, utf8);
            
            if (obj == null)
                break;
            
            list.add(obj);
        }
        
        return (Map[])list.toArray(new Map[list.size()]);
    }
    
    /**
     * Write an int out to the byte stream. This writes
     * all four of the bytes to the stream.
     * @param val to write to the stream
     * @param buff to write ints to.
     */
    private static void writeInt(int val, ByteArrayOutputStream buff)
    {
        // Little-endian, low byte first; write(int) keeps only the low 8 bits. 300 (0x12C) is
        // written as 2C 01 00 00.
        buff.write((val >>> 0));
        buff.write((val >>> 8));
        buff.write((val >>> 16));
        buff.write((val >>> 24));
    }
    
    /**
     * Write a string to the byte stream in the correct format
     * that Perforce expects it.
     * @param val string to write
     * @param buff to write out to
     * @param utf8 Whether to use java UTF8
     */
    private static void writeString(String val, ByteArrayOutputStream buff, boolean utf8)
    {
        try 
        {
            byte[] enc;
            
            // Without utf8 the platform default charset is used. The length written is the byte
            // count, so "é" in UTF-8 counts as 2.
            if (utf8)
                enc = val.getBytes("utf-8");
            else
                enc = val.getBytes();
            
            buff.write('s');
            writeInt(enc.length, buff);
            buff.write(enc, 0, enc.length);
        } 
        catch (UnsupportedEncodingException e) 
        {
            e.printStackTrace();
        }
    }
    
    /**
     * Read a series of bytes from the input stream and fill up
     * the bytes array with those read bytes.
     * @param input stream to read from
     * @param bytes to read bytes into
     * @throws IOException if there is a stream problem
     */
    private static void readBytes(InputStream input, byte[] bytes) throws IOException
    {
        // At end of stream read() returns -1, which is stored as the byte 0xFF.
        for (int i = 0; i < bytes.length; ++i)
        {
            bytes[i] = (byte)input.read();
        }
    }
    
    /**
     * Read a python string from the InputStream and
     * convert it to a java.lang.String.
     * @param input stream to read from
     * @param utf8 whether to use java utf8
     * @return java.lang.String representation
     * of the string in the input stream.
     */
    private static String readString(InputStream input, boolean utf8)
    {
        try 
        {
            Integer len = readInteger(input);
            if (len == null)
                return null;
            
            int length = len.intValue();
            // A length read past end of stream is four 0xFF bytes, which is -1, and stops here.
            if (length < 0)
                throw new IOException("Negative string length: " + length);
            
            // Both buffers are capped at 8192 bytes so a large declared length does not allocate
            // everything up front. The loop is needed because read may return fewer bytes than
            // asked.
            ByteArrayOutputStream stringBuff = new ByteArrayOutputStream(Math.min(length, 8192));
            byte[] chunk = new byte[Math.min(length, 8192)];
            int remaining = length;
            
            while (remaining > 0)
            {
                int count = input.read(chunk, 0, Math.min(remaining, chunk.length));
                if (count < 0)
                    throw new IOException("Unexpected end of stream");
                stringBuff.write(chunk, 0, count);
                remaining -= count;
            }
            
            byte[] stringBytes = stringBuff.toByteArray();
            
            if (utf8)
                return new String(stringBytes, "utf-8");
            else
                return new String(stringBytes);
        }
        catch (IOException e)
        {
            // Any failure returns null, which callers treat as the end of the object.
            e.printStackTrace();
        }
        return null;
    }
    
    /**
     * Interpret a byte as unsigned if it was casted from an int to byte.
     * @param value the byte to interpret as unsigned
     * @return int as unsigned value.
     */
    public static int unsignedByteToInt(byte value)
    {
        // Masking undoes sign extension, so byte -1 becomes 255 instead of -1.
        return value & 0xFF;
    }
    
    /**
     * Read a python integer from an input stream
     * @param input stream to read from
     * @return Integer read from the stream.
     */
    private static Integer readInteger(InputStream input)
    {
        byte[] buff = new byte[4];
        
        try 
        {
            readBytes(input, buff);
            
            // Reverses writeInt: bytes 2C 01 00 00 give 300. A top byte of 0x80 or more yields a
            // negative int.
            int intval = (unsignedByteToInt(buff[0]) << 0)  +
                         (unsignedByteToInt(buff[1]) << 8)  +
                         (unsignedByteToInt(buff[2]) << 16) + 
                         (unsignedByteToInt(buff[3]) << 24);
                     
            return new Integer(intval);
        } 
        catch (IOException e) 
        {
            e.printStackTrace();
        }
        
        return null;
    }
    
    /**
     * Read a Python dictionary (or java Map) from the input 
     * stream and return it as a java.util.Map.
     * @param input stream to read from
     * @param utf8 whether to use utf8
     * @return a dictionary read from the input stream.
     */
    private static Map readDictionary(InputStream input, boolean utf8)
    {
       Map dict = new LinkedHashMap();
       Object key;
       
       while (true)
       {
           // A null key, from the '0' terminator or a failed read, ends the dictionary.
           key = readObject(input, utf8);
           
           if (key == null)
               break;
           
           dict.put(key, readObject(input, utf8));
       }
       
       return dict;
    }
    
    /**
     * Read an object from the input stream. The object
     * type is preceded by a byte denoting the type.
     * @return java object out of the input stream. The
     * object could be a string, integer or dictionary.
     */
    private static Object readObject(InputStream input, boolean utf8)
    {
        Object obj = null;
        
        try 
        {
            // -1 at end of stream, or any byte other than 'i', 's' or '{', leaves obj null.
            int type = input.read();
            switch (type)
            {
                case 'i':
                    obj = readInteger(input);
                    break;
                case 's':
                    obj = readString(input, utf8);
                    break;
                case '{':
                    obj = readDictionary(input, utf8);
                    break;
            }
        }
        catch (IOException e)
        {
            // a read failure is reported as no object
        }
        
        return obj;
    }
}
