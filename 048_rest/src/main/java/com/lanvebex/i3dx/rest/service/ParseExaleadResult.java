/*
 * Parses an XML search result with SAX into a list of two-string pairs, one for each metas block
 * that yields a key. Element callbacks raise flags for the open metas, Meta and MetaString, and
 * record the name of the current Meta. The characters callback reads the flagged text into key and
 * value, and closing metas emits the pair and clears both. For the sample XML at the end of the
 * file, the result is one pair ["Tag1", "336"].
 */
package com.lanvebex.i3dx.rest.service;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ParseExaleadResult extends DefaultHandler {

  /**
   * These flags track which element is open; literal and popularity record the name attribute of
   * the current Meta.
   */
  boolean metas=false;
  boolean meta=false;
  boolean metaString=false;
  
  boolean literal=false;
  boolean popularity=false;  
  
  String key=null;
  String value=null;  
  
  LinkedList<String []> result;
  
  public ParseExaleadResult() {
    result=new LinkedList<String []>();
  }
  
  public LinkedList<String []> parse(InputStream is) throws IOException, SAXException, ParserConfigurationException {
    
    SAXParserFactory factory=SAXParserFactory.newInstance();
    // no external entities or DTDs are resolved
    factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
    factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    
    SAXParser parser=factory.newSAXParser();
    
    // Parsing runs through a new handler, so its list is returned rather than this instance's, and
    // each call starts empty.
    ParseExaleadResult handler=new ParseExaleadResult();
    
    parser.parse(is,handler);
    
    return handler.result;
  }  
  
  @Override
  public void startElement(String uri, String localName,

  String qName,

  Attributes attributes) throws SAXException {
    
    if ("metas".equalsIgnoreCase(qName)){
      metas=true;            
    }
    
    if ("Meta".equalsIgnoreCase(qName)){
      meta=true;
      
      String name=attributes.getValue("name");
      
      // After the first MetaString of this Meta sets the key, literal is cleared, so later
      // MetaStrings of the same Meta are not read.
      if ("tag_to_lexical_form".equalsIgnoreCase(name)){
        literal=true;
      }
      
      if ("reltf_tag_tag_popularity".equalsIgnoreCase(name)){
        popularity=true;
      }              
    }
    
    if ("MetaString".equalsIgnoreCase(qName) && (literal || popularity)){
      metaString=true;
    }

  }

  @Override
  public void endElement(String uri, String localName, String qName)
      throws SAXException {
    
    if ("Meta".equalsIgnoreCase(qName) && meta){
      meta=false;
      
      // popularity stays set across every MetaString of its Meta, so each one is joined into
      // value.
      if (popularity){
        popularity=false;
      }
      
    }
    
    if ("metas".equalsIgnoreCase(qName) && metas){
      metas=false;
      
      // A metas block without a lexical form key adds nothing; a missing value becomes "".
      if (key!=null){
        
        if (value==null){
          value="";
        }
        
        String [] gen={new String(key),new String(value)};
        
        result.add(gen);
        
        key=null;
        value=null;
      }                
    }
    
  }
  
  @Override
  public void characters(char[] chars, int start, int length)
      throws SAXException {

    // the first MetaString of a lexical form is the key, popularity values are joined with '|'
    if (metaString){
      // Cleared at once, so only the first characters callback of each MetaString is read.
      metaString=false;
      
      if (literal){
        literal=false;
        key=new String(chars,start,length);
      }
      else if (value!=null){
        // Popularity strings 336 and 12 give value "336|12".
        value+="|"+new String(chars,start,length);
      }
      else {
        value=new String(chars,start,length);
      }
    }            
  }
  
  
  
}

/*
 <?xml version='1.0' encoding='UTF-8' ?>
<searchResults>
<metas>
<Meta name='tag_to_lexical_form'>
<MetaString>Tag1</MetaString>
<MetaString>tag1</MetaString>
</Meta>
<Meta name='reltf_tag_tag_popularity'>
<MetaString>336</MetaString>
</Meta>
</metas>
</searchResults>
 

*/
