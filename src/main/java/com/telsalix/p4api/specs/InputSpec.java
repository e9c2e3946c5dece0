/*
 * Helpers for subclasses writing spec text to a PrintWriter: addSimple writes "Key: value" plus a
 * blank line, addKey writes a bare header, and addValue or addMultiLine write tab-indented values
 * beneath it.
 */
package com.telsalix.p4api.specs;

import com.telsalix.p4api.PerforceException;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class InputSpec
{
  public static final String KEY_CHANGE = "Change";
  public static final String KEY_DESCRIPTION = "Description";
  public static final String KEY_FILES = "Files";
  public static final String KEY_JOBS = "Jobs";
  
  public abstract String asInputSpec() throws PerforceException;
  
  public abstract Map toMap();
  
  protected void addValue(PrintWriter aWriter, String aValue)
  {
    aWriter.print("\t");
    aWriter.println(aValue);
    
    return;
  }
  
  /**
   * Uses print, not println, so each piece keeps only its own line break.
   */
  protected void addTabValue(PrintWriter aWriter, String aValue)
  {
    aWriter.print("\t" + aValue);
  }
  
  private String[] splitLines(String aLine)
  {
    List lines = new ArrayList();
    
    // Each piece keeps its trailing newline; e.g. "a\nb" gives "a\n" then "b".
    int i = 0;
    boolean end = false;
    
    while (!end)
    {
      int j = aLine.indexOf("\n", i);
      // A newline in the last position also ends the loop, so "a\n" gives the single piece "a\n";
      // an empty string yields one empty piece.
      if ((j == -1) | (j == aLine.length() - 1))
      {
        // no more found.
        lines.add(aLine.substring(i));
        end = true;
      }
      else 
      {
        lines.add(aLine.substring(i, j+1));
        i = j + 1;
      }
    }
    
    return (String[]) lines.toArray(new String[0]);
  }
  
  protected void addMultiLine(PrintWriter aWriter, String aValue)
  {
    String[] lines = splitLines(aValue);
    
    for(int i=0; i<lines.length; i++)
    {
      String value = lines[i];
      addTabValue(aWriter, value);
    }
    
    return;
  }
  
  protected void addKey(PrintWriter aWriter, String aKey)
  {
    aWriter.print(aKey);
    aWriter.println(": ");
    
    return;
  }
  
  protected void addSimple(PrintWriter aWriter, String aKey, String aValue)
  {
    aWriter.print(aKey);
    aWriter.print(": ");
    aWriter.println(aValue);
    aWriter.println();
    
    return;
  }
  
}
