/*
 * Reads Cache Manager business objects through an MQL driver and turns each row into a
 * CacheManager built from its Cache Key and Cache Tag. The tag chosen by the caller becomes a name
 * prefix used as the query's name filter.
 */
package com.lanvebex.i3dx.appsmodel.model.util;

import com.lanvebex.i3dx.appsdrivers.matrix.mql.BOStatement;
import com.lanvebex.i3dx.appsdrivers.matrix.mql.MQLAttribute;
import com.lanvebex.i3dx.appsdrivers.matrix.mql.MQLDriver;
import com.lanvebex.i3dx.appsdrivers.matrix.mql.MQLObject;
import com.lanvebex.i3dx.appsdrivers.matrix.mql.MQLStatement;
import com.lanvebex.i3dx.appsdrivers.matrix.mql.MQLToken;
import com.lanvebex.i3dx.appsmodel.model.CacheManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CacheManagerUtil
{
  private static final Logger logger = LoggerFactory.getLogger(CacheManagerUtil.class);
  private MQLDriver driver;

  public CacheManagerUtil(MQLDriver driver)
  {
    this.driver = driver;
  }

  /**
   * NONE gives no prefix, ANY gives "*_", and any other tag gives its own name followed by "_".
   */
  private String initTag(CacheManager.CacheTag tag)
  {
    // Build the tag
    String table = "*_";
    
    switch (tag)
    {
    case NONE:
      table = "";
      break;
    case ANY:
      table = "*_";
      break;
    default:
      table = tag.toString() + "_";
      break;
    }
    
    return table;
  }

  public Set<CacheManager> getCaches(CacheManager.CacheTag tag)
  {
    String table = initTag(tag);
    // ANY gives "*_*", NONE gives "*", and a tag whose name is X gives "X_*".
    String filter = table + "*";
    

    MQLStatement query = new BOStatement(MQLStatement.Type.query, "Cache Manager", filter)
                        .addColumn(new MQLAttribute(MQLToken.keyword.attribute, "Cache Key"), "Cache Key", MQLStatement.ColType.string)
                        .addColumn(new MQLAttribute(MQLToken.keyword.attribute, "Cache Tag"), "Cache Tag", MQLStatement.ColType.string)
                        .addColumn(new MQLAttribute(MQLToken.keyword.attribute, "Cache Value"), "Cache Value", MQLStatement.ColType.string);

    List<MQLObject> rset = new ArrayList<>();

    try
    {
      // When the query fails, the error is logged and rset stays an empty list, so an empty set is
      // returned instead of an exception.
      rset = driver.execute(query);
    }
    catch (Exception e)
    {
      logger.error("Query failed : {}", e);
    }
    
    Set<CacheManager> caches = new HashSet<>();

    for (MQLObject o : rset)
    {
      // Only the key and tag columns are used; CacheManager.CacheTag.byValue turns the stored tag
      // text back into a tag.
      CacheManager cache = new CacheManager(o.getAttribute("Cache Key").toString(), CacheManager.CacheTag.byValue(o.getAttribute("Cache Tag").toString()));
      caches.add(cache);
    }

    return caches;
  }
}
