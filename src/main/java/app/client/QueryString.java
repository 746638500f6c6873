/*
 * Holds key=value pairs in insertion order beside a text form. The parsing constructor splits on
 * '&' and '=' and takes the CMD value as the command. Setters update or append pairs, but
 * getQueryText and toBytes read queryText, which reflects those changes only after rebuildQuery.
 */
package app.client;

import java.util.ArrayList;

public class QueryString{
    
    private String queryText;
    private int pos,start,end;
    ArrayList<Param>params=new ArrayList<Param>();
    public byte[]bytes;
    private String command;
    public void append(String s)
    {
        // Adds raw text without adding params, so a later rebuildQuery discards it.
        queryText+=s;
    }
    public void releaseParams()
    {
        params=null;
        bytes=null;
    }
    public void setParam(String key,String pval)
    {
      // An existing key keeps its place and only its value changes; new keys go last.
      int i=indexOfParam(key);
      if(i<0)
      {
          params.add(new Param(key,pval));
      }
      else
      {
          params.get(i).value=pval;
      }
    }
    public void setIntParam(String key,int pval)
    {
      int i=indexOfParam(key);
      if(i<0)
      {
          params.add(new Param(key,""+pval));
      }
      else
      {
          params.get(i).value=""+pval;
      }
    }
    public void clear()
    {
        params.clear();
        bytes=null;
        queryText="";
        pos=0;
        start=0;
        end=0;
    }
   /**
    * Keys match exactly and case-sensitively; with duplicate keys from parsing, the first one
    * wins.
    */
   public int indexOfParam(String key)
   {
       for(int i=0;i<params.size();i++)
       {
           if(params.get(i).key.equals(key))
           {
             return i;
           }
       }
       return -1;
   }
    public void rebuildQuery()
    {
        queryText="";
        int len=params.size();
        if(len<1)return; 
        // Only the last pair lacks a trailing '&': a=1 and b=2 give "a=1&b=2". Values are not
        // encoded.
        if(len>1)
        {
            for(int i=0;i<len-1;i++)
            {
                queryText+=params.get(i).toQueryPart();
            }
            queryText+=params.get(len-1).toPairString();
        }
        else queryText+=params.get(0).toPairString();
    }
    public boolean hasParam(String key)
    {
        return indexOfParam(key)>=0;
    }
    public byte[] toBytes()
    {
        
        // Encodes with the platform default charset.
        return queryText.getBytes();
    }
   
    public QueryString(String input)
    {
        // No decoding happens. "CMD=go&x" yields CMD=go and x with a null value, and an empty
        // input yields one pair with an empty key.
        String[]parts=input.split("&");
        for(int i=0;i<parts.length;i++)
        {
            params.add(new Param(parts[i]));
        }
        queryText=input;
        pos=0;
        start=0;
        end=0;
        command=getParam("CMD");
    }
    public QueryString()
    {
        command="";
        queryText="";
        pos=0;
        start=0;
        end=0;
        
    }
    public String getCommand(){ return command;}
    public String getQueryText(){ return queryText;} 
    
    public int removeIntParam(String key)
    {
        
        int i=indexOfParam(key);
        if(i<0)return 0;
        // A missing key gives 0; a non-numeric or null value makes parseInt throw
        // NumberFormatException.
        return  Integer.parseInt(params.remove(i).value);
    }
    public String getParam(String key)
    {
        
        int i=indexOfParam(key);
        if(i<0)return null;
        return params.get(i).value;
    }
    public String removeParam(String key)
    {
        
        int i=indexOfParam(key);
        if(i<0)return null;
        return params.remove(i).value;
    }
     public void setCommand(String command){ this.command=command;
     setParam("CMD", command);}
    
    public class Param implements Cloneable{
    String key;
    String value;
    
    public String toQueryPart()
    {
        return key+"="+value+"&";
    }
    public String toPairString()
    {
        return key+"="+value;
    }
    public Param(String part) 
    {
        // Splits at the first '=' only, so "t=a=b" gives key t and value "a=b". A null value
        // prints as "key=null".
        String[]pair=part.split("=",2);
        if(pair.length<2){
        key=pair[0];
        return;
        }
        key=pair[0];
        value=pair[1];
        
    }
    public Param(String ky,String vl) 
    {
        
        key=ky;
        value=vl;
        
    }
   
    }
}
