package com.lanvebex.i3dx.taglineage;

import com.lanvebex.i3dx.taggingservices.Tag;
import com.lanvebex.i3dx.taggingservices.TagLiteral;
import com.lanvebex.i3dx.taggingservices.TagResource;
import com.lanvebex.i3dx.taggingservices.TagServices;
import com.calnera.search.index.impl.TagLineage;

import java.util.List;

import matrix.db.Context;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

/**
 * <p>Default tag lineage implementation, using the given TagLineage to retrieve information such as the Predicate label
 * </p>
 */
public final class TagLineageDefaultImpl {  
  
    /**
     * Logger used to report errors. 
     */
    private final XLogger _log = XLoggerFactory.getXLogger(getClass());


    /**
     * This function creates a string from explicit tags.
     * @param context the context of the user
     * @param id internal number of the object we want the tags
     * @param inst lineage used to retrieve the predicate labels
     * @return a string of all tags explicitly on the object 
     */
    public String getLineage(Context context, String id, TagLineage inst) throws Exception {
      try {  
        TagServices _service = new TagServices();
        List<Tag> _tags = _service.getExplicitTags(context, id, null, null, null, null, null, null, null, true, (short)0);
            
        StringBuffer lineage = new StringBuffer();
        boolean first = true;       
        for (Tag tag: _tags) {
          StringBuffer sb = new StringBuffer();
          String predicateLabel = inst.getPredicate(context, tag.getPredicateURI());
          //Keep the triple only if we can retrieve the Predicate label
          if (null != predicateLabel && !predicateLabel.isEmpty()) {
              // the label starts with the predicate label
              sb.append(predicateLabel);
              // then we deal with the Object part
              String type = "xsd:string"; // Literal default pattern value type
              String Object = "";
              if (tag instanceof TagLiteral) {
                TagLiteral tagLiteral = (TagLiteral) tag;
                type = tagLiteral.getLiteralDatatypeURI();
                Object = tagLiteral.getLiteralLexicalForm();
              } else if (tag instanceof TagResource) {    
                TagResource tagResource = (TagResource) tag;
                Object = tagResource.getObjectURI();
              }
              
              sb.append("\u0007").append(type).append("\u0007").append("DS6WTAG").append("\u0007").append(Object);
              
              // then deal with our string appended with previous elts if needed
              if (!first) {
                lineage.append("|");
              }
              
              first = false;
              lineage.append(sb);
          }
        }
        
        return lineage.toString();
      } catch (Exception e) {
        _log.error("Exception in taglineage getLineage: {}", e.toString());
        return "";
      }
    }
 }
