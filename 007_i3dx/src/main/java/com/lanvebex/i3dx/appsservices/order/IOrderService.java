/*
 * Contract for loading an entitlement order file and then applying its orders within a database
 * context, with accessors for the parsed orders, their licence trigrams and whether the file came
 * from DSX.
 */
package com.lanvebex.i3dx.appsservices.order;

import com.lanvebex.i3dx.appsmodel.model.bean.Order;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;

import matrix.db.Context;

import org.xml.sax.SAXException;

public interface IOrderService {

  public boolean domParse(File file) throws ParserConfigurationException, SAXException, IOException;
  
  public boolean processOrders(Context context);
  
  public boolean isDsxmode();
  
  public ArrayList<Order> getOrders();
  
  public Set<String> getLicenses();
}
