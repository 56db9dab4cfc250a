/*
 * Builds a case-insensitive multi-valued map of request headers, either from a servlet request or
 * from a plain name-to-value map. In both cases each value is split at commas, so one raw value
 * can become several entries under the same name. toString renders the map back with one header
 * per line.
 */
package com.lanvebex.i3dx.engineadapter.base;

import com.lanvebex.i3dx.engineadapter.itf.I3DXIMultiValuedMap;
import com.lanvebex.i3dx.engineadapter.util.I3DXMultivaluedMapCaseInsensitiveImpl;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class I3DXRequestHeader {

	I3DXIMultiValuedMap<String, String> _header = new I3DXMultivaluedMapCaseInsensitiveImpl();

	/**
	 * Splits at a comma and any spaces or tabs after it, e.g. "gzip, deflate" gives gzip and
	 * deflate; spaces before a comma stay in the value.
	 */
	private static final Pattern HEADER_SPLIT_PATTERN = Pattern.compile(",[ \\t]*");

	public I3DXRequestHeader(HttpServletRequest req)
	{
		Enumeration<String> headnamenum = req.getHeaderNames();
		String name = null;
		while (headnamenum.hasMoreElements())
		{
			name = headnamenum.nextElement();
			// getHeader returns only the first value of a repeated header, so later occurrences
			// are not added.
			String tabval = req.getHeader(name);
			for (String str : HEADER_SPLIT_PATTERN.split(tabval))
			{
				_header.add(name, str);
			}
		}
	}
	
	public I3DXRequestHeader(Map<String, String> header)
	{
		Iterator<Map.Entry<String, String>> it = header.entrySet().iterator();
		while(it.hasNext())
		{
			Map.Entry<String, String> mapentry = it.next();
			for (String str : HEADER_SPLIT_PATTERN.split(mapentry.getValue()))
			{
				_header.add(mapentry.getKey(),str);
			}
		}
	}
	public I3DXIMultiValuedMap<String, String> getList()
	{
		return _header;
	}

	/**
	 * Output looks like "name:v1,v2" with headers on separate lines; first and firstParam start
	 * false and flip after the first item so no separator comes before it.
	 */
	public String toString()
	{
		StringBuffer str = new StringBuffer();
		boolean first = false;
			I3DXIMultiValuedMap<String, String> l = this.getList();
			
			Iterator<Map.Entry<String, List<String>>> it = l.entrySet().iterator();
			while(it.hasNext())
			{
				Map.Entry<String, List<String>> mapentry = it.next();
				if (first) str.append("\n"); else first = true;
				str.append(mapentry.getKey());
				str.append(":");
				List<String> listofParam = l.get(mapentry.getKey());
				boolean firstParam = false;
				Iterator<String> lp = listofParam.iterator();
				while (lp.hasNext())
				{
					if (firstParam) str.append(","); else firstParam = true;
					str.append(lp.next().toString());
				}
			}
		return str.toString();

	}
}
