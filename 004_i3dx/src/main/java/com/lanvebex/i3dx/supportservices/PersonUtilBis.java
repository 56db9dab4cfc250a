/*
 * Lists the Has Members relationships that point to a person from the computing environment with a
 * given name. It builds an MQL expand statement and streams its output through the Matrix context.
 * It then parses the output into relationships and wraps each one in a HasMembers model.
 */
package com.lanvebex.i3dx.supportservices;

import com.lanvebex.i3dx.appsmodel.matrix.IRelationship;
import com.lanvebex.i3dx.appsmodel.matrix.MQLCommand;
import com.lanvebex.i3dx.appsmodel.matrix.MQLException;
import com.lanvebex.i3dx.appsmodel.matrix.Matrix;
import com.lanvebex.i3dx.appsmodel.matrix.mql.factory.MQLFactory;
import com.lanvebex.i3dx.appsmodel.matrix.mql.factory.MQLStatement;
import com.lanvebex.i3dx.appsmodel.matrix.mql.parsers.MQLParserRelationship;
import com.lanvebex.i3dx.appsmodel.model.ComputingEnvironment;
import com.lanvebex.i3dx.appsmodel.model.HasMembers;
import com.lanvebex.i3dx.appsmodel.model.Person;

import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

import matrix.util.MatrixException;

public class PersonUtilBis {
   public static List<HasMembers> HasMembersRelations(Matrix matrix, Person person, ComputingEnvironment environment) throws MatrixException, MQLException {
       MQLFactory factory = new MQLFactory();
       // to() follows relationships arriving at the person. The where clause keeps only
       // connections whose other object is named after the environment's toString value, which is
       // quoted directly into the clause.
       MQLStatement mql = factory.expand()
                                 .businessobject(factory.businessobject(person))
                                 .to()
                                 .relationship("Has Members")
                                 .selectBusinessobject(factory.select())
                                 .whereBusinessobject(factory.where()
                                 .where("name == '" + environment + "'"))
                                 .build();
       Reader reader = MQLCommand.executeStreamed(matrix.getContext(), mql);

       MQLParserRelationship parserRelationship = new MQLParserRelationship();

       parserRelationship.parse(reader);
       List<IRelationship> result = parserRelationship.getResult();
       List<HasMembers> list = new ArrayList<>();

       // The list keeps the parser's order, and no match gives an empty list rather than null.
       for (IRelationship model : result) {
           list.add(new HasMembers(model));
       }
       return list;
   }
}
