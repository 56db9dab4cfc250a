/*
 * Groups the "Has Members" connections by their from end, giving each from value the set of to
 * values connected to it. Only connections whose CEnv User Role is not DENIED and whose from
 * object has Environment Type Platform are included. One streamed connection query is parsed into
 * from/to pairs. Any failure is logged and rethrown as MQLException.
 */
package com.lanvebex.i3dx.appsmodel.model.util;

import com.lanvebex.i3dx.appsmodel.matrix.IRelationship;
import com.lanvebex.i3dx.appsmodel.matrix.MQLCommand;
import com.lanvebex.i3dx.appsmodel.matrix.MQLException;
import com.lanvebex.i3dx.appsmodel.matrix.Matrix;
import com.lanvebex.i3dx.appsmodel.matrix.mql.factory.MQLFactory;
import com.lanvebex.i3dx.appsmodel.matrix.mql.factory.MQLStatement;
import com.lanvebex.i3dx.appsmodel.matrix.mql.factory.MQLWhere;
import com.lanvebex.i3dx.appsmodel.matrix.mql.parsers.MQLParserRelationshipFromTo;
import com.lanvebex.i3dx.appsmodel.model.HasMembers;
import com.lanvebex.i3dx.appsmodel.util.MatrixUtil;

import java.io.IOException;
import java.io.Reader;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import matrix.util.MatrixException;

import org.slf4j.LoggerFactory;

public class ProbeUtil {

    /**
     * The sets remove duplicate to values. A from value with no matching connection does not
     * appear as a key, and no matches gives an empty map.
     */
    public static Map<String,Set<String>> getMembersPerTenant(Matrix matrix) throws MQLException {
        Map<String,Set<String>> map;
        MQLFactory factory = new MQLFactory();
        MQLWhere where = factory.where()
            .where(MatrixUtil.attribute("CEnv User Role") + "!=" + HasMembers.Role.DENIED);
        where.andWhere("from.attribute[Environment Type] == Platform");
        MQLStatement statement = factory
                .queryConnection("Has Members")
                .where(where)
                .select(factory
                        .select()
                        .add("from")
                        .add("to"))
                .build();

        // try-with-resources closes the streamed reader whether parsing succeeds or fails.
        try (Reader reader = MQLCommand.executeStreamed(matrix.getContext(), statement)) {
            MQLParserRelationshipFromTo parser = new MQLParserRelationshipFromTo();
            parser.parse(reader);
            List<IRelationship> list = parser.getResult();
            map=new HashMap<>();
            Set<String> set;
            for(IRelationship r : list){
                String from=r.getFrom();
                // The first connection seen for a from value creates its set. Later connections
                // for the same value add to that set.
                if(!map.containsKey(from)){
                    set=new HashSet<>();
                    map.put(from, set);
                }else
                    set=map.get(from);
                
                set.add(r.getTo());
            }
        } catch (MatrixException | IOException | MQLException e) {
            LoggerFactory.getLogger(Matrix.class)
                    .error(e.getMessage(), e);
            // The original exception is passed on as the cause, after being logged under the
            // Matrix class logger.
            throw new MQLException("Impossible to retrieve Has Members relationship", e);
        }
        return map;
    }

}
