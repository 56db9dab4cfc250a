/*
 * Deletes one checked-in file from a business object by building an MQL delete statement and
 * running it in the matrix context.
 */
package com.lanvebex.i3dx.appsmodel.model.util;

import com.lanvebex.i3dx.appsmodel.matrix.BusinessObject;
import com.lanvebex.i3dx.appsmodel.matrix.MQLCommand;
import com.lanvebex.i3dx.appsmodel.matrix.MQLException;
import com.lanvebex.i3dx.appsmodel.matrix.Matrix;
import com.lanvebex.i3dx.appsmodel.matrix.mql.factory.MQLFactory;
import com.lanvebex.i3dx.appsmodel.matrix.mql.factory.MQLStatement;

import matrix.util.MatrixException;

import org.slf4j.LoggerFactory;

public class BusinessObjectUtil {

	/**
	 * A null or empty file name is refused before any MQL is built. Both that case and a failing
	 * command are logged and surface as MQLException. For a failing command the MatrixException is
	 * only logged, and the new exception carries the file and object in its message.
	 */
	public static void deleteBusFile(Matrix matrix, BusinessObject businessObject, String file) throws MQLException {

		if (file != null && !file.isEmpty()) {

			MQLFactory factory = new MQLFactory();

			MQLStatement statement = factory.delete().businessobject(factory.businessobject(businessObject)).file(file).build();

			try {

				MQLCommand.executeBool(matrix.getContext(), statement);

			} catch (MatrixException e) {

				LoggerFactory.getLogger(BusinessObjectUtil.class).error(e.getMessage(), e);

				throw new MQLException("Cannot delete file " + file + " from business object " + businessObject);
			}

		} else {

			LoggerFactory.getLogger(BusinessObjectUtil.class).error("Impossible to delete empty filename from business object {}", businessObject);

			throw new MQLException("Impossible to delete empty filename from business object " + businessObject);
		}
	}
}
