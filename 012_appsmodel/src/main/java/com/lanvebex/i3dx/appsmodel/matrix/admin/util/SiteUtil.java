/*
 * Lists site objects by running the command built from MQLFactory's list().site() in the given
 * Matrix context. Each non-empty output line becomes a Site named by its trimmed text, so output
 * "a\nb" gives two sites. Empty output gives an empty list.
 */
package com.lanvebex.i3dx.appsmodel.matrix.admin.util;

import com.lanvebex.i3dx.appsmodel.matrix.MQLCommand;
import com.lanvebex.i3dx.appsmodel.matrix.Matrix;
import com.lanvebex.i3dx.appsmodel.matrix.admin.Site;
import com.lanvebex.i3dx.appsmodel.matrix.mql.factory.MQLFactory;

import java.util.ArrayList;
import java.util.List;

import matrix.util.MatrixException;

public class SiteUtil {
	
	public static List<Site> getSites(Matrix m) throws MatrixException {
		
		MQLFactory mql = new MQLFactory();

		List<Site> sites = new ArrayList<>();
		String mqlresult = MQLCommand.execute(m.getContext(), mql.list().site().build());
		if(!mqlresult.isEmpty()){
			String[] list = mqlresult.split("\\n");
			for(String s: list){
				if(s !=null && !s.isEmpty()) sites.add(new Site(s.trim()));
			}
		}
		return sites;
	}

}
